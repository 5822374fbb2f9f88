/*
 * Checks Playlist alone, without a manager service: building from the Audio520227 resource arrays,
 * moving between tracks under each repeat mode, shuffling, expanding a feed from the StubServer,
 * and a PlaylistFile save and load. sample() builds a fresh four-track playlist on each call, so
 * changes made in one test never reach another.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist sample() {
        Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Audio520227_track_files,
                R.array.Audio520227_track_titles, R.array.Audio520227_track_descriptions, R.array.Audio520227_track_types);
        // The folder checked below, Audio520227, is the part of this path before the slash, while
        // name keeps the whole path.
        builder.path = "Audio520227/playlist_959679_455392_520227";
        builder.id = "sample";
        return builder.build();
    }

    @Test
    public void builderMakesTheTracksAndTheFolder() {
        Playlist playlist = sample();
        assertEquals("Audio520227", playlist.folder);
        assertEquals("Audio520227/playlist_959679_455392_520227", playlist.name);
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLive());
        assertFalse(playlist.getItem(2).isDownloadable());
        // isExpandable is true for these arrays even though the built playlist holds just the four
        // entries as listed.
        assertTrue(Playlist.isExpandable(context, R.array.Audio520227_track_types, R.array.Audio520227_track_files));
    }

    /**
     * With the default repeat mode, a manual next at the last track (3) fails and stays put, while
     * a completed next fails and clears the index to -1. ALL_TRACKS wraps 3 to 0 and back again
     * with movePrevious. ONE_TRACK repeats 3 on completion but refuses a manual next, and
     * movePrevious at 0 stays at 0.
     */
    @Test
    public void movesFollowTheRepeatMode() {
        Playlist playlist = sample();
        playlist.setCurrentIndex(3);
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.movePrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    /**
     * One shuffle may give the same order, so it retries up to 20 times. The current item must
     * stay the same object, and isSamePlaylist must still hold after the order changes.
     */
    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = sample();
        Playlist original = sample();
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        for (int i = 0; i < 20 && playlist.hasSameOrder(original); i++)
            playlist.shuffle();
        assertFalse(playlist.hasSameOrder(original));
        assertTrue(current == playlist.getCurrentItem());
        assertTrue(playlist.isSamePlaylist(original));
    }

    /**
     * maxNumTracks 2 keeps two feed entries, which with the asset makes three items: feed items
     * first, the asset last at index 2. An expansion whose only feed cannot be read returns null
     * from getResult.
     */
    @Test
    public void expanderKeepsTheNewestEpisodesWithinTheMaximum() throws Exception {
        StubServer server = StubServer.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            expander.maxNumTracks = 2;
            Playlist playlist = expander.expand(new String[]{"http://127.0.0.1:8765/feed.xml", "a.mp3"},
                    new String[]{"Feed", "A"}, new String[]{"", ""}, new String[]{"feed", "asset"}).getResult();
            assertEquals(3, playlist.size());
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(0).type);
            assertEquals("a.mp3", playlist.getItem(2).uri);

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "name");
            assertEquals(null, failing.expand(new String[]{"http://127.0.0.1:8765/nothing.xml"}, new String[]{"x"},
                    new String[]{""}, new String[]{"feed"}).getResult());
        } finally {
            server.stop();
        }
    }

    /**
     * Every field set here must survive save and load; the twelve string fields are joined and
     * compared in one assert.
     */
    @Test
    public void savedFileHoldsEveryField() throws Exception {
        Playlist playlist = sample();
        playlist.title = "T";
        playlist.artist = "Ar";
        playlist.album = "Al";
        playlist.image = "I";
        playlist.genre = "G";
        playlist.author = "Au";
        playlist.description = "D";
        playlist.imageUrl = "IU";
        playlist.link = "L";
        playlist.maxNumTracks = 5;
        playlist.totalDays = 7;
        playlist.requiresServices = true;
        playlist.usesArchive = true;
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "2022";
        // Taken before save so the stored timestamp can be checked to be no earlier than it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        assertTrue(file.timestamp >= before);
        Playlist loaded = file.getPlaylist(context);
        assertEquals(playlist.id + playlist.name + playlist.folder + playlist.title + playlist.artist + playlist.album + playlist.image
                        + playlist.genre + playlist.author + playlist.description + playlist.imageUrl + playlist.link,
                loaded.id + loaded.name + loaded.folder + loaded.title + loaded.artist + loaded.album + loaded.image
                        + loaded.genre + loaded.author + loaded.description + loaded.imageUrl + loaded.link);
        assertEquals(5, loaded.maxNumTracks);
        assertEquals(7, loaded.totalDays);
        assertTrue(loaded.requiresServices && loaded.usesArchive);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(loaded));
        AudioItem item = loaded.getItem(1);
        // Item 1's title and description come from the resource arrays; artist, album and year
        // were set above.
        assertEquals("Remote Tone|A tone played from the server|Artist|Album|2022",
                item.title + "|" + item.description + "|" + item.artist + "|" + item.album + "|" + item.year);
    }
}
