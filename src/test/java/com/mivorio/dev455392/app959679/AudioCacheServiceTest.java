/*
 * Drives AudioCacheService under Robolectric against a StubServer that serves the stub audio
 * files. The tests cover downloading with an autoplay PendingIntent, cancelling one of two queued
 * downloads, deleting, saving and reloading the map across a service restart, merging and removing
 * an old per-screen cache file, recording a download in the file that was current when it was
 * queued, and passing on a downloader error. Each test builds its Broadcasts listener before
 * acting, awaits the expected action through Host, and then asserts on cache state. setUp selects
 * audio_cache.dat and waits for FILE_NOT_FOUND, so each test starts with no saved map for that
 * file.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.mivorio.dev455392.app959679.";
    static final String URL = "http://127.0.0.1:8765/files/evening_tone.mp3";
    private StubServer server;
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The property is set before the server starts.
        System.setProperty("stub.rate", "4000000");
        server = StubServer.start();
        host = new Host();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // The listener exists before setCurrentFile, so the FILE_NOT_FOUND broadcast cannot arrive
        // before anyone is listening.
        Broadcasts first = new Broadcasts(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        cache.setCurrentFile("audio_cache.dat");
        host.await(first, P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        // controller stays null if setUp failed before it was assigned.
        if (controller != null)
            controller.destroy();
        host.destroyServices();
        // register is static and outlives the service, so each file name a test may have
        // registered is cleared to null before the next test runs.
        for (String name : new String[]{"audio_cache.dat", "other_cache.dat", "Audio520233_cache.dat"})
            AudioCacheService.register(name, null);
        server.stop();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Broadcasts listen() {
        String b = P + "AudioCache.broadcast.";
        // Subscribes to every AudioCache broadcast the tests look for; call it before the action
        // that triggers them.
        return new Broadcasts(b + "DOWNLOADING", b + "DOWNLOADED", b + "DELETED", b + "ERROR", b + "ALREADY_IN_CACHE", b + "STATUS_CHANGE",
                b + "SAVED", b + "LOADED");
    }

    private Intent downloaded(Broadcasts broadcasts) throws Exception {
        return host.await(broadcasts, P + "AudioCache.broadcast.DOWNLOADED");
    }

    @Test
    public void downloadsIntoTheCacheAndFiresTheAutoplayIntent() throws Exception {
        Broadcasts broadcasts = listen();
        Intent play = new Intent(P + "audio.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, play, 0);
        assertTrue(cache.download(URL, false, true, autoplay));
        // The item is already QUEUED when download returns, before any bytes have arrived.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(URL).state);

        Intent done = downloaded(broadcasts);
        CacheItem item = cache.getItem(URL);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(item.filePath, done.getStringExtra(P + "extra.TO_PATH"));
        // The cached file must match the served stub file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/evening_tone.mp3").toPath()), Files.readAllBytes(new File(item.filePath).toPath()));
        assertNotNull(broadcasts.find(P + "AudioCache.broadcast.DOWNLOADING"));
        // Running the started services lets the autoplay PendingIntent's PLAY start be observed.
        host.runStartedServices();
        assertTrue(host.wasStarted(P + "audio.action.PLAY"));

        Broadcasts again = listen();
        // Cleared so that the check below only sees services started by the second download call.
        host.delivered.clear();
        // A second request for a URL that is already cached answers ALREADY_IN_CACHE with the same
        // path, leaves the foreground state, and starts no FileDownloader.
        assertTrue(cache.download(URL, false, false, null));
        idle();
        assertEquals(item.filePath, again.find(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        host.runStartedServices();
        for (Intent started : host.delivered)
            assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
    }

    @Test
    public void aCancelStopsOnlyItsDownloadAndDeleteRemovesTheFile() throws Exception {
        Broadcasts broadcasts = listen();
        Broadcasts cancels = new Broadcasts(FileDownloader.ACTION_CANCELLED);
        // The stream is queued first, so it is the download running when it is cancelled; the file
        // queued behind it must still complete.
        String live = "http://127.0.0.1:8765/stream", queued = "http://127.0.0.1:8765/files/morning_tone.mp3";
        cache.queueDownload(live);
        cache.queueDownload(queued);
        host.await(broadcasts, P + "AudioCache.broadcast.DOWNLOADING");
        cache.cancelDownload(live);
        Intent next = downloaded(broadcasts);
        assertEquals(queued, next.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/morning_tone.mp3").toPath()),
                Files.readAllBytes(new File(next.getStringExtra(P + "extra.TO_PATH")).toPath()));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(live).state);
        assertFalse(cache.isInCache(live));
        // Exactly one cancellation broadcast is expected, from the cancelled stream only.
        assertEquals(1, cancels.received.size());

        broadcasts = listen();
        cache.queueDownload(URL);
        String path = downloaded(broadcasts).getStringExtra(P + "extra.TO_PATH");
        // Deleting removes the file, unpins the item and puts it back to READY.
        assertTrue(cache.deleteItem(URL));
        host.await(broadcasts, P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(URL).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);
    }

    @Test
    public void savesTheMapAndLoadsItBackAfterARestart() throws Exception {
        Broadcasts broadcasts = listen();
        cache.queueDownload(URL);
        String path = downloaded(broadcasts).getStringExtra(P + "extra.TO_PATH");
        // The progress is set before the save, so the reloaded map has to bring back 1234.
        cache.setItemProgress(URL, 1234);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        host.await(broadcasts, P + "AudioCache.broadcast.SAVED");
        controller.destroy();
        host.destroyServices();
        // The destroyed service's registration is cleared so that the restarted service has to
        // load the map from disk.
        AudioCacheService.register("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService restarted = controller.get();
        Broadcasts loads = listen();
        // An item set before any file is chosen stays once the file's map is loaded.
        String earlier = "http://127.0.0.1:8765/files/morning_tone.mp3";
        // Set before any file is chosen; the loaded map has to keep this entry as well as restore
        // the saved ones.
        restarted.setItemStatus(earlier, CacheItem.CacheState.QUEUED);
        restarted.setCurrentFile("audio_cache.dat");
        host.await(loads, P + "AudioCache.broadcast.LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, restarted.getItem(earlier).state);
        assertTrue(restarted.isInCache(URL));
        assertEquals(path, restarted.getItemPath(URL));
        assertEquals(1234, restarted.getItem(URL).progress);
    }

    @Test
    public void mergesAnOldCacheFileOnce() throws Exception {
        // Writes a map under the old per-screen file name with one pinned, downloaded item.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(URL, "/old/evening_tone.mp3");
        old.setPinned(URL, true);
        old.setStatus(URL, CacheItem.CacheState.DOWNLOADED);
        old.save(RuntimeEnvironment.getApplication(), "Audio520233_cache.dat");

        Broadcasts broadcasts = listen();
        cache.loadFileIfNeeded("Audio520233_cache.dat");
        host.await(broadcasts, P + "AudioCache.broadcast.LOADED");
        assertEquals("/old/evening_tone.mp3", cache.getItemPath(URL));
        // The old file is removed after LOADED, so this polls for up to 5 s, idling the looper,
        // until it is gone.
        for (long end = System.currentTimeMillis() + 5000; cache.getFileStreamPath("Audio520233_cache.dat").exists()
                && System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
        assertFalse(cache.getFileStreamPath("Audio520233_cache.dat").exists());

        // Once the old file is gone, a second merge request must start no service.
        cache.loadFileIfNeeded("Audio520233_cache.dat");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        Broadcasts broadcasts = new Broadcasts(P + "AudioCacheUpdater.broadcast.SAVED");
        cache.queueDownload(URL);
        // Switching files while the download runs must not redirect it: the result is saved into
        // audio_cache.dat, which is read back from disk to check.
        cache.setCurrentFile("other_cache.dat");
        host.await(broadcasts, P + "AudioCacheUpdater.broadcast.SAVED");
        AudioCacheMap saved = AudioCacheMap.load(RuntimeEnvironment.getApplication(), "audio_cache.dat");
        assertTrue(saved.isInCache(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(URL));
        assertTrue(new File(saved.getItemPath(URL)).isFile());
    }

    @Test
    public void aDownloaderErrorCarriesItsMessage() throws Exception {
        Broadcasts broadcasts = listen();
        // The error broadcast is expected to name the text/html type in its message, give the URL
        // as FILE, and leave the item in ERROR.
        cache.queueDownload("http://127.0.0.1:8765/7.html");
        Intent error = host.await(broadcasts, P + "AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals("http://127.0.0.1:8765/7.html", error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://127.0.0.1:8765/7.html").state);
    }
}
