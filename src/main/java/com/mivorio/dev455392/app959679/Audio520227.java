/*
 * Activity that lists one audio playlist, plays it through a bound AudioService and keeps a cache
 * service's item states in step with playback. onCreate either builds the playlist straight from
 * resource arrays or asks Audio520227_PlaylistManager to load or expand it; the manager's answers
 * arrive as local broadcasts that replace the playlist, hand it to the service and refresh the
 * list. onStart binds the playback service and registers the local receivers, and onStop undoes
 * both, so UI updates from the service only arrive between those two calls. The fields playlist,
 * audioService and cacheService are shared by every handler, and most UI paths re-check them for
 * null. Setting a track as ringtone, notification or alarm sound is a chain through write-settings
 * access, storage permission and SetRingtoneService, with the request code and row index parked in
 * pendingRequestCode and pendingTrackIndex between steps.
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
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the player buttons and also receives the adapter's
 * row clicks and row context-menu requests, so every user action on the screen ends up in one of
 * its handlers.
 */
public class Audio520227 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Background pass that reconciles each playlist item's cache record with the caching
     * preferences and with what the playback service is doing, then redraws the list once if
     * anything was changed. Every step dereferences the activity field, so it must be assigned
     * before execute is called. onStop cancels the running instance, and the loops check
     * isCancelled so the pass stops early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio520227 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any call that alters a cache record; it becomes the task result and decides
            // in onPostExecute whether the adapter is notified.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (null != activity.playlist && null != activity.cacheService) {
                // Both preferences are read once, so every item in this pass is judged by the same
                // settings even if they change while the loop runs.
                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean keepQueued = CachePreferences.isAutoDownloadEnabled();
                if (null != activity.audioService) {
                    // True when the service holds this same playlist, whether or not it is
                    // currently sounding; the per-item playback states below are only written in
                    // that case.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on some other playlist, AudioItem.empty() is compared
                    // against instead of the service's current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();
                    for (int pos = 0; pos < items; ++ pos) {
                        // Checked per item so that a cancel from onStop ends the loop without
                        // walking the rest of the playlist.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(pos);
                        if (null != item) {
                            // The item uri is the key under which the cache service stores the
                            // record.
                            String cacheKey = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.isDownloaded(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                // A pinned item stays pinned only while caching is enabled and the
                                // cached file still exists on disk; otherwise it is unpinned and
                                // counted as a change.
                                if (cacheItem.pinned) {
                                    boolean keepPinned = autoCache && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (!keepPinned) {
                                        activity.cacheService.setItemPinned(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepPinned = autoCache && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (keepPinned) {
                                        activity.cacheService.setItemPinned(cacheKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched above, so the queue
                                // and stop checks below work on the record as it was obtained for
                                // this item.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, an item left QUEUED is queued again,
                                // but only if it can be downloaded and is not a live stream.
                                if (keepQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.queueDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless the service is on this playlist and this is its
                                    // current item, so stale playing marks on other rows are
                                    // cleared.
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current item, the record mirrors the live player:
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED; any other player state leaves the
                            // record untouched.
                            if (isPlaying && isCurrent) {
                                boolean setItemState = true;
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else setItemState = false;
                                if (setItemState) {
                                    activity.cacheService.setItemStatus(cacheKey, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service the same pin and downloaded rules apply, but no
                    // item can be current, so playback states are not written.
                    int items = activity.playlist.size();
                    for (int pos = 0; pos < items; ++ pos) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(pos);
                        if (null != item) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.isDownloaded(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.pinned) {
                                    // A pinned item whose file is still present while caching is
                                    // on is skipped without setting changed; otherwise it is
                                    // unpinned and falls through to the change flag.
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.filePath)) continue;
                                    activity.cacheService.setItemPinned(cacheKey, false);
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                else {
                                    boolean keepPinned = autoCache && activity.isCachedFilePresent(cacheItem.filePath);
                                    if (keepPinned) {
                                        activity.cacheService.setItemPinned(cacheKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after unpinning, pinning or resetting to NONE, so each
                                // of those paths triggers a redraw.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type returns Object, so the flag is boxed here and cast back in
            // onPostExecute.
            return changed;
        }
        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean changed = (Boolean) result;
            // No redraw after cancellation, when nothing changed, or before the list view exists.
            if (!isCancelled() && changed
                && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Receives the playback service's local broadcasts for state, position, now-playing text,
     * track change and errors, and maps them onto the player controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist, so another
            // screen's playback never changes this screen's controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED".equals(action)) {
                // The extra holds a PlaybackState name; Enum.valueOf throws for a null or unknown
                // name, so the sender must always include a valid one.
                String stateKey = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateKey)) {
                    case Preparing:
                        // Preparing shows the new track's title, switches to the pause button and
                        // resets the position display to the start.
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar reference, so it is looked up again before
                        // being reset.
                        if (null == seekBar)
                            seekBar = findViewById(R.id.seekbar);
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop, except when it already shows the
                        // no-track text.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlayerUi reloads duration and position and starts the
                        // once-a-second progress updates while playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current time text blinks; the Preparing, Stopped and
                        // Playing cases call stopBlinking to end that.
                        if (null != blinker)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow the
                // service; recyclerView is set in onCreate and assumed present here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app959679.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string; when the service has
                // stopped, the incoming text is replaced by an empty title unless the title
                // already reads no-track.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app959679.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a broadcast without
                // a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE");
                if (null != message)
                    setTrackTitle(message);
            }
        }
    }
    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and an expand error ends the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, and only then is the new playlist pushed to the
                // service below.
                boolean matches = (null != audioService && (null == audioService.getPlaylist() ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle come from this activity's preferences and overwrite whatever
                // the loaded playlist carried, so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist newPlaylist = Audio520227_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // adoptPlaylist hands the new list to the service while keeping its current
                    // track; the list and indicators are then refreshed and the playlist is saved
                    // again.
                    adoptPlaylist(playlist);
                    refreshList();
                    setShuffleModeIndicatorsAndRepeat();
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        // Playback of the adopted playlist starts from the beginning of a track
                        // rather than resuming.
                        audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                    }
                    refreshPlayerUi();
                    // After a reload, a paused service on this playlist restarts the blinking time
                    // display that refreshPlayerUi may have stopped.
                    if (null != audioService && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is available, the playlist is rebuilt from the resource
                // arrays, which also starts the refresh indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a successful load, except that no save is requested here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean matches = (null != audioService && (null == audioService.getPlaylist() ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist newPlaylist = Audio520227_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    adoptPlaylist(playlist);
                    refreshList();
                    setShuffleModeIndicatorsAndRepeat();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                    }
                }
                // The refresh indicator is hidden even when the manager returned no playlist, so a
                // failed expansion never leaves it running.
                hideRefreshAction();
            } else if ("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // PlaylistStatus.valueOf throws on an unknown status name; only an expansion
                    // error needs action, since it is the only case that started the refresh
                    // indicator.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows' cache words follow the cache, as after the cache pass.
            if (null != recyclerView && null != recyclerView.getAdapter())
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes; scroll position and player
     * state go to getPreferences(MODE_PRIVATE) instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app959679.AudioActivity";

    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the saved-instance Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_STATUS_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys written by savePlaylistState and read by refreshList in the activity's own preferences.
     */
    private static final String KEY_FIRST_VISIBLE = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Sent with play intents and the autoplay intent; every sender in this activity puts 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev455392.app959679.extra.PLAYER_TYPE";

    // Permission request codes, also used as context menu group ids
    private static final int RINGTONE_RESULT_CODE = 1;
    /**
     * Groups 1 to 4 are both context-menu groups and, for 1 to 3, permission request codes, so
     * onRequestPermissionsResult can tell which sound type the user picked.
     */
    private static final int NOTIFICATION_RESULT_CODE = 2;
    private static final int ALARM_RESULT_CODE = 3;
    private static final int AUDIO_SHARE_RESULT_CODE = 4;
    /**
     * Groups 6 and 11 to 19 only route context-menu actions in onContextItemSelected.
     */
    private static final int AUDIO_TRACK_INFO_GROUP = 6;
    private static final int AUDIO_PRELOAD_GROUP = 11;
    private static final int AUDIO_DOWNLOAD_GROUP = 12;
    private static final int AUDIO_CANCEL_GROUP = 13;
    private static final int AUDIO_PLAY_GROUP = 14;
    private static final int AUDIO_STREAM_GROUP = 15;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_RESET_GROUP = 18;
    private static final int AUDIO_DELETE_GROUP = 19;
    /**
     * Marks that no permission flow is pending in pendingRequestCode and pendingTrackIndex;
     * onActivityResult tests against the same -1 value.
     */
    private static final int PERMISSION_ADDTNL_GRANT_NONE = -1;
    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult.
     */
    private static final int PERMISSION_WRITE_SETTINGS_RESULT_CODE = 50;
    /**
     * Managed dialog ids for showDialog; they live in a separate id space from the request codes,
     * so sharing the value 2 with NOTIFICATION_RESULT_CODE does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int PLAYBACK_POSITION_BEGINNING = 0;

    static private boolean enabled = true;
    /**
     * Static, so all instances share one helper for the parent reachability check.
     */
    static private MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();
    /**
     * Mirrors the title text; it is compared with the no-track string to decide whether the title
     * may be replaced, and it is kept across recreation.
     */
    private String statusText;
    /**
     * autoPlayIndex comes from the launching intent and is consumed once, by refreshList or
     * onServiceConnected, whichever first sees both a playlist and a service.
     */
    private boolean pendingAutoPlay;
    private int autoPlayIndex = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * playlistExpandable selects the manager-based load path; needRefresh keeps the refresh menu
     * item; progressWhenReady remembers a refresh started before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean progressWhenReady;

    int themeId = -1;

    /**
     * serviceBound is set on connect, serviceBinding when bindService is called; onStart binds
     * only if both are false, so a bind in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheController.StatusListener cacheStatusUpdater;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareItem = true;
    private boolean blinkVisible = false;
    // Toggles the current time text to make it blink while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Default tints until applyToolbarColors sets the theme's colors; updateShuffleIndicator and
     * updateRepeatIndicator read both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Created with the activity, so posted runnables run on the UI thread; the metadata task
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Carry the chosen sound type and row index across the permission dialog, the system
     * permission callback and the write-settings screen; reset to -1 when a flow ends or is
     * declined.
     */
    private int pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
    private int pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;

    /**
     * Track info dialog contents; onPrepareDialog reads them, and they are saved and restored so
     * the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask the running fetch; both
     * are cleared when the fetch ends or is cancelled, and onDestroy cancels the task.
     */
    AudioItem pendingItem;
    AsyncLoadTask pendingTask;
    /**
     * Compared against in hasNewStatus; volatile because task callbacks may read it off the UI
     * thread.
     */
    volatile String lastStatusHtml;

    /**
     * Builds the share and now-playing line: the title is followed by whichever of album, artist
     * and year are non-empty in parentheses, comma-separated. For example title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". Remote items get their uri appended
     * after a space; an item without a title falls back to its uri alone. The result is wrapped in
     * the listening_to format, and a null item yields that format with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String albumYear = item.year;
                boolean hasAlbumName = (null != albumName && albumName.length() > 0);
                boolean hasArtistName = (null != artistName && artistName.length() > 0);
                boolean hasAlbumYear = (null != albumYear && albumYear.length() > 0);
                if (hasAlbumName || hasArtistName || hasAlbumYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbumName) {
                        sb.append(albumName);
                        if (hasArtistName) {
                            sb.append(", ").append(artistName);
                            if (hasAlbumYear) sb.append(", ").append(albumYear);
                        } else if (hasAlbumYear) sb.append(", ").append(albumYear);
                    } else if (hasArtistName) {
                        sb.append(artistName);
                        if (hasAlbumYear) sb.append(", ").append(albumYear);
                    } else if (hasAlbumYear)
                        sb.append(albumYear);
                    sb.append(")");
                    title = sb.toString();
                }
                // Inside this branch the title is never empty, so a remote item always gets a
                // single space between title and uri.
                nowPlayingText = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                if (null != item.uri && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    private static String getEventName() {
        return "audio_event";
    }
    /**
     * Turns a RingtoneManager type into the label used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Final step of the set-as-sound flow, run once permissions are in place. It needs mounted
     * external storage, a playlist, a valid row and a non-live item, and refuses the ringtone type
     * on devices without telephony; each failure shows a toast and returns. On success the item,
     * playlist folder and type go to SetRingtoneService, whose answer arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null == playlist) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (null != item) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!canSetRingtone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Second step of the flow: stores the request code and row first, because the permission
     * answer comes back later in onRequestPermissionsResult. Without storage permission it either
     * shows a rationale dialog or requests the permission directly; with it, the matching
     * setAsSound runs immediately and the pending values are cleared. Codes other than 1 to 3 do
     * nothing but clear.
     */
    private void requestSaveToTarget(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The dialog answer arrives later, so the request code is read
                                // from the field set above rather than from the parameter.
                                ActivityCompat.requestPermissions(Audio520227.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing the rationale dialog ends the flow, so
                                // the next flow starts from a clean state.
                                pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                                pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
                                break;
                            }
                            default: {
                                pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                                pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                        pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
                    }
                });
            } else {
                // Without a rationale the system dialog is shown straight away, and its answer is
                // handled in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_RESULT_CODE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_RESULT_CODE: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_RESULT_CODE: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            
            // After a direct call to setAsSound nothing is left pending.
            pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
            pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
        }
    }
    /**
     * First step of the flow when the app may not modify system settings: after confirmation it
     * opens the system write-settings screen for this package, and onActivityResult continues with
     * requestSaveToTarget once access is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app959679"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_RESULT_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                        pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
                        break;
                    }
                    default: {
                        pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                        pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
            }
        });
    }
    /**
     * Before API 23 there is no separate write-settings grant, so this always returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        return true;
    }
    /**
     * The ringtone option needs a phone type other than NONE; when no TelephonyManager is returned
     * the device is treated as able.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }
    /**
     * One Toast instance is created lazily and reused with new text on each call; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Sets the player control tints; -1 means take the primary text color of the toolbar theme,
     * otherwise the given color. The inactive color starts equal to the active one and becomes the
     * theme's secondary text color when a toolbar theme exists. Play, pause, prev, next, title and
     * times use the active color; shuffle and repeat start with the inactive one until their
     * indicators are updated. With -1 and no toolbar theme, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);

        ImageView imageView = findViewById(R.id.play);
        if (null != imageView)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (null != imageView)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (null != timeText)
            timeText.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if (null != imageView)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (null != imageView)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (null != imageView)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (null != imageView)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        timeText = findViewById(R.id.time_total);
        if (null != timeText)
            timeText.setTextColor(activeColor);
    }

    /**
     * Shows a confirmation dialog with the given message; the same click listener is passed to the
     * builder twice, and the callers' listeners switch on which to tell buttons apart, while the
     * cancel listener clears pending state when the dialog is dismissed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist. The buttons are looked up again when the stored references are null.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (null == playButton)
            playButton = findViewById(R.id.play);
        if (null != playButton) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton)
            pauseButton = findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The label is looked up on first use; the same lazy lookup is used for the total time and the
     * title.
     */
    private void setCurrentTimeText(String timeString) {
        if (null == currentTimeView)
            currentTimeView = findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setText(timeString);
        }
    }
    private void setTotalTimeText(String timeString) {
        if (null == totalTimeView)
            totalTimeView = findViewById(R.id.time_total);
        if (null != totalTimeView) {
            totalTimeView.setText(timeString);
        }
    }
    /**
     * Records the text in statusText as well, which later decides whether the title may be
     * overwritten and is kept across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == titleView)
            titleView = findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setText(title);
        }
    }
    /**
     * SHUFFLE only switches the tint to the active color and keeps the current drawable; every
     * other mode resets the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (null != button) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Stored preference first, defaulting to SEQUENTIAL; valueOf throws if the stored name is not
     * a PlaylistOrder. The fallback through playlist and service is used only when no preferences
     * object is returned.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            String pref = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(pref);
        }

        if (null == mode) {
            if (null != playlist)
                mode = playlist.order;
            else if (null != audioService)
                mode = audioService.getPlaylistOrder();
            else mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }
    /**
     * Applies the mode to this activity's playlist, reshuffling it for SHUFFLE, and to the
     * service's playlist. The service copy is reshuffled only when there is no local playlist or
     * its order differs from the local one, so a shared list is not shuffled twice. The choice is
     * saved with commit so it is stored before the method returns, and a non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        if (null != playlist) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != svcPlaylist) {
            svcPlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if (null == playlist || !svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // The rows follow the new order, which a tap, Next and Previous act on.
        if (null != recyclerView && null != recyclerView.getAdapter())
            recyclerView.getAdapter().notifyDataSetChanged();

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0)
            showToast(message);
    }
    /**
     * ONE_TRACK gets the repeat-one icon, ALL_TRACKS the plain repeat icon, and both get the
     * active tint; OFF and any other value get the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (null != repeatIcon) {
            if (repeatMode == Playlist.RepeatMode.OFF) {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * Same lookup order as getShuffleMode with OFF as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String pref = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(pref);
        }

        if (null == repeatMode) {
            if (null != playlist)
                repeatMode = playlist.repeatMode;
            else if (null != audioService)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }
    /**
     * The mode goes to the service, the local playlist, the indicator and the preferences in that
     * order; as with shuffle, only a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0)
            showToast(message);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * shell carrying name, trigger, current shuffle and repeat modes and the activity class name
     * as id is published as the manager's current playlist, then the EXPAND request carries the
     * resource ids and the JSON file name. The receiver handles PLAYLIST_EXPANDED or ERROR, and
     * the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520227_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio520227/playlist_959679_455392_520227";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio520227_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520227_track_files);
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520227_track_titles);
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520227_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520227_track_types);
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520227_playlist.json");
        // Asks for a save after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * With the refresh menu item available its action view is started now; otherwise
     * progressWhenReady is set so onCreateOptionsMenu starts it once the menu exists.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem)
            refreshMenuItem.expandActionView();
        progressWhenReady = null == refreshMenuItem;
    }
    /**
     * Also clears progressWhenReady, so a menu created later does not restart the indicator.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem)
            refreshMenuItem.collapseActionView();
        progressWhenReady = false;
    }
    /**
     * Fills the track info fields for a live item. Without station info only the title is set and
     * the station block is empty; otherwise the current song title is added after a blank line and
     * the station block lists status, listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always cleared, since live items carry none here.
     */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String newline = System.getProperty("line.separator");
        if (null == info || info == StationInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            else trackInfoTitle = item.title;
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
            getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Called from the live metadata callback; it clears the pending fetch at once and posts the
     * dialog work to the UI thread, where the progress dialog is removed, the fields are filled,
     * the scroll position resets and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    /**
     * Asks the manager for the saved playlist file, accepted only if younger than maxAgeMillis;
     * the receiver then gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.action.LOAD", null, this, Audio520227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520227_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * The current playlist is published to the manager before the SAVE request is sent, so the
     * service writes this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.action.SAVE", null, this, Audio520227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520227_playlist.json");
        Audio520227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index, in the activity's own preferences; refreshList
     * scrolls back to that row.
     */
    private void savePlaylistState() {
        if (null != layoutManager) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(KEY_FIRST_VISIBLE, firstVisible);
                    if (null != playlist) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * A status counts as new when it is non-null and differs from lastStatusHtml; while
     * lastStatusHtml is null every non-null status is new.
     */
    private boolean hasNewStatus(String status) {
        return null != status && !status.equals(lastStatusHtml);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved row. Autoplay runs here only when both playlist and service exist; otherwise it
     * stays pending for onServiceConnected. A requested index or a pending autoplay starts
     * playback only when the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (null == recyclerView) return;
        if (null == recyclerView.getAdapter())
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520227));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int firstVisible = prefs.getInt(KEY_FIRST_VISIBLE, 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(firstVisible);
        }

        if (null != playlist && null != audioService) {
            if (autoPlayIndex >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayIndex);
                }
                // The index is consumed even when playback was not started, so a later refresh
                // cannot autoplay it a second time.
                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else return;
            pendingAutoPlay = false;
        }
    }

    /**
     * Runs after bindService succeeds: stores the service, updates the controls, then either gives
     * the service this playlist or, if it already holds the same playlist, adopts the service's
     * instance so both share current index and order. Pending autoplay is served here because
     * refreshList may have run before the service existed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked before
            // use below.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (null != audioService && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinker)
                    blinker.start();
            }
            if (null != playlist && null != audioService) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist gets this one, to start from the
                // beginning of a track with resume turned off.
                if (null == svcPlaylist || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Sharing the service's instance keeps the list's current-track marker in
                        // step with what the service plays; recyclerView is assumed to exist here.
                        playlist = svcPlaylist;
                        audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            setShuffleModeIndicatorsAndRepeat();
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service is bound, it is given the shared cache file name and asked to load
     * the older per-activity file if needed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            String oldCacheFileName = "Audio520227_cache.dat";
            cacheService.loadFileIfNeeded(oldCacheFileName);
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatusUpdater = null;
        }
    };
    /**
     * Moves the seek bar and current time once a second while the service plays; it re-posts
     * itself through the seek bar only while isPlaying holds, so the loop ends on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Runs the cache pass once both the playback and the cache service are bound. */
    private void startCacheSync() {
        if (null != audioService && null != cacheService && null == cacheTask) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void setShuffleModeIndicatorsAndRepeat() {
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Redraws the player controls from the service. When the service is missing or on another
     * playlist, everything is reset to the no-track state and rows are redrawn. Otherwise the seek
     * bar range is the track duration, position and total time are shown with -1 meaning 0:00,
     * progress updates start while playing, and a seek listener is installed.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null == audioService || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text only replaces an absent title or the no-track
                    // text, so a title set by a broadcast, such as an error message, stays.
                    if (null == titleView || null == statusText ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if (fromUser && null != audioService) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Restores visibility after stopping, since the blinker may have left the time label
     * invisible; nothing happens until the label has been found.
     */
    private void stopBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Plays a row: marks it current in the playlist, checks it through the adapter, gives the
     * playlist to the service to start at the track beginning with resume off, and sends the play
     * action with the index. Nothing is sent when the adapter returns no item or there is no
     * service. The title view reference is dropped so the next title update looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (null != adapter)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
            audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            // Binding with the same intent covers the case of no bound service yet; when already
            // bound the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    /**
     * A cache entry's file must exist; a null or empty path, or no cache service, counts as
     * absent.
     */
    private boolean isCachedFilePresent(String path) {
        return null != cacheService && null != path && path.length() > 0 &&
            new File(path).exists();
    }

    /**
     * Returning from the write-settings screen: with access granted and a request still pending,
     * the flow continues with the storage permission step; without access the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS_RESULT_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != PERMISSION_ADDTNL_GRANT_NONE && pendingTrackIndex != PERMISSION_ADDTNL_GRANT_NONE)
                    requestSaveToTarget(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
                pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Completes the storage-permission step for codes 1 to 3 using the row index saved earlier; a
     * denial or an empty result array does nothing. Pending state is cleared for every code,
     * including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_RESULT_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_RESULT_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_RESULT_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = PERMISSION_ADDTNL_GRANT_NONE;
        pendingTrackIndex = PERMISSION_ADDTNL_GRANT_NONE;
    }
    /**
     * When coming back to a stopped activity with an expandable playlist, the manager's status
     * decides the refresh: EXPANDED expands again, SAVED reloads the file if it is under one day
     * old (1000*60*60*24 = 86,400,000 ms); other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio520227_PlaylistManager.readStatus(Audio520227.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000*60*60*24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }
    /**
     * Binds the playback service unless bound or binding, then registers the three local
     * receivers, each only if not already registered, so repeated onStart calls do not register
     * twice. broadcastManager is set in onCreate, which always runs first. refreshPlayerUi shows
     * the reset controls until onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio520227.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(Audio520227.EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (null == audioReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (null == ringtoneReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (null == playlistReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        if (null == cacheReceiver) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        refreshPlayerUi();
    }
    /**
     * A running metadata fetch is cancelled so its callback does not post dialog work for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds, unregisters all receivers and clears the cached views so later
     * lookups find them again. Resetting serviceBinding here lets the next onStart bind once more.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Audio520227_PlaylistManager.isSaving(Audio520227.this))
            savePlaylist();
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; the click also reads the event name and activity title.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each menu entry's item id is the row position and its group id names the action, which is
     * how onContextItemSelected finds both. Track info is offered only for a real item, and the
     * ringtone entry only when the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null == playlist || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (showRingtoneOption && canSetRingtone())
            menu.add(RINGTONE_RESULT_CODE, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationOption)
            menu.add(NOTIFICATION_RESULT_CODE, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmOption)
            menu.add(ALARM_RESULT_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareOption)
            menu.add(AUDIO_SHARE_RESULT_CODE, position, 0, R.string.audio_context_menu_share);
        if (null != item && item.isDownloadable()) {
            PlaylistAdapter.addCacheMenuItems(menu, position);
        }
    }
    @Override
    public void onClick(View v) {
        if (null == v) return;
        int vid = v.getId();
        if (vid == R.id.play) {
            // Play sends the playlist's current index, or 0 when there is no playlist, after
            // giving the service this playlist to start from the track beginning.
            if (null == audioService) return;
            audioService.setPlaylist(playlist);
            audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (vid == R.id.pause) {
            if (null == audioService) return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (vid == R.id.stop) {
            if (null == audioService) return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (vid == R.id.prev) {
            // With the service on this playlist, prev and next are delegated to it; otherwise only
            // the selection in the local list moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (null != playlist) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (null != playlist) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder currentMode = getShuffleMode();
            // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button acts as a
            // two-way toggle.
            if (currentMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            String message = null;
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; an unknown
            // mode returns without changing anything.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, message);
        }
    }
    
    /**
     * Handles the player menu. Repeat items need a playlist; shuffle items leave handled false, so
     * the item is also passed to the superclass and its answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        } else if (id == R.id.share) {
            // Share text priority: the service's now-playing text (unless it is the no-track text)
            // with the uri of a remote current item, then the playlist's current item, then the
            // listening_to format with the theme name.
            String shareText = "";
            if (null != audioService && audioService.hasTrack()) {
                String playingText = audioService.getNowPlayingText();
                if (null != playingText && playingText.length() > 0 &&
                    !playingText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, playingText);
                AudioItem playingItem = audioService.getCurrentItem();
                if (null != playingItem && playingItem.isRemote()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += playingItem.uri;
                }
            } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the rebuild so refreshList can return to the
            // same row when the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    /**
     * Pins the share action when enabled, keeps the refresh item only when needRefresh is set, and
     * starts its progress view now if a refresh was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                 shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                 shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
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
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeItem) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (null != shuffleModeSubmenu) {
                MenuItem checkedItem = shuffleModeSubmenu.findItem((getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != checkedItem) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeItem) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (null != repeatModeMenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem checkedItem = repeatModeMenu.findItem(resId);
                if (null != checkedItem) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id carries the row position, and -1 goes to the superclass. Most cases return
     * true directly; only play, stream and a preload that got a PendingIntent break out to the
     * analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case AUDIO_TRACK_INFO_GROUP:
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        // Showing the progress dialog triggers onPrepareDialog, which reads
                        // pendingItem and starts the matching metadata fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case AUDIO_SHARE_RESULT_CODE:
                if (showShareOption) {
                    Intent shareIntent;
                    String shareText = "";
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (null != shareIntent) {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(shareIntent);
                    }
                }
                return true;
            case NOTIFICATION_RESULT_CODE:
                if (showNotificationOption) {
                    // Each sound type first needs write-settings access; when it is already
                    // granted the flow goes straight to the storage permission step.
                    if (canWriteSettings()) {
                        requestSaveToTarget(NOTIFICATION_RESULT_CODE, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_RESULT_CODE, position);
                    }
                }
                return true;
            case ALARM_RESULT_CODE:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSaveToTarget(ALARM_RESULT_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_RESULT_CODE, position);
                    }
                }
                return true;
            case RINGTONE_RESULT_CODE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestSaveToTarget(RINGTONE_RESULT_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_RESULT_CODE, position);
                    }
                }
                return true;
            case AUDIO_PRELOAD_GROUP: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Preload downloads the item and plays it when done. The play intent carries
                    // the row, playlist id, manager action prefix, title and a PendingIntent that
                    // reloads the saved playlist, so the service can restore the list. Fresh
                    // request codes from IdGenerator keep each PendingIntent distinct, since
                    // PendingIntents that differ only in extras would otherwise be shared. The
                    // bound cache service gets the download call, else a DOWNLOAD intent starts
                    // it.
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist curlist = playlist;
                        String itemTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (null != curlist)
                            autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_ID", curlist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_MANAGER_PREFIX", Audio520227_PlaylistManager.getActionPrefix());
                        if (null != itemTitle && !itemTitle.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.TITLE", itemTitle);
                        Intent loadIntent = Audio520227_PlaylistManager.createLoadIntent(Audio520227.this, "Audio520227_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio520227.this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (null != pendingIntent) {
                            if (null != cacheService) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // A null PendingIntent means the autoplay cannot be scheduled, so only an
                        // error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_DOWNLOAD_GROUP: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent starts the cache service without autoplay.
                        if (null != cacheService) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_CANCEL_GROUP: {
                // Cancelling needs a bound cache service; without one the action is silently
                // ignored.
                if (null != playlist && null != cacheService) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_PLAY_GROUP:
            case AUDIO_STREAM_GROUP:
                playTrack(position);
                break;
            case AUDIO_PAUSE_GROUP:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, and reset the start position with resume off before the intent is
                // sent.
                if (null != audioService && null != playlist &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case AUDIO_STOP_GROUP:
                if (null != audioService && null != playlist &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case AUDIO_RESET_GROUP:
                // Resetting the current track seeks to the start and clears its stored progress;
                // for any other row only the stored progress is cleared, which needs the cache
                // service. Rows are redrawn only when something changed.
                if (null != audioService && null != playlist) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(PLAYBACK_POSITION_BEGINNING);
                        if (null != cacheService)
                            cacheService.setItemProgress(playlist.getUri(position), PLAYBACK_POSITION_BEGINNING);
                        handled = true;
                    } else if (null != cacheService) {
                        cacheService.setItemProgress(playlist.getUri(position), PLAYBACK_POSITION_BEGINNING);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case AUDIO_DELETE_GROUP: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        // A bound cache service deletes the cached copy directly; otherwise a
                        // DELETE intent is sent to it.
                        if (null != cacheService) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }
    /**
     * Gives a freshly loaded playlist to the service without losing the track it is on. If the
     * service holds a different instance that is not the same playlist, nothing changes. If it is
     * the same playlist, the service's current index is checked against its current item; when it
     * no longer matches, the item is searched in the new list by identity, then by uri. For
     * example an index of 3 pointing at another item, with the current item found at 5, makes 5
     * current. The player state is copied before the service receives the list.
     */
    private void adoptPlaylist(Playlist loadedPlaylist) {
        if (null != audioService && null != loadedPlaylist) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (null != svcPlaylist) {
                if (!svcPlaylist.isSameInstance(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) return;
                    else {
                        int pos = svcPlaylist.getCurrentIndex();
                        if (pos == -1 || !AudioItem.areSame(loadedPlaylist.getItem(pos), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (null != item) {
                                pos = loadedPlaylist.indexOf(item);
                                if (pos == -1)
                                    pos = loadedPlaylist.indexOfUri(item.uri);
                            } else {
                                pos = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(pos))
                            loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state so its rows show the right
                // play markers.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = PLAYBACK_POSITION_BEGINNING;
        }
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520227_activity_title);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached, passing "material".
        return parentHelper.canReachParent(Audio520227.this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
	public String[] getParentClassNamesArray() {
		// Resolves the parent class names from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Saves what recreation would lose: a track info fetch in progress, the info dialog fields
     * with its live scroll offset, refresh flags and the title text. onCreate reads them back, and
     * a saved pendingItem there makes the playlist load skip the saved-age limit.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingItem)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_LAST_STATUS_HTML, lastStatusHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            // The scroll offset is read from the dialog view itself, because trackInfoScrollY is
            // only updated here.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    /**
     * Creates the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and closing it clears
     * showingTrackInfo. The progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio520227.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio520227.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio520227.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; removeDialog makes the next
                        // showDialog build a fresh progress dialog.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     * Fills the info dialog each time it is shown. Every section (artist, album, year, station,
     * description) has a heading, a divider and a text view that are shown only when its string is
     * non-empty. The saved scroll offset is reapplied only when a description is present, posted
     * so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) {
                    titleView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (null != artistLine)
                        artistLine.setVisibility(View.VISIBLE);
                    if (null != artistTextView) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading)
                        artistHeading.setVisibility(View.GONE);
                    if (null != artistLine)
                        artistLine.setVisibility(View.GONE);
                    if (null != artistTextView)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (null != albumLine)
                        albumLine.setVisibility(View.VISIBLE);
                    if (null != albumTextView) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading)
                        albumHeading.setVisibility(View.GONE);
                    if (null != albumLine)
                        albumLine.setVisibility(View.GONE);
                    if (null != albumTextView)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (null != yearLine)
                        yearLine.setVisibility(View.VISIBLE);
                    if (null != yearTextView) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading)
                        yearHeading.setVisibility(View.GONE);
                    if (null != yearLine)
                        yearLine.setVisibility(View.GONE);
                    if (null != yearTextView)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (null != shoutcastLine)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (null != shoutcastTextView) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (null != shoutcastLine)
                        shoutcastLine.setVisibility(View.GONE);
                    if (null != shoutcastTextView)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (null != descriptionLine)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (null != descriptionTextView) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (null != descriptionHeading)
                        descriptionHeading.setVisibility(View.GONE);
                    if (null != descriptionLine)
                        descriptionLine.setVisibility(View.GONE);
                    if (null != descriptionTextView)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Starting the progress dialog starts the fetch for pendingItem. Live items fetch
            // station data only when hasNewStatus says the uri is new, otherwise the info opens at
            // once with empty station info; other items read tags from the bundled asset or the
            // remote uri. Without a pending item the dialog is removed again, posted so the
            // removal runs after the current showDialog call has returned.
            final AudioItem item = pendingItem;
            if (null != item) {
                if (item.type.isLive()) {
                    if (hasNewStatus(item.uri)) {
                        pendingItem = item;
                        LiveMetadataTask.Callback liveCallback = new LiveMetadataTask.Callback() {
                            @Override
                            public void onError(String text, int code) {
                                pendingTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_getting_track_info, item.title));
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onResult(StationInfo result) {
                                // showTrackInfo clears the pending fetch and opens the info dialog
                                // on the UI thread.
                                showTrackInfo(item, result);
                            }
                        };
                        LiveMetadataTask liveTask = new LiveMetadataTask(liveCallback);
                        pendingTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                pendingItem = item;
                InfoCallback metadataCallback = new InfoCallback() {
                    @Override
                    public void onError(String text, int code) {
                        pendingTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.error_getting_track_info, item.title));
                                }
                            });
                        }
                    }
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        // Pending state is cleared before posting, so a later cancel of the
                        // progress dialog finds no task to stop.
                        pendingTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A null result is handled like a failure; otherwise the tag
                                    // fields fill the dialog, the station block is empty and the
                                    // scroll resets.
                                    if (null != result) {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = result.artist;
                                        trackInfoAlbum = result.album;
                                        trackInfoYear = result.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    } else {
                                        showToast(getString(R.string.error_getting_track_info, item.title));
                                    }
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "a" and uri "b.mp3" open "a/b.mp3"; a playlist still
                        // loading after a rotation gives no folder.
                        if (null != folder && !"".equals(folder))
                            fileName = folder + "/" + fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.error_getting_track_info, item.title));
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved on every pause, so refreshList can restore it after any return
        // to this screen.
        savePlaylistState();
        retainingInstance = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks to retain an instance across a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * A title text color of -1 means none was supplied and the controls background is left as it
     * is; the body color goes to applyToolbarColors, where -1 means use the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (null != controlsLayout)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Sets up the screen and starts getting a playlist. The broadcast manager must exist before
     * onStart registers receivers, and the recycler view before refreshList fills it. Saved state
     * is restored next, then the autoplay extra is read. When the manager is idle, an expandable
     * playlist is loaded from its saved file; otherwise the playlist is built straight from the
     * resource arrays and shown. When the manager is already loading, the activity waits for its
     * broadcast.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio520227_activity_title);
        ViewStub controlsContainer = findViewById(R.id.music_controls);
        if (null != controlsContainer) {
            controlsContainer.setLayoutResource(R.layout.music_controls);
            controlsContainer.setInflatedId(View.NO_ID);
            View inflated = controlsContainer.inflate();
            // If the controls stub inflates nothing, it is hidden.
            if (null == inflated)
                controlsContainer.setVisibility(View.GONE);
        }
        if (null == playButton)
            playButton = findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == pauseButton)
            pauseButton = findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (null != button)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (null != button)
            button.setOnClickListener(this);
        button = findViewById(R.id.stop);
        if (null != button)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (null != button)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (null != button)
            button.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.themeId == -1)
            this.themeId = AppColors.getThemeId(Audio520227.this);
        boolean forceTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastStatusHtml = savedInstanceState.getString(KEY_LAST_STATUS_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (null != pendingItem)
                forceTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (null != statusText)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (null != intent) {
            // Row to play on launch, -1 for none; it is consumed by refreshList or
            // onServiceConnected.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        if (!Audio520227_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Audio520227.this, R.array.Audio520227_track_types, R.array.Audio520227_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a saved playlist up to one day old (86,400,000 ms) is used; with the
                // info dialog open or a fetch pending, the limit is 0.
                long maxAgeMillis = (!showingTrackInfo && !forceTrackInfo) ? (1000*60*60*24) : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio520227/playlist_959679_455392_520227";
                Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Audio520227_track_files, R.array.Audio520227_track_titles, R.array.Audio520227_track_descriptions, R.array.Audio520227_track_types);
                trackBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                trackBuilder.order = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The activity class name becomes the playlist id here, as in expandPlaylist.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // During a load already in progress, the flags are recomputed only on a fresh start,
            // since a restored state carries them.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(Audio520227.this, R.array.Audio520227_track_types, R.array.Audio520227_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress restarts the refresh indicator, or marks it to start once
            // the menu exists.
            if (Audio520227_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            displayRotation = display.getRotation();
        // Initial control tints come from the toolbar theme; onToolbarSwatchReady may apply other
        // colors later.
        applyToolbarColors(-1);
    }
}
