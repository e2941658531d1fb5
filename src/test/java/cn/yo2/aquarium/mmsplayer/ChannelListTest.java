package cn.yo2.aquarium.mmsplayer;

import static org.junit.Assert.assertArrayEquals;

import android.widget.ListView;

import cn.yo2.aquarium.mmsplayer.demo3.MainTest3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the channel list comes from: the screen lists what MainTest3.onCreate loads. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    @After
    public void tearDown() {
        LocalStreams.CHANNELS.delete();
    }

    private String[] listed() {
        ListView list = Robolectric.buildActivity(MainTest3.class).create().get()
                .findViewById(R.id.channel_list);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) list.getItemAtPosition(i);
        }
        return names;
    }

    @Test
    public void aFileThatParsesReplacesTheResourceChannels() throws Exception {
        LocalStreams.writeChannelsFile("<list><group><channel name=\"Deep\""
                + " url=\"mms://127.0.0.1:8080/\"/></group><channel name=\"Top\" url=\"http://a/\"/></list>");
        assertArrayEquals(new String[] {"Deep", "Top"}, listed());
    }

    @Test
    public void withoutAFileOrWithAMalformedOneTheResourceChannelsAreListed() throws Exception {
        String[] res = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.channel_names);
        assertArrayEquals(res, listed());
        LocalStreams.writeChannelsFile("<channels><channel name=\"Lost\" url=\"http://a/\"/></list>");
        assertArrayEquals(res, listed());
    }
}
