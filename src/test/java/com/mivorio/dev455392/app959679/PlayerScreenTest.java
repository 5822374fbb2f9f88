/*
 * Shared tests for every player screen: a concrete subclass names the screen's activity, its
 * launcher row and its asset track's title, and inherits each test. Before each test a stub HTTP
 * server starts and a Host creates the audio and cache services and makes them bindable. open then
 * clicks the screen's launcher row, builds the activity from the started intent and runs the host
 * for a while so binding and started services settle. Tests act through rows, buttons, menus and
 * context items and read the results off the services the host holds, or off broadcasts they await
 * through the host.
 */
package com.mivorio.dev455392.app959679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.StubServer;

/**
 * The jobs of a player screen, run from the app's start: the launcher opens the screen, and the
 * host runs the services it starts and binds. Rows: 0 asset, 1 remote file, 2 live, 3.. feed episodes.
 */
public abstract class PlayerScreenTest {
    /**
     * Package prefix for class names and broadcast actions.
     */
    static final String P = "com.mivorio.dev455392.app959679.";
    /**
     * Group ids of the row context menu actions as menu passes them; the row position goes in as
     * the item id.
     */
    static final int TRACK_INFO = 6, SHARE = 4, RINGTONE = 1, NOTIFICATION = 2, PRELOAD = 11, DOWNLOAD = 12, CANCEL = 13, RESET = 18, DELETE = 19;
    final Application app = RuntimeEnvironment.getApplication();
    Host host;
    StubServer server;
    ActivityController<? extends Activity> controller;

    /** The screen's row in the launcher. */
    abstract int launcherRow();

    abstract String name();

    /** The title of the screen's asset track. */
    abstract String assetTitle();

    @Before
    public void startTheApp() throws Exception {
        server = StubServer.start();
        // Both services exist before any screen binds, so audio() and cache() return the very
        // instances the screen talks to.
        host = new Host().bindable(AudioService.class, AudioCacheService.class);
    }

    @After
    public void stopTheApp() {
        // Set only once open has run; a test that never opens a screen skips the activity
        // teardown.
        if (controller != null)
            controller.pause().stop().destroy();
        host.destroyServices();
        // AudioCacheService.register is static and outlives the test, so the entry for the audio
        // service's cache file is reset to null here.
        AudioCacheService.register(AudioService.CACHE_FILE, null);
        server.stop();
    }

    Activity open(Intent extras) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Measured and laid out by hand so the screen's row view exists to be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(launcherRow()), launcherRow(), launcherRow());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(P + name(), intent.getComponent().getClassName());
        // Extras go onto the launcher's intent, as if the launcher had sent them.
        if (extras != null)
            intent.putExtras(extras);
        // The activity class comes from the started intent; the assert above already ties it to
        // the subclass's name().
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // 1.5 s of host time lets the screen's bind and start commands run before the test acts.
        host.run(1500);
        return controller.get();
    }

    RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 4000-pixel height lays out every row at once, so
        // findViewHolderForAdapterPosition finds each position the tests use; a row outside the
        // laid-out area would have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    View row(Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * The context item handler is called directly with a fake item; no context menu is shown.
     */
    static boolean menu(Activity screen, int groupId, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(groupId);
        return screen.onContextItemSelected(item);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndLoadsTheSavedOneNextTime() throws Exception {
        Activity screen = open(null);
        // Six rows: asset, remote file, live stream and three feed episodes.
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals(assetTitle(), ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText());
        // The expanded playlist is expected to be saved to app-private storage under the screen's
        // name.
        assertTrue(app.getFileStreamPath(name() + "_playlist.json").length() > 0);
        // Destroying the screen lets the second open start from the saved file.
        controller.pause().stop().destroy();

        // Registered before the second open so the load broadcast it sends is caught.
        Broadcasts loads = new Broadcasts(P + name() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        screen = open(null);
        assertNotNull(loads.find(P + name() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(6, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnIt() throws Exception {
        Activity screen = open(null);
        row(screen, 0).performClick();
        // 300 ms lets the player prepare; the host's media info makes a track ready 50 ms after it
        // is asked for.
        host.run(300);
        assertTrue(audio().isPlaying());
        assertEquals(assetTitle(), text(screen, R.id.track_title));
        // 0:10 is the 10 s duration every track reports through the host's media info.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        host.run(100);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        host.run(300);
        assertTrue(audio().isPlaying());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Drives the seek listener as a user drag would, with fromUser true, to 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run(50);
        assertTrue(audio().getCurrentPosition() >= 5000);

        click(screen, R.id.next);
        host.run(300);
        // Next from the asset lands on row 1's track.
        assertEquals("Remote Tone", audio().getCurrentItem().title);
        click(screen, R.id.prev);
        host.run(300);
        assertEquals(assetTitle(), audio().getCurrentItem().title);
        click(screen, R.id.stop);
        host.run(100);
        assertTrue(audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
        Activity screen = open(null);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // One tap on repeat is expected to select repeating the current track.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Menu check marks are set only when the menu is prepared, so it is prepared by hand
        // before they are read.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        controller.pause().stop().destroy();

        // After a reopen, the repeat mode chosen from the menu is expected to be restored.
        screen = open(null);
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Serves the files of dir in place of the sample ones. */
    void serve(File dir) throws Exception {
        // stub.dir is set only around this start and cleared right after, so later restarts go
        // back to the sample files.
        server.stop();
        System.setProperty("stub.dir", dir.getPath());
        server = StubServer.start();
        System.clearProperty("stub.dir");
    }

    static String title(View row) {
        return String.valueOf(((TextView) row.findViewById(R.id.row_title)).getText());
    }

    @Test
    public void afterAShuffleARowPlaysTheTrackItShows() throws Exception {
        Activity screen = open(null);
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        // Keeps the item references in their order before the shuffle.
        Object[] before = new Object[adapter.getItemCount()];
        for (int i = 0; i < before.length; i++)
            before[i] = adapter.getItem(i);
        click(screen, R.id.indicator_shuffle);
        int moved = 0;
        // Finds the first position whose item changed, compared by reference.
        while (adapter.getItem(moved) == before[moved])
            moved++;
        String shown = title(row(screen, moved));
        // The row is tapped at its new position; what plays must be the track the row shows, not
        // the one that sat there before.
        row(screen, moved).performClick();
        host.run(300);
        assertEquals(shown, audio().getCurrentItem().title);
    }

    @Test
    public void aRefreshThatAddsAnEarlierEpisodeKeepsThePlayingRowMarked() throws Exception {
        // A feed folder of three tracks, all stamped with the same modification time.
        File feed = java.nio.file.Files.createTempDirectory("feed").toFile();
        for (String name : new String[]{"evening_tone.mp3", "morning_tone.mp3", "station_loop.mp3"}) {
            java.nio.file.Files.copy(new File("stubs/audio", name).toPath(), new File(feed, name).toPath());
            new File(feed, name).setLastModified(1700000000000L);
        }
        // From here the server serves this folder, so the feed episodes come from these files.
        serve(feed);
        Activity screen = open(null);
        row(screen, 4).performClick();
        host.run(300);
        assertEquals("morning tone", audio().getCurrentItem().title);

        // A fourth file with a later time is expected to become the first episode, row 3, pushing
        // the playing track from row 4 to row 5.
        java.nio.file.Files.copy(new File(feed, "evening_tone.mp3").toPath(), new File(feed, "newest_tone.mp3").toPath());
        new File(feed, "newest_tone.mp3").setLastModified(1800000000000L);
        Broadcasts expanded = new Broadcasts(P + name() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.await(expanded, P + name() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        host.run(100);
        assertEquals("newest tone", title(row(screen, 3)));
        // The playing marker must follow the track to its new row and leave the old one.
        assertEquals(View.VISIBLE, row(screen, 5).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 4).findViewById(R.id.row_state).getVisibility());
        // Next from the moved row must play the episode after it, not the one after its old
        // position.
        click(screen, R.id.next);
        host.run(300);
        assertEquals("station loop", audio().getCurrentItem().title);
    }

    /** The track info dialog's texts, after the fetch has come back. */
    String trackInfo(Activity screen, int position) throws Exception {
        menu(screen, TRACK_INFO, position);
        // Polls up to 100 times, 50 ms apart, for a showing AlertDialog; an earlier dialog of
        // another kind does not count.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++)
            host.run(50);
        // Extra time lets the fetched texts reach the dialog after it appears.
        host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // Field texts are joined with | so a test can match them as one string.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            texts.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        dialog.dismiss();
        // A device prepares a managed dialog at every show; Robolectric only when it creates one.
        screen.removeDialog(2);
        idle();
        return texts.toString();
    }

    @Test
    public void trackInfoShowsTheStationOrTheTags() throws Exception {
        Activity screen = open(null);
        String live = trackInfo(screen, 2);
        // Row 2 is the live stream; its info is expected to show the station, its status and its
        // bitrate.
        assertTrue(live, live.contains("station_loop") && live.contains("on the air") && live.contains("Bitrate: 32 kbps"));
        String asset = trackInfo(screen, 0);
        // Asset tags differ between screens, so artist, album and year are matched by pattern.
        assertTrue(asset, asset.matches("(?s).*\\|Mivorio \\w+ Artist\\|\\w+ Album\\|20\\d\\d\\|.*"));
        assertTrue(trackInfo(screen, 1).contains("Mivorio Remote Artist|Remote Album|2022|"));
    }

    @Test
    public void aRotationWhileTrackInfoLoadsKeepsTheScreenWorking() throws Exception {
        menu(open(null), TRACK_INFO, 0);
        // Recreates the activity while the fetch is in flight, as a rotation does.
        controller.recreate();
        Activity screen = controller.get();
        // A device brings the progress dialog back and prepares it again; Robolectric's recreate leaves that out.
        screen.showDialog(3);
        host.run(1500);
        // The info dialog is dropped so the next trackInfo call prepares it afresh.
        screen.removeDialog(2);
        idle();
        String asset = trackInfo(screen, 0);
        assertTrue(asset, asset.matches("(?s).*\\|Mivorio \\w+ Artist\\|\\w+ Album\\|20\\d\\d\\|.*"));
    }

    @Test
    public void aFailedTrackInfoFetchShowsItsToast() throws Exception {
        Activity screen = open(null);
        // With the server down, the fetch for row 1's remote file must fail.
        server.stop();
        menu(screen, TRACK_INFO, 1);
            host.run(50);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to get the track info"));
        // Restarted so stopTheApp has a server to stop.
        server = StubServer.start();
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        Activity screen = open(null);
        menu(screen, SHARE, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Remote Tone"));
        menu(screen, SHARE, 3);
        String episode = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // A feed episode is shared as a sentence with its title, its type and the file's URL.
        assertTrue(episode, episode.matches("Listening to [a-z ]+ \\(audio\\) http://127.0.0.1:8765/files/\\w+\\.mp3"));

        row(screen, 0).performClick();
        host.run(300);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent playing = shadowOf(screen).getNextStartedActivity();
        // Playing may have started other activities first, so the queue is skipped through until
        // the share intent.
        while (playing != null && !Intent.ACTION_SEND.equals(playing.getAction()))
            playing = shadowOf(screen).getNextStartedActivity();
        assertTrue(playing.getStringExtra(Intent.EXTRA_TEXT).contains(assetTitle()));
    }

    @Test
    public void setsARowAsRingtoneThroughThePermissionFlow() throws Exception {
        Activity screen = open(null);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is refused first so the flow has to send the user to the system settings
        // page.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(screen, RINGTONE, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the settings request is looked for.
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows the app to modify system settings, and then to save to storage.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission result comes back under the RINGTONE request code, as the screen
        // asked with it.
        screen.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // Registered before the run so neither outcome is missed.
        Broadcasts set = new Broadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        host.run(500);
        Intent error = set.find(SetRingtoneService.BROADCAST_ERROR);
        // Asserts no error broadcast came; when one did, its message becomes the assert's message
        // so the failure says why.
        assertEquals(error == null ? "" : error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), null, error);
        host.await(set, SetRingtoneService.BROADCAST_RINGTONE_SET);
        // The system default ringtone is expected to point at the new entry.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        menu(screen, RINGTONE, 2);
        // Row 2 is live and is refused with a toast before any permission step.
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSoundFetchLeavesNoEntryAndNamesTheFailure() throws Exception {
        Activity screen = open(null);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty folder makes the server answer 404 for the remote file.
        serve(java.nio.file.Files.createTempDirectory("empty").toFile());
        Broadcasts set = new Broadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        menu(screen, NOTIFICATION, 1);
        Intent error = host.await(set, SetRingtoneService.BROADCAST_ERROR);
        assertEquals("HTTP 404 Not Found: http://127.0.0.1:8765/files/evening_tone.mp3", error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        ShadowContentResolver entries = shadowOf(app.getContentResolver());
        // Exactly one media entry was inserted, and the first deleted URI lies under that entry's
        // table URI, so the entry was removed after the failure.
        assertEquals(1, entries.getInsertStatements().size());
        assertTrue(entries.getDeletedUris().toString(), entries.getDeletedUris().get(0).toString().startsWith(entries.getInsertStatements().get(0).getUri() + "/"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        Activity screen = open(null);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Broadcasts expanded = new Broadcasts(P + name() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the playlist expands again and
        // collapses once the expanded broadcast arrives.
        assertTrue(refresh.isActionViewExpanded());
        host.await(expanded, P + name() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void theCacheEntriesDownloadPlayCancelResetAndDelete() throws Exception {
        Activity screen = open(null);
        Broadcasts broadcasts = new Broadcasts(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED");
        // Preload is expected to download row 1's file into the cache and then play it.
        menu(screen, PRELOAD, 1);
        host.await(broadcasts, P + "AudioCache.broadcast.DOWNLOADED");
        host.run(500);
        assertEquals("Remote Tone", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
        String path = cache().getItemPath("http://127.0.0.1:8765/files/evening_tone.mp3");
        assertTrue(new File(path).isFile());
        assertEquals("Downloaded", ((TextView) row(screen, 1).findViewById(R.id.row_cache_state)).getText());

        // A made-up progress value so reset has something to clear.
        cache().setItemProgress("http://127.0.0.1:8765/files/evening_tone.mp3", 1234);
        menu(screen, RESET, 1);
        assertEquals(0, cache().getItem("http://127.0.0.1:8765/files/evening_tone.mp3").progress);

        menu(screen, DELETE, 1);
        // Delete is expected to remove both the file and the cache entry.
        host.await(broadcasts, P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache().isInCache("http://127.0.0.1:8765/files/evening_tone.mp3"));

        // Row 3's episode URI is the cache key for the download and cancel below.
        String episode = ((AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(3)).uri;
        menu(screen, DOWNLOAD, 3);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(episode).state);
        menu(screen, CANCEL, 3);
        // Delivers the pending start commands so the downloader's cancel is recorded in
        // host.delivered.
        host.runStartedServices();
        assertTrue(host.wasStarted(FileDownloader.ACTION_CANCEL));
    }

    @Test
    public void aRowFollowsItsDownloadAndDownloadAndPlayPlaysTheCachedCopy() throws Exception {
        Activity screen = open(null);
        // Lays out the list before the download so row 1 exists to take the state updates.
        list(screen);
        Broadcasts broadcasts = new Broadcasts(P + "AudioCache.broadcast.DOWNLOADED");
        menu(screen, DOWNLOAD, 1);
        host.await(broadcasts, P + "AudioCache.broadcast.DOWNLOADED");
        host.run(100);
        assertEquals("Downloaded", ((TextView) row(screen, 1).findViewById(R.id.row_cache_state)).getText());
        // A plain download only caches the file; it must not start playback.
        assertFalse(audio().isPlaying());

        menu(screen, PRELOAD, 1);
        host.run(500);
        assertEquals("Remote Tone", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack carries the row index to play once the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.run(300);
        assertEquals("Remote Tone", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Activity screen = open(null);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
