/*
 * Runs an MmsPlayer inside a service for clients in the same process, which obtain the service
 * object through LocalBinder and call its methods directly. Player events arrive in the listener
 * methods and are passed synchronously to each IPlaybackCallback3 in a plain list, with onPrepared
 * also handing over the player's MediaInfo. prepareAsync records the URL and name, starts
 * asynchronous preparation and moves the service to the foreground; reset stops the player and
 * removes the notification. The player exists from onCreate to onDestroy.
 */
package cn.yo2.aquarium.mmsplayer.demo3;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import cn.yo2.aquarium.logutils.Slog;
import cn.yo2.aquarium.mmsplayer.R;

import com.seltalix.media.MmsPlayer;

import java.util.ArrayList;
import java.util.List;

public class PlaybackService3 extends Service implements MmsPlayer.OnPreparedListener, MmsPlayer.OnBufferingUpdateListener,
		MmsPlayer.OnBufferingCompleteListener, MmsPlayer.OnCompletionListener, MmsPlayer.OnErrorListener {
	private static final int DEFAULT_OUTPUT_BUFFER_SIZE = 1048576;// 1MB

	private String mUrl;
	private String mName;

	private MmsPlayer mPlayer;

	/**
	 * A plain list: registering the same callback twice delivers each event to it twice, and
	 * unregister removes one occurrence.
	 */
	private final List<IPlaybackCallback3> mCallbacks = new ArrayList<IPlaybackCallback3>();

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		Slog.d("onCreate");

		mPlayer = new MmsPlayer(this);
		mPlayer.setOutputBufferSize(DEFAULT_OUTPUT_BUFFER_SIZE);
		mPlayer.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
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
		// Playback does not begin here; MainTest3 calls start when its onPrepared message is
		// handled.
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

	boolean startRecording(String filename) {
		// TODO
		return false;
	}

	boolean stopRecording() {
		// TODO
		return false;
	}

	boolean isRecording() {
		// TODO
		return false;
	}

	String getName() {
		return mName;
	}

	String getUrl() {
		return mUrl;
	}

	void registerCallback(IPlaybackCallback3 cb) {
		mCallbacks.add(cb);
	}

	void unregisterCallback(IPlaybackCallback3 cb) {
		mCallbacks.remove(cb);
	}

	@Override
	public void onBufferingComplete(MmsPlayer mp) {
		// Each callback runs synchronously on the thread that delivered the player event, in
		// registration order.
		final int N = mCallbacks.size();
		for (int i = 0; i < N; i++) {
			mCallbacks.get(i).onBufferingComplete();
		}
	}

	@Override
	public void onCompletion(MmsPlayer mp) {
		final int N = mCallbacks.size();
		for (int i = 0; i < N; i++) {
			mCallbacks.get(i).onCompletion();
		}
	}

	@Override
	public void onBufferingUpdate(MmsPlayer mp, int percent) {
		final int N = mCallbacks.size();
		for (int i = 0; i < N; i++) {
			mCallbacks.get(i).onBufferingUpdate(percent);
		}
	}

	@Override
	public void onError(MmsPlayer mp, int what, int extra) {
		final int N = mCallbacks.size();
		for (int i = 0; i < N; i++) {
			mCallbacks.get(i).onError(what, extra);
		}
	}

	@Override
	public void onPrepared(MmsPlayer mp) {
		// MediaInfo is read once and the same object is handed to every callback.
		final MmsPlayer.MediaInfo info = mp.getMediaInfo();
		final int N = mCallbacks.size();
		for (int i = 0; i < N; i++) {
			mCallbacks.get(i).onPrepared(info);
		}
	}

	private void showPlayingNotification() {
		Notification notification = new Notification(R.drawable.media_play, mName, System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainTest3.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, "Playing...", mName, contentIntent);
		// The same id is used on every call, so a second prepareAsync replaces the notification
		// instead of adding another.
		startForeground(R.string.app_name, notification);
	}

	private void clearPlayingNotification() {
		stopForeground(true);
	}

	/**
	 * Returns the service object itself, which only a client in the same process can use.
	 */
	public class LocalBinder extends Binder {
		PlaybackService3 getService() {
			return PlaybackService3.this;
		}
	}

}
