/*
 * Runs an MmsPlayer inside a service and lets clients control it through an IPlaybackService2
 * binder stub, whose methods forward to the service's own package-level methods. Player events
 * arrive in the listener methods and are broadcast to every IPlaybackCallback2 registered in a
 * RemoteCallbackList. prepareAsync records the URL and name, starts asynchronous preparation and
 * moves the service to the foreground with a notification, and reset stops the player and leaves
 * the foreground. The player exists from onCreate to onDestroy, so every binder call relies on
 * that window.
 */
package cn.yo2.aquarium.mmsplayer.demo2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cn.yo2.aquarium.logutils.Slog;
import cn.yo2.aquarium.mmsplayer.R;

import com.seltalix.media.MmsPlayer;

public class PlaybackService2 extends Service implements MmsPlayer.OnPreparedListener, MmsPlayer.OnBufferingUpdateListener,
		MmsPlayer.OnBufferingCompleteListener, MmsPlayer.OnCompletionListener, MmsPlayer.OnErrorListener {
	/**
	 * Set by prepareAsync and returned by getUrl; null until the first prepareAsync, and reset
	 * does not clear it.
	 */
	String mUrl;
	String mName;

	MmsPlayer mPlayer;

	/**
	 * RemoteCallbackList drops clients whose process has died, so the broadcast loops never prune
	 * the list themselves.
	 */
	final RemoteCallbackList<IPlaybackCallback2> mCallbacks = new RemoteCallbackList<IPlaybackCallback2>();

	// 必须实现的interface
	private final IPlaybackService2.Stub mBinder = new IPlaybackService2.Stub() {

		@Override
		public void registerCallback(IPlaybackCallback2 cb) {
			// A null callback is ignored silently rather than registered.
			if (cb != null)
				mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(IPlaybackCallback2 cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}

		@Override
		public String getName() throws RemoteException {
			return mName;
		}

		@Override
		public String getUrl() throws RemoteException {
			return mUrl;
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return PlaybackService2.this.isPlaying();
		}

		@Override
		public void reset() throws RemoteException {
			PlaybackService2.this.reset();
		}

		@Override
		public void prepareAsync(String url, String name) throws RemoteException {
			PlaybackService2.this.prepareAsync(url, name);
		}

		@Override
		public void start() throws RemoteException {
			PlaybackService2.this.start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Slog.d("onCreate");

		mPlayer = new MmsPlayer(this);
		mPlayer.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
		// Registering the service as every listener routes all player events into the broadcast
		// methods below.
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnBufferingCompleteListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Slog.d("onDestroy");

		// kill unregisters all callbacks and refuses later registrations before the player is torn
		// down.
		mCallbacks.kill();

		mPlayer.reset();
		mPlayer.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Slog.d("intent: " + intent);
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Slog.d("intent: " + intent);
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Slog.d("intent: " + intent);
		// Returning true makes the system call onRebind instead of onBind when a client binds
		// again after all had unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service recreated after being killed runs onCreate again with a fresh player and null
		// URL and name.
		return START_STICKY;
	}

	void prepareAsync(String url, String name) {
		Slog.d("url: " + url + ", name: " + name);
		mUrl = url;
		mName = name;

		mPlayer.setDataSource(url);
		// Playback does not begin here; a client must call start once preparation has finished.
		mPlayer.prepareAsync();

		// The service goes foreground as soon as preparation is requested, and only reset removes
		// the notification.
		showPlayingNotification();
	}

	void start() {
		Slog.d("start");
		mPlayer.start();
	}

	void reset() {
		Slog.d("reset");
		mPlayer.reset();

		clearPlayingNotification();
	}

	boolean isPlaying() {
		boolean isPlaying = mPlayer.isPlaying();
		Slog.d("isPlaying: " + isPlaying);
		return isPlaying;
	}

	@Override
	public void onBufferingComplete(MmsPlayer mp) {
		// beginBroadcast snapshots the clients and returns their count, and finishBroadcast must
		// close it before another broadcast can begin. A RemoteException from one client is
		// swallowed so the rest still receive the event.
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onBufferingComplete();
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void onCompletion(MmsPlayer mp) {
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onCompletion();
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void onBufferingUpdate(MmsPlayer mp, int percent) {
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				// The percentage from the player is passed on unchanged.
				mCallbacks.getBroadcastItem(i).onBufferingUpdate(percent);
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void onError(MmsPlayer mp, int what, int extra) {
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onError(what, extra);
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	@Override
	public void onPrepared(MmsPlayer mp) {
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onPrepared();
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
	}

	private void showPlayingNotification() {
		Notification notification = new Notification(R.drawable.media_play, mName, System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainTest2.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and flag 0 mean repeated calls return the same PendingIntent for this
		// intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, "Playing...", mName, contentIntent);
		// The same id is used on every call, so a second prepareAsync replaces the notification
		// instead of adding another.
		startForeground(R.string.app_name, notification);
	}

	private void clearPlayingNotification() {
		stopForeground(true);
	}

}
