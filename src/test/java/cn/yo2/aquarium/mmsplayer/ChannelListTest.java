/*
 * Checks which channel names a demo's list shows right after onCreate, depending on the channels
 * file LocalStreams writes. A file that parses supplies the names, and a missing or malformed one
 * leaves the three bundled names. MainTest lists the string-array resource instead. tearDown
 * deletes the file so each test starts without one.
 */
package cn.yo2.aquarium.mmsplayer;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.widget.ListView;

import cn.yo2.aquarium.mmsplayer.demo.MainTest;
import cn.yo2.aquarium.mmsplayer.demo3.MainTest3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the channel list comes from: the screen lists what the activity's onCreate loads. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * Names each test expects from MainTest3 whenever no channels file parses.
     */
    private static final String[] BUNDLED = {"Bundled MMS", "Bundled HTTP", "Bundled RTSP"};

    @After
    public void tearDown() {
        LocalStreams.CHANNELS.delete();
    }

    /**
     * The activity is only created, so the list holds exactly what onCreate put in it; each item
     * is read as a String name.
     */
    private String[] listed(Class<? extends Activity> demo) {
        ListView list = Robolectric.buildActivity(demo).create().get()
                .findViewById(R.id.channel_list);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) list.getItemAtPosition(i);
        }
        return names;
    }

    @Test
    public void aFileThatParsesReplacesTheOtherChannels() throws Exception {
        // A channel nested in a group comes before a top-level one, so the expected order is
        // document order at any depth.
        LocalStreams.writeChannelsFile("<list><group><channel name=\"Deep\""
                + " url=\"mms://127.0.0.1:8080/\"/></group><channel name=\"Top\" url=\"http://a/\"/></list>");
        assertArrayEquals(new String[] {"Deep", "Top"}, listed(MainTest3.class));
    }

    @Test
    public void withoutAFileOrWithAMalformedOneTheBundledAssetIsListed() throws Exception {
        assertArrayEquals(BUNDLED, listed(MainTest3.class));
        // The root opens as channels but closes as list, so the file does not parse and the
        // bundled names stay.
        LocalStreams.writeChannelsFile("<channels><channel name=\"Lost\" url=\"http://a/\"/></list>");
        assertArrayEquals(BUNDLED, listed(MainTest3.class));
    }

    @Test
    public void theDemoWithoutAnAssetStepListsTheResourceChannels() {
        DemoHost.installNativeLibraries();
        // The expected names come from the channel_names resource, read from the same application
        // the activity runs in.
        assertArrayEquals(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.channel_names), listed(MainTest.class));
    }
}
