/*
 * Runs the download service against a local stub HTTP server and checks what it broadcasts:
 * progress and a finished file, an error for a refused type or missing parameters, and a cancel
 * that stops only the download whose URL it names. One server is started for the whole class and
 * stopped after the last test. Each test registers a Broadcasts receiver before starting the
 * service, so no broadcast is missed, then waits on it with await.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String BASE = "http://127.0.0.1:8765";
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before StubServer.start so the server sees it when it starts.
        System.setProperty("stub.rate", "4000000");
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A start request: source URL, destination path, an Accept header for audio and text/html
     * listed as a type to refuse.
     */
    private static Intent request(String url, File to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * Listens for every action the downloader broadcasts, so a test can await one and also check
     * that others never came.
     */
    private static Broadcasts listen() {
        return new Broadcasts(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
                FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
    }

    @Test
    public void downloadsTheFileIntoAFolder() throws Exception {
        Broadcasts broadcasts = listen();
        File dir = Files.createTempDirectory("dl").toFile();
        Robolectric.buildService(FileDownloader.class, request(BASE + "/files/morning_tone.mp3", dir)).create().startCommand(0, 1);

        Intent done = broadcasts.await(FileDownloader.ACTION_DOWNLOADED);
        // The destination is a folder, so the file is expected to take its name from the last
        // segment of the URL.
        File file = new File(dir, "morning_tone.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The saved bytes must equal the sample file the stub serves from stubs/audio.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/morning_tone.mp3").toPath()), Files.readAllBytes(file.toPath()));
        Intent progress = broadcasts.find(FileDownloader.ACTION_PROGRESS);
        // The total reported in a progress broadcast is expected to equal the final file size.
        assertEquals(file.length(), progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The finished broadcast is expected to carry the request's Accept header back.
        assertEquals("audio/*", done.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER));
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        Broadcasts broadcasts = listen();
        File to = new File(Files.createTempDirectory("dl").toFile(), "status.mp3");
        // This path is expected to answer with text/html, the type the request refuses.
        Robolectric.buildService(FileDownloader.class, request(BASE + "/7.html", to)).create().startCommand(0, 1);

        Intent error = broadcasts.await(FileDownloader.ACTION_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // A refused download must leave no file at the target.
        assertTrue(!to.exists());
        assertNull(broadcasts.find(FileDownloader.ACTION_DOWNLOADED));

        // A fresh receiver, so the earlier error is not found again.
        Broadcasts invalid = listen();
        // An intent with no extras at all is expected to fail with the invalid-parameters message.
        Robolectric.buildService(FileDownloader.class, new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)).create().startCommand(0, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                invalid.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsOnlyTheMatchingDownload() throws Exception {
        Broadcasts broadcasts = listen();
        File to = new File(Files.createTempDirectory("dl").toFile(), "live.mp3");
        ServiceController<FileDownloader> service = Robolectric.buildService(FileDownloader.class, request(BASE + "/stream", to))
                .create().startCommand(0, 1);
        // Waits until the download is under way, so both cancels below reach a running download.
        broadcasts.await(FileDownloader.ACTION_DOWNLOADING);

        // The first cancel names a different URL and must be ignored.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, BASE + "/files/evening_tone.mp3");
        service.withIntent(cancel).startCommand(0, 2);
        // A progress broadcast is awaited before checking that nothing was cancelled or failed.
        broadcasts.await(FileDownloader.ACTION_PROGRESS);
        assertNull(broadcasts.find(FileDownloader.ACTION_CANCELLED));
        assertNull(broadcasts.find(FileDownloader.ACTION_ERROR));

        // The same intent now names the running download's URL and goes in with a new start id.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, BASE + "/stream");
        service.withIntent(cancel).startCommand(0, 3);
        assertEquals(BASE + "/stream", broadcasts.await(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertNull(broadcasts.find(FileDownloader.ACTION_DOWNLOADED));
        assertNull(broadcasts.find(FileDownloader.ACTION_ERROR));
    }
}
