/*
 * Declares the binder callback contract through which a playback service pushes player events to a
 * client. A client subclasses Stub, and its onTransact checks the interface token of each incoming
 * parcel, reads the arguments and calls the matching method. When the binder belongs to another
 * process, asInterface wraps it in a Proxy, which writes the token and arguments and sends a
 * one-way transaction. Both sides must agree on the transaction codes and on the order in which
 * ints are written and read.
 */
package cn.yo2.aquarium.mmsplayer.demo2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlaybackCallback2 extends IInterface {

	public void onPrepared() throws RemoteException;

	public void onError(int what, int extra) throws RemoteException;

	public void onCompletion() throws RemoteException;

	public void onBufferingUpdate(int percent) throws RemoteException;

	public void onBufferingComplete() throws RemoteException;

	public static abstract class Stub extends Binder implements
			IPlaybackCallback2 {
		private static final String DESCRIPTOR = "cn.yo2.aquarium.mmsplayer.demo2.IPlaybackCallback2";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// attachInterface makes queryLocalInterface return this object for DESCRIPTOR. An
			// in-process asInterface call therefore gets the stub itself, and calls skip
			// parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPlaybackCallback2 interface,
		 * generating a proxy if needed.
		 */
		public static IPlaybackCallback2 asInterface(IBinder obj) {
			// A null binder, such as one from a failed connection, gives a null interface rather
			// than a proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPlaybackCallback2))) {
				return ((IPlaybackCallback2) iin);
			}
			// When no local object implements the interface, calls are marshalled through a Proxy
			// over the raw binder.
			return new IPlaybackCallback2.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// INTERFACE_TRANSACTION is the framework's descriptor query, answered by writing
				// DESCRIPTOR into the reply.
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_onPrepared: {
				// enforceInterface checks the token that the proxy wrote first and throws on a
				// mismatch, so a parcel meant for another interface never reaches onPrepared.
				data.enforceInterface(DESCRIPTOR);
				onPrepared();
				return true;
			}

			case TRANSACTION_onError: {
				data.enforceInterface(DESCRIPTOR);
				// what is read before extra, in the same order Proxy.onError writes them. Swapping
				// the order on one side only would silently swap the two values.
				int what = data.readInt();
				int extra = data.readInt();
				onError(what, extra);
				return true;
			}

			case TRANSACTION_onCompletion: {
				data.enforceInterface(DESCRIPTOR);
				onCompletion();
				return true;
			}

			case TRANSACTION_onBufferingUpdate: {
				data.enforceInterface(DESCRIPTOR);
				int percent = data.readInt();
				onBufferingUpdate(percent);
				return true;
			}

			case TRANSACTION_onBufferingComplete: {
				data.enforceInterface(DESCRIPTOR);
				onBufferingComplete();
				return true;
			}

			default:
				// Codes not listed here go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Each code is an offset from FIRST_CALL_TRANSACTION: onPrepared is +0, and onError is +4.
		 * The Proxy and onTransact share these constants, so renumbering one here changes which
		 * method a call dispatches to.
		 */
		static final int TRANSACTION_onPrepared = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onBufferingComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onBufferingUpdate = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onCompletion = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 4);

		private static class Proxy implements IPlaybackCallback2 {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onPrepared() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// With FLAG_ONEWAY, transact returns without waiting for the client to run the
					// callback and without a reply, which is why the reply parcel is null.
					mRemote.transact(Stub.TRANSACTION_onPrepared, data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					// The finally block returns the parcel to the pool even when transact throws a
					// RemoteException.
					data.recycle();
				}
			}

			@Override
			public void onError(int what, int extra) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(what);
					data.writeInt(extra);
					mRemote.transact(Stub.TRANSACTION_onError, data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCompletion() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onCompletion, data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onBufferingUpdate(int percent) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A single int carries the percent, matching the one readInt in onTransact.
					data.writeInt(percent);
					mRemote.transact(Stub.TRANSACTION_onBufferingUpdate, data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onBufferingComplete() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onBufferingComplete,
							data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
