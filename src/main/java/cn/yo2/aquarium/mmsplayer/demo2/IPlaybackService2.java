/*
 * Defines the binder calls a client uses to control playback and carries them between processes. A
 * client gets an IPlaybackService2 from asInterface, which returns the service's own Stub when
 * both sides share a process and otherwise a Proxy. The Proxy writes each call into a Parcel and
 * sends it under a transaction code. Stub.onTransact matches that code, reads the arguments, calls
 * the implementation and writes the reply. Both sides must agree on the descriptor, the codes and
 * the order of values: the interface token first, then the arguments, and in the reply the
 * exception header before any result.
 */
package cn.yo2.aquarium.mmsplayer.demo2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a client controls PlaybackService2. Every call waits for the
 * service's reply, which carries the result and any exception.
 */
public interface IPlaybackService2 extends IInterface {

	public void registerCallback(IPlaybackCallback2 cb) throws RemoteException;

	public void unregisterCallback(IPlaybackCallback2 cb) throws RemoteException;

	public String getName() throws RemoteException;

	public String getUrl() throws RemoteException;

	public boolean isPlaying() throws RemoteException;

	public void reset() throws RemoteException;

	public void prepareAsync(String url, String name) throws RemoteException;

	public void start() throws RemoteException;

	/**
	 * Receiving side, implemented by the service and dispatched from onTransact.
	 */
	public static abstract class Stub extends Binder implements
			IPlaybackService2 {
		/**
		 * Written as the interface token by each Proxy call and checked by enforceInterface in
		 * each Stub case; it is also the key that attachInterface and queryLocalInterface use to
		 * find a local implementation.
		 */
		private static final String DESCRIPTOR = "cn.yo2.aquarium.mmsplayer.demo2.IPlaybackService2";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// hand back the Stub itself to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPlaybackService2 interface,
		 * generating a proxy if needed.
		 */
		public static IPlaybackService2 asInterface(IBinder obj) {
			// A null binder, as before a connection exists, yields no interface at all rather than
			// a Proxy around null.
			if (obj == null) {
				return null;
			}
			// In the service's own process the binder is this Stub, so calls become plain Java
			// calls; a binder from another process has no local interface and is wrapped in a
			// Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPlaybackService2))) {
				return ((IPlaybackService2) iin);
			}
			return new IPlaybackService2.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each call case checks the token, reads arguments in the order Proxy wrote them,
			// calls the implementation and writes the no-exception header before any result,
			// because Proxy calls readException before it reads the result.
			switch (code) {
			// Answers a descriptor query from the binder framework, with no token to check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The caller's callback binder is turned back into an IPlaybackCallback2; a null
				// binder written by Proxy for a null callback reaches the implementation as null.
				registerCallback(IPlaybackCallback2.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(IPlaybackCallback2.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getName: {
				data.enforceInterface(DESCRIPTOR);
				String result = getName();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}

			case TRANSACTION_getUrl: {
				data.enforceInterface(DESCRIPTOR);
				String result = getUrl();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}

			case TRANSACTION_isPlaying: {
				data.enforceInterface(DESCRIPTOR);
				boolean result = isPlaying();
				reply.writeNoException();
				// A boolean travels as an int, 1 or 0; Proxy.isPlaying reads any nonzero value as
				// true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}

			case TRANSACTION_reset: {
				data.enforceInterface(DESCRIPTOR);
				reset();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_prepareAsync: {
				data.enforceInterface(DESCRIPTOR);
				// Read order (url, then name) must match the write order in Proxy.prepareAsync.
				String url = data.readString();
				// Read second because Proxy.prepareAsync writes name after url.
				String name = data.readString();
				prepareAsync(url, name);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_start: {
				data.enforceInterface(DESCRIPTOR);
				start();
				reply.writeNoException();
				return true;
			}

			default:
				// Codes not listed here go to Binder's own handling.
				return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in declaration order; Proxy and Stub share
		 * these constants, and a caller in another process must send the same numbers, so
		 * reordering them changes which method a code reaches.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getName = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getUrl = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isPlaying = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_prepareAsync = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 7);

		/**
		 * Sending side, wrapping a remote binder. Each call sends a request parcel and reads the
		 * reply parcel once the service has handled it.
		 */
		private static class Proxy implements IPlaybackService2 {
			/**
			 * Binder of the service in another process; every method below sends through its
			 * transact.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Hands out the remote binder itself, so passing this proxy on passes the
				// service's binder, not the wrapper.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(IPlaybackCallback2 cb) throws RemoteException {
				transactCallback(Stub.TRANSACTION_registerCallback, cb);
			}

			@Override
			public void unregisterCallback(IPlaybackCallback2 cb) throws RemoteException {
				transactCallback(Stub.TRANSACTION_unregisterCallback, cb);
			}

			@Override
			public String getName() throws RemoteException {
				return transactString(Stub.TRANSACTION_getName);
			}

			@Override
			public String getUrl() throws RemoteException {
				return transactString(Stub.TRANSACTION_getUrl);
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make the call synchronous: transact returns only after the service
					// has written the reply.
					mRemote.transact(Stub.TRANSACTION_isPlaying, data, reply, 0);
					// Rethrows on this side an exception the service wrote into the reply, before
					// the result is read.
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					// Parcels go back to the pool in finally, including when transact or
					// readException throws; the result has to be read before this point.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void reset() throws RemoteException {
				transactVoid(Stub.TRANSACTION_reset);
			}

			@Override
			public void prepareAsync(String url, String name) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					data.writeString(name);
					mRemote.transact(Stub.TRANSACTION_prepareAsync, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void start() throws RemoteException {
				transactVoid(Stub.TRANSACTION_start);
			}

			private void transactCallback(int code, IPlaybackCallback2 cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The callback is sent as its binder so the service can call back into this
					// process; a null callback is sent as a null binder.
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			private String transactString(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			private void transactVoid(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
