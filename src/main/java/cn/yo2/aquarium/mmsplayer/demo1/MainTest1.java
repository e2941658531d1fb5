/*
 * Controls playback through a service by sending intents, and holds no player itself. Channel
 * lists load from an external XML file, then a bundled asset, then string-array resources, and
 * each source fills the same parallel name and url arrays. The toggle button sends PLAY with url
 * and name, or RESET, through startService. A broadcast receiver, registered only between onStart
 * and onStop, turns the replies into status text and button state. onStart also sends IS_PLAYING,
 * and the reply reselects the playing channel so the screen matches playback when the activity
 * comes back. Back opens a dialog whose Quit sends RELEASE before finishing.
 */
package cn.yo2.aquarium.mmsplayer.demo1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

public class MainTest1 extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DLG_QUIT_CONFIRM = 0;

    private TextView mCurrentInfo;
    private ListView mChannelList;
    private String[] mChannelNames;
    private String[] mChannelUrls;
    private ToggleButton mPlay;
    private String mCurrentChannelUrl; 
    private String mCurrentChannelName; 
    private String mPlayChannelName; 
    /**
     * Url of the channel last started or last reported as playing.
     */
    private String mPlayChannelUrl;
    private IntentFilter mFilter;
    /**
     * Last value reported by an IS_PLAYING_RESULT broadcast, or false when that extra is absent.
     */
    private boolean mIsPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Slog.initLog("MainTest", true, false);

        setContentView(R.layout.main);

        mCurrentInfo = (TextView) findViewById(R.id.current_info);
        mChannelList = (ListView) findViewById(R.id.channel_list);

        // Each source is tried only when the one before it failed. The resource arrays come last
        // and always succeed.
        if (getChannelInfoFromExternalFile("/sdcard/droidmms.xml")) {
            Slog.d("load channel info from external file ok");
        } else if (getChannelInfoFromAssets("droidmms.xml")){
            Slog.d("load channel info from assets file ok");
        } else {
            getChannelInfoFromInternalRes();
            Slog.d("load channel info from internal res ok");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, mChannelNames);
        mChannelList.setAdapter(adapter);
        mChannelList.setOnItemClickListener(this);

        mPlay = (ToggleButton) findViewById(R.id.play);
        mPlay.setOnClickListener(this);

        // Built once but registered only while the activity is started. An action missing from
        // this list never reaches the receiver below.
        mFilter = new IntentFilter();
        mFilter.addAction("cn.yo2.aquarium.mmsplayer.intent.action.BUFFERING_COMPLETE");
        mFilter.addAction("cn.yo2.aquarium.mmsplayer.intent.action.BUFFERING_UPDATE");
        mFilter.addAction("cn.yo2.aquarium.mmsplayer.intent.action.ERROR");
        mFilter.addAction("cn.yo2.aquarium.mmsplayer.intent.action.PLAYBACK_COMPLETE");
        mFilter.addAction("cn.yo2.aquarium.mmsplayer.intent.action.PREPARED");
        mFilter.addAction("cn.yo2.aquarium.mmsplayer.intent.action.IS_PLAYING_RESULT");
    }

    /**
     * Dispatches on the action string and ignores any other action. The branches share
     * mPlayChannelName with onClick for their status text.
     */
    private BroadcastReceiver mPlaybackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.yo2.aquarium.mmsplayer.intent.action.PREPARED".equals(action)) {
                Slog.d("ACTION_PREPARED");
                // Re-enables the button that onClick disabled while connecting, so the user can
                // stop.
                mPlay.setEnabled(true);
            } else if ("cn.yo2.aquarium.mmsplayer.intent.action.BUFFERING_UPDATE".equals(action)) {
                // Defaults to 0 when the extra is missing.
                int buffer_percent = intent.getIntExtra(
                        "cn.yo2.aquarium.mmsplayer.intent.extra.BUFFERING_PERCENT", 0);
                Slog.d("ACTION_BUFFERING_UPDATE, percent = " + buffer_percent);
                mCurrentInfo.setText(String.format("%s buffering %d%%",
                        mPlayChannelName, buffer_percent));
            } else if ("cn.yo2.aquarium.mmsplayer.intent.action.BUFFERING_COMPLETE".equals(action)) {
                Slog.d("ACTION_BUFFERING_COMPLETE");
                mCurrentInfo.setText(String.format("%s playing...", mPlayChannelName));
            } else if ("cn.yo2.aquarium.mmsplayer.intent.action.ERROR".equals(action)) {
                Slog.d("ACTION_ERROR");
                mCurrentInfo.setText(String.format("%s error", mPlayChannelName));
                // Enabled here too, because an error can arrive before PREPARED while the button
                // is still disabled.
                mPlay.setEnabled(true);
                mPlay.setChecked(false);
            } else if ("cn.yo2.aquarium.mmsplayer.intent.action.PLAYBACK_COMPLETE".equals(action)) {
                Slog.d("ACTION_PLAYBACK_COMPLETE");
                mCurrentInfo.setText(String.format("%s complete", mPlayChannelName));
                mPlay.setChecked(false);
            } else if ("cn.yo2.aquarium.mmsplayer.intent.action.IS_PLAYING_RESULT".equals(action)) {
                Slog.d("ACTION_IS_PLAYING_RESULT");
                // This is the reply to the query sent from onStart.
                mIsPlaying = intent.getBooleanExtra(
                        "cn.yo2.aquarium.mmsplayer.intent.extra.IS_PLAYING_RESULT", false);
                if (mIsPlaying) {
                    mPlayChannelUrl = intent.getStringExtra("cn.yo2.aquarium.mmsplayer.intent.extra.URL");
                    if (mPlayChannelUrl != null) {
                        // Linear search by url. If the playing url is not in the loaded list,
                        // nothing on screen changes.
                        for (int i = 0; i < mChannelUrls.length; i++) {
                            if (mPlayChannelUrl.equals(mChannelUrls[i])) {
                                mPlayChannelName = mChannelNames[i];
                                mCurrentChannelName = mChannelNames[i];
                                mCurrentChannelUrl = mChannelUrls[i];

                                // The row is checked and the current fields are set, so a later
                                // press of the button acts on this channel.
                                mChannelList.setItemChecked(i, true);

                                mCurrentInfo.setText(String.format("%s playing...",
                                        mPlayChannelName));
                                mPlay.setChecked(true);
                                break;
                            }
                        }
                    }
                } else {
                    // Nothing is playing, so the button is shown as stopped.
                    mPlay.setChecked(false);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Slog.d("onStart");

        // Registered before the query, so the IS_PLAYING_RESULT reply can be received.
        registerReceiver(mPlaybackStateReceiver, mFilter);
        isPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Slog.d("onStop");

        // Broadcasts sent while stopped are not received, and the next onStart asks for the
        // playing state again.
        unregisterReceiver(mPlaybackStateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Slog.d("onDestroy");
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; the dialog chooses what happens.
        showDialog(DLG_QUIT_CONFIRM);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DLG_QUIT_CONFIRM:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Quit Application?");
            builder.setNegativeButton("Go background",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes without sending RELEASE, so no request goes to the service.
                            finish();
                        }
                    });
            builder.setPositiveButton("Quit",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends RELEASE to the service before the activity ends.
                            Intent intent = new Intent("cn.yo2.aquarium.mmsplayer.intent.action.RELEASE");
                            startService(intent);
                            finish();
                        }
                    });
            dialog = builder.create();
            break;
        default:
            // Ids other than DLG_QUIT_CONFIRM go to the default handling.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Slog.d("position = " + position);
        mCurrentChannelName = mChannelNames[position];
        mCurrentChannelUrl = mChannelUrls[position];
    }

    /**
     * The url and name travel as extras. The outcome comes back later as broadcasts handled by
     * mPlaybackStateReceiver.
     */
    private void play(String url, String name) {
        Intent intent = new Intent("cn.yo2.aquarium.mmsplayer.intent.action.PLAY");
        intent.putExtra("cn.yo2.aquarium.mmsplayer.intent.extra.URL", url);
        intent.putExtra("cn.yo2.aquarium.mmsplayer.intent.extra.NAME", name);
        startService(intent);
    }

    private void reset() {
        Intent intent = new Intent("cn.yo2.aquarium.mmsplayer.intent.action.RESET");
        startService(intent);
    }

    private void isPlaying() {
        Intent intent = new Intent("cn.yo2.aquarium.mmsplayer.intent.action.IS_PLAYING");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == mPlay) {
            if (mPlay.isChecked()) {
                if (mCurrentChannelUrl == null) {
                    // No channel with a url is selected: the press is undone.
                    mPlay.setChecked(false);
                    return;
                }
                // The chosen channel is copied, so later row taps do not change which channel the
                // status text names.
                mPlayChannelName = mCurrentChannelName;
                mPlayChannelUrl = mCurrentChannelUrl;
                mCurrentInfo.setText(String.format("%s connecting...",
                        mPlayChannelName));
                play(mPlayChannelUrl, mPlayChannelName);
                // Stays disabled until PREPARED or ERROR arrives, which blocks another PLAY while
                // connecting.
                mPlay.setEnabled(false);
            } else {
                // Stop sends RESET. The button stays enabled, and no reply is awaited.
                mCurrentInfo.setText(String.format("%s stopped", mPlayChannelName));
                reset();
            }
        }
    }

    private boolean getChannelInfoFromInternalRes() {
        mChannelNames = getResources().getStringArray(R.array.channel_names);
        mChannelUrls = getResources().getStringArray(R.array.channel_urls);

        return true;
    }

    /**
     * Returns false when the asset cannot be opened or parsed. The stream is closed either way.
     */
    private boolean getChannelInfoFromAssets(String fileName) {
        boolean bSuccess = false;
        try (InputStream is = getAssets().open(fileName)) {
            bSuccess = getChannelInfo(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * Returns false for a missing or unreadable file, which sends onCreate on to the asset.
     */
    private boolean getChannelInfoFromExternalFile(String path) {
        boolean bSuccess = false;
        Slog.d("path = " + path);
        try (InputStream is = new FileInputStream(path)) {
            bSuccess = getChannelInfo(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * Shared by both file loaders; the caller owns and closes the stream. The name and url
     * attributes of each channel tag are collected in order. The fields are replaced only after
     * the whole document parses, so a failure leaves them unchanged and returns false. A document
     * with no channel tags returns true with empty arrays.
     */
    private boolean getChannelInfo(InputStream is) {
        final String LABEL_CHANNEL = "channel";
        final String ATTR_NAME = "name";
        final String ATTR_URL = "url";
        String name;
        String url;
        List<String> names = new ArrayList<String>();
        List<String> urls = new ArrayList<String>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "utf-8");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (LABEL_CHANNEL.equals(tagName)) {
                        // An absent attribute gives null, and that null is still stored at the
                        // channel's index.
                        name = xpp.getAttributeValue(null, ATTR_NAME);
                        url = xpp.getAttributeValue(null, ATTR_URL);
                        Slog.d("Start tag[" + xpp.getName() + "] name = " + name
                                + ", url = " + url);
                        names.add(name);
                        urls.add(url);
                    }
                }
                eventType = xpp.next();
            }

            // Lists filled in step give arrays of equal length with each name and url at matching
            // indexes.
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
