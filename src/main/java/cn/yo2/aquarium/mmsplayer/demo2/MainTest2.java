/*
 * Shows a list of stream channels and a play toggle, and drives PlaybackService2 through the
 * IPlaybackService2 binder interface. Channel names and urls come from the first source that
 * loads: an XML file on external storage, then an XML asset, then string-array resources. onStart
 * starts and binds the service and registers mCallback2 on connect, and onStop unregisters and
 * unbinds. Each service event becomes a message to mHandler, which updates the views. A toggle
 * press asks the service to prepare the selected url, and the prepared event then starts playback.
 */
package cn.yo2.aquarium.mmsplayer.demo2;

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
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.yo2.aquarium.logutils.Slog;
import cn.yo2.aquarium.mmsplayer.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainTest2 extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * This id is passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DLG_QUIT_CONFIRM = 0;

	/**
	 * The message codes for mHandler, one for each callback method of IPlaybackCallback2.
	 */
	private static final byte WHAT_ON_PREPARED = 0;
	private static final byte WHAT_ON_ERROR = 1;
	private static final byte WHAT_ON_COMPLETION = 2;
	private static final byte WHAT_ON_BUFFERING_UPDATE = 3;
	private static final byte WHAT_ON_BUFFERING_COMPLETE = 4;

	/**
	 * mIsBound is set right after bindService rather than on connection, so onStop unbinds exactly
	 * once for each onStart.
	 */
	private boolean mIsBound;
	/**
	 * Only the Quit button sets this flag; onDestroy reads it to decide whether to stop the
	 * service.
	 */
	private boolean mQuitApplicationFlag;
	/**
	 * mPlaybackService2 is null until onServiceConnected and again after onServiceDisconnected.
	 */
	private IPlaybackService2 mPlaybackService2;

	/**
	 * These are parallel arrays: the name at index i labels the url at index i.
	 */
	private String[] mChannelNames;
	private String[] mChannelUrls;

	/**
	 * The current pair is the list selection, and the play pair is what was last sent to the
	 * service. They differ when the user picks another channel while one is playing, and status
	 * texts always use the play name.
	 */
	private String mCurrentChannelName;
	private String mCurrentChannelUrl;
	private String mPlayChannelName;
	private String mPlayChannelUrl;

	private TextView mCurrentInfo;
	private ToggleButton mPlay;
	private ListView mChannelList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		mCurrentInfo = (TextView) findViewById(R.id.current_info);

		mChannelList = (ListView) findViewById(R.id.channel_list);

		// The sources are tried in order, so once the external file parses, the asset and
		// resources are never read.
		if (getChannelInfoFromExternalFile("/sdcard/droidmms.xml")) {
			Slog.d("load channel info from external file ok");
		} else if (getChannelInfoFromAssets("droidmms.xml")) {
			Slog.d("load channel info from assets file ok");
		} else {
			getChannelInfoFromInternalRes();
			Slog.d("load channel info from internal res ok");
		}

		// The adapter holds only names. onItemClick looks up the url at the same position, which
		// relies on the arrays staying parallel.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, mChannelNames);
		mChannelList.setAdapter(adapter);
		mChannelList.setOnItemClickListener(this);

		mPlay = (ToggleButton) findViewById(R.id.play);
		mPlay.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Slog.d("onStart");

		Intent intent = new Intent(this, PlaybackService2.class);
		// startService runs before bindService so the service is started as well as bound, and it
		// keeps running after onStop unbinds. Binding alone with BIND_AUTO_CREATE would end it
		// with the last unbind.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		Slog.d("onStop");

		if (mIsBound) {
			if (mPlaybackService2 != null) {
				try {
					// The callback is unregistered while the binder is still connected, before
					// unbindService drops the connection.
					mPlaybackService2.unregisterCallback(mCallback2);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}

			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Slog.d("onDestroy");

		// Choosing Background only finishes the activity and leaves the flag false, so the service
		// keeps running.
		if (mQuitApplicationFlag) {
			Slog.d("Call stopService");

			Intent intent = new Intent(this, PlaybackService2.class);
			stopService(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the quit dialog instead of finishing the activity directly.
		showDialog(DLG_QUIT_CONFIRM);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DLG_QUIT_CONFIRM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Quit Application?");
			builder.setNegativeButton("Background",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			// Quit sets the flag before finish, so that onDestroy, which runs after finish, sees
			// it and calls stopService.
			builder.setPositiveButton("Quit",
					new DialogInterface.OnClickListener() {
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Slog.d("position = " + position);

		// Selecting a channel only records it; nothing reaches the service until the toggle is
		// pressed.
		mCurrentChannelName = mChannelNames[position];
		mCurrentChannelUrl = mChannelUrls[position];
	}

	/**
	 * Each of these wrappers logs a RemoteException and returns normally, so callers go on as if
	 * the call had succeeded.
	 */
	private void prepareAsync(String url, String name) {
		try {
			mPlaybackService2.prepareAsync(url, name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void start() {
		try {
			mPlaybackService2.start();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void reset() {
		try {
			mPlaybackService2.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on connection so that a new activity reflects a service that is already playing. The
	 * service's url is matched against the list to restore the selection, check mark, status text
	 * and toggle. For example, if the service plays mChannelUrls[2], item 2 is checked and its
	 * name is shown. A url that is not in the list changes nothing.
	 */
	private void updatePlayingState() {
		try {
			if (mPlaybackService2.isPlaying()) {
				mPlayChannelUrl = mPlaybackService2.getUrl();
				if (mPlayChannelUrl != null) {
					for (int i = 0; i < mChannelUrls.length; i++) {
						if (mPlayChannelUrl.equals(mChannelUrls[i])) {
							mPlayChannelName = mChannelNames[i];

							mCurrentChannelName = mChannelNames[i];
							mCurrentChannelUrl = mChannelUrls[i];
							mChannelList.setItemChecked(i, true);

							mCurrentInfo.setText(String.format(
									"%s playing...", mPlayChannelName));
							mPlay.setChecked(true);
							break;
						}
					}
				}
			} else {
				mPlay.setChecked(false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mPlay) {
			// isChecked already holds the state after this click, so checked means the user just
			// turned playback on.
			if (mPlay.isChecked()) {
				if (mCurrentChannelUrl == null) {
					// No channel with a url is selected: the press is undone.
					mPlay.setChecked(false);
					return;
				}
				mPlayChannelName = mCurrentChannelName;
				mPlayChannelUrl = mCurrentChannelUrl;
				mCurrentInfo.setText(String.format("%s connecting...",
						mPlayChannelName));

				prepareAsync(mPlayChannelUrl, mPlayChannelName);

				// The toggle stays disabled until mHandler sees a prepared or error event, which
				// keeps a second press from arriving while the player connects.
				mPlay.setEnabled(false);
			} else {
				mCurrentInfo.setText(String.format("%s stopped",
						mPlayChannelName));

				// The status names the channel that was playing, not the current selection, before
				// the service is reset.
				reset();
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Slog.d("onServiceDisconnected");

			mPlaybackService2 = null;
			// The toggle stays disabled until a new connection runs onServiceConnected.
			mPlay.setEnabled(false);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to interact
			// with the service. We are communicating with our service through
			// an IDL interface, so get a client-side representation of that
			// from the raw service object.
			Slog.d("onServiceConnected");

			// asInterface returns the service object itself when it runs in this process, and a
			// proxy otherwise.
			mPlaybackService2 = IPlaybackService2.Stub.asInterface(service);
			try {
				mPlaybackService2.registerCallback(mCallback2);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it; we can count on soon being disconnected
				// (and then reconnected if it can be restarted) so there is no
				// need to do anything here.
			}

			// The toggle is enabled only after the callback is registered, and then the UI is
			// synced with the service's current state.
			mPlay.setEnabled(true);
			updatePlayingState();
		}
	};

	/**
	 * These methods may run off the main thread, so each one only posts a message carrying its int
	 * arguments.
	 */
	private IPlaybackCallback2 mCallback2 = new IPlaybackCallback2.Stub() {
		@Override
		public void onPrepared() throws RemoteException {
			mHandler.sendEmptyMessage(WHAT_ON_PREPARED);
		}

		@Override
		public void onError(int what, int extra) throws RemoteException {
			// what travels in arg1 and extra in arg2, and handleMessage reads them back in that
			// order.
			Message msg = mHandler.obtainMessage(WHAT_ON_ERROR, what, extra);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onCompletion() throws RemoteException {
			mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
		}

		@Override
		public void onBufferingUpdate(int percent) throws RemoteException {
			// percent goes in arg1; arg2 is unused and set to 0.
			Message msg = mHandler.obtainMessage(WHAT_ON_BUFFERING_UPDATE,
					percent, 0);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onBufferingComplete() throws RemoteException {
			mHandler.sendEmptyMessage(WHAT_ON_BUFFERING_COMPLETE);
		}
	};

	/**
	 * The handler is created during activity construction, so it is tied to that thread's looper,
	 * and handleMessage touches views there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ON_PREPARED:
				// The toggle is re-enabled, and the service is told to start only now, once
				// preparing has finished.
				mPlay.setEnabled(true);
				start();
				break;
			case WHAT_ON_ERROR: {
				int what = msg.arg1;
				int extra = msg.arg2;
				mCurrentInfo.setText(String.format(
						"%s error, what: %d, extra: %d", mPlayChannelName,
						what, extra));

				mPlay.setEnabled(true);
				// setChecked does not fire onClick, so unchecking here sends no reset to the
				// service.
				mPlay.setChecked(false);
			}
				break;
			case WHAT_ON_COMPLETION:
				mCurrentInfo.setText(String.format("%s complete",
						mPlayChannelName));

				// As with errors, setChecked only updates the button and sends no reset; the
				// service has already reset itself.
				mPlay.setChecked(false);
				break;
			case WHAT_ON_BUFFERING_UPDATE: {
				int percent = msg.arg1;
				// The doubled percent sign prints a literal one, so a percent of 45 shows as
				// "<name> buffering 45%".
				mCurrentInfo.setText(String.format("%s buffering %d%%",
						mPlayChannelName, percent));
			}
				break;
			case WHAT_ON_BUFFERING_COMPLETE:
				mCurrentInfo.setText(String.format("%s playing...",
						mPlayChannelName));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private boolean getChannelInfoFromInternalRes() {
		mChannelNames = getResources().getStringArray(R.array.channel_names);
		mChannelUrls = getResources().getStringArray(R.array.channel_urls);

		// This always returns true because it is the last fallback and does no parsing.
		return true;
	}

	private boolean getChannelInfoFromAssets(String fileName) {
		boolean ret = false;

		// try-with-resources closes the stream. A missing asset throws IOException, which yields
		// false.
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

		// A missing file throws FileNotFoundException, which is an IOException, so the method
		// returns false and the asset is tried next.
		try (InputStream is = new FileInputStream(path)) {
			ret = getChannelInfo(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * name -&gt; channel name, url -&gt; channel url.
	 */
	private boolean getChannelInfo(InputStream is) {
		// Entries collect in local lists and reach the fields only after the whole document
		// parses, so a parse error leaves the fields unchanged.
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
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					String tagName = xpp.getName();
					// Only channel start tags count, at any depth. A missing name or url attribute
					// is stored as null, which keeps the two lists aligned.
					if ("channel".equals(tagName)) {
						String name = xpp.getAttributeValue(null, "name");
						String url = xpp.getAttributeValue(null, "url");

						Slog.d("Start tag[" + xpp.getName() + "] " + "name = "
								+ name + ", " + "url = " + url);

						names.add(name);
						urls.add(url);
					}
				}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				default:
					break;
				}

				eventType = xpp.next();
			}

			// A well-formed document with no channel elements still returns true with empty
			// arrays, so the later fallbacks are not tried.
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
