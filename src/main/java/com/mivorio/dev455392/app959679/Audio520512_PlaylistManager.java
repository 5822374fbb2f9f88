/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager intents in this process. Every step also
 * records a PlaylistStatus in SharedPreferences, so other components can poll it through the
 * static getStatus helpers without binding to the service. A load reads a file, checks its age and
 * publishes the result in the static currentPlaylist. An expand adds resource string arrays to
 * that playlist, swaps it in and can save it, and a save writes whatever currentPlaylist holds.
 * Expand and save therefore need a prior load or setCurrentPlaylist call, and a cancel is applied
 * on the main thread by setting flags that the worker checks between steps.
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

public class Audio520512_PlaylistManager extends IntentService {
	// action broadcast from here
    private static final String ACTION_BROADCAST_NAMESPACE = getPackagePrefix() + "PlaylistManager.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_NAMESPACE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_NAMESPACE + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_NAMESPACE + "broadcast.ERROR";

    // actions we'll handle
    private static final String ACTION_NAMESPACE = getPackagePrefix() + "PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_NAMESPACE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_NAMESPACE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_NAMESPACE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_NAMESPACE + "CANCEL";

	// extras used by intent service interface
	static private final String EXTRA_PREFIX = "com.mivorio.dev455392.app959679.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // make this thread-safe
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, which is why they are volatile; playlistFile points at whichever file object
     * was last created for a load or a save.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static so it outlives any one service instance: LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static volatile Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    // loads a playlist - use with startService
    static Intent createLoadIntent(Context context, String fileName)
    {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio520512_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	// A max age of 0 turns off the freshness check in loadPlaylist, so loads started here
    	// accept a playlist of any age; the 24-hour default applies only when this extra is
    	// absent.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	public Audio520512_PlaylistManager() {
		super("Audio520512_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// cancel a pending file operation unless a save is in progress
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

    			// default to 24 hours
    			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

    			// nothing to load without a file name
    			if(fileName == null || "".equals(fileName)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);

    				broadcastError(fileName, null);

    				return;
    			}
    			
    			// load the playlist
    			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

    			// report a cancellation that happened while loading
    			if(cancelled || playlistFile != null && playlistFile.isCancelled()
    					|| expander != null && expander.isCancelled())
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				
    				broadcastError(fileName, null);
    				
    				return;
    			}
    			
    			if(loadedPlaylist != null) {
                    // broadcast: PLAYLIST_LOADED
                    final Intent loadedIntent = new Intent();
                    
                    loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;

                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
    			}
    			else {
                    // broadcast PLAYLIST_NOT_LOADED
                    final Intent notLoadedIntent = new Intent();
                    
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the file reported failure or cancellation without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
    			}
    		}
    		else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			final Playlist basePlaylist = currentPlaylist;

    			// nothing to expand without a base playlist
    			if(basePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}

    			final String playlistId = basePlaylist.id;

    			// get extras we'll need
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// An empty file name turns off the save, while a null one still passes here and is
    			// turned away inside savePlaylist with ERROR_SAVING.
    			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    			// expand the base playlist
    			Playlist expandedPlaylist = null;
    			
    			// A cancel received before the expander exists is caught here; later cancels reach
    			// the expander through onStartCommand.
    			if(cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				
    				broadcastError(null, basePlaylist.id);
    				return;
    			}
    			else
    			{
                	Resources res = getResources();
                	if(res != null) {
                    	// create the builder
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if(expander != null) {
    	                	// get the arrays we'll use to expand the playlist
    	                	String[] files = res.getStringArray(filesResId);
    	                	String[] titles = res.getStringArray(titlesResId);
    	                	String[] descriptions = res.getStringArray(descriptionsResId);
    	                	String[] trackTypes = res.getStringArray(trackTypesResId);
    	                    
    	                    // we aren't really building a playlist - we're adding to a base
    	                    expander.title = basePlaylist.title;
    	                    expander.author = basePlaylist.author;
    	                    expander.description = basePlaylist.description;
    	                    expander.imageUrl = basePlaylist.imageUrl;

    	                    // expand it
    	                	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                        }
                	}
    			}

    			// Cancellation is checked before the result, so a cancelled expand reports
    			// CANCELLED_EXPANDING even if a playlist came back.
    			if(expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    			else if(expandedPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
    			}
    			else
    			{
    				setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before currentPlaylist is
                    // swapped for it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast PLAYLIST_EXPANDED
                    final Intent expandedIntent = new Intent();
                    
                    expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    
                    // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
                    // so after a saved expand the stored status no longer reads EXPANDED.
                    if(saveAfterExpanding) {
                    	// now save the expanded one
                        savePlaylist(expandedPlaylist, fileName);
                    }

    			}
    		}
    		else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);

    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

    			// Saves whatever playlist is current at the time this intent is handled; if none
    			// has been loaded or set, savePlaylist reports ERROR_SAVING.
    			savePlaylist(currentPlaylist, fileName);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// cancellation is handled in onStartCommand
    		}
        }
    }

	/**
	 * Returns the playlist only when the file loaded without cancellation or failure and is fresh
	 * enough; otherwise returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist loadedPlaylist = null;

		PlaylistStatus errorStatus = null;
		try {
        	playlistFile = new Playlist.PlaylistFile(); 

        	if(playlistFile != null) {
	        	// The clock is read before the load, so time spent reading the file does not count
	        	// toward the playlist's age.
	        	long now = System.currentTimeMillis();
	            playlistFile.load(this, fileName);
	            
	            if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		            long playlistAgeMilliseconds = now - playlistFile.timestamp;
		            // Example: with the 86,400,000 ms default and a file stamped one hour earlier,
		            // the age is 3,600,000 ms and the playlist is FRESH. A timestamp later than
		            // now gives a negative age and is STALE unless maxAge is 0 or less.
		            if(maxAgeMilliseconds <= 0L || playlistAgeMilliseconds >= 0L && playlistAgeMilliseconds <= maxAgeMilliseconds) {
		                loadedPlaylist = playlistFile.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                
		                // send the current playlist to the AudioService while we've got it
		                AudioService.onPlaylistLoaded(loadedPlaylist);
		            }
		            else {
		            	// Kept in a local and applied after the try block, so only the final
		            	// outcome is written to preferences.
		            	errorStatus = PlaylistStatus.STALE;
		            }
	            }
        	}
		} catch (FileNotFoundException e) {
			// Caught before IOException, its parent type, so a missing file is reported as
			// NOT_FOUND rather than a general load error.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

        if(errorStatus != null)
        	setStatus(errorStatus);

		return loadedPlaylist;
	}
	
    /**
     * @param c the context wrapper to read the status from.
     * @return the PlaylistStatus stored for the specified context.
     */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(getPackagePrefix() + "PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
			String storedStatus = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
			// Enum.valueOf throws on a name it does not recognise, so only names written by
			// setStatus belong under this key.
			newStatus = PlaylistStatus.valueOf(storedStatus);
        }

		return newStatus;
	}

    /**
     * Sets the in-memory status used by the broadcasts and persists it under the same preferences
     * file and key that getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getPackagePrefix() + "PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

        		editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	// broadcast error info to listeners
	private void broadcastError(String errorFile, String errorPlaylist) {
        final Intent errorIntent = new Intent();
        
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        
        if(errorFile != null)
        	errorIntent.putExtra(EXTRA_FILENAME, errorFile);

        if(errorPlaylist != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylist);

        broadcastManager.sendBroadcast(errorIntent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// An empty or null file name, or no playlist, fails the save before any file object is
		// created.
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces playlistFile, so a cancel during the save marks this object, while onDestroy
		// leaves it alone because the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null)
			return;

		boolean saved = false;
		
		try {
			// saved becomes true only if save returns without throwing; any IOException leads to
			// ERROR_SAVING and an error broadcast.
			playlistFile.save(this, fileName);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);			

			// broadcast that we successfully saved the playlist
	        final Intent savedIntent = new Intent();
	        
	        savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        savedIntent.putExtra(EXTRA_FILENAME, fileName);
	        broadcastManager.sendBroadcast(savedIntent);
		}
	   
	}

	/**
	 * Shared by the action names, the broadcast names and the preferences file name, so changing
	 * it changes all three.
	 */
	static public String getPackagePrefix() {
		return "com.mivorio.dev455392.app959679.Audio520512.";
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

            	if(expander != null)
            		expander.cancel();
            	
            	// Stopping the service runs onDestroy, which also cancels the pending or running
            	// expander.
            	stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other components set or replace the playlist that a later EXPAND or SAVE works on,
     * without loading it from a file.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
}
