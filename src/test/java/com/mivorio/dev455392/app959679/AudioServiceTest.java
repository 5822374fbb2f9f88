/*
 * Exercises AudioService and SoundboardService under Robolectric with ShadowMediaPlayer. Commands
 * go in through the service controller, and state is read from BROADCAST_STATE_CHANGED broadcasts
 * and the service's getters. The playlist comes from the Audio520227 resource arrays, and the
 * assertions rely on track 0 being Morning Tone and track 1 Remote Tone. Time moves only when run
 * idles the main looper, so preparation, position updates and track ends happen inside those
 * calls. The tests cover play, pause, resume and stop, next, previous and seek, repeat modes at a
 * track's end, a preparation failure, loading a saved playlist through a PendingIntent, and
 * soundboard actions including audio becoming noisy.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev455392.app959679.";
    static final String REMOTE = "http://127.0.0.1:8765/files/evening_tone.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private ServiceController<? extends AudioService> controller;

    @Before
    public void tellThePlayerWhatADeviceWouldReport() {
        // Every track lasts 10 s and is prepared 50 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 50));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        host.destroyServices();
    }

    static Playlist playlist(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio520227_track_files,
                R.array.Audio520227_track_titles, R.array.Audio520227_track_descriptions, R.array.Audio520227_track_types);
        // path and id are set on the builder by hand; the id is the one the load test sends as
        // EXTRA_PLAYLIST_ID.
        builder.path = "Audio520227/playlist_959679_455392_520227";
        builder.id = "com.mivorio.dev455392.app959679.Audio520227";
        return builder.build();
    }

    private AudioService start(Playlist playlist) {
        controller = Robolectric.buildService(AudioService.class).create();
        // A null playlist leaves the service without one, which is the case the load test needs.
        controller.get().setPlaylist(playlist);
        return controller.get();
    }

    private void command(String action, Intent extras) {
        // Every command is delivered with flags 0 and the same start id 1.
        controller.withIntent(new Intent(action).putExtras(extras)).startCommand(0, 1);
    }

    private static void run(int ms) {
        // idleFor moves the fake clock forward and runs whatever falls due, so run(100) covers the
        // 50 ms prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Broadcasts listen() {
        return new Broadcasts(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    }

    /**
     * The last state broadcast wins; the result is null when none has been received.
     */
    private static String lastState(Broadcasts broadcasts) {
        String state = null;
        for (Intent i : broadcasts.received)
            if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction()))
                state = i.getStringExtra(AudioService.EXTRA_STATE);
        return state;
    }

    @Test
    public void playsATrackPausesResumesAndStops() {
        AudioService service = start(playlist(app));
        Broadcasts broadcasts = listen();
        command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // Preparing is reported as soon as the command is handled; Playing comes only once the
        // prepare delay has passed.
        assertEquals("Preparing", lastState(broadcasts));
        run(100);
        assertEquals("Playing", lastState(broadcasts));
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        assertTrue(service.isPlaying());

        command(service.getPauseAction(), new Intent());
        assertEquals("Paused", lastState(broadcasts));
        command(service.getPlayAction(), new Intent());
        assertEquals("Playing", lastState(broadcasts));
        command(service.getStopAction(), new Intent());
        assertEquals("Stopped", lastState(broadcasts));
        // The position is -1 once playback is stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndSeek() {
        AudioService service = start(playlist(app));
        command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        run(100);
        command(service.getNextAction(), new Intent());
        run(100);
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        Broadcasts broadcasts = listen();
        service.seekTo(5000);
        // The 10 ms run delivers the position broadcast that the seek posted.
        run(10);
        assertEquals(5000, broadcasts.find(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        assertTrue(service.getCurrentPosition() >= 5000);
        // At 5000 ms the first previous restarts the current track, so the position drops below
        // 100; the second, issued near the start, moves back to track 0.
        command(service.getPreviousAction(), new Intent());
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 100);
        command(service.getPreviousAction(), new Intent());
        run(100);
        assertEquals("Morning Tone", service.getCurrentItem().title);
    }

    @Test
    public void theNextTrackStartsWhenOneCompletesPerTheRepeatMode() {
        Playlist playlist = playlist(app);
        AudioService service = start(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // 10200 ms covers the 10000 ms track plus the prepare and a margin. Under ONE_TRACK the
        // index stays 0 and the track is starting over.
        run(10200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() || service.getState() == AudioService.PlaybackState.Preparing);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the end of track 0 advances the playlist to index 1.
        run(10200);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 3));
        // With repeat off, the service is expected to be Stopped after track 3 ends.
        run(10200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatFailsToPrepareReportsAnError() {
        // Preparing the remote source throws, and that source is track 1, as the expected message
        // "Unable to play Remote Tone" shows.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        AudioService service = start(playlist(app));
        Broadcasts broadcasts = listen();
        command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        run(100);
        assertEquals("Unable to play Remote Tone", broadcasts.find(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The single failure is counted once.
        assertEquals(1, service.errorCount);
    }

    @Test
    public void withNoPlaylistItAsksTheManagerToLoadTheSavedOne() throws Exception {
        Playlist saved = playlist(app);
        new Playlist.PlaylistFile(saved).save(app, "Audio520227_playlist.json");
        // The service starts with no playlist, so the PLAY command carries the playlist id and a
        // PendingIntent that loads the saved file.
        AudioService service = start(null);
        Intent load = Audio520227_PlaylistManager.createLoadIntent(app, "Audio520227_playlist.json");
        command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, 0)));
        // Polls for up to 10 s, running the manager service the PendingIntent started and idling
        // the looper, until the service has a playlist.
        for (long end = System.currentTimeMillis() + 10000; service.getPlaylist() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            host.runStartedServices();
            run(10);
        }
        run(100);
        assertTrue(saved.isSamePlaylist(service.getPlaylist()));
        // The requested track index 1 is still honoured once the loaded playlist arrives.
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardActionsActOnTheSoundboardService() {
        controller = Robolectric.buildService(SoundboardService.class).create();
        // The controller field is typed to AudioService subclasses, so the cast gives access to
        // the SoundboardService instance.
        SoundboardService board = (SoundboardService) controller.get();
        String a = P + "soundboard.action.";
        Broadcasts broadcasts = listen();
        // The URL action plays the given address directly, with no playlist.
        command(a + "URL", new Intent().putExtra(AudioService.EXTRA_URL, REMOTE));
        run(100);
        assertEquals("Playing", lastState(broadcasts));
        command(a + "PAUSE", new Intent());
        assertEquals("Paused", lastState(broadcasts));
        command(a + "PLAY_IF_PAUSED", new Intent());
        assertEquals("Playing", lastState(broadcasts));
        command(a + "PAUSE_IF_PLAYING", new Intent());
        assertEquals("Paused", lastState(broadcasts));
        command(a + "PLAY", new Intent());
        assertEquals("Playing", lastState(broadcasts));
        board.seekTo(5000);
        command(a + "REWIND", new Intent());
        // REWIND returns the position to the start after the seek to 5000.
        assertTrue(board.getCurrentPosition() < 100);

        // The becoming-noisy broadcast is expected to pause playback once the looper runs.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        run(10);
        assertEquals("Paused", lastState(broadcasts));
        command(a + "STOP", new Intent());
        assertEquals("Stopped", lastState(broadcasts));
    }
}
