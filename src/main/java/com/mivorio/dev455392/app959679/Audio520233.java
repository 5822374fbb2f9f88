/*
 * Shows one fixed playlist of audio tracks with play, pause, stop, previous, next, seek, shuffle
 * and repeat controls, and drives playback by sending intents to AudioService while reading its
 * state through a bound reference. onStart binds AudioService and AudioCacheService and registers
 * local broadcast receivers. onStop saves an expandable playlist, cancels the cache pass, and
 * unbinds and unregisters whatever is bound or registered. The playlist either comes back from
 * Audio520233_PlaylistManager by broadcast after a load or expand request, or is built at once
 * from resource arrays, and syncPlaylist hands it to the service while keeping the playing track
 * selected. Once both services are connected, CacheSyncTask brings each track's cache entry in
 * line with storage and playback state off the main thread. Shuffle and repeat modes live in
 * shared preferences, and the track info dialog keeps its text in fields that survive rotation
 * through the saved instance state.
 */
package com.mivorio.dev455392.app959679;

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

public class Audio520233
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static NavigationHelper toolbarHelper = new NavigationHelper();
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * rather than stacking another one; null until the first message.
     */
    private Toast toast = null;
    /**
     * Color for active controls and text; applyToolbarColor overwrites it with the caller's value
     * or the toolbar theme's primary text color.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Color for inactive shuffle and repeat indicators. applyToolbarColor first copies textColor
     * here, then takes the theme's secondary text color when a toolbar theme is set.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop's unbind or a disconnect; onStop only calls
     * unbindService when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart and playTrackAt don't
     * bind a second time while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because clicks and broadcasts can arrive before the connection or after it ends.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null while its receiver is registered with localBroadcast.
     * onStart creates and registers one only when the field is null, and onStop unregisters it and
     * sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Text last passed to setTrackTitle. It is saved across rotation and compared with the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Bound cache service; null until cacheConnection connects and again after onStop unbinds it.
     * While it is null, several context actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Guards unbindService in onStop, as serviceBound does for the playback service.
     */
    private boolean cacheBound;
    /**
     * File name given to the cache service as its current file when the connection opens.
     */
    private final static String initialCacheFile = "audio_cache.dat";
    /**
     * Non-null from the moment a cache pass starts until onStop cancels it. startCacheSync only
     * starts a task while this is null, so at most one pass runs per start of the screen.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController cacheWatcher;

    /**
     * Built on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    // Context menu options enable/disable
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag decides both whether onCreateItemContextMenu adds its entry and whether
     * onContextItemSelected acts on it, so turning one off removes the action on both sides.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * View references are looked up lazily with findViewById and some are set to null in onStop,
     * so the next use after a restart finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next visibility the blinker will apply to the current time view; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Background color given to the music controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same list, or by a loaded or expanded list from the playlist manager.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not yet read. onCreate fills it from AppColors, and the share actions use its theme
     * name when no track text is available.
     */
    int themeColor = -1;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 for none. The
     * first place that plays it, onServiceConnected or refreshPlaylistView, resets it so the track
     * plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and the same two places clear it after use.
     */
    private boolean autoPlayFirst;

    /**
     * True when the track resources describe a playlist the playlist manager must expand; it
     * decides whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh item found by onCreateOptionsMenu, or null when there is no menu yet or the item
     * was removed. The spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Set in onCreate and used to register and unregister all four receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcast;

    // The following fields are for the dialog
    // displayed when getting stream info
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button or a cancel clears
     * it, and it is saved so the dialog text is rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task for the info dialog, kept so that cancelling the progress dialog,
     * or onDestroy, can cancel it.
     */
    AsyncLoadTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved in the instance state, so a rotation during
     * the fetch starts the fetch again when the progress dialog is prepared.
     */
    AudioItem pendingTrack;
    /**
     * Volatile, so a write made on one thread is seen by the others. It is saved and restored with
     * the instance state, and isNewHtml compares a live track's URI against it so that URI is not
     * fetched again.
     */
    volatile String lastBadHtml;
    // The following fields save dialog content
    // to restore after orientation change
    int trackInfoScrollY;
    /**
     * The info dialog's section texts. onPrepareDialog hides each section whose text is null or
     * empty, and onSaveInstanceState stores all of them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Keys in the activity's own getPreferences store, which is separate from the named store that
     * getPrefs uses for shuffle and repeat.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState; onCreate reads the same keys back when a saved
     * state is given.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills in.
     */
    static final int DIALOG_SHOW_STREAM_INFO = 2;
    static final int DIALOG_GETTING_STREAM_INFO = 3;

    /**
     * Connection to AudioService. Its connect callback also reconciles the playlist, handles a
     * pending auto play and may start the cache pass.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so the service must hand out that type; the
            // service object itself is read from its serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar, times and play buttons match the
            // service before any new play request changes them.
            refreshPlayerControls();
            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // See if the playlist changed
            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service playlist takes ours. A service list that
                // isSamePlaylist matches replaces ours, so both sides share one instance and the
                // adapter is repointed at it. A different non-empty list is left in the service
                // untouched.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // There is no playlist, use ours
                    audioService.setPlaylist(playlist);
                    // The start position is reset to 0 and resume is turned off together with the
                    // handover.
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A requested track wins over autoPlayFirst, and either request is consumed here
                // so it plays once. Example: AutoPlayTrack 2 in the intent calls playTrackAt(2),
                // then resets both requests.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the stored modes. The cache pass starts if the cache
            // service is already connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /** Runs the cache pass once both the playback and the cache service are bound. */
    private void startCacheSync() {
        // Only the first call made after both connections are up starts a task; the other
        // connection callback's call then finds cacheSyncTask set and does nothing. The activity
        // reference is set before execute, so doInBackground never sees it null.
        if ((audioService != null) && (cacheService != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Connection to AudioCacheService. Either connection may finish first, so both of them call
     * startCacheSync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The current file is set before the load call, and the cache pass is only attempted
            // after the load has been requested.
            cacheService.setCurrentFile(initialCacheFile);
            cacheService.loadFileIfNeeded("Audio520233_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Also drops cacheWatcher when the cache service goes away.
            cacheWatcher = null;
        }
    };

    /**
     * Each run flips the current time view between visible and invisible; BlinkController decides
     * how often it runs. Example: the first tick with blinkVisible false hides the view and sets
     * blinkVisible true, and the next tick shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position once a second. It reposts itself
     * only while the service is playing, so a pause or stop ends the loop, and a null seek bar
     * after onStop ends it too.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // Make sure the seek bar is there first
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the time text then
                // shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Posting on the seek bar ties the one-second delay to that view's message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * First responder for clicks
     *
     * @param view The view with the click listener
     */
    @Override
    public void onClick(View view) {
        // Clicks come from the player buttons registered in onCreate, and each branch is picked by
        // view id.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands our playlist to the service and starts its current track, or track 0
                // when there is no playlist. Nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: after Next moved a stopped playlist from track 0 to track 1, Play
                    // starts track 1.
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // While the service plays this list, Previous goes to the service. Otherwise it
                // only moves the local current index and redraws the rows, so the next Play starts
                // there.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Same split as Previous; moveNext is told that the move is manual.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between the two orders and shows a toast naming the new state.
                Playlist.PlaylistOrder currentOrder = getShuffleMode();
                if (currentOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // tap.
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Cycle through the repeat modes
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * This updates the repeat mode on the toolbar indicator
     *
     * @param mode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Only ONE_TRACK has its own icon. OFF and ALL_TRACKS share an icon and differ in color:
        // active modes use textColor, and OFF uses indicatorColor.
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This sets the repeat mode
     *
     * @param repeatMode   The repeat mode
     * @param toastMessage Toast message shown over the player, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, our playlist, the indicator and the preferences, in that
        // order. getRepeatMode reads the preferences, so it returns this mode from now on.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }

        // Menu callers pass null, so no toast shows; toolbar taps pass text.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a toast, replacing any toast already shown
     *
     * @param message Text to show
     */
    private void showToast(String message) {
        // Null or empty text shows nothing. The first call creates the single toast, and later
        // calls change its text and show it again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE, and a missing TelephonyManager
     * also counts as telephony. It gates the ringtone menu entry and the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Apply toolbar colors
     *
     * @param toolbarTextColor The toolbar text color, or -1 to take it from the theme
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // -1 asks for the toolbar theme's primary text color; if the theme attribute resolves to
        // 0, textColor keeps its previous value. Any other value is used as given.
        if (toolbarTextColor == -1) {
            int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarTextColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeResId));
                textColor = toolbarTextColor;
            }

        } else {
            textColor = toolbarTextColor;
        }

        // Inactive indicators use a variant of the text color
        indicatorColor = textColor;
        // The indicator color starts as the text color and is replaced by the theme's secondary
        // text color when a toolbar theme is set.
        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            indicatorColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarThemeResId), textColor);
        }

        // Play, pause, previous, next, the title and both times take textColor. The shuffle and
        // repeat icons take indicatorColor until their update methods recolor an active mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
    }

    /**
     * This sets the shuffle mode
     *
     * @param order        The order for the playlist
     * @param toastMessage Toast message shown over the player, or null
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {

        // The local playlist gets the order first and is reshuffled when shuffle is chosen.
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        // The service's list is only reshuffled when its order doesn't already match ours; when it
        // matches, it is left alone so both lists keep one order.
        if (audioPlaylist != null) {
            audioPlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                boolean needShuffle = (playlist == null) || !audioPlaylist.hasSameOrder(playlist);
                if (needShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);
        // The rows follow the new order, which a tap, Next and Previous act on.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        // Stored in the preferences, which getShuffleMode reads first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a confirmation dialog
     *
     * @param message Dialog message
     * @param yesNo   Click listener for Yes/No
     * @param cancel  Cancel listener for tapping outside the dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNo,
                                   DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons, and its which argument tells OK (BUTTON_POSITIVE) from
        // Cancel. Tapping outside calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNo)
                .setNegativeButton(android.R.string.cancel, yesNo)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    // Permission request codes
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Codes 1 to 3 double as the context menu group ids of the sound entries and as permission
     * request codes. onContextItemSelected and onRequestPermissionsResult can therefore pass the
     * group id straight through.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the activity result of the system write-settings screen.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    // Permission request information
    private int permissionRequestCode = -1;
    /**
     * The request in flight and the track it concerns; -1 in both means none. They survive the
     * trip through the permission dialog or the settings screen and are reset when it ends.
     */
    private int pendingTrackIndex = -1;

    /**
     * Sets the track as a ringtone, notification or alarm sound once storage write permission is
     * held. Without the permission it asks for it, first explaining why when the system says a
     * rationale is due.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When permission is missing, the pending request is kept so onRequestPermissionsResult
        // can finish it.
        if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code comes back in
                                        // onRequestPermissionsResult, which maps it to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio520233.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio520233.this.permissionRequestCode);
                                        break;

                                    default:
                                        // Any other button drops the pending request.
                                        Audio520233.this.permissionRequestCode = -1;
                                        Audio520233.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio520233.this.permissionRequestCode = -1;
                                Audio520233.this.pendingTrackIndex = -1;
                            }

                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            // With permission held, the code maps directly to a sound type, and an unknown code
            // sets nothing. The pending state is cleared afterwards either way.
            switch (permissionRequestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants write-settings access. The result
     * returns to onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS, with the pending
     * request still stored.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app959679"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;

                            default:
                                Audio520233.this.permissionRequestCode = -1;
                                Audio520233.this.pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio520233.this.permissionRequestCode = -1;
                        Audio520233.this.pendingTrackIndex = -1;
                    }

                });
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access needs no grant, so this is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for each code calls setAsSound for the stored track. A cancelled request gives
        // empty arrays and sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {

                    // Permission granted in response to request.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {

                    // Permission granted in response to request.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {

                    // Permission granted in response to request.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Unknown codes go to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent data) {
        // Back from the settings screen: if access is now granted, the stored request resumes
        // through setSoundWithPermission, which may still need storage permission; otherwise the
        // request is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }

            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A track was selected in the RecyclerView
     *
     * @param position Track position
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * This starts playback of a track in the audio service
     *
     * @param track The track to play in the playlist
     */
    private void playTrackAt(int track) {
        // The index is set on our playlist first, so the list remembers the choice even when the
        // adapter or service is missing. The adapter must return an item at that position, which
        // rejects positions it doesn't hold.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(track);
        if (audioItem == null || audioService == null) {
            return;
        }

        // The service gets our list with start position 0 and resume off, followed by a play
        // intent for that index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", track);
        startService(playIntent);

        // Dropping the cached title view makes the title check in refreshPlayerControls true, so
        // the title is rewritten with the service's now-playing text.
        trackTitleView = null;
        // A play before any connection also binds, marking the bind as requested so onStart
        // doesn't bind again; once bound, the controls refresh at once.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {
            refreshPlayerControls();
        }
    }

    /**
     * Stores the text even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both time setters look up their view once and reuse it until it is dropped.
     */
    private void setCurrentTimeText (String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText (String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid or missing positions get no menu.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        // Each entry's group id names the action and its item id carries the track position, and
        // onContextItemSelected reads both back. A null item gets a generic header and no info
        // entry.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            // Group 4 is share; group 6, added above, is track info.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache entries, groups 11 to 19, for a track that can be downloaded.
        if ((item != null) && item.isDownloadable()) {
            PlaylistAdapter.addCacheMenuItems(menu, position);
        }
    }

    /**
     * Build the share text for a track
     *
     * @param item The track
     * @return The share text
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are present. Examples: title
        // Song, artist Ann and year 1999 give "Song (Ann, 1999)"; no artist and album Live give
        // "Song (Live)"; a title alone gives "Song".
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }

                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }

                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // A remote track appends its URI after a space; a local track uses the title text
                // alone.
                if (item.isRemote()) {
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;

                } else {
                    text = title;
                }

            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // With no title, the URI alone is used; with neither, the text is empty.
                text = item.uri;
            }
        }

        // The text is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * This sets the selected track as a sound
     *
     * @param trackIndex  The track index
     * @param soundType   The sound type
     */
    private void setAsSound(int trackIndex, int soundType) {

        // Make sure that external storage is available first
        String extStorageState = Environment.getExternalStorageState();
        // The checks run in this order, and each failure ends with a toast: storage not mounted,
        // no playlist, no item at the index, a live stream, and a ringtone on a device without
        // telephony.
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;

        } else if (item.type.isLive()) {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_live_stream, soundTypeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;

        } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work; it gets the item, the playlist folder and the
        // RingtoneManager type.
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_ITEM", item);
        setIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(setIntent);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /** A station answered: the memo of a bad status page is dropped. */
    void clearLastBadHtml() {
        lastBadHtml = null;
    }

    /** The info dialog is built anew from the trackInfo fields at its next show. */
    void setTrackInfoImage() {
        // removeDialog discards the cached dialog, so onCreateDialog builds a new one the next
        // time it is shown.
        removeDialog(DIALOG_SHOW_STREAM_INFO);
    }

    /** The fetch is over: its task and track are dropped, and the dialog opens at its top. */
    void displayAudioItem() {
        trackInfoTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * True for non-null text that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null text passes.
     */
    private boolean isNewHtml(final String html) {
        // Don't repeat a self-labeled unknown HTML text
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Checks that a cached file exists on storage
     *
     * @param fileName The cached file name
     * @return True if the local copy exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the cache service bound and a non-empty path, and then checks that the file is on
        // storage.
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Called when a fetch finishes. The task and pending track are cleared at once, and the dialog
     * work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler == null) {
            return;
        }

        // This will ensure updates to the message take place on the UI thread
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The progress dialog is discarded before the info dialog opens.
                removeDialog(DIALOG_GETTING_STREAM_INFO);

                String shoutcastInfo = "";

                // The comparison is by reference with StationInfo.empty(), so only that instance
                // counts as no info.
                if ((streamInfo != null)
                        && (streamInfo != StationInfo.empty())) {

                    String newline = System.getProperty("line.separator");
                    // Example: item Radio One with song Tune gives a title of Radio One, two line
                    // separators, then Tune.
                    if (streamInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Five lines: online or offline from a non-zero status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    shoutcastInfo = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);

                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcastInfo;
                // Stream info has no artist, album or year, so those sections are emptied and
                // hidden, and the scroll returns to the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_STREAM_INFO);
            }

        });
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is in milliseconds: 86400000 is 24 ×
     * 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent startIntent = new Intent("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.action.LOAD",
                null,
                this,
                Audio520233_PlaylistManager.class);

        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520233_playlist.json");
        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(startIntent);
    }

    /**
     * True only when the service is connected and holds the same list as ours. Broadcasts and
     * controls use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void refreshPlayerControls() {
        // The seek bar is looked up again on each call, and nothing here runs without a seek bar
        // view.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service plays our list. Otherwise everything resets
            // to 0:00, the no_track title and the play button, and any blink stops.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress is the position
                    // in the units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when there is no cached view, no text, or the
                    // no_track placeholder, so an error message already shown survives a refresh.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    int total = audioService.getDuration();
                    String totalText = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(totalText);

                    // The once-a-second ticker is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while our
                // list plays, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                // The service might not be playing anything from a playlist
                                audioService.seekTo(progress);
                            }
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

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so none keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows one of play and pause: pause while our list is playing, play otherwise. Playback of
     * another list still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This updates the shuffle mode on the toolbar indicator
     *
     * @param order The order for the playlist
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        // SHUFFLE only recolors the current icon with textColor; the other orders reset the icon
        // and use indicatorColor.
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Compose an analytics event key
     * @return The event key
     */
    private static String getEventKey() {
        return "audio_event";
    }

    /**
     * This updates the progress wheel
     */
    private void startRefreshSpinner() {
        // With no menu item yet, the request is kept in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;

        } else {
            progressWhenReady = true;
        }
    }

    /**
     * This updates the progress wheel
     */
    private void stopRefreshSpinner() {
        // Also clears any remembered request, so a later menu creation doesn't start the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        progressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Mark this activity for analytics
        return getString(R.string.Audio520233_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Mark this activity for analytics
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return toolbarHelper.canReachParent(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Apply the toolbar colors to the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int foregroundColor) {
        // -1 means no swatch color and leaves the bar's background alone. The foreground color
        // always goes to applyToolbarColor, which treats -1 as a request for the theme's colors.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    /**
     * Create Audio player options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar with its own icon.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent class completes the menu through its three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again after the parent's delayed load.
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Handle onPrepareOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlaylistOrder current;
        MenuItem item;
        SubMenu submenu;

        // Each time the menu opens, the radio items matching the current shuffle and repeat modes
        // are checked.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                current = getShuffleMode();
                MenuItem check = submenu.findItem((current == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();

                // OFF and any other mode check the off item.
                int repeatId = R.id.repeat_mode_off;
                switch (currentRepeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem check = submenu.findItem(repeatId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle Audio player options menu
     *
     * @param menuItem The selected item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text plus the URI of a remote
                // current item. With nothing playing it describes our current track, and if both
                // give nothing it names the theme.
                String bestText = "";

                // Here a track counts as playing whenever the service has one, even when paused or
                // on another list.
                boolean isPlaying = ((audioService != null) && audioService.hasTrack());
                if (isPlaying) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null)
                            && (itemTitle.length() > 0)
                            && !itemTitle.equals(getString(R.string.no_track))) {

                        bestText = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (bestText.length() > 0) {
                            bestText += " ";
                        }

                        bestText += item.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    bestText = describeItem(playlist.getCurrentItem());
                }

                String shareText = (bestText.length() > 0) ? bestText : getString(R.string.listening_to, AppColors.getThemeName(this, themeColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle items return handled as false, so the parent class also gets the item after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one, the parent class gets the item
                // instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Handle onContextItemSelected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position set by onCreateItemContextMenu; -1 and unknown groups
        // go to the parent.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent intent;
        RecyclerView.Adapter adapter;

        switch (groupId) {
            // For a sound entry, missing write-settings access is requested first; when access is
            // held, storage permission is checked next.
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);

                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);

                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);

                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                }
                break;

            // Share builds its text from the chosen track through describeItem.
            case 4:
                // Share
                if (shareMenuEnabled) {
                    String shareText;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Preparing the progress dialog reads pendingTrack and starts the fetch,
                        // so pendingTrack must be set before showDialog.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_STREAM_INFO);
                    }
                }
                break;

            // Download and play when ready; this applies only to a downloadable track that isn't a
            // live stream.
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null)
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {

                        Intent playIntent;
                        // A fresh id for each PendingIntent keeps this request from being matched
                        // with an earlier PendingIntent that has the same code.
                        int downloadRequestCode = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        PendingIntent autoPlayIntent;

                        // The play intent carries the track, player type, playlist id and title,
                        // plus a PendingIntent that loads the saved playlist file.
                        playIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_ID", list.id);
                        }

                        String prefix = Audio520233_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app959679.extra.TITLE", title);
                        }

                        intent = Audio520233_PlaylistManager.createLoadIntent(this, "Audio520233_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));

                        // getService with flags 0 returns an existing or a new PendingIntent; a
                        // null result is reported and ends the action.
                        autoPlayIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the download call directly; otherwise a
                        // DOWNLOAD intent with the same URI and auto-play data goes to
                        // AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);

                        } else {
                            intent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Queue the track for download
                if (playlist != null) {
                    // A queue-only download uses the same checks and fallback as group 11, without
                    // auto play.
                    audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null)
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);

                        } else {
                            intent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrackAt(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service holds our list and the chosen track is
                // its current one.
                if (((audioService != null) && (playlist != null))
                        && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (((audioService != null) && (playlist != null))
                        && ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))) {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Rewind seeks the current track of our list to 0 and resets its cached progress.
                // Any other track only has its cached progress reset, which needs the cache
                // service. Rows redraw only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean dataChanged = false;

                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        // Rewind the current track and its cached position
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        dataChanged = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        dataChanged = true;
                    }

                    if (dataChanged) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete falls back to a DELETE intent when the cache service isn't bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);

                        } else {
                            intent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including one whose checks skipped the action.
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);

        // The pending track is saved only while a fetch is in progress.
        if (pendingTrack != null) {
            saved.putParcelable(KEY_PENDING_TRACK_INFO, pendingTrack);
        }
        saved.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        saved.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog opens at the
        // same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saved.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        saved.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        saved.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        saved.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        saved.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        saved.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saved.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Spinner, refresh and expandability state are saved for onCreate, which keeps them when
        // the playlist manager is still busy and doesn't recompute them.
        saved.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        saved.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        saved.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saved.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with our list's
     * player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, position);

                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The info dialog shows each of its five sections only when that section's text is non-empty;
     * a null or empty title shows the track_has_no_title text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_STREAM_INFO:
                // Nothing is filled in when the dialog isn't meant to be showing or its view
                // wasn't inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_STREAM_INFO:
                // Preparing the progress dialog starts the fetch for pendingTrack; this also
                // happens after a rotation restores pendingTrack.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live URI equal to lastBadHtml skips the fetch and shows the dialog
                        // without stream info.
                        if (isNewHtml(item.uri)) {
                            // Download the stream information
                            pendingTrack = item;
                            // The station's status, or its error, goes to this screen's live result class.
                            LiveMetadataTask liveTask = new LiveMetadataTask(new Audio520233$16(this, item));
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }

                    } else {
                        pendingTrack = item;
                        // The tags, or the failure, go to this screen's result class.
                        InfoCallback callback = new Audio520233$17(this, item);

                        // An asset is opened from the playlist folder, or by its bare name when
                        // there is no folder. Example: folder music and uri a.mp3 give
                        // music/a.mp3.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // A playlist still loading after a rotation gives no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                String path;
                                if ((folder == null) || "".equals(folder)) {
                                    path = fileName;

                                } else {
                                    path = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset can't be opened; the
                                // catch clears the fetch state and posts Audio520233$18 for the
                                // item.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Audio520233$18(this, item));
                                }
                            }

                        } else {
                            // Any other track is read from its URI by RemoteMetadataTask.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // Without a pending track there is nothing to fetch, so the progress dialog is
                    // removed on a later turn of the main thread.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_STREAM_INFO);
                            }

                        });
                    }
                }
                break;
        }
    }

    private void expandPlaylist() {

        // Asks the playlist manager to expand the tracks from the resource arrays and save the
        // result. A template list with the current modes and this class name as id is handed over
        // through setCurrentPlaylist first. The spinner runs until PLAYLIST_EXPANDED or an expand
        // error arrives.
        Intent startIntent = new Intent("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio520233_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio520233/playlist_959679_455392_520233";
        builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio520233_PlaylistManager.setCurrentPlaylist(builder.build());

        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520233_track_files);
        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520233_track_titles);
        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520233_track_descriptions);
        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520233_track_types);
        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520233_playlist.json");
        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshSpinner();
    }

    private void savePlaylist() {

        // The list to save is passed through the manager's static current playlist before the SAVE
        // intent is sent.
        Intent startIntent = new Intent("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.action.SAVE",
                null,
                this,
                Audio520233_PlaylistManager.class);

        startIntent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520233_playlist.json");
        Audio520233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    private SharedPreferences getPrefs() {
        // Named private store holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev455392.app959679.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * This gets the repeat mode from the preferences,
     * the playlist or the audio service
     *
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, and OFF is the default when nothing was saved. Enum.valueOf throws
        // IllegalArgumentException for a stored name that matches no constant.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * This gets the shuffle mode from the preferences,
     * the playlist or the audio service
     *
     * @return The shuffle mode
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        // Same lookup for the order, with SEQUENTIAL as the default.
        Playlist.PlaylistOrder order = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;

            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();

            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded status expands again,
        // and a saved one reloads with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio520233_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list unless a save is already running.
        if (playlistExpandable && !Audio520233_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled and dropped, so a later onStart and connection can start a
        // fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, which lets onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart; a null seek bar also ends
        // the progress ticker.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already requested, and the START intent is used for
        // the bind.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so they only hear broadcasts
        // sent within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app959679.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app959679.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // Controls are refreshed even before the service connects, which shows the stopped state
        // until onServiceConnected refreshes them again.
        refreshPlayerControls();
    }

    /**
     * This receives service broadcast messages
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays our list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED".equals(action)) {
                String stateChanged = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.STATE");

                RecyclerView.Adapter adapter;

                // The state extra holds the name of a PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateChanged)) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed time, and
                        // stops any blink.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the time blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // Stopped zeroes the position, shows play and ends the blink. It also
                        // blanks the title unless the title already reads no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change, so the playing row follows the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev455392.app959679.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // shown, the text is blanked instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);

                } else if (((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        && ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev455392.app959679.broadcast.ERROR".equals(action)) {
                // The error message replaces the title.
                String msg = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * This is a receiver for messages sent
     * by the Audio Cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows' cache words follow the cache, as after the cache pass.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // Every cache broadcast redraws the rows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * This receives broadcast messages from the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are received without any reaction.
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * This receives broadcast messages from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Here a service with no playlist at all also counts, so the loaded list is handed
                // to an idle service too. The check runs before playlist is replaced, so it
                // compares against the old list.
                boolean isPlayingPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from the preferences before the swap and set on the loaded list,
                // so the stored user choices win over those in the file.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.PlaylistOrder currentOrder = getShuffleMode();

                Playlist loaded = Audio520233_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeat;
                    playlist.order = currentOrder;
                    // syncPlaylist keeps the service's current track selected in the new list; the
                    // rows and indicators follow.
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again at once.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();

                    if ((audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Simulate pressing "Refresh"
                expandPlaylist();

            } else if ("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list takes the same path as a loaded one, without the save. The
                // spinner stops whether or not a list came back.
                boolean isPlayingPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.PlaylistOrder currentOrder = getShuffleMode();

                Playlist expanded = Audio520233_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = currentRepeat;
                    playlist.order = currentOrder;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev455392.app959679.Audio520233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra holds a PlaylistStatus name; only an expand error acts, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Managed dialogs are created once per id and reused until removeDialog, so
        // onPrepareDialog, not this method, fills in the current content.
        switch (id) {
            case DIALOG_SHOW_STREAM_INFO:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, so a
                                // rotation doesn't fill the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_STREAM_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and discards the
                        // dialog; with no task running, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog (id);
        }
    }

    /**
     * This sets content on the main screen
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is fetched before anything that could register receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio520233_activity_title);

        boolean restoringTrackInfo = false;

        // The controls stub is inflated with the music_controls layout, and setInflatedId(-1)
        // leaves the inflated view without an id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All player buttons send their clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Rows have a fixed size, and the layout manager is kept for saving and restoring the list
        // position.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getThemeId(this);
        }

        // Restores the dialog text, status and menu state saved by onSaveInstanceState; a saved
        // pendingTrack means a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // While the manager is still loading, no new load is started, and the result arrives
        // through the playlist receiver.
        boolean isBusy = Audio520233_PlaylistManager.isLoading(this);
        if (!isBusy) {
            // Expandable playlists load the saved file and show the refresh item. The age limit is
            // one day, or 0 when the track info dialog is being restored.
            boolean expandable = Playlist.isExpandable(this,
                    R.array.Audio520233_track_types,
                    R.array.Audio520233_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo)
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAgeMillis);

            } else {
                // Other playlists are built at once from the four resource arrays, with the stored
                // modes and this class name as id, and then shown.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio520233/playlist_959679_455392_520233";
                builder = builder.fromResources(this, R.array.Audio520233_track_files,
                        R.array.Audio520233_track_titles,
                        R.array.Audio520233_track_descriptions,
                        R.array.Audio520233_track_types);

                builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // A fresh launch while the manager is busy works out expandability itself; after a
            // rotation, the saved values stand.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio520233_track_types,
                        R.array.Audio520233_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            // An expand that is already running shows the spinner.
            if (Audio520233_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar colors from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Hands a new playlist to the audio service,
     * keeping the current track selected when possible
     *
     * @param newPlaylist The new playlist
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Needs both a service and a list. Unless the early return below is taken, the new list
        // ends up in the service with start position 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                // If playlist still matches what the service holds, nothing is remapped and only the playback
                // state is copied over.
                if (!audioPlaylist.isSameInstance(playlist)) {
                    // A service list that isSamePlaylist doesn't match is left as it is, and the
                    // method returns without handing the new list over.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service index is 3 and the new list's item 3 is the playing
                    // track, so 3 is kept. If that track moved to 5, the lookup by identity finds
                    // 5, and the URI search is tried when identity fails. If every lookup fails,
                    // the new list's index stays unchanged.
                    int pos = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list's item at that index is
                    // the item the service is actually playing. Otherwise the current item is looked up
                    // again in the new list, first by identity and then by file name.
                    if ((pos == -1) || !AudioItem.areSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            pos = newPlaylist.indexOf(current);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(current.uri);
                            }

                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The service's playback state is copied into the new list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and later repoints it at the current list, then restores
     * the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520233);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;

            // Auto play starts only when the service is stopped, or paused on another list, so a
            // list paused here stays paused. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A paused service is restarted only
                // if it was paused on another list.
                samePlaylist = playlist.isSamePlaylist(audioPlaylist);

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                Playlist audioPlaylist = audioService.getPlaylist();

                samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

            } else {
                // Without a request nothing more is done.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * These functions start/stop
     * the repeating blink task
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view, which is made visible so a blink can't leave it hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This asynchronously checks for missing cache files
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads everything through this
         * reference.
         */
        Audio520233 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // True when any cache entry changed, which makes onPostExecute redraw the rows.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The caching setting decides whether downloaded files stay pinned; the
                // auto-download setting decides whether queued entries are retried.
                boolean saveStreams = CachePreferences.isCachingEnabled();
                boolean saveDownloads = CachePreferences.isAutoDownloadEnabled();

                AudioItem current;
                AudioItem item;
                String fileName;
                boolean isSameTrack;
                int count;

                // With a service, the playing track is known only when the service holds our list;
                // otherwise AudioItem.empty() stands for no current track.
                if (activity.audioService != null) {
                    // Which track is playing?
                    boolean usePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    current = (usePlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    count = activity.playlist.size();
                    // Each step checks isCancelled, so the cancel in onStop ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fileName = item.uri;
                            isSameTrack = item.isSameItem(current);

                            if (activity.cacheService.isDownloaded(fileName)) {
                                CacheItem fileInfo = activity.cacheService.getItem(fileName);
                                // A pinned entry stays pinned only while caching is on and its
                                // file exists; otherwise it is unpinned.
                                if (fileInfo.pinned) {
                                    if (!(saveStreams && activity.isCachedFileAvailable(fileInfo.filePath))) {
                                        activity.cacheService.setItemPinned(fileName, false);
                                        changed = true;
                                    }

                                } else if (fileInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned entry is pinned when caching is on
                                    // and its file exists, and is reset to NONE otherwise.
                                    if (saveStreams && activity.isCachedFileAvailable(fileInfo.filePath)) {
                                        activity.cacheService.setItemPinned(fileName, true);

                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Example: a QUEUED, downloadable, non-live track is queued again
                                // when auto download is on. A PLAYING or STREAMING entry that
                                // isn't our current track is set to STOPPED.
                                CacheItem.CacheState state = fileInfo.state;
                                if (saveDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    // Retry queued downloads
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!usePlaylist || !isSameTrack)) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (usePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // We have a playlist, but no player service.
                    count = activity.playlist.size();

                    // Without a service only the pinning rules apply, and no playback states are
                    // touched.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        fileName = item.uri;
                        if (activity.cacheService.isDownloaded(fileName)) {
                            CacheItem fileInfo = activity.cacheService.getItem(fileName);
                            if (fileInfo.pinned) {
                                if (saveStreams && activity.isCachedFileAvailable(fileInfo.filePath)) {
                                    continue;
                                }

                                activity.cacheService.setItemPinned(fileName, false);
                                changed = true;

                            } else if (fileInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveStreams && activity.isCachedFileAvailable(fileInfo.filePath)) {
                                    activity.cacheService.setItemPinned(fileName, true);

                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the pass; a cancelled pass, or one with no changes,
            // leaves the rows alone.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
