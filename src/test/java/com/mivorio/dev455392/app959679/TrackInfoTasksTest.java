/*
 * Tests the live-station and file-tag readers against the local StubServer, which each test starts
 * before it runs and stops after it ends. LiveMetadataTask reports through a callback that appends
 * to one shared list, and awaitResults waits for that list to fill while running the main looper.
 * The tag test calls AssetMetadataTask.readTags directly on a served file and on a short byte
 * stream.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private StubServer server;
    private final List<Object> results = new ArrayList<>();
    /**
     * Records each outcome in arrival order: a StationInfo on success, or just the int code on
     * error, so tests read results by index.
     */
    private final LiveMetadataTask.Callback live = new LiveMetadataTask.Callback() {
        @Override
        public void onResult(StationInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String text, int code) {
            results.add(code);
        }
    };

    @Before
    public void start() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls at most 500 times, 10 ms apart (about 5 s), idling the Robolectric main looper so
     * posted callbacks run; on timeout it returns quietly and the later get or cast fails instead.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theStationStatusCountsTheOpenStreams() throws Exception {
        // Reading one byte makes sure the server's stream handler has counted this listener before
        // the status page is asked for, so currentListeners is 1.
        InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream();
        listener.read();
        new LiveMetadataTask(live).execute("http://127.0.0.1:8765/stream");
        awaitResults(1);
        StationInfo info = (StationInfo) results.get(0);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(32, info.bitrate);
        assertEquals("station_loop", info.getSongTitle());
        listener.close();
    }

    @Test
    public void anUnreadableStationIsAnErrorThenNoStationInfo() throws Exception {
        // Nothing listens on port 1, so the station can't be read.
        new LiveMetadataTask(live).execute("http://127.0.0.1:1/stream");
        // Expects two callbacks here, the error code first and then the empty StationInfo.
        awaitResults(2);
        assertEquals(AsyncLoadTask.ERROR_IO, results.get(0));
        assertSame(StationInfo.empty(), results.get(1));
        assertEquals(null, StationInfo.parse("<html><body>Not a station</body></html>"));
    }

    @Test
    public void readsId3v2TagsAndNothingFromAnUntaggedFile() throws Exception {
        TrackInfo tags = AssetMetadataTask.readTags(new URL("http://127.0.0.1:8765/files/morning_tone.mp3").openStream());
        assertEquals("Mivorio Sample Artist|Sample Album|2021", tags.artist + "|" + tags.album + "|" + tags.year);
        // A stream that does not start with an ID3 tag must give empty strings, not nulls.
        TrackInfo none = AssetMetadataTask.readTags(new ByteArrayInputStream(new byte[]{(byte) 0xff, (byte) 0xfb, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        assertTrue(none.artist.isEmpty() && none.album.isEmpty() && none.year.isEmpty());
    }
}
