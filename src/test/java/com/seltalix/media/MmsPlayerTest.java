/*
 * Drives MmsPlayer directly on the local streams under Robolectric. setUp records each listener
 * call as a string in events and counts the bytes written to audio tracks, while DemoHost supplies
 * the native libraries and the main-looper idling. play sets a source, prepares, waits for
 * "prepared", starts and waits for a given event; tearDown releases the player.
 */
package com.seltalix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.PowerManager;

import cn.yo2.aquarium.mmsplayer.DemoHost;
import cn.yo2.aquarium.mmsplayer.LocalStreams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MmsPlayerTest {
    /**
     * Events in arrival order, such as "buffering 42" or "error 1 -2"; a concurrent list, since
     * the wait conditions read it while listeners add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final AtomicInteger audioBytes = new AtomicInteger();
    /**
     * Adds the length of each chunk written to any audio track.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio =
            (track, data, format) -> audioBytes.addAndGet(data.length);
    private final DemoHost host = new DemoHost();
    private Application app;
    private MmsPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DemoHost.installNativeLibraries();
        ShadowAudioTrack.addAudioDataListener(audio);
        player = new MmsPlayer(app);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        player.setOnCompletionListener(mp -> events.add("complete"));
        player.setOnBufferingUpdateListener((mp, percent) -> events.add("buffering " + percent));
        player.setOnBufferingCompleteListener(mp -> events.add("buffered"));
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what + " " + extra));
        // Setting a wake mode lets the tests check when the player holds its wake lock.
        player.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
    }

    @After
    public void tearDown() {
        player.release();
        // Removing the listener keeps later tests from counting into this test's total.
        ShadowAudioTrack.removeAudioDataListener(audio);
    }

    private void play(String url, String until) throws Exception {
        events.clear();
        player.setDataSource(url);
        player.prepareAsync();
        // Preparing may take 20 seconds and reaching the awaited event another 30; on timeout the
        // message lists the events.
        assertTrue(events.toString(), host.idleUntil(() -> events.contains("prepared"), 20));
        player.start();
        assertTrue(events.toString(), host.idleUntil(() -> events.contains(until), 30));
    }

    private int lastBufferingPercent() {
        String last = null;
        for (String event : events) {
            // Keeps the last buffering event; substring(10) drops "buffering ". With no buffering
            // event, last stays null and parsing fails.
            last = event.startsWith("buffering ") ? event : last;
        }
        return Integer.parseInt(last.substring(10));
    }

    @Test
    public void fileTonePlaysToCompletionThroughTheAudioTrack() throws Exception {
        play(LocalStreams.file(), "complete");

        MmsPlayer.MediaInfo info = player.getMediaInfo();
        assertEquals("asf", info.format);
        assertEquals("wmav2", info.codec);
        // 64000 matches the 64k rate the tone was encoded at. The last buffering percent is 100
        // because 4 s of 16-bit stereo at 44.1 kHz, 705600 bytes, exceeds the 524288-byte buffer.
        assertEquals(64000, info.bitrate);
        // Buffering fills the 512K output buffer, then playback ends with the stream.
        assertEquals(100, lastBufferingPercent());
        // Buffering starts at 1 percent, the buffered event comes after it, and completion after
        // that.
        int buffered = events.indexOf("buffered");
        assertTrue(events.toString(), events.indexOf("buffering 1") < buffered
                && buffered < events.indexOf("complete"));
        // 4 s of 16-bit stereo at 44.1 kHz reached the audio device.
        assertEquals(4 * 44100 * 4, audioBytes.get(), 4 * 44100 * 4 / 20);
        // The wake lock is let go on completion.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The audio check above expects 705600 bytes within 35280, one twentieth.
        assertFalse(player.isPlaying());
    }

    @Test
    public void smallBuffersAndOtherSchemesAreRefused() {
        // 256 × 1024 = 262144 bytes is the smallest accepted size; 262143 is refused.
        assertThrows(IllegalArgumentException.class, () -> new MmsPlayer(app, 256 * 1024 - 1));
        new MmsPlayer(app, 256 * 1024).release();
        assertThrows(IllegalArgumentException.class, () -> player.setDataSource("ftp://127.0.0.1/a"));
    }

    @Test
    public void mmsFallsBackToHttpAndResetStopsItForANewSource() throws Exception {
        play(LocalStreams.mms(), "buffered");
        // The first event is an info with what 1, before any prepared event.
        assertTrue(events.toString(), events.get(0).startsWith("info 1 "));
        assertEquals("asf", player.getMediaInfo().format);
        assertTrue(player.isPlaying());
        // The wake lock stays held after buffering, also when the wake mode is replaced.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        player.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // After reset, a second of idling brings no events, so the old stream posts nothing
        // further.
        player.reset();
        assertFalse(player.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        events.clear();
        host.idleUntil(() -> false, 1);
        assertEquals("[]", events.toString());

        play(LocalStreams.http(), "complete");
    }

    @Test
    public void openFailuresReachTheErrorListenerAndTheNextSourcePlays() throws Exception {
        player.setDataSource("file:///nonexistent/tone.wma");
        player.prepareAsync();
        // A missing file reports extra -2 and the refused URL -111, each without a reset in
        // between.
        assertTrue(host.idleUntil(() -> events.contains("error 1 -2"), 20));
        player.setDataSource(LocalStreams.refused());
        player.prepareAsync();
        assertTrue(events.toString(), host.idleUntil(() -> events.contains("error 1 -111"), 20));

        // After an error, a new source plays without a reset.
        play(LocalStreams.file(), "complete");
    }

    @Test
    public void outputBufferSizeSetsHowMuchIsBuffered() throws Exception {
        player.setOutputBufferSize(1024 * 1024);
        // 705600 bytes of sound are 67.3% of 1048576, so the last buffering percent is 67, within
        // 2.
        play(LocalStreams.file(), "complete");
        // The tone's 4 s of sound fill 2/3 of 1M before the input ends.
        assertEquals(67, lastBufferingPercent(), 2);
    }
}
