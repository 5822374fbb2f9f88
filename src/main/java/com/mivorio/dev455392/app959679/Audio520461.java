/*
 * Shows a playlist's tracks as a list with play controls. Playback runs through a bound
 * AudioService, cache state through a bound AudioCacheService, and loading, expanding and saving
 * of the list through the Audio520461_PlaylistManager service. The list is either built from
 * resource arrays in onCreate or arrives later by local broadcast, and both
 * PlaylistManagerReceiver and the player's onServiceConnected reconcile it with the playlist the
 * service holds. onStart binds both services and registers four local receivers, and onStop
 * reverses each step. Once both services are bound, CacheSyncTask aligns each track's cache entry
 * with settings and playback.
 */
package com.mivorio.dev455392.app959679;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity keeps one screen-side Playlist in playlist and treats the service's playlist as a
 * separate object, unless isSamePlaylist matches; then several paths adopt or hand over one of
 * them. Managed dialog id 2 is the track info dialog and id 3 is the progress dialog of an info
 * fetch. The pendingRequestCode and pendingTrackIndex pair carries a sound request across the
 * asynchronous permission steps, with -1 meaning none. Many methods dereference trackList without
 * a check, so they rely on onCreate having found R.id.recycler.
 */
public class Audio520461 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so repeated onStart calls never register a
     * second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Texts for the track info dialog, written by fillTrackInfo, put into the saved state bundle
     * in onSaveInstanceState and read back in onCreate, so the dialog shows the same content after
     * recreation; onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * The item whose info is being fetched: set by context menu group 6 before showDialog(3), read
     * by onPrepareDialog for id 3 to start the fetch, saved under "GettingTrackInfo" so a
     * recreated screen knows a fetch was under way, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can call
     * cancel(true) on it.
     */
    AsyncLoadTask pendingTask;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy, so most methods
     * check it for null before use; neither onServiceDisconnected nor onStop clears it.
     */
    private AudioService playerService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called, so onStart does not bind again while a connection is still pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * refreshPlaylistView and onServiceConnected clear it once they have acted, and
     * autoPlayTrackIndex takes precedence over it.
     */
    private boolean autoPlayPending;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Whether the track list is built by the playlist manager rather than straight from resources;
     * decided in onCreate by Playlist.isExpandable, kept across recreation, and checked by
     * onRestart and onStop before loading or saving the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item stays null until onCreateOptionsMenu runs; refreshInProgress records a
     * refresh that started before the item existed, and onCreateOptionsMenu replays it by calling
     * showRefreshAction.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and read by onPrepareDialog to
     * fill the fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved with the instance state and
     * reapplied by a posted scrollTo; reset to 0 whenever a new info result is shown.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitleText. Several places compare it with the no_track
     * string to decide whether the title may be replaced, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * The screen's own playlist; null until onCreate builds it from resources or a PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED broadcast supplies it, and possibly swapped for the service's instance
     * in onServiceConnected.
     */
    private Playlist playlist;
    private static boolean enabled = true;
    private AudioCacheController pendingStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A uri that hasNewHtml compares with; when a live item's uri equals it, no station fetch
     * starts and empty station info is shown. Being volatile, a write from another thread is seen
     * by the main thread, and it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it,
     * onSaveInstanceState keeps it, and onCreate then loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppColors.getThemeId, and both share
     * actions pass it to AppColors.getThemeName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Static, so every instance of this screen shares one helper, which isParentReachable asks
     * with the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * Colors for the control icons and labels: textColor for active controls and texts, tintColor
     * for inactive shuffle and repeat indicators. applyToolbarColors replaces both, and the
     * indicator updates choose between them by mode.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted here by showTrackInfo and onPrepareDialog touch views on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index taken from the "AutoPlayTrack" intent extra in onCreate, -1 when absent; played
     * once by refreshPlaylistView or onServiceConnected, whichever finds both playlist and service
     * first, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Sets a track as ringtone (code 1), notification sound (code 2) or alarm (code 3) once
     * storage writing is allowed. Code and index are stored first because the rationale dialog and
     * the system request both finish later, in a listener or in onRequestPermissionsResult, which
     * read them back. With the permission already granted the sound is set at once; for example
     * code 2 and track 4 end in setItemAsSound(4, TYPE_NOTIFICATION). Any other code sets nothing
     * but still clears the stored pair.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog appears only when the platform reports that the user
                // declined before; otherwise the system request below is sent directly.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio520461.this.pendingRequestCode = -1;
                                Audio520461.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is reused as the request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio520461.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio520461.this.pendingRequestCode);
                                return;
                            // Any other button id is treated like Cancel.
                            default:
                                Audio520461.this.pendingRequestCode = -1;
                                Audio520461.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing with back or an outside touch fires onCancel rather than onClick,
                    // so the stored request must be cleared here as well.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio520461.this.pendingRequestCode = -1;
                        Audio520461.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request code itself tells onRequestPermissionsResult which
            // sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting so a later onActivityResult from the settings screen does not
        // repeat this request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved "Audio520461_playlist.json" file,
     * passing maxAge under the max-age extra; nothing returns here. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist. onCreate and onRestart pass 86,400,000 ms, that is 24
     * hours, and onCreate passes 0 when the info dialog was showing or pending before recreation.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.LOAD", null, this, Audio520461_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520461_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Builds the list from the four resource arrays through the manager service instead of reading
     * the saved file. A playlist shell with path, saved order, saved repeat mode and this class
     * name as id is placed in the manager's static slot before the service starts, and
     * PlaylistManagerReceiver later reads the expanded list back from that slot. The extras ask
     * for saving after expanding, under the same file name loadPlaylist reads. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520461_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio520461/playlist_959679_455392_520461";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.order = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = getClass().getName();
        Audio520461_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520461_track_files);
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520461_track_titles);
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520461_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520461_track_types);
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520461_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Shows playlist in the list and starts any requested autoplay. The first call creates the
     * adapter and later calls only swap its playlist; then the list scrolls back to the
     * "listIndex" row that savePlaybackState stored, 0 if none. Autoplay needs both playlist and
     * service; if the service is not bound yet, onServiceConnected repeats the same check later.
     */
    private void refreshPlaylistView() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio520461));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.playerService != null) {
                boolean playing;
                // An explicit index wins over autoPlayPending. The track starts only if the
                // service is stopped, or paused on another playlist, so music already playing or
                // paused on this list is not restarted. For example, AutoPlayTrack 3 with the
                // service paused on this list leaves playback alone but still resets the index to
                // -1.
                if (this.autoPlayTrackIndex >= 0) {
                    playing = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !playing)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (this.autoPlayPending) {
                    playing = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                } else {
                    // Neither autoplay request is pending, so there is nothing to clear.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Starts playback of one track in the service. The index is first made current in the screen's
     * playlist, then the adapter must supply an item at that index; without an item or a service
     * nothing happens, not even a bind. The service receives the screen's playlist with its error
     * count reset and resume turned off, and the play action carries the index as an extra.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.errorCount = 0;
            this.playerService.setResumeEnabled(false);
            Intent startIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            startIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // A null titleView makes refreshPlaybackUi look it up again and take the service's
            // now-playing text as title, so the new track's name replaces the old one.
            this.titleView = null;
            if (this.serviceBound) {
                refreshPlaybackUi();
                return;
            }
            // serviceBound can be false while playerService is still set, after
            // onServiceDisconnected; binding again lets onServiceConnected refresh the screen once
            // connected.
            this.serviceBindRequested = true;
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Hands one track to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. Each failed precondition shows its own toast and stops: external
     * storage not mounted, no playlist, no item at the index, a live stream, or a ringtone request
     * on a device without phone service. For example, on a device whose phone type is none, a
     * ringtone request shows unable_to_set_ringtone_on_wifi, while an alarm request for the same
     * track is sent on.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used by this screen to display names for toasts; any
     * other value throws IllegalArgumentException, so setItemAsSound must only be called with one
     * of these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Shuffle and repeat settings live in this named preferences file, while list position and
     * playback state go to getPreferences, the file tied to this activity class.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app959679.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle order, SEQUENTIAL when nothing is saved. valueOf either returns a
     * constant or throws, so savedOrder is null only when the preferences object is null, and only
     * then do the playlist, the service and finally SEQUENTIAL serve as fallbacks. A stored name
     * that is not a PlaylistOrder constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistOrder getShuffleModeSetting() {
        Playlist.PlaylistOrder savedOrder = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            savedOrder = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (savedOrder == null) {
            if (this.playlist != null) {
                return this.playlist.order;
            }
            if (this.playerService != null) {
                return this.playerService.getPlaylistOrder();
            }
            return Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return savedOrder;
    }

    /**
     * Same scheme as getShuffleModeSetting for the repeat mode under "REPEAT_MODE", with OFF as
     * default and the same fallback chain when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode != null) {
            return savedMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.playerService != null) {
            return this.playerService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row as "listIndex", plus the playlist's player state name and
     * current index, in this activity's preferences. findFirstCompletelyVisibleItemPosition gives
     * -1 when no row is fully visible, as with an empty list, and that is stored as 0. commit
     * writes before returning, so the values are on disk when onPause or a refresh continues.
     * Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this screen's by isSamePlaylist;
     * seeking, skipping and the receiver's UI updates depend on it, since the service may be
     * playing a different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone, so ringtone options are not hidden.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        // PHONE_TYPE_NONE is reported by devices without a telephony radio, so those return false
        // and lose the ringtone option.
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before onCreateOptionsMenu has
     * run the item is null, so refreshInProgress becomes true instead and the menu replays the
     * call; after a successful expand the flag is false.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
        }
        this.refreshInProgress = this.refreshMenuItem == null;
    }

    /**
     * Collapses the refresh action if present and always clears the pending flag, so a later menu
     * build does not start the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the control strip from the service. The seek bar is looked up on every call because
     * onStop drops the reference. With no service bound or another playlist playing, everything
     * shows an idle state: bar disabled at 0, both times "0:00", title no_track, play button
     * visible, blinking stopped, rows redrawn. Otherwise the bar's maximum is the duration, the
     * title is taken from the service when not set yet, and while playing the progress updater is
     * scheduled after 1000 ms.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playerService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Until the service has prepared the track, duration and position are not read and the
            // bar stays at 0.
            if (this.playerService.isPrepared()) {
                String time;
                this.seekBar.setMax(this.playerService.getDuration());
                // The title is replaced only when the view reference was dropped, as playTrack and
                // onStop do, or nothing useful is shown yet, so a status or error text is not
                // overwritten on every refresh.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.playerService.getNowPlayingText());
                }
                int currentMs = this.playerService.getCurrentPosition();
                // The service reports -1 for an unknown position or duration, shown as 0 and
                // "0:00".
                if (currentMs != -1) {
                    this.seekBar.setProgress(currentMs);
                    time = TimeFormatter.format(currentMs);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int totalMs = this.playerService.getDuration();
                if (totalMs != -1) {
                    time = TimeFormatter.format(totalMs);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);
                if (this.playerService.isPlaying()) {
                    // The updater reposts itself every second while playing, so this starts the
                    // chain.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed anew on each refresh.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is false for the setProgress calls made by the updater and by
                    // broadcasts, so only a drag reaches the service. The time label follows the
                    // drag even when this list is not playing, but seeking happens only for the
                    // playing list.
                    if (fromUser && Audio520461.this.playerService != null) {
                        if (Audio520461.this.isPlayingCurrentPlaylist()) {
                            Audio520461.this.playerService.seekTo(progress);
                        }
                        Audio520461.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.playerService.isPlaying());
        }
    }

    /**
     * The play and pause buttons are mutually exclusive. Pause is shown only when playback runs on
     * this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        // Both buttons are looked up once and cached; onStop clears only titleView and seekBar, so
        // these references last for the activity's life.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases the permission is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user to allow writing system settings before a sound can be set. The sound code and
     * track are stored first; Cancel, other buttons and dismissal clear them. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * checks the permission again and continues with handleStoragePermission using the stored
     * pair.
     */
    private void requestWriteSettingsPermission(final int mode, int trackIndex) {
        this.pendingRequestCode = mode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio520461.this.pendingRequestCode = -1;
                        Audio520461.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app959679"));
                        Audio520461.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio520461.this.pendingRequestCode = -1;
                        Audio520461.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio520461.this.pendingRequestCode = -1;
                Audio520461.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener is attached to both buttons, and it tells them apart by the button
     * id it receives, BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty path, and a file that exists at that
     * path. CacheSyncTask calls it from its background thread for each downloaded item.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * One Toast is made on first use and reused, its text replaced on each call, so quick presses
     * of shuffle or repeat update one message. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the play controls. A color of -1 means the toolbar theme's primary text color, read
     * through the toolbar_theme attribute; if that attribute is missing, textColor keeps its
     * previous value. tintColor is the theme's secondary text color derived from textColor, or
     * textColor itself without a theme. The indicator tints set here ignore the current modes;
     * updateShuffleIndicator and updateRepeatIndicator set those. onCreate calls it with -1 and
     * onToolbarSwatchReady with the swatch text color.
     */
    private void applyToolbarColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeResId), this.textColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * Runs on the seek bar's message queue and reposts itself after 1000 ms while the service is
     * playing. The chain ends when playback stops or when seekBar is null, as after onStop,
     * because the null check then skips both update and repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio520461.this.playerService != null && Audio520461.this.seekBar != null) {
                int pos = Audio520461.this.playerService.getCurrentPosition();
                if (pos != -1) {
                    Audio520461.this.seekBar.setProgress(pos);
                    Audio520461.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio520461.this.seekBar.setProgress(pos);
                    Audio520461.this.setCurrentTimeText("0:00");
                }
                if (Audio520461.this.playerService.isPlaying()) {
                    Audio520461.this.seekBar.postDelayed(Audio520461.this.progressUpdater, 1000);
                }
            }
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio520461.this.currentTimeView == null) {
                return;
            }
            // blinkVisible is flipped after every tick, so the label alternates between shown and
            // hidden. View.INVISIBLE keeps the layout from shifting.
            if (Audio520461.this.blinkVisible) {
                Audio520461.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audio520461.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio520461.this.blinkVisible = !Audio520461.this.blinkVisible;
        }
    });
    /**
     * Starting at false, the first blink tick hides the time label, the second shows it, and so
     * on; stopBlinking makes it visible again.
     */
    private boolean blinkVisible = false;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Connection to the playback service. On connect it fills the controls, resumes blinking if
     * this list is paused, and reconciles the playlists: a service with no or an empty playlist
     * gets the screen's list, while a service holding an equivalent list lends its instance to the
     * screen and the adapter, so both work on one object. Pending autoplay then runs, the
     * indicators show the saved modes, and the cache pass may start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio520461.this.playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio520461.this.serviceBound = true;
            Audio520461.this.refreshPlaybackUi();
            // Paused playback of this list is shown by a blinking time label, as the Paused state
            // broadcast does.
            if (Audio520461.this.playerService != null && Audio520461.this.isPlayingCurrentPlaylist() && Audio520461.this.playerService.getState() == AudioService.PlaybackState.Paused && Audio520461.this.blinkTimer != null) {
                Audio520461.this.blinkTimer.start();
            }
            if (Audio520461.this.playlist != null && Audio520461.this.playerService != null) {
                Playlist audioPlaylist = Audio520461.this.playerService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    Audio520461.this.playerService.setPlaylist(Audio520461.this.playlist);
                    Audio520461.this.playerService.errorCount = 0;
                    Audio520461.this.playerService.setResumeEnabled(false);
                } else if (Audio520461.this.playlist.isSamePlaylist(audioPlaylist)) {
                    Audio520461.this.playlist = audioPlaylist;
                    Audio520461.this.playerService.errorCount = 0;
                    Audio520461.this.playerService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio520461.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Handles autoplay that refreshPlaylistView could not start because the service
                // was not bound yet; both flags are cleared so it runs only once.
                if (Audio520461.this.autoPlayTrackIndex >= 0) {
                    Audio520461.this.playTrack(Audio520461.this.autoPlayTrackIndex);
                    Audio520461.this.autoPlayTrackIndex = -1;
                    Audio520461.this.autoPlayPending = false;
                } else if (Audio520461.this.autoPlayPending) {
                    Audio520461.this.playTrack(0);
                    Audio520461.this.autoPlayPending = false;
                }
            }
            Audio520461.this.updateShuffleIndicator(Audio520461.this.getShuffleModeSetting());
            Audio520461.this.updateRepeatIndicator(Audio520461.this.getRepeatModeSetting());
            // Runs only if the cache service is already bound; otherwise cacheConnection starts it
            // on its own connect.
            Audio520461.this.startCacheSync();
        }

        // Only the bound flag is cleared; playerService keeps its reference, and playTrack binds
        // again when it sees the flag false.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio520461.this.serviceBound = false;
        }
    };
    /**
     * The sound request waiting for a permission step: code 1 to 3 as in handleStoragePermission,
     * and the track index, both -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Connection to the cache service. On connect it sets "audio_cache.dat" as current file and
     * asks the service to load "Audio520461_cache.dat" if needed, then tries to start the cache
     * pass, which needs the player service as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio520461.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio520461.this.cacheBound = true;
            Audio520461.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio520461.this.cacheService.loadFileIfNeeded("Audio520461_cache.dat");
            Audio520461.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio520461.this.cacheBound = false;
            Audio520461.this.pendingStatus = null;
        }
    };
    /**
     * Non-null from the start of a cache pass until onStop cancels it; it is not cleared when the
     * pass finishes, so the pass runs at most once between an onStart and the following onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /** Runs the cache pass once both the playback and the cache service are bound. */
    private void startCacheSync() {
        if (this.playerService != null && this.cacheService != null && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Background pass over the screen's playlist that aligns each cached entry with the caching
     * settings, the file on disk and the playback state. The activity is given through a field,
     * and doInBackground reads its playlist and services from a worker thread. It returns whether
     * any entry changed, and onPostExecute on the main thread redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio520461 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged = false;
            Playlist currentPlaylist = this.activity.playlist;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Both settings are read once per pass, so a change made during the pass applies
                // from the next pass on.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.playerService != null) {
                    boolean playlistIsActive = this.activity.playlist.isSamePlaylist(this.activity.playerService.getPlaylist());
                    AudioItem currentItem = playlistIsActive ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cache = this.activity.cacheService.getItem(url);
                                // Pinning rules: a pinned entry is unpinned unless caching is on
                                // and its file exists; an unpinned DOWNLOADED entry is pinned when
                                // both hold and otherwise reset to NONE. For example, with caching
                                // on and the file deleted from storage, a pinned entry is unpinned
                                // and the rows are redrawn.
                                if (cache.pinned) {
                                    if (!(cachingEnabled && this.activity.isCachedFileAvailable(cache.filePath))) {
                                        this.activity.cacheService.setItemPinned(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cache.filePath)) {
                                        this.activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // With auto-download allowed, a QUEUED entry is queued again with
                                // the service, but only for items that can be downloaded and are
                                // not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsActive || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // now played from this list becomes STOPPED, so only one row
                                    // shows as playing.
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current item's state comes from the service and is written even
                            // when the item has no download entry: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and nothing when stopped.
                            if (playlistIsActive && isCurrent) {
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinning rules run; no play states are
                    // written.
                    int count = this.activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cache = this.activity.cacheService.getItem(uri);
                                if (cache.pinned) {
                                    if (!(cachingEnabled && this.activity.isCachedFileAvailable(cache.filePath))) {
                                        this.activity.cacheService.setItemPinned(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cache.filePath)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean boxed in Object, and the rows are redrawn only for
            // a pass that changed something and was not cancelled.
            Boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status change, downloaded, deleted and loaded
     * broadcasts; all four are handled alike.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows' cache words follow the cache, as after the cache pass.
            if (Audio520461.this.trackList != null && Audio520461.this.trackList.getAdapter() != null) {
                Audio520461.this.trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playback service's local broadcasts and ignores all of them unless the service
     * plays this screen's playlist. State changes set buttons, time, blinking and title and then
     * always redraw the rows; position changes move the bar and time label; now-playing text and
     * error messages replace the title; track changes need no action here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio520461.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.STATE");
                    // The state extra must name a PlaybackState constant; valueOf throws for a
                    // null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio520461.this.playerService != null) {
                                Audio520461.this.setTrackTitleText(Audio520461.this.playerService.getNowPlayingText());
                            }
                            // While the track prepares, the pause button is shown already and the
                            // time starts at "0:00".
                            Audio520461.this.updatePlayPauseButtons(true);
                            Audio520461.this.stopBlinking();
                            if (Audio520461.this.seekBar != null) {
                                Audio520461.this.seekBar.setProgress(0);
                            }
                            Audio520461.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // refreshPlaybackUi reads duration and position again and starts the
                            // one-second updater.
                            Audio520461.this.refreshPlaybackUi();
                            Audio520461.this.updatePlayPauseButtons(true);
                            Audio520461.this.stopBlinking();
                            break;
                        case Paused:
                            Audio520461.this.updatePlayPauseButtons(false);
                            if (Audio520461.this.blinkTimer != null) {
                                Audio520461.this.blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (Audio520461.this.seekBar == null) {
                                Audio520461.this.seekBar = Audio520461.this.findViewById(R.id.seekbar);
                            }
                            if (Audio520461.this.seekBar != null) {
                                Audio520461.this.seekBar.setProgress(0);
                            }
                            Audio520461.this.setCurrentTimeText("0:00");
                            Audio520461.this.updatePlayPauseButtons(false);
                            Audio520461.this.stopBlinking();
                            // The title is blanked after a stop unless it already reads no_track.
                            if (Audio520461.this.statusText != null && !Audio520461.this.statusText.equals(Audio520461.this.getString(R.string.no_track))) {
                                Audio520461.this.setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio520461.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else if ("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio520461.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev455392.app959679.extra.SEEK_POSITION", 0);
                        Audio520461.this.seekBar.setProgress(position);
                        Audio520461.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    return;
                } else if ("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title shows something other than no_track, matching the
                    // Stopped handling above.
                    if (text == null || text.length() == 0) {
                        text = Audio520461.this.getString(R.string.no_track);
                    } else if (Audio520461.this.playerService != null && Audio520461.this.playerService.getState() == AudioService.PlaybackState.Stopped && Audio520461.this.statusText != null && !Audio520461.this.statusText.equals(Audio520461.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio520461.this.setTrackTitleText(text);
                    return;
                } else if ("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else if ("com.mivorio.dev455392.app959679.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio520461.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the saved repeat and shuffle modes, merge it with the service, refresh the
     * list and indicators, and hand it to the service when the service was playing this list.
     * LOADED also saves the file and refreshes the controls, EXPANDED hides the refresh spinner,
     * NOT_LOADED starts expanding from resources, SAVED needs nothing, and an ERROR carrying
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlayingCurrentTrack = true;
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag stays true when the service has no playlist or one equivalent to the
                // screen's; it turns false without a service or with a different list, so it can
                // only be true below while playerService is set.
                if (Audio520461.this.playerService == null || (Audio520461.this.playerService.getPlaylist() != null && !Audio520461.this.playerService.getPlaylist().isSamePlaylist(Audio520461.this.playlist))) {
                    wasPlayingCurrentTrack = false;
                }
                // The saved settings override the modes stored in the file.
                Playlist.RepeatMode savedMode = Audio520461.this.getRepeatModeSetting();
                Playlist.PlaylistOrder savedOrder = Audio520461.this.getShuffleModeSetting();
                loadedPlaylist = Audio520461_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio520461.this.playlist = loadedPlaylist;
                    Audio520461.this.playlist.repeatMode = savedMode;
                    Audio520461.this.playlist.order = savedOrder;
                    mergeLoadedPlaylist(Audio520461.this.playlist);
                    Audio520461.this.refreshPlaylistView();
                    Audio520461.this.updateShuffleIndicator(Audio520461.this.getShuffleModeSetting());
                    Audio520461.this.updateRepeatIndicator(Audio520461.this.getRepeatModeSetting());
                    // Saving right after loading writes the list back with the saved modes and
                    // merged state applied.
                    Audio520461.this.savePlaylistFile();
                    if (wasPlayingCurrentTrack) {
                        Audio520461.this.playerService.setPlaylist(Audio520461.this.playlist);
                        Audio520461.this.playerService.errorCount = 0;
                    }
                    Audio520461.this.refreshPlaybackUi();
                    if (Audio520461.this.playerService != null && Audio520461.this.isPlayingCurrentPlaylist() && Audio520461.this.playerService.getState() == AudioService.PlaybackState.Paused && Audio520461.this.blinkTimer != null) {
                        Audio520461.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources; the result comes
                // back as PLAYLIST_EXPANDED.
                Audio520461.this.expandPlaylist();
            } else if ("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio520461.this.playerService == null || (Audio520461.this.playerService.getPlaylist() != null && !Audio520461.this.playerService.getPlaylist().isSamePlaylist(Audio520461.this.playlist))) {
                    wasPlayingCurrentTrack = false;
                }
                Playlist.RepeatMode savedMode = Audio520461.this.getRepeatModeSetting();
                Playlist.PlaylistOrder savedOrder = Audio520461.this.getShuffleModeSetting();
                loadedPlaylist = Audio520461_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio520461.this.playlist = loadedPlaylist;
                    Audio520461.this.playlist.repeatMode = savedMode;
                    Audio520461.this.playlist.order = savedOrder;
                    mergeLoadedPlaylist(Audio520461.this.playlist);
                    Audio520461.this.refreshPlaylistView();
                    Audio520461.this.updateShuffleIndicator(Audio520461.this.getShuffleModeSetting());
                    Audio520461.this.updateRepeatIndicator(Audio520461.this.getRepeatModeSetting());
                    if (wasPlayingCurrentTrack) {
                        Audio520461.this.playerService.setPlaylist(Audio520461.this.playlist);
                        Audio520461.this.playerService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot is empty.
                Audio520461.this.hideRefreshAction();
            } else if ("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.STATUS");
                    if (statusText == null) {
                        return;
                    }
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_EXPANDING:
                            Audio520461.this.hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the service's current track when it already plays an equivalent playlist.
        private void mergeLoadedPlaylist(Playlist loaded) {
            // Gives the service the freshly loaded list unless the service holds a different,
            // non-equivalent playlist, in which case nothing changes. The caller has already
            // stored loaded in playlist, so the isSameInstance test asks whether the service holds
            // this very instance, and only when it does not is the current index looked up. When
            // the service had a list, the loaded list also takes its player state; the error count
            // is reset whenever the list is handed over.
            if (Audio520461.this.playerService != null && loaded != null) {
                Playlist currentPlaylist = Audio520461.this.playerService.getPlaylist();
                if (currentPlaylist != null) {
                    if (!currentPlaylist.isSameInstance(Audio520461.this.playlist)) {
                        if (!currentPlaylist.isSamePlaylist(loaded)) {
                            return;
                        }
                        int index = currentPlaylist.getCurrentIndex();
                        // If the service's recorded index does not point at the playing item in the new list,
                        // the item is looked up in the new list. The lookup is by item first and
                        // by URI second. For example, after a reorder the track can move from
                        // index 2 to index 5.
                        if (index == -1 || !AudioItem.areSame(loaded.getItem(index), Audio520461.this.playerService.getCurrentItem())) {
                            AudioItem currentItem = Audio520461.this.playerService.getCurrentItem();
                            if (currentItem != null) {
                                index = loaded.indexOf(currentItem);
                                if (index == -1) {
                                    index = loaded.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the loaded list's own current
                        // index unchanged.
                        if (loaded.isValidIndex(index)) {
                            loaded.setCurrentIndex(index);
                        }
                    }
                    loaded.playerState = Audio520461.this.playerService.getState();
                }
                Audio520461.this.playerService.setPlaylist(loaded);
                Audio520461.this.playerService.errorCount = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for one track: the title followed by whichever of album, artist and
     * year are set, in that order, in parentheses and separated by commas; remote items add a
     * space and their uri. Without a title the uri alone is used, and with neither, or a null
     * item, an empty string goes into listening_to. For example, title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)".
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String result = title + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasArtist) {
                        result = result + artist;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    title = result + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /** The fetch is over: its task and item are dropped. */
    static void clearTrackInfo(Audio520461 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /** The info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio520461 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** The info dialog is built anew from the trackInfo fields at its next show. */
    static void updateTrackInfoViews(Audio520461 owner) {
        owner.removeDialog(2);
    }

    /**
     * Shows fetched info in dialog 2. The pending fetch is cleared at once on the calling thread,
     * and the dialog work is posted to the main handler: the progress dialog is removed, the info
     * texts filled, the scroll reset to the top, and dialog 2 shown. Because a managed dialog is
     * created only once until removed, onPrepareDialog copies the new texts into it on each show.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio520461.this.removeDialog(3);
                    Audio520461.this.fillTrackInfo(item, info);
                    Audio520461.this.trackInfoScrollY = 0;
                    Audio520461.this.showingTrackInfo = true;
                    Audio520461.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from the item and optional station info. With station info the title
     * gets the song title after an empty line when one is reported, and the status block lists
     * online or offline (any status other than 0 counts as online), current and unique listeners,
     * peak, maximum and bitrate, one per line with the system line separator. Without info the
     * status block is empty. Artist, album and year are always cleared here, so those sections
     * stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info) {
        String shoutcast;
        // StationInfo.empty() is compared with != by reference, not by content.
        if (info != null && info != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads audio_main, whose music_controls stub and recycler view onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Visibility switches for the track context menu entries and the share action; all start true,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    private static String getEventName() {
        return "audio_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520461_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns from the write-settings screen opened with code 50. If the permission is now granted
     * and a sound request is still stored, it continues with the storage permission step, which
     * may itself ask for a second permission; if not granted, the request is dropped. Other
     * request codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play hands the screen's playlist to the service and starts the
     * playlist's current index, or index 0 without a playlist; pause and stop forward to the
     * service. Previous and next go to the service while it plays this list, otherwise they only
     * move the screen's current index and redraw the rows, or toast without a playlist. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.errorCount = 0;
                    Intent startIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.movePrevious();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleModeSetting() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatModeSetting();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as
     * onCreateItemContextMenu adds them. Groups 1 to 3 set a sound after the needed permissions, 4
     * shares, 6 opens track info, 11 downloads and plays, 12 queues a download, 13 cancels one, 14
     * and 15 play, 16 and 17 pause or stop only the track this list is playing, 18 rewinds
     * progress, 19 deletes the cached copy. Other groups go to the base class; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 1:
                    if (this.showRingtoneOption) {
                        // Before API 23, or once writing settings is allowed, the storage step
                        // follows directly; otherwise the settings screen comes first and
                        // onActivityResult resumes. For example, group 1 on track 5 without that
                        // permission calls requestWriteSettingsPermission(1, 5).
                        if (canWriteSystemSettings()) {
                            handleStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSystemSettings()) {
                            handleStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSystemSettings()) {
                            handleStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (this.showShareOption) {
                        Intent share = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildTrackDescription(audioItem);
                                // An empty description falls back to the theme name looked up from
                                // the accent color.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getThemeName(this, this.accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code; with flags 0 an
                            // existing PendingIntent equal in request code and intent would be
                            // returned with its old extras, so fresh codes keep this press's track
                            // and playlist.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // The play intent targets AudioService directly and names the playlist
                            // by id and manager prefix, carrying a pending load intent for the
                            // playlist file; it is then handed to the cache service as the
                            // download's autoplay intent.
                            Intent playIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_MANAGER_PREFIX", Audio520461_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio520461_PlaylistManager.createLoadIntent(this, "Audio520461_playlist.json");
                            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the same uri and autoplay intent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent scheduleIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                scheduleIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                                scheduleIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", false);
                                startService(scheduleIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 act the same.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (this.playerService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.playerService.errorCount = 0;
                        this.playerService.setResumeEnabled(false);
                        startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                    return true;
                case 17:
                    if (this.playerService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.playerService.errorCount = 0;
                        this.playerService.setResumeEnabled(false);
                        startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                    return true;
                case 18:
                    if (this.playerService != null && this.playlist != null) {
                        boolean clearedItem = false;
                        // On the track this list is playing, the service seeks to 0 and the cached
                        // progress is set to 0; on any other track only the cached progress is
                        // reset, which needs the cache service. Rows are redrawn only when
                        // something was reset.
                        if (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.playerService.errorCount = 0;
                            this.playerService.setResumeEnabled(false);
                            this.playerService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            clearedItem = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            clearedItem = true;
                        }
                        if (clearedItem) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen. The control strip is inflated from its stub and each control gets this
     * activity as click listener before the list is set up. Saved state restores the info dialog
     * texts, the title, and the refresh and expandable flags. Then the playlist source is chosen:
     * if the manager is already loading or expanding, nothing new starts; an expandable list is
     * loaded from its file; any other is built from the resource arrays right here and shown.
     * Media volume, the content ad, display rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio520461_activity_title);
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids set in their own layout.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.stop);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        this.trackList = findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so row changes do not force a new
        // layout of the RecyclerView itself.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getThemeId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            // The bundle keys here must match those written in onSaveInstanceState letter for
            // letter.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored text is put back in the title view at once, before any service
                // connection.
                setTrackTitleText(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // Consumed once by refreshPlaylistView or onServiceConnected.
            this.autoPlayTrackIndex = receivedIntent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // A load or expansion still running, for example one started before the screen was
        // recreated, will answer with a broadcast, so no second request is made; the flags are
        // recomputed only on a fresh start, since saved state already restored them.
        if (Audio520461_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520461_track_types, R.array.Audio520461_track_files);
            }
            if (Audio520461_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            boolean expand = Playlist.isExpandable(this, R.array.Audio520461_track_types, R.array.Audio520461_track_files);
            this.playlistExpandable = expand;
            if (expand) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours; 0 is passed instead when the info dialog was showing
                // or a fetch was pending before recreation.
                long maxAge = 86400000;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays with the saved modes, and no manager broadcast is involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio520461/playlist_959679_455392_520461";
                builder = builder.fromResources(this, R.array.Audio520461_track_files, R.array.Audio520461_track_titles, R.array.Audio520461_track_descriptions, R.array.Audio520461_track_types);
                builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.order = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // The hardware keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs, once per id until removeDialog. Id 2 inflates the info layout,
     * keeps its view for onPrepareDialog and onSaveInstanceState, and clears showingTrackInfo on
     * OK or cancel. Id 3 is an indeterminate progress dialog whose cancel stops the running fetch
     * and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio520461.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio520461.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is done when no fetch is running.
                        if (Audio520461.this.pendingTask != null) {
                            Audio520461.this.pendingTask.cancel(true);
                            Audio520461.this.pendingTask = null;
                            Audio520461.this.pendingItem = null;
                            Audio520461.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is shown as an icon action or removed, depending on
     * showShareMenu. The refresh item is kept and remembered only when needRefreshAction is set,
     * and a refresh that started before the menu existed is replayed so its spinner appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Cancels any running info fetch and drops the item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share builds text from the
     * playlist's current item while the service has nothing prepared, and otherwise from the
     * service's now-playing text plus the uri of a remote item; an empty result falls back to the
     * theme name. The repeat items need a playlist. The shuffle items return false, so the base
     * class also handles them, as with any false result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                result = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                result = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Example: with the service prepared, now-playing text "Band - Song" and a remote
                // current item, the text is listening_to with that text, then a space and the
                // item's uri.
                if (this.playerService == null || !this.playerService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackDescription(this.playlist.getCurrentItem());
                    }
                } else {
                    String listeningToText = this.playerService.getNowPlayingText();
                    if (listeningToText != null && listeningToText.length() > 0 && !listeningToText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, listeningToText);
                    }
                    AudioItem currentAudioItem = this.playerService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentAudioItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getThemeName(this, this.accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * List position and playback state are saved on every pause, so a recreated screen or a
     * refreshed list scrolls back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configurationChanging = false;
    }

    /**
     * Fills or starts what the two managed dialogs show. For id 2 each section of heading, rule
     * and text is hidden when its text is null or empty, and the saved scroll is reapplied only
     * when a description is shown. For id 3 a fetch for pendingItem starts: live items get station
     * status unless their uri equals lastBadHtml, assets are read from the app's assets, and other
     * items by uri. Without an item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while it is meant to show.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleTextView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // before layout the scroll view has no content height and the offset
                            // would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio520461.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live uri equal to lastBadHtml skips the network fetch and shows the title
                    // and description with empty station info.
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // The station's status, or its error, goes to this screen's live result class.
                        LiveMetadataTask liveTask = new LiveMetadataTask(new LiveMetadataCallback(this, item));
                        this.pendingTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    // showTrackInfo posts its work, so dialog 3 is removed only after this
                    // preparation returns.
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // The tags, or the failure, go to this screen's result class.
                InfoCallback callback = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    // The asset file descriptor is opened here on the main thread and handed to
                    // the task; an IOException while opening clears the fetch and posts an empty
                    // info result.
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.pendingTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is set. For
                        // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3". With a
                        // null or empty folder, or a playlist still loading after a rotation, the
                        // uri is used as is.
                        String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are fetched by uri in the background.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted so it runs after the current showDialog call has finished.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio520461.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the saved modes each time the menu is shown: anything but
     * SEQUENTIAL marks shuffle on, and any repeat mode other than ONE_TRACK and ALL_TRACKS marks
     * repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeSetting() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request sent by handleStoragePermission. Request codes 1 to 3 set
     * ringtone, notification or alarm for the stored track when granted; other codes go to the
     * base class. The stored request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart, from the manager's recorded status:
     * EXPANDED expands again from resources, SAVED loads the file with the 24-hour limit, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio520461_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the screen is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info dialog texts, the title and the flags under the keys onCreate reads. The
     * scroll offset is taken from the live dialog view only while the dialog is showing; otherwise
     * no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects the screen each time it becomes visible: reads the player type, binds the playback
     * service once, binds the cache service, registers the four local receivers, and draws the
     * controls. Until onServiceConnected runs, the service may be null and the controls show the
     * idle state; the connection callback redraws them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind still waiting for its connection is not requested
        // twice.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // A START action with BIND_AUTO_CREATE creates the service if
            // needed without starting playback.
            Intent startIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service is bound with a plain intent; cacheConnection tries the cache pass
            // when it connects.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev455392.app959679.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. The playlist file is saved first unless the manager is already saving or
     * expanding; then the cache pass is cancelled, both services unbound, all receivers
     * unregistered, and the title and seek bar references dropped so the next start looks them up
     * and refreshes the title. The refresh spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio520461_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            // cacheService is cleared with the unbind, so the menu actions start the cache service
            // by intent and isCachedFileAvailable returns false until it is bound again.
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Places the screen's playlist in the manager's static slot and starts a SAVE for the same
     * file that loadPlaylist reads; a PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylistFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.SAVE", null, this, Audio520461_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520461_playlist.json");
        Audio520461_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistIntent);
    }

    /**
     * SEQUENTIAL, and any other value, shows the shuffle icon in the dim tintColor; SHUFFLE only
     * changes the tint to textColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in textColor, so the icon tells the two active modes
     * apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle order to the screen's list and to the service's list, redraws the rows,
     * stores the order under "PLAYLIST_MODE" and shows the message if one is given; the menu items
     * pass null and show no toast. Choosing SHUFFLE reshuffles the screen's list every time.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
        Playlist current;
        if (this.playlist != null) {
            this.playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.playerService != null) {
            current = this.playerService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.order = mode;
            // The service's list is shuffled separately only when the screen has no list or the
            // two orders differ, which keeps an already matching order as it is.
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !current.hasSameOrder(this.playlist))) {
                current.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The rows follow the new order, which a tap, Next and Previous act on.
        if (this.trackList != null && this.trackList.getAdapter() != null) {
            this.trackList.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode in the service, the screen's list, the indicator and the "REPEAT_MODE"
     * preference, in that order, then shows the message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The label is looked up once and cached; onStop does not drop it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Also forces the label visible, since blinking may have stopped in its hidden phase. Does
     * nothing when the label has not been found yet.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved with the instance
     * state and restored later.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * A multiplyColor of -1 keeps the control strip's background; otherwise the strip takes the
     * swatch color. The text color is always passed on, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int multiplyColor, int textColor) {
        if (multiplyColor != -1) {
            this.toolbarColor = multiplyColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the track's context entries with the track index as item id and the action as group id,
     * which onContextItemSelected reads back. Track info needs an item, the ringtone entry also
     * needs phone service, and the cache entries appear only for downloadable items. Nothing is
     * added for an index outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The cache entries, groups 11 to 19, for a track that can be downloaded.
            if (item != null && item.isDownloadable()) {
                PlaylistAdapter.addCacheMenuItems(menu, trackIndex);
            }
        }
    }
}
