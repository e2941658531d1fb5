/*
 * Lists channels and drives a PlaybackService3 running in the same process. Channel names and URLs
 * come from an external XML file, else an asset XML file, else resource arrays. onStart starts and
 * binds the service; on connection a callback is registered, the toggle is enabled and the UI is
 * restored from the service's state. Callback methods only post messages to a Handler, which
 * updates the views and calls start once preparation finishes. Pressing the toggle on copies the
 * selected channel into the playing fields and calls prepareAsync, and pressing it off resets the
 * service. Back opens a dialog whose Quit button also stops the service.
 */
package cn.yo2.aquarium.mmsplayer.demo3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.yo2.aquarium.logutils.Slog;
import cn.yo2.aquarium.mmsplayer.R;

import com.seltalix.media.MmsPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainTest3 extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DLG_QUIT_CONFIRM = 0;

	/**
	 * Message codes for mHandler, one per callback method.
	 */
	private static final byte WHAT_ON_PREPARED = 0;
	private static final byte WHAT_ON_ERROR = 1;
	private static final byte WHAT_ON_COMPLETION = 2;
	private static final byte WHAT_ON_BUFFERING_UPDATE = 3;
	private static final byte WHAT_ON_BUFFERING_COMPLETE = 4;

	private TextView mCurrentInfo;
	private ListView mChannelList;
	private String[] mChannelNames;
	private String[] mChannelUrls;

	/**
	 * The mCurrent fields follow the list selection, the mPlay fields hold the channel copied at
	 * the last press, so selecting another row during playback does not change the name shown in
	 * status messages.
	 */
	private String mCurrentChannelName;
	private String mCurrentChannelUrl;
	private String mPlayChannelName;
	private String mPlayChannelUrl;
	private ToggleButton mPlay;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected.
	 */
	private PlaybackService3 mPlaybackService3;
	private boolean mIsBound;
	/**
	 * Set only by the Quit button and read in onDestroy.
	 */
	private boolean mQuitApplicationFlag;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Slog.d("onServiceConnected");
			// The cast holds because the service returns its LocalBinder object directly to this
			// in-process client.
			mPlaybackService3 = ((PlaybackService3.LocalBinder) service).getService();
			mPlaybackService3.registerCallback(mCallback3);
			mPlay.setEnabled(true);

			updatePlayingState();
		}

		public void onServiceDisconnected(ComponentName className) {
			Slog.d("onServiceDisconnected");
			mPlaybackService3 = null;
			mPlay.setEnabled(false);
		}
	};

	/**
	 * The service calls these on whatever thread delivers the player event; each only posts a
	 * message so the views are touched on the handler's thread.
	 */
	private IPlaybackCallback3 mCallback3 = new IPlaybackCallback3() {

		@Override
		public void onPrepared(MmsPlayer.MediaInfo info) {
			// MediaInfo travels in obj, while onError puts what and extra in arg1 and arg2.
			Message msg = mHandler.obtainMessage(WHAT_ON_PREPARED, info);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onError(int what, int extra) {
			Message msg = mHandler.obtainMessage(WHAT_ON_ERROR, what, extra);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onCompletion() {
			mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
		}

		@Override
		public void onBufferingUpdate(int percent) {
			Message msg = mHandler.obtainMessage(WHAT_ON_BUFFERING_UPDATE, percent, 0);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onBufferingComplete() {
			mHandler.sendEmptyMessage(WHAT_ON_BUFFERING_COMPLETE);
		}

	};

	/**
	 * Created during activity construction, so it runs messages on the main thread's looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ON_PREPARED:
				MmsPlayer.MediaInfo info = (MmsPlayer.MediaInfo) msg.obj;
				Slog.d(info.toString());
				// 准备完毕后，自动启动播放
				start();

				break;

			case WHAT_ON_ERROR:
				int what = msg.arg1;
				int extra = msg.arg2;
				// With channel name A, what 1 and extra 2 the text reads "A error, what: 1, extra:
				// 2".
				mCurrentInfo.setText(String.format("%s error, what: %d, extra: %d", mPlayChannelName, what, extra));
				// setChecked does not invoke the click listener, so the service is reset
				// explicitly on the next line.
				mPlay.setChecked(false);
				reset();
				break;

			case WHAT_ON_COMPLETION:
				mCurrentInfo.setText(String.format("%s complete", mPlayChannelName));
				mPlay.setChecked(false);
				reset();
				break;

			case WHAT_ON_BUFFERING_UPDATE:
				int percent = msg.arg1;
				// The doubled percent sign prints a literal one: with percent 40 the text is "A
				// buffering 40%".
				mCurrentInfo.setText(String.format("%s buffering %d%%", mPlayChannelName, percent));
				break;

			case WHAT_ON_BUFFERING_COMPLETE:
				mCurrentInfo.setText(String.format("%s playing...", mPlayChannelName));
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mCurrentInfo = (TextView) findViewById(R.id.current_info);
		mChannelList = (ListView) findViewById(R.id.channel_list);

		// 加载频道信息
		if (getChannelInfoFromExternalFile("/sdcard/droidmms.xml")) {
			Slog.d("load channel info from external file ok");
		} else if (getChannelInfoFromAssets("droidmms.xml")) {
			Slog.d("load channel info from assets file ok");
		} else {
			// Reached only when both files failed to open or parse; an external file that parses
			// but has no channel tags still counts as loaded and leaves the list empty.
			getChannelInfoFromInternalRes();
			Slog.d("load channel info from internal res ok");
		}

		// Row positions index mChannelNames, and onItemClick uses the same position for
		// mChannelUrls.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mChannelNames);
		mChannelList.setAdapter(adapter);
		mChannelList.setOnItemClickListener(this);

		mPlay = (ToggleButton) findViewById(R.id.play);
		mPlay.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Slog.d("onStart");

		// Starting as well as binding keeps the service alive after onStop unbinds, until
		// stopService is called.
		Intent intent = new Intent(this, PlaybackService3.class);
		// 同PlaybackService3.onCreate()
		startService(intent);
		// 同PlaybackService3.onBind()
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		// Set at once rather than on connection, so onStop unbinds even if the connection has not
		// arrived and mPlaybackService3 is still null.
		mIsBound = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Slog.d("onStop");

		if (mIsBound) {
			if (mPlaybackService3 != null) {
				// Unregistering first stops the service from calling into this stopped activity;
				// messages already posted still reach the handler.
				mPlaybackService3.unregisterCallback(mCallback3);
			}

			// 同PlaybackService3.onUnbind()
			unbindService(mConnection);

			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Slog.d("onDestroy");

		if (mQuitApplicationFlag) {
			Slog.d("Call stopService");
			Intent intent = new Intent(this, PlaybackService3.class);
			// 同PlaybackService3.onDestroy()
			stopService(intent);
		}
	}

	@Override
	public void onBackPressed() {
		showDialog(DLG_QUIT_CONFIRM);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DLG_QUIT_CONFIRM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Quit");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Are you sure to quit?");
			builder.setNegativeButton("Background", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Finishing without the flag leaves the service running.
					finish();
				}
			});
			builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mQuitApplicationFlag = true;
					finish();
				}
			});
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Slog.d("position = " + position);
		// Relies on both arrays lining up by index.
		mCurrentChannelName = mChannelNames[position];
		mCurrentChannelUrl = mChannelUrls[position];
	}

	@Override
	public void onClick(View v) {
		if (v == mPlay) {
			if (mPlay.isChecked()) {
				// Also null when the selected channel tag had no url attribute, since
				// getAttributeValue returns null for a missing attribute.
				if (mCurrentChannelUrl == null) {
					// No channel with a url is selected: the press is undone.
					mPlay.setChecked(false);
					return;
				}
				// Snapshot of the selection; later row clicks do not affect the channel being
				// played.
				mPlayChannelName = mCurrentChannelName;
				mPlayChannelUrl = mCurrentChannelUrl;
				mCurrentInfo.setText(String.format("%s connecting...", mPlayChannelName));
				prepareAsync(mPlayChannelUrl, mPlayChannelName);
				// 详尽信息见prepareAsync完毕后的回调
			} else {
				mCurrentInfo.setText(String.format("%s stopped", mPlayChannelName));

				if (mPlaybackService3.isRecording()) {
					mPlaybackService3.stopRecording();
				}
				reset();
			}
		}
	}

	/**
	 * These helpers call the bound service directly, so mPlaybackService3 must be non-null when
	 * they run.
	 */
	private void prepareAsync(String url, String name) {
		mPlaybackService3.prepareAsync(url, name);
	}

	private void start() {
		mPlaybackService3.start();
	}

	private void reset() {
		mPlaybackService3.reset();
	}

	/**
	 * If the service is playing, the row whose URL matches the service URL is checked. If no row
	 * matches, the UI is left unchanged. If the service is not playing, the first row, if any, is
	 * selected.
	 */
	private void updatePlayingState() {
		if (mPlaybackService3.isPlaying()) {
			// Null when the service was never prepared; the early return then leaves the toggle
			// and list untouched.
			mPlayChannelUrl = mPlaybackService3.getUrl();
			if (mPlayChannelUrl == null) {
				return;
			}

			// 程序重建导致的mPlay状态丢失
			// 解决方法：从Service恢复，存储当前播放名称以便在UI中高亮显示
			for (int i = 0; i < mChannelUrls.length; i++) {
				// The first matching row wins, so with duplicate URLs the earliest row is checked.
				// If the URL equals mChannelUrls[2], row 2 is checked and "<name> playing..." is
				// shown.
				if (mPlayChannelUrl.equals(mChannelUrls[i])) {
					mPlayChannelName = mChannelNames[i];
					mCurrentChannelName = mChannelNames[i];
					mCurrentChannelUrl = mChannelUrls[i];
					mChannelList.setItemChecked(i, true);
					mCurrentInfo.setText(String.format("%s playing...", mPlayChannelName));
					// setChecked does not fire onClick, so restoring the state starts no new
					// preparation.
					mPlay.setChecked(true);
					break;
				}
			}
		} else {
			Slog.d("Update mCurrentChannelName & mCurrentChannelUrl");
			// Guards against an empty channel list from a file with no channel tags.
			if (mChannelUrls.length > 0) {
				mCurrentChannelName = mChannelNames[0];
				mCurrentChannelUrl = mChannelUrls[0];
				mChannelList.setItemChecked(0, true);
			}
			mPlay.setChecked(false);
		}

	}

	private boolean getChannelInfoFromInternalRes() {
		mChannelNames = getResources().getStringArray(R.array.channel_names);
		mChannelUrls = getResources().getStringArray(R.array.channel_urls);
		return true;
	}

	private boolean getChannelInfoFromAssets(String fileName) {
		boolean ret = false;
		// try-with-resources closes the stream whether parsing succeeds or throws; a missing asset
		// throws IOException and yields false.
		try (InputStream is = getAssets().open(fileName)) {
			ret = getChannelInfo(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean getChannelInfoFromExternalFile(String path) {
		Slog.d("path = " + path);
		boolean ret = false;
		// A missing file throws FileNotFoundException, an IOException, so false is returned and
		// onCreate tries the next source.
		try (FileInputStream fis = new FileInputStream(path)) {
			ret = getChannelInfo(fis);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The fields are replaced only after the whole document parses without exception; on failure
	 * they keep their earlier values. Elements other than channel are skipped at any depth.
	 */
	private boolean getChannelInfo(InputStream is) {
		List<String> names = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "utf-8");

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if ("channel".equals(tagName)) {
						// A null namespace selects attributes without a namespace; a missing
						// attribute adds null to its list.
						String name = xpp.getAttributeValue(null, "name");
						String url = xpp.getAttributeValue(null, "url");
						Slog.d("Start tag[" + xpp.getName() + "] name = " + name + ", url = " + url);
						names.add(name);
						urls.add(url);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xpp.next();
			}
			// Both lists grow together, so a file with two channel tags yields two-element arrays
			// where names[i] pairs with urls[i].
			mChannelNames = names.toArray(new String[0]);
			mChannelUrls = urls.toArray(new String[0]);
			return true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

}
