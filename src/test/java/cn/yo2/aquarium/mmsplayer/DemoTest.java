/*
 * Runs each demo through DemoHost as a user would, against a channels file with three entries: a
 * local tone file, a live MMS stream and a URL whose connection is refused. The tests check the
 * status lines, the toggle, the checked channel, the notification and whether the service
 * survives. setUp writes the file before each test and tearDown deletes it.
 */
package cn.yo2.aquarium.mmsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each demo as its user runs it, on the channels of /sdcard/droidmms.xml. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
    /**
     * One host per test, since a host keeps its activity and service between steps.
     */
    private final DemoHost host = new DemoHost();

    @Before
    public void setUp() throws Exception {
        // Channel 0 is the tone file, 1 the live stream and 2 the refused URL, matching the select
        // steps below.
        LocalStreams.writeChannels("Tone", LocalStreams.file(), "Live", LocalStreams.mms(),
                "Broken", LocalStreams.refused());
    }

    @After
    public void tearDown() {
        LocalStreams.CHANNELS.delete();
    }

    private String status() {
        return ((TextView) host.view(R.id.current_info)).getText().toString();
    }

    private boolean toggleChecked() {
        return ((ToggleButton) host.view(R.id.play)).isChecked();
    }

    private void waitForStatus(String status) throws Exception {
        // On timeout the assertion message lists every status line seen so far; the wait lasts at
        // most 30 seconds.
        assertTrue(host.lines.toString(), host.idleUntil(() -> host.lines.contains(status), 30));
    }

    /** Plays the tone channel, selected by the user or else by the demo, to its end. */
    private void playTone(String demo, boolean select) throws Exception {
        host.launch(demo);
        if (select) {
            host.step("select 0");
        }
        host.step("play");
        waitForStatus("Tone complete");
        // Since lines records only changes after setup, the first line is the one shown right
        // after play.
        assertEquals("Tone connecting...", host.lines.get(0));
        int playing = host.lines.indexOf("Tone playing...");
        // The line just before playing must be a buffering line, and complete must follow playing
        // directly.
        assertTrue(host.lines.get(playing - 1).startsWith("Tone buffering "));
        assertEquals(playing + 1, host.lines.indexOf("Tone complete"));
        assertFalse(toggleChecked());
    }

    @Test
    public void demoPlaysInProcessAndStops() throws Exception {
        playTone("demo", true);
        // The first press starts the tone again and the second stops it, within a second of
        // waiting.
        host.step("play");
        host.step("play");
        host.step("wait 1");
        assertEquals("Tone stopped", status());
        assertFalse(toggleChecked());
    }

    @Test
    public void demo1KeepsPlayingInTheBackgroundAndQuits() throws Exception {
        playTone("demo1", true);
        host.step("select 1");
        host.step("play");
        waitForStatus("Live playing...");
        assertEquals("Live", host.notificationText());

        // Back opens the dialog and background closes the activity while the service keeps
        // playing; open then shows the same channel still playing.
        host.step("back");
        host.step("background");
        assertNull(host.activity);
        host.step("open");
        assertEquals("Live playing...", status());
        assertTrue(toggleChecked());
        assertEquals(1, ((ListView) host.view(R.id.channel_list)).getCheckedItemPosition());

        host.step("back");
        // Quitting ends the service as well.
        host.step("quit");
        assertNull(host.service);
    }

    @Test
    public void demo2ShowsWhatAndExtraOfAnError() throws Exception {
        playTone("demo2", true);
        host.step("select 2");
        host.step("play");
        // The refused URL's error reaches the status with its what and extra values.
        waitForStatus("Broken error, what: 1, extra: -111");
        assertFalse(toggleChecked());
        // The service stays alive after a playback error.
        assertNotNull(host.service);
    }

    @Test
    public void playWithNoChannelSelectedIsUndone() throws Exception {
        for (String demo : new String[] {"demo", "demo1", "demo2"}) {
            // A fresh host per demo keeps one demo's activity and lines out of the next.
            DemoHost demoHost = new DemoHost();
            demoHost.launch(demo);
            demoHost.step("play");
            assertFalse(demo, ((ToggleButton) demoHost.view(R.id.play)).isChecked());
            // Nothing was shown on the status line, so no status change happened.
            assertEquals(demo, "[]", demoHost.lines.toString());
        }
    }

    @Test
    public void demo3SelectsTheFirstChannelWhileIdle() throws Exception {
        // Without a select step, play works only if demo3 has selected channel 0 by itself.
        playTone("demo3", false);
    }
}
