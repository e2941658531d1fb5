/*
 * Presents a list of radio channels and plays the selected one through an MmsPlayer that the
 * activity owns. onCreate loads the channel names and urls into two parallel arrays. It tries an
 * XML file on external storage first and falls back to string-array resources, then binds the
 * names to a single-choice list. Tapping a row only records that channel. Pressing the toggle
 * button copies the channel into mPlayChannelName, sets the data source and calls prepareAsync,
 * and onPrepared then starts playback. The player callbacks write status text naming
 * mPlayChannelName, and on completion or error they reset the player and uncheck the button.
 */
package cn.yo2.aquarium.mmsplayer.demo;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;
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
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainTest extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener, MmsPlayer.OnPreparedListener, MmsPlayer.OnCompletionListener,
        MmsPlayer.OnErrorListener, MmsPlayer.OnBufferingUpdateListener,
        MmsPlayer.OnBufferingCompleteListener {

    private TextView mCurrentInfo;
    private ListView mChannelList;
    private String[] mChannelNames;
    private String[] mChannelUrls;
    private ToggleButton mPlay;
    private MmsPlayer mPlayer;
    /**
     * Set by onItemClick from the same index of both arrays. It is null until a row is tapped, and
     * also when the tapped channel had no url attribute.
     */
    private String mCurrentChannelUrl; 
    private String mCurrentChannelName; 
    /**
     * Captured when playback starts, so status messages keep naming the playing channel even after
     * another row is selected.
     */
    private String mPlayChannelName; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Slog.initLog("MainTest", true, false);

        setContentView(R.layout.main);

        mCurrentInfo = (TextView) findViewById(R.id.current_info);
        mChannelList = (ListView) findViewById(R.id.channel_list);

        // True only when the file opened and parsed completely. A missing or malformed file
        // returns false, and the resource arrays are used instead.
        if (getChannelInfoFromExternalFile("/sdcard/droidmms.xml")) {
            Slog.d("load channel info from external file ok");
        } else {
            getChannelInfoFromInternal();
            Slog.d("load channel info from internal file ok");
        }

        // List positions index both mChannelNames and mChannelUrls, which lets onItemClick find
        // the url at the same position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, mChannelNames);
        mChannelList.setAdapter(adapter);
        mChannelList.setOnItemClickListener(this);

        mPlay = (ToggleButton) findViewById(R.id.play);
        mPlay.setOnClickListener(this);

        mPlayer = new MmsPlayer(getApplicationContext());
        mPlayer.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
        // This activity serves every listener role, so the callbacks below act on the fields set
        // here.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingCompleteListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mPlay) {
            // isChecked already holds the state after the click, so checked means the user asked
            // to start.
            if (mPlay.isChecked()) {
                if (mCurrentChannelUrl == null) {
                    // No channel with a url is selected: the press is undone.
                    mPlay.setChecked(false);
                    return;
                }
                mPlayChannelName = mCurrentChannelName;
                mCurrentInfo.setText(String.format("%s connecting...",
                        mPlayChannelName));
                // Preparation is asynchronous, and start is called later from onPrepared rather
                // than here.
                mPlayer.setDataSource(mCurrentChannelUrl);
                mPlayer.prepareAsync();
            } else {
                // Stopping resets the player, and the next start sets the data source again before
                // preparing.
                mPlayer.reset();
                mCurrentInfo.setText(String.format("%s stopped", mPlayChannelName));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Slog.d("position = " + position);
        // Entry i of each array belongs to the same channel, because the loaders fill both in one
        // step.
        mCurrentChannelName = mChannelNames[position];
        mCurrentChannelUrl = mChannelUrls[position];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Slog.d("onDestroy");

        // The player is released only here, so one instance serves the whole life of the activity.
        mPlayer.release();
    }

    @Override
    public void onPrepared(MmsPlayer mp) {
        Slog.d("onPrepared");
        mp.start();
    }

    @Override
    public void onCompletion(MmsPlayer mp) {
        Slog.d("onCompletion");
        // Reset before unchecking, so the next press runs setDataSource and prepareAsync from a
        // fresh state.
        mp.reset();
        mCurrentInfo.setText(String.format("%s complete", mPlayChannelName));
        mPlay.setChecked(false);
    }

    @Override
    public void onError(MmsPlayer mp, int what, int extra) {
        Slog.d("onError");
        mCurrentInfo.setText(String.format("%s error", mPlayChannelName));
        mp.reset();
        mPlay.setEnabled(true);
        // Unchecking makes the next press start a new connection rather than a stop.
        mPlay.setChecked(false);
    }

    @Override
    public void onBufferingComplete(MmsPlayer mp) {
        Slog.d("onBufferingComplete");
        mCurrentInfo.setText(String.format("%s playing...", mPlayChannelName));
    }

    @Override
    public void onBufferingUpdate(MmsPlayer mp, int percent) {
        Slog.d("onBufferingUpdate");
        // %d%% prints the number followed by a literal percent sign, so 40 gives "Radio buffering
        // 40%".
        mCurrentInfo.setText(String.format("%s buffering %d%%", mPlayChannelName, percent));
    }

    /**
     * Always returns true. The names and urls come from two resource arrays that are paired by
     * index.
     */
    private boolean getChannelInfoFromInternal() {
        mChannelNames = getResources().getStringArray(R.array.channel_names);
        mChannelUrls = getResources().getStringArray(R.array.channel_urls);

        return true;
    }

    /**
     * Streams the file through a namespace-aware pull parser and collects the name and url
     * attributes of each channel start tag in document order, skipping other tags. The fields are
     * replaced only after the whole document parses. On an exception they keep their old values
     * and false is returned. A file with no channel tags returns true with empty arrays.
     */
    private boolean getChannelInfoFromExternalFile(String path) {
        final String LABEL_CHANNEL = "channel";
        final String ATTR_NAME = "name";
        final String ATTR_URL = "url";
        String name;
        String url;
        Slog.d("path = " + path);
        List<String> names = new ArrayList<String>();
        List<String> urls = new ArrayList<String>();
        // try-with-resources closes the stream on every path, including the exception paths.
        try (FileInputStream fis = new FileInputStream(path)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(fis, "utf-8");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if (LABEL_CHANNEL.equals(tagName)) {
                        // getAttributeValue yields null for an absent attribute, and that null is
                        // still added to the list.
                        name = xpp.getAttributeValue(null, ATTR_NAME);
                        url = xpp.getAttributeValue(null, ATTR_URL);
                        Slog.d("Start tag[" + xpp.getName() + "] name = " + name
                                + ", url = " + url);
                        names.add(name);
                        urls.add(url);
                    }
                }
                // Text and end-tag events fall through the checks above, and next moves on until
                // END_DOCUMENT ends the loop.
                eventType = xpp.next();
            }

            // Two channel tags, for example, give two-element arrays with each name and url at the
            // same index.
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
