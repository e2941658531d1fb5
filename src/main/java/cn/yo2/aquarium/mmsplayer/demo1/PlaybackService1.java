/*
 * Runs stream playback in a started service that is driven entirely by intents. onStartCommand
 * dispatches on the action, and play stores the url and name, then asks the player to prepare
 * asynchronously. The player's listener callbacks answer with broadcasts: preparing leads to
 * start, while completion and errors reset the player and drop the foreground notification. The
 * single player is built in onCreate with this service as all five listeners and is released only
 * in onDestroy, so every request in between reuses it.
 */
package cn.yo2.aquarium.mmsplayer.demo1;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import cn.yo2.aquarium.logutils.Slog;
import cn.yo2.aquarium.mmsplayer.R;

import com.seltalix.media.MmsPlayer;

public class PlaybackService1 extends Service implements
		MmsPlayer.OnPreparedListener, MmsPlayer.OnCompletionListener,
		MmsPlayer.OnErrorListener, MmsPlayer.OnBufferingCompleteListener,
		MmsPlayer.OnBufferingUpdateListener {
	/**
	 * onStartCommand accepts PLAY, RESET, IS_PLAYING and RELEASE; the service itself broadcasts
	 * the other six actions.
	 */
	public static final String ACTION_PLAY = "cn.yo2.aquarium.mmsplayer.intent.action.PLAY";
	public static final String ACTION_RESET = "cn.yo2.aquarium.mmsplayer.intent.action.RESET";
	public static final String ACTION_IS_PLAYING = "cn.yo2.aquarium.mmsplayer.intent.action.IS_PLAYING";
	public static final String ACTION_IS_PLAYING_RESULT = "cn.yo2.aquarium.mmsplayer.intent.action.IS_PLAYING_RESULT";
	public static final String ACTION_RELEASE = "cn.yo2.aquarium.mmsplayer.intent.action.RELEASE";
	public static final String ACTION_PREPARED = "cn.yo2.aquarium.mmsplayer.intent.action.PREPARED";
	public static final String ACTION_ERROR = "cn.yo2.aquarium.mmsplayer.intent.action.ERROR";
	public static final String ACTION_PLAYBACK_COMPLETE = "cn.yo2.aquarium.mmsplayer.intent.action.PLAYBACK_COMPLETE";
	public static final String ACTION_BUFFERING_UPDATE = "cn.yo2.aquarium.mmsplayer.intent.action.BUFFERING_UPDATE";
	public static final String ACTION_BUFFERING_COMPLETE = "cn.yo2.aquarium.mmsplayer.intent.action.BUFFERING_COMPLETE";

	/**
	 * URL and NAME are read from PLAY intents, and URL is also echoed in the IS_PLAYING result.
	 * BUFFERING_PERCENT rides on buffering updates.
	 */
	public static final String EXTRA_URL = "cn.yo2.aquarium.mmsplayer.intent.extra.URL";
	public static final String EXTRA_NAME = "cn.yo2.aquarium.mmsplayer.intent.extra.NAME";
	public static final String EXTRA_BUFFERING_PERCENT = "cn.yo2.aquarium.mmsplayer.intent.extra.BUFFERING_PERCENT";
	public static final String EXTRA_IS_PLAYING_RESULT = "cn.yo2.aquarium.mmsplayer.intent.extra.IS_PLAYING_RESULT";

	/**
	 * mUrl and mName are set only by play and are not cleared by reset, so after a reset the
	 * IS_PLAYING result still reports the last requested url.
	 */
	private MmsPlayer mPlayer;
	private String mUrl;
	private String mName;

	@Override
	public void onCreate() {
		super.onCreate();

		mPlayer = new MmsPlayer(getApplicationContext());
		// PowerManager's partial wake-lock level keeps the CPU, but not the screen, awake.
		mPlayer.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnBufferingCompleteListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null leaves binding clients without an interface, so control goes only through
		// startService intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Slog.d("Received start id " + startId + ": " + intent);

		// A sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;
		// A null or unrecognised action matches no branch and only reaches the sticky return.
		if (ACTION_PLAY.equals(action)) {
			String url = intent.getStringExtra(EXTRA_URL);
			String name = intent.getStringExtra(EXTRA_NAME);
			play(url, name);
		} else if (ACTION_RESET.equals(action)) {
			reset();
		} else if (ACTION_IS_PLAYING.equals(action)) {
			Intent i = new Intent(ACTION_IS_PLAYING_RESULT);
			i.putExtra(EXTRA_IS_PLAYING_RESULT, isPlaying());
			// The url extra appears only after play has run at least once; before that mUrl is
			// null.
			if (mUrl != null) {
				i.putExtra(EXTRA_URL, mUrl);
			}
			sendBroadcast(i);
		} else if (ACTION_RELEASE.equals(action)) {
			// stopSelf leads to onDestroy, which resets and releases the player.
			stopSelf();
		}

		/*
		 * We want this service to continue running until it is explicitly
		 * stopped, so return START_STICKY.
		 */
		return START_STICKY;
	}

	private void play(String url, String name) {
		Slog.d("play url = " + url + ", name = " + name);

		mUrl = url;
		mName = name;
		// prepareAsync returns before the stream is ready, and onPrepared later calls start. The
		// notification below therefore goes up while the player is still connecting.
		mPlayer.setDataSource(url);
		mPlayer.prepareAsync();

		showPlayingNotification();
	}

	private void reset() {
		Slog.d("reset");

		// The player is reset before the service leaves the foreground, and mUrl and mName are
		// kept.
		mPlayer.reset();

		clearPlayingNotification();
	}

	private boolean isPlaying() {
		boolean ret = mPlayer.isPlaying();
		Slog.d("isPlaying = " + ret);
		return ret;
	}

	private void showPlayingNotification() {
		// The notification shows mName as the ticker text and as the detail line under
		// "Playing...".
		Notification notification = new Notification(R.drawable.media_play,
				mName, System.currentTimeMillis());

		// Tapping the notification opens MainTest1. NEW_TASK is required to start an activity from
		// a service context, and CLEAR_TOP reuses an instance already in the task.
		Intent intent = new Intent(this, MainTest1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				0);

		notification.setLatestEventInfo(this, "Playing...", mName, contentIntent);

		// The app_name resource id serves as the notification id, which must be non-zero. Because
		// every play reuses it, a second play replaces the existing notification instead of adding
		// one.
		startForeground(R.string.app_name, notification);
	}

	private void clearPlayingNotification() {
		// Passing true also removes the notification posted by startForeground.
		stopForeground(true);
	}

	@Override
	public void onError(MmsPlayer mp, int what, int extra) {
		Slog.e("what = " + what + ", extra = " + extra);

		// The reset returns the player to idle so a later play can set a new data source. The what
		// and extra codes go only to the log; the broadcast carries no extras.
		reset();

		sendBroadcast(new Intent(ACTION_ERROR));
	}

	@Override
	public void onCompletion(MmsPlayer mp) {
		Slog.d("onCompletion");

		// As with errors, the service resets before broadcasting, so a receiver that reacts by
		// sending PLAY finds the player idle.
		reset();

		sendBroadcast(new Intent(ACTION_PLAYBACK_COMPLETE));
	}

	@Override
	public void onBufferingUpdate(MmsPlayer mp, int percent) {
		Slog.d("onBufferingUpdate percent = " + percent);

		Intent intent = new Intent(ACTION_BUFFERING_UPDATE);
		intent.putExtra(EXTRA_BUFFERING_PERCENT, percent);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MmsPlayer mp) {
		Slog.d("onPrepared");

		// This is the only call to start, so audio begins only after an asynchronous prepare
		// succeeds.
		mPlayer.start();

		sendBroadcast(new Intent(ACTION_PREPARED));
	}

	@Override
	public void onBufferingComplete(MmsPlayer mp) {
		Slog.d("onBufferingComplete");
		sendBroadcast(new Intent(ACTION_BUFFERING_COMPLETE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Slog.d("onDestroy");

		// The player is reset before it is released, which ends any playback still running when
		// the service stops.
		mPlayer.reset();
		mPlayer.release();
	}
}
