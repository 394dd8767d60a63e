package com.telnoria.happy_asmara_full_album;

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
 * An {@link android.app.IntentService} for loading, expanding and saving playlists on a background thread, so that
 * the UI does not lock up while a time-consuming task is running.
 * <p>Tasks are triggered by intents sent to this service. When a task is done the service sends local broadcast
 * intents that can be listened for where the request was made.
 * <p>Errors are reported with a broadcast whose action ends with "ERROR".
 * Other broadcast intents describe the results of each task accordingly.
 */
public class AudioplayerPlaylistManager extends IntentService {
	// load intent action
    public static final String ACTION_LOAD = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.action.LOAD";

    // expand intent action
    public static final String ACTION_EXPAND = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.action.EXPAND";

    // save intent action
    public static final String ACTION_SAVE = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.action.SAVE";
    
    // cancel intent action - used to cancel any
    // running tasks
    public static final String ACTION_CANCEL = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.action.CANCEL";
	
    // string used as prefix to build intent extra keys
    private static final String INTENT_EXTRA_PREFIX = 
    	"com.sampledev.happy_asmara_full_album.PlaylistManager.extra.";

    /* load intent extra keys values */
    
    // intent extra field identifying a filename
    public static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    // intent extra field containing the max age in milliseconds for a loaded playlist file.
    // a positive value discards files that are older; zero or less disables the check.
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /* expand intent extra keys values - start*/
    
    // intent extra field identifying a resource id. the rest of the fields are used in the same way:
    // each holds the resource id of a string array in the resources.
    public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // this extra tells whether to save the playlist to the file given in EXTRA_FILENAME after it has been expanded.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* expand intent extra key values - end*/

    // broadcast action to indicate the process of loading a playlist has been successful
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // broadcast action to indicate the process of loading a playlist has not been successful
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // broadcast action to indicate the process of expanding a playlist has been successful
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // broadcast action to indicate the process of saving a playlist has been successful
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // action to indicate an error during a playlist task
    public static final String BROADCAST_ACTION_ERROR =
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager.broadcast.ERROR";
	
    // broadcast intent extra key: the id of the playlist concerned
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

    // broadcast intent extra key: the filename of the playlist concerned
    public static final String BROADCAST_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";

    // playlist status extra
    public static final String BROADCAST_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    
    // shared preferences file name
    private static final String SHARED_PREFERENCES_NAME = 
    	"com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager";

    // playlist status shared preference key
    private static final String SHARED_PREFERENCE_STATUS_KEY = "STATUS";

    // loader and builder are declared as fields so they can be cancelled with an intent to the service
    // whenever necessary
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    // indicates the process has been cancelled
    private volatile boolean cancelled;
    
    // the status of the data (loaded, not loaded, error, etc.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // used to perform communications with the rest of the app 
    private LocalBroadcastManager broadcaster;

    // reference to the currently loaded playlist
    private static Playlist currentPlaylist = null;
    
    /**
     * Creates an intent for loading a playlist asynchronously from a filename.
     * @param context used to start the intent.
     * @param filename the file to load the playlist from.
     * @return an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // a max age of 0 disables the age check of the loaded file
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Creates the service with a named worker thread.
     */
    public AudioplayerPlaylistManager() {
        // The name labels the single worker thread. IntentService runs one intent at a time on it,
        // so load, expand and save requests never overlap each other.
        super("Audioplayer_1611729051_b002b3d219_PlaylistManager");
    }

    
    /**
     * Attempts to load a playlist from the file with the given name. If maxAgeMillisecs is positive and
     * the file is older than that (or dated in the future), it is not used.
     * @param filename the name of the file to get the data from.
     * @param maxAgeMillisecs maximum data file age in milliseconds, or zero or less for no limit.
     * @return a Playlist built using the contents of the file, or null if they
     * could not be loaded correctly.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();

        try {
            // The time is taken before the file is read, so the reading time is not added to the
            // computed age.
            long now = System.currentTimeMillis();
    	    loader.load(this, filename);
    		if (!loader.hasFailed() && !loader.isCancelled()) {
	    	    // compute age in milliseconds for the loaded data file 
	    	    long age = now - loader.savedTimeMillis;
	    	    // if the age of the file is less than zero or greater than the maximum age
	    	    // allowed, the file is discarded
	    	    // For example, with a max age of 86,400,000 ms, a file modified 90,000,000 ms
	    	    // before now becomes STALE. A savedTimeMillis in the future gives a negative age and
	    	    // is also STALE.
	    	    if (maxAgeMillisecs > 0) {
	    			if (age < 0 || age > maxAgeMillisecs) {
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    		}
				// The status is committed as FRESH before AudioService is told, so a readStatus
				// made from that callback already sees FRESH.
				playlist = loader.toPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(playlist);
    		}
    	} catch (FileNotFoundException fnfe) {
            // This catch must stay before the IOException one, because FileNotFoundException
            // extends IOException. A missing file is reported as NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
			return null;
    	} catch (IOException e) {
    		e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
    		return null;
		}
    	
    	// If the branch above was not taken, this is null and the status is left as the caller set
    	// it.
    	return playlist;
    }


    /**
	 * Reads the saved status of the playlist tasks.
     * @return the saved playlist status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
        	SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(SHARED_PREFERENCE_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
            	prefs.getString(SHARED_PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
    
	/**
	 * Returns the prefix shared by the intent actions of this service.
	 */ 
	public static String getActionPrefix() {
		// This must stay equal to the start of the ACTION_ and BROADCAST_ACTION_ strings above.
		// The extra keys use a different prefix.
		return "com.sampledev.happy_asmara_full_album.Audioplayer_1611729051_b002b3d219.PlaylistManager."; 
	}
	
	/**
	 * Sets the currently loaded playlist.
	 */ 
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives this service instance and is shared with
		// every caller in the process.
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the currently loaded playlist.
	 * @return null if no playlist is loaded, otherwise the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks whether a playlist is being expanded, according to the saved status.
	 * @return true if yes, false if not.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The value comes from shared preferences, so a status left by an earlier service run that
		// never finished still counts.
		return AudioplayerPlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist is being loaded or expanded, according to the saved status.
	 * @return true if yes, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = AudioplayerPlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether a playlist is being saved or expanded, according to the saved status.
	 * @return true if yes, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = AudioplayerPlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // This is created here because every broadcast sent from onHandleIntent depends on it.
	    broadcaster = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
        // the loader is not cancelled while a playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
		// cancel the expansion if it's still running
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker.
			// Handling cancel here means it is not queued behind the running task, and it is why
			// the fields above are volatile.
			if (ACTION_CANCEL.equals(action)) {
	    		// cancelled is only ever set to true. Later load and expand requests handled by
	    		// this same instance also end as cancelled.
	    		cancelled = true;
	    		// cancel the loading if it's still running
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
    			// cancel the expansion if it's still running
	        	if (expander != null) {
	            	expander.cancel();
	        	}
	    		// stopSelf with no id stops the service. IntentService then quits its worker
	    		// looper, so intents still queued are not handled.
	    		stopSelf();
	    	}
		}
		// A cancel intent is still queued, but onHandleIntent matches none of its actions for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Carries out the load, expand and save requests sent to this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;
		
		if (intent != null) {
			action = intent.getAction();
			
			// load a playlist
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the max age is 86,400,000 ms, one day. createLoadIntent
				// always sends 0, which turns the check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 1000 * 60 * 60 * 24);
				// With a null filename the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// a cancel request or a cancelled task ends the load without a result
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING); 
					broadcastError(filename, null);
					return;
				}

				// if the playlist is null, the load was not successful
				// broadcast a message indicating this fact
				if (playlist == null) {
			    	Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name (STALE, NOT_FOUND, ERROR_LOADING and so on) tells receivers
					// why no playlist came back. EXTRA_FILENAME and BROADCAST_EXTRA_FILENAME are
					// the same key string.
					broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					// broadcast the loaded playlist, which can be expanded now
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // This is set before the broadcast, so receivers and a following ACTION_EXPAND
			        // see this playlist through getCurrentPlaylist.
			        currentPlaylist = playlist;
			        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}

			// expand a playlist
			if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        // the playlist that is not expanded at this stage (ready to be expanded)
		        final Playlist loadedPlaylist = AudioplayerPlaylistManager.getCurrentPlaylist();
		        if (loadedPlaylist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		        }
		        // The id is kept here so every error broadcast below can report which playlist
		        // failed.
		        String expandedPlaylistId = loadedPlaylist.id;
				
				// A missing extra leaves 0, for which getStringArray throws
				// Resources.NotFoundException, so all four ids must be supplied.
				int trackUrlsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, which passes the empty check. For example, with the
				// save extra true and no filename, the expand succeeds and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				playlist = null;
				// A cancel received earlier stops the task before any resource array is read.
				if (cancelled) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				} else {
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
		                		loadedPlaylist.id, loadedPlaylist.title);
						// load the track data arrays from the resources
						String[] trackUrls = resources.getStringArray(trackUrlsId);
						String[] expandedTitles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
	    					// copy the description, thumbnail, artwork and image url
						expander.description = loadedPlaylist.description;
						expander.thumbnail = loadedPlaylist.thumbnail;
						expander.artwork = loadedPlaylist.artwork;
						expander.imageUrl = loadedPlaylist.imageUrl;
						// fill the list of tracks and expand the playlist into a new one
						playlist = expander.addTracks(trackUrls, expandedTitles, descriptions, trackTypes).build();
					}
				}
				// the expansion was cancelled while running
				if (expander != null && expander.isCancelled()) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				
				// if the playlist could be expanded broadcast the result and save it if requested
				if (playlist != null) {
				    // Saving runs after this broadcast, so receivers get EXPANDED before SAVED,
				    // and the status moves from EXPANDED to SAVING to SAVED.
				    setStatus(PlaylistStatus.EXPANDED);
				    AudioService.onPlaylistExpanded(playlist);
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
			        // The current playlist becomes the expanded one, so a later ACTION_SAVE writes
			        // the expanded playlist.
			        currentPlaylist = playlist;
			        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				return;
			}
			
			// save a playlist
			if (ACTION_SAVE.equals(action)) {
		        // ACTION_SAVE writes whatever getCurrentPlaylist holds. If nothing is loaded,
		        // savePlaylist reports ERROR_SAVING.
		        setStatus(PlaylistStatus.SAVING);
				// get a playlist to save
				playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
		}
	}
	
	/**
	 * Saves the given playlist in a file called with the name matching filename.
	 * @param playlist the playlist used as the data source to construct the playlist file to save.
	 * @param filename the name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null or empty filename, or no playlist, is broadcast as an error without touching any
		// file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
	    // SAVING is set again because the expand path calls this method directly, bypassing the
	    // save action.
	    setStatus(PlaylistStatus.SAVING);
		
		// The saving loader replaces any loading one. onDestroy leaves it running while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

	    // just try to save
		try {
			loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	// broadcast a saved playlist 
	    	broadcastPlaylistSaved(filename);
	    	// This return skips the error reporting below, which is reached only after an
	    	// IOException.
	    	return;
	    } catch (IOException e) {
	    	e.printStackTrace();
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
    }
    
	/**
	 * Sets the status of the playlist tasks and saves it to the shared preferences.
	 * @param status the new status of the playlist.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is written first because broadcastError sends this field, not the stored
		// preference.
		this.status  = status;
		saveStatusPref(SHARED_PREFERENCE_STATUS_KEY, status);
	}
	
	
	/**
	 * Broadcasts that a playlist was saved into a file.
	 * @param filename the filename the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	
	/**
	 * Saves the playlist status to SharedPreferences.
	 * @param key the key to be saved to SharedPreferences.
	 * @param value the value to be saved to SharedPreferences.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		// edit the shared preferences program settings
		SharedPreferences preferences = getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes before returning, so readStatus sees the value at once. All calls
				// come from the worker thread, so the UI does not wait on it.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an error that occurred during a playlist task, together with the current status.
	 * @param filename the filename of the playlist which had an error, or null.
	 * @param playlistId the id of the playlist that had an error, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before broadcastError, or the old status is sent.
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        // Null arguments leave their extras out entirely rather than sending null values.
        if (filename != null) {
        	broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(broadcast);
	}

	
}
