package com.mivorio.dev455392.app959679;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * at once in onStartCommand, so it can flag the job that is already running.
 */
public class Audio520461_PlaylistManager extends IntentService {

	static public final String PACKAGE_NAME = "com.mivorio.dev455392.app959679";

	// Actions
	static public final String ACTION_EXPAND = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.EXPAND";
	static private final String ACTION_LOAD = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.LOAD";
	static public final String ACTION_SAVE = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.SAVE";
	static public final String ACTION_CANCEL = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.action.CANCEL";

	// Broadcasts
	static public final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Errors
	static public final String BROADCAST_ERROR = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager.broadcast.ERROR";

	// Intent extras
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app959679.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app959679.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app959679.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app959679.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app959679.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app959679.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_FILENAME = "com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app959679.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_STATUS = "com.mivorio.dev455392.app959679.PlaylistManager.extra.STATUS";

	// Status storage
	static private final String PREFS_NAME = "com.mivorio.dev455392.app959679.Audio520461.PlaylistManager";
	static public String getPrefix() {
		return PACKAGE_NAME + ".Audio520461.PlaylistManager.";
	}


	/**
	 * Static, so the playlist outlives each service instance and can be read by activities through
	 * getCurrentPlaylist(). It is replaced only when a load or an expansion succeeds.
	 */
	static private volatile Playlist currentPlaylist = null;


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change or cancel
	 * these while onHandleIntent uses them on the worker thread.
	 */
	volatile private Playlist.PlaylistFile playlistFile;
	volatile private Playlist.PlaylistExpander playlistExpander;
	volatile private boolean cancelled = false;
	/**
	 * Mirrored into shared preferences by setStatus, so readStatus can report it without a running
	 * service.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an IntentService
	 */
	public Audio520461_PlaylistManager() {
		super("Audio520461_PlaylistManager");
	}


	// Helper functions first, followed by message loop (onCreate(), onStartCommand() and onHandleIntent())

	/**
	 * Creates a new intent to load a saved playlist.
	 * @param context A context
	 * @param filename The saved playlist file
	 * @return A new intent to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio520461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means any age is accepted. Without this extra, onHandleIntent falls back
		// to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Reads an un-expanded playlist (not yet broadcast)
	 * @param filename The playlist file to read
	 * @param maxAgeMilliSecs The maximum age of the playlist file in milliseconds. Set to <= 0 to allow any age.
	 * @return The loaded playlist, or null if the playlist cannot be loaded
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		try {
			playlistFile = new Playlist.PlaylistFile();
			if(playlistFile != null) {
				// The time is taken before loading, so a slow read does not make the file look
				// older than it is.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null without setting a status, so the status
				// stays at whatever the caller set, such as LOADING.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A negative age means the file's timestamp is in the future, and such a file
					// counts as stale unless max age is 0. For example, with a max of 86400000 ms,
					// a file saved 90000000 ms ago is STALE.
					if((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		}
		catch(FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	/**
	 * Reads the current status of the playlist manager
	 * @param context The context to use
	 * @return The status. Returns PlaylistStatus.UNKNOWN if no status is recorded.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string no longer matches an
			// enum name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}


	/**
	 * Sets the current playlist
	 * @param playlist The playlist to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Saves a playlist to disk
	 * @param playlist The playlist to save
	 * @param filename The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty name lands on the error path below. That path sets
		// ERROR_SAVING and broadcasts.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// The early return keeps a successful save from falling through to the error
					// path.
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Sets the current status
	 * @param status The status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so other processes reading readStatus see the new
				// value before the next step.
				editor.commit();
			}
		}
	}


	/**
	 * Sends an error broadcast
	 * @param filename The file associated with the error
	 * @param playlistId The playlist associated with the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	// Helpers for client activities to read status or (if appropriate) read current playlist

	/**
	 * Gets the current playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Tests whether the current status is EXPANDING
	 * @param context The context to use
	 * @return True if the current status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Tests whether the current status is EXPANDING or LOADING
	 * @param context The context to use
	 * @return True if the current status is either LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Tests whether the playlist is currently expanding or being saved
	 * @param context The context to use
	 * @return True if the playlist builder is expanding a playlist or saving a playlist to disk
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Called when the service is being destroyed
	 */
	@Override
	public void onDestroy() {
		// Cancel any file load still in progress (a save is left to finish),
		// and any playlist expansion still in progress.
		if(status != PlaylistStatus.SAVING) {
			if((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()) ) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Called at the start of the service
	 * @param flags Intent flags
	 * @param startId Service start ID
	 * @return Service start mode
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent can be null when the system restarts the service.
		boolean cancel = (intent != null) && ACTION_CANCEL.equals(intent.getAction());
		if(cancel) {
			cancelled = true;
			if(playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, which is why onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Called to handle an intent
	 * @param intent An intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, only files up to one day old (86400000 ms) are accepted.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if((filename == null) || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
				// A cancel that arrives during the load wins over the result, even if the file
				// loaded.
				if(cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast, so receivers can read it with
				// getCurrentPlaylist().
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                String playlistId = basePlaylist.id;
                // A resource ID of 0 is not a valid resource, so getStringArray throws
                // Resources.NotFoundException if an extra is missing.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows save here, and savePlaylist then reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
                    return;
				}
				else {
					Resources res = getResources();
					if(res != null) {
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if(playlistExpander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							playlistExpander.description = basePlaylist.description;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.link = basePlaylist.link;
						    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
	                    }
	                }
				}
                // playlistExpander can still hold a builder from an earlier expansion.
                if((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				if(save) {
					// A failed save after a successful expansion leaves the expanded playlist
					// current.
					savePlaylist(playlist, filename);
				}
				return;
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if(ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

}
