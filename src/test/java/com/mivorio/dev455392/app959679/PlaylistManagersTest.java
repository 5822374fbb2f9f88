/*
 * Runs each of the four playlist manager services under Robolectric the way their screens start
 * them: EXPAND after an unexpanded playlist is made current, LOAD and SAVE against files in app
 * storage, and CANCEL while a feed fetch is held open. Manager bundles one service class with
 * method references to its static current-playlist getter and setter, its status reader and four
 * resource arrays, and derives action and broadcast names from the class name. Each test loops
 * over MANAGERS and, in most steps, takes a Broadcasts listener before starting the service, then
 * awaits the expected broadcast and checks the current playlist and the reported status. One
 * StubServer is shared by the class.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import stubs.StubServer;

/** The four playlist managers, driven as their screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix for every extra key; unlike action and broadcast names it carries no manager name, so
     * the same keys go to all four services.
     */
    static final String EXTRA = "com.mivorio.dev455392.app959679.PlaylistManager.extra.";
    static StubServer server;

    /**
     * One manager under test, wrapped so the loops can drive the four unrelated service classes
     * through the same calls.
     */
    static final class Manager {
        final Class<? extends Service> service;
        final String name;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Resource ids in the fixed order files, titles, descriptions, track types, which
         * expandIntent reads by index 0 to 3.
         */
        final int[] arrays;

        Manager(Class<? extends Service> service, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, int... arrays) {
            this.service = service;
            // Gives the prefix used in action, broadcast and file names, e.g.
            // Audio520227_PlaylistManager becomes Audio520227.
            this.name = service.getSimpleName().replace("_PlaylistManager", "");
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.arrays = arrays;
        }

        /**
         * For Audio520227, action("LOAD") gives
         * com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.action.LOAD.
         */
        String action(String what) {
            return "com.mivorio.dev455392.app959679." + name + ".PlaylistManager.action." + what;
        }

        String broadcast(String what) {
            return "com.mivorio.dev455392.app959679." + name + ".PlaylistManager.broadcast." + what;
        }

        /**
         * A new listener is taken before each phase that waits, so each phase's received list
         * holds only what came after it.
         */
        Broadcasts listen() {
            return new Broadcasts(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("PLAYLIST_EXPANDED"),
                    broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        }

        /**
         * Creates the service and delivers the intent as start id 1; later commands to the same
         * controller use ids 2 and 3.
         */
        ServiceController<? extends Service> start(Intent intent) {
            return Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }

        /** As the screen does: the unexpanded playlist becomes current, then EXPAND with the arrays. */
        Intent expandIntent(String filename) {
            // The playlist made current has only a path and id; its tracks come from the arrays
            // sent with EXPAND.
            Playlist.Builder builder = new Playlist.Builder(app());
            builder.path = name + "/playlist_" + name;
            builder.id = "com.mivorio.dev455392.app959679." + name;
            setCurrent.accept(builder.build());
            // SAVE_AFTER_EXPANDING is true only when a filename is given, so expandIntent(null)
            // expands without writing a file.
            return new Intent(action("EXPAND"), null, app(), service).putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]).putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
        }

        /**
         * maxAge is in milliseconds; a 1 ms limit after a 5 ms sleep makes a saved file STALE,
         * while 60000 keeps a fresh save loadable.
         */
        Intent loadIntent(String filename, long maxAge) {
            return new Intent(action("LOAD"), null, app(), service).putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
    }

    /**
     * Audio520512 reports status through getStatus where the other three use readStatus; the
     * Function field hides the difference.
     */
    static final Manager[] MANAGERS = {
            new Manager(Audio520227_PlaylistManager.class, Audio520227_PlaylistManager::getCurrentPlaylist, Audio520227_PlaylistManager::setCurrentPlaylist,
                    Audio520227_PlaylistManager::readStatus, R.array.Audio520227_track_files, R.array.Audio520227_track_titles,
                    R.array.Audio520227_track_descriptions, R.array.Audio520227_track_types),
            new Manager(Audio520233_PlaylistManager.class, Audio520233_PlaylistManager::getCurrentPlaylist, Audio520233_PlaylistManager::setCurrentPlaylist,
                    Audio520233_PlaylistManager::readStatus, R.array.Audio520233_track_files, R.array.Audio520233_track_titles,
                    R.array.Audio520233_track_descriptions, R.array.Audio520233_track_types),
            new Manager(Audio520461_PlaylistManager.class, Audio520461_PlaylistManager::getCurrentPlaylist, Audio520461_PlaylistManager::setCurrentPlaylist,
                    Audio520461_PlaylistManager::readStatus, R.array.Audio520461_track_files, R.array.Audio520461_track_titles,
                    R.array.Audio520461_track_descriptions, R.array.Audio520461_track_types),
            new Manager(Audio520512_PlaylistManager.class, Audio520512_PlaylistManager::getCurrentPlaylist, Audio520512_PlaylistManager::setCurrentPlaylist,
                    Audio520512_PlaylistManager::getStatus, R.array.Audio520512_track_files, R.array.Audio520512_track_titles,
                    R.array.Audio520512_track_descriptions, R.array.Audio520512_track_types),
    };

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * cancelStopsARunningExpansion stops this server and starts a new one in its finally block, so
     * stopServer still has one to stop.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Expected values come from the resource arrays and feed: six items after expansion, item 0 an
     * asset, item 2 live, item 3 served from the local files path.
     */
    @Test
    public void expandsTheFeedSavesAndLoadsTheSavedPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            Broadcasts broadcasts = m.listen();
            m.start(m.expandIntent(m.name + "_playlist.json"));
            broadcasts.await(m.broadcast("PLAYLIST_SAVED"));
            // indexOf on received gives arrival order, so EXPANDED must come before SAVED.
            assertTrue(broadcasts.received.indexOf(broadcasts.find(m.broadcast("PLAYLIST_EXPANDED")))
                    < broadcasts.received.indexOf(broadcasts.find(m.broadcast("PLAYLIST_SAVED"))));
            Playlist expanded = m.current.get();
            assertEquals(m.name, 6, expanded.size());
            assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
            assertEquals(AudioItem.TrackType.LIVE, expanded.getItem(2).type);
            assertTrue(expanded.getItem(3).uri.startsWith("http://127.0.0.1:8765/files/"));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app()));

            // Clearing the current playlist shows that the later comparison sees what LOAD
            // supplied, not the expanded playlist left in place.
            m.setCurrent.accept(null);
            Broadcasts loads = m.listen();
            // With a 60000 ms limit the file saved moments ago is young enough, so status becomes
            // FRESH.
            m.start(m.loadIntent(m.name + "_playlist.json", 60000));
            loads.await(m.broadcast("PLAYLIST_LOADED"));
            assertTrue(expanded.hasSameOrder(m.current.get()));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app()));
        }
    }

    /**
     * The AudioService gets a PendingIntent wrapping EXPAND plus the playlist id and track index
     * 3; after EXPANDED it must hold all six tracks with track 3 current.
     */
    @Test
    public void anAudioServiceWaitingForThePlaylistPlaysFromTheExpandedOne() throws Exception {
        Host host = new Host();
        for (Manager m : MANAGERS) {
            // Built first because it makes current the playlist whose id the play intent names.
            Intent expand = m.expandIntent(null);
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            audio.withIntent(new Intent(audio.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, m.current.get().id)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app(), 0, expand, 0))).startCommand(0, 1);
            host.await(m.listen(), m.broadcast("PLAYLIST_EXPANDED"));
            host.run(100);
            assertEquals(m.name, 6, audio.get().getPlaylist().size());
            assertEquals(m.name, m.current.get().getItem(3).title, audio.get().getCurrentItem().title);
            audio.destroy();
            host.destroyServices();
        }
    }

    /**
     * The 5 ms sleep makes _old.json older than the 1 ms limit, giving STALE; a name never saved
     * gives NOT_FOUND even with max age 0.
     */
    @Test
    public void refusesAStaleOrMissingPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            Broadcasts saved = m.listen();
            m.start(m.expandIntent(m.name + "_old.json"));
            saved.await(m.broadcast("PLAYLIST_SAVED"));
            Thread.sleep(5);

            Broadcasts stale = m.listen();
            m.start(m.loadIntent(m.name + "_old.json", 1));
            assertEquals(m.name, "STALE", stale.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

            Broadcasts missing = m.listen();
            m.start(m.loadIntent(m.name + "_none.json", 0));
            assertEquals(m.name, "NOT_FOUND", missing.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            Broadcasts broadcasts = m.listen();
            // Called only to make an unexpanded playlist current; SAVE writes that playlist and
            // echoes the filename in its broadcast.
            m.expandIntent(null);
            m.start(new Intent(m.action("SAVE"), null, app(), m.service).putExtra(EXTRA + "FILENAME", m.name + "_saved.json"));
            assertEquals(m.name + "_saved.json", broadcasts.await(m.broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
            // A non-empty length shows the file was written under the app's files directory.
            assertTrue(app().getFileStreamPath(m.name + "_saved.json").length() > 0);
        }
    }

    /**
     * An HttpServer on loopback port 8765 holds each /feed.xml request for up to 20 seconds,
     * keeping an expansion in EXPANDING long enough to cancel it.
     */
    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Stopped so the slow server can bind port 8765 in its place.
        server.stop();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch requested = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        slow.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try {
                // release keeps the request open; the finally block counts it down so blocked
                // handlers return before the server stops.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        slow.start();
        try {
            for (Manager m : MANAGERS) {
                Broadcasts broadcasts = m.listen();
                ServiceController<? extends Service> service = m.start(m.expandIntent(null));
                // Polls until the manager reports EXPANDING, meaning the feed request is underway;
                // this loop has no time limit.
                while (m.status.apply(app()) != PlaylistStatus.EXPANDING)
                    Thread.sleep(10);
                // CANCEL reaches the same service instance as start id 2.
                service.withIntent(new Intent(m.action("CANCEL"), null, app(), m.service)).startCommand(0, 2);
                Intent error = broadcasts.await(m.broadcast("ERROR"));
                assertEquals(m.name, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

                // An EXPAND that reaches the cancelled manager ends there, and is no error.
                service.withIntent(m.expandIntent(null)).startCommand(0, 3);
                // The 300 ms pause gives the second EXPAND time to produce any broadcast before
                // the checks below.
                Thread.sleep(300);
                broadcasts.await(m.broadcast("ERROR"));
                assertEquals(m.name, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app()));
                // Every broadcast received so far, including any from the second EXPAND, must
                // carry status CANCELLED_EXPANDING.
                for (Intent i : broadcasts.received)
                    assertEquals(m.name, "CANCELLED_EXPANDING", i.getStringExtra(EXTRA + "STATUS"));
                assertNull(broadcasts.find(m.broadcast("PLAYLIST_EXPANDED")));
            }
        } finally {
            // Releasing first lets blocked handlers finish; stop(0) then closes at once and a new
            // StubServer serves the remaining tests.
            release.countDown();
            slow.stop(0);
            server = StubServer.start();
        }
    }
}
