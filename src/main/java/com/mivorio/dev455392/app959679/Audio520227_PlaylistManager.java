/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent dispatches on
 * the action. LOAD reads a file through Playlist.PlaylistFile into the static currentPlaylist,
 * EXPAND rebuilds that playlist from string-array resources with Playlist.PlaylistExpander and can
 * then save it, and SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in
 * SharedPreferences, so other components can poll progress through readStatus and its helpers. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks between steps.
 */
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio520227_PlaylistManager extends IntentService {
	
	/**
	 * EXTRA_PREFIX lacks the Audio520227 segment that ACTION_PREFIX has, so extras and
	 * actions/broadcasts use distinct namespaces; receivers must match the full built strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app959679.Audio520227.PlaylistManager.";	
	public static final String EXTRA_PREFIX = "com.mivorio.dev455392.app959679.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Age limit for a loaded file in milliseconds; a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String PREFS_NAME = "com.mivorio.dev455392.app959679.Audio520227.PlaylistManager";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String PREFS_STATUS_KEY = "STATUS";
    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * These are assigned on the worker thread and read from onStartCommand and onDestroy on the
     * main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile Playlist.PlaylistFile loader;
    
    /**
     * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status: setStatus also persists it, and error and not-loaded
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset in this class.
     */
    private volatile boolean cancelled = false;
    
    private LocalBroadcastManager broadcastManager;


	public Audio520227_PlaylistManager() {
        super("Audio520227_PlaylistManager");
    }
    
    /**
     * Returns null when the load is cancelled or fails, when the file is missing, or when the file
     * is too old; only a fresh file yields a playlist, which is also handed to AudioService. now
     * is read before load, so the age compares the file's timestamp with the request time.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) { 
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
	    	long now;
			try {
				now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (loader.isCancelled() || loader.hasFailed()) {
		    		
		    		return null;
		    		
		    	} else {
		    		
	    			// Example: with the one-day default (86,400,000 ms), a file stamped two days
	    			// earlier gives an age of 172,800,000, so the status becomes STALE and null is
	    			// returned; a timestamp in the future gives a negative age and is also STALE.
	    			long age = now - loader.timestamp;
		    		if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    	}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status; this catch must stay before the
				// IOException one because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Builds a new playlist with the same id, name, artist, album, image and genre, taking its
     * tracks from four parallel string arrays. Each id must name a string-array resource:
     * getStringArray throws Resources.NotFoundException otherwise, including for the default 0
     * from onHandleIntent. The expander is stored in the field before it runs, so onStartCommand
     * or onDestroy can cancel it mid-run.
     */
    private Playlist expandPlaylist(Playlist playlist, int files_res_id, int titles_res_id,
    		int descriptions_res_id, int track_types_res_id) {
		Playlist expanded_playlist;
		Resources res;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] track_types;
    	
		expanded_playlist = null;
		
		if ((res = getResources()) == null) {
			return null;
		}
    	
		if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
    		files = res.getStringArray(files_res_id);
    		titles = res.getStringArray(titles_res_id);
    		descriptions = res.getStringArray(descriptions_res_id);
    		track_types = res.getStringArray(track_types_res_id);
    		
    		expander.artist = playlist.artist;
    		expander.album = playlist.album;
    		expander.image = playlist.image;
    		expander.genre = playlist.genre;
    		
    		expanded_playlist = expander.expand(files, titles, descriptions, track_types).getResult();
		}
		
		return expanded_playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a PlaylistFile, writes it, and on success
     * broadcasts BROADCAST_PLAYLIST_SAVED with the filename. Setting SAVING first keeps onDestroy
     * from marking this loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistFile(playlist);
    	if (loader == null) {
    		return;
    	}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast_intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

    }    
    
    /**
     * EXTRA_STATUS is read from the status field at send time, so callers must call setStatus
     * first; filename and playlist_id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlist_id != null) {
        	broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

		broadcastManager.sendBroadcast(broadcast_intent);
    }
    
    /**
     * commit writes synchronously, so the new status is visible to readStatus elsewhere as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus new_status) {
    	
    	status = new_status;
    	
		SharedPreferences settings = 
			getSharedPreferences(Audio520227_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, new_status.name());
				
				// Commit the edits
				editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; setStatus stores enum names, which valueOf
     * maps back to a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			context.getSharedPreferences(Audio520227_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
			final String status_string = settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(status_string);
		}
		return ps;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here and also in isSaving, so a running expand reads as both loading and
     * saving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
        
    @Override
    public void onCreate() {
		super.onCreate();
		// Obtained in onCreate because the service's context is attached only by then, not in the
		// constructor.
		broadcastManager = LocalBroadcastManager.getInstance(this);
   }
    
    @Override
    public void onDestroy() {
    	// Runs on the main thread. A pending or running loader is marked cancelled unless a save
    	// is under way, while a pending or running expander is always cancelled, so the worker's
    	// later isCancelled checks see it.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
		
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the extra is absent;
            // createLoadIntent passes 0, which disables the age check.
            final long max_age_millisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 24 * 60 * 60 * 1000); 

        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
        		return;
        	}
        	
        	Playlist playlist = loadPlaylist(filename, max_age_millisec);
        	
        	// Checked after the load returns, so a cancel that arrived during loading is reported
        	// as CANCELLED_LOADING instead of NOT_LOADED.
        	if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
        		return;
        	}
        	
			// The playlist is null for STALE, NOT_FOUND and ERROR_LOADING, and also for a failed
			// load whose status is still LOADING; EXTRA_STATUS tells receivers which case applies.
			if (playlist == null) {
	            Intent broadcast_intent = new Intent();
	            broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            broadcast_intent.putExtra(EXTRA_STATUS, status.name());
	            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
	            	
				broadcastManager.sendBroadcast(broadcast_intent);
				return;
			}
			
			if (playlist != null) {
	            Intent broadcast_intent = new Intent();
	            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
	            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            // currentPlaylist is set before the broadcast is sent, so receivers that call
	            // getCurrentPlaylist get the new playlist.
	            setCurrentPlaylist(playlist);
	            	
	            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
	            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            	
	            broadcastManager.sendBroadcast(broadcast_intent);
			}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; if there
        	// is none, it fails at once.
        	Playlist playlist = getCurrentPlaylist();
        	
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	
        	final String playlist_id = playlist.id;
        	Playlist expanded_playlist = null;
			boolean save_after_expanding = false;
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the save flag set, savePlaylist later
			// rejects it with ERROR_SAVING; an empty filename skips the save.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				save_after_expanding = true;
			}
			
        	// A cancel that arrived before this point skips the expansion; the expander check
        	// below catches a cancel made during expansion.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
        	} else {
        		expanded_playlist = expandPlaylist(playlist, files_res_id, titles_res_id,
        				descriptions_res_id, track_types_res_id);
        	}
        
			if (expander != null && expander.isCancelled()) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}
			
			if (expanded_playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		AudioService.onPlaylistExpanded(expanded_playlist);
	            Intent broadcast_intent = new Intent();
	            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            setCurrentPlaylist(expanded_playlist);
	            	
	            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
	            	
				broadcastManager.sendBroadcast(broadcast_intent);
        		// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED
        		// or an error.
        		if (save_after_expanding) {
                    savePlaylist(expanded_playlist, filename);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlist_id);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again, or sets ERROR_SAVING if no playlist is loaded or the
        	// filename is null or empty.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent. stopSelf() without a start id stops the
		// service regardless of queued intents. The intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Builds an explicit LOAD intent with a max age of 0, so the file is loaded whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio520227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        
        return intent;
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
