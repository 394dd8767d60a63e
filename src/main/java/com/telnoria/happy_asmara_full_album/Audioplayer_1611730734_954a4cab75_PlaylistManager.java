/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static query helpers can
 * answer from any context without a service instance. The latest loaded or expanded playlist is
 * kept in a static field; save and expand requests read it, and broadcast receivers fetch it with
 * getLoadedPlaylist. Cancel intents are handled on the main thread in onStartCommand, which flags
 * the running loader or builder; the worker checks those flags after each step.
 */
package com.telnoria.happy_asmara_full_album;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1611730734_954a4cab75_PlaylistManager extends IntentService {
	/**
	 * Current stage of the request being handled; setStatus also mirrors it to preferences, and
	 * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives one service instance; the load and expand broadcasts set it, and the
	 * save and expand requests read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread runs load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent, and checked by the worker between steps of a load or expand.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1611730734_954a4cab75_PlaylistManager() {
		super("Audioplayer_1611730734_954a4cab75_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is
	 * loaded however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String path) {
		Intent i = new Intent(ctx, Audioplayer_1611730734_954a4cab75_PlaylistManager.class);
		i.setAction(ACTION_LOAD);
		i.putExtra(EXTRA_FILENAME, path);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancel, failure, staleness or an I/O error; in these cases the status shows
	 * why, except on cancel or failure, where it stays as the caller set it.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so the age is measured from when the request
			// began.
			long now = System.currentTimeMillis();
			loader.load(this, path);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			long age = now-loader.savedTimeMillis;
			// Example: with the one-day default of 86400000 ms, a file saved two days ago has age
			// 172800000, which exceeds the limit and gives STALE. A negative age, meaning a saved
			// time in the future, is also treated as stale.
			if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the loaded broadcast goes out.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Static and based on SharedPreferences, so any component can read the status last written by
	 * the service, even after the service has stopped.
	 */
	static 	PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREF_STATUS)) {
			String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}
	
    /**
     * Centralized place to offer action messages that parties are allowed to listen in to from outside the service.
     * @return action messages that parties are allowed to listen to.
     */
    public static String getActionPrefix() {return PREFS_NAME + ".";}
    
    /**
     * Also used as the prefix for the action and broadcast names below, and returned with a dot by
     * getActionPrefix.
     */
    private static final String PREFS_NAME = "com.telnoria.happy_asmara_full_album." + "Audioplayer_1611730734_954a4cab75" + "." + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String ACTION_BASE = PREFS_NAME + ".action.";
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String BROADCAST_BASE = PREFS_NAME + ".broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.telnoria.happy_asmara_full_album.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    static void setLoadedPlaylist(Playlist pl) {
    	loadedPlaylist = pl;
    }

	/**
	 * Any null or empty argument ends in ERROR_SAVING and an error broadcast without touching
	 * storage; otherwise SAVING is recorded first, so onDestroy will not cancel the loader while
	 * it writes.
	 */
	private void savePlaylist(Playlist pl, String path) {
		if (pl==null || path==null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		boolean errorSaving = false;
		try {
			loader.save(this, path);
		} catch (IOException e) {
			e.printStackTrace();
			errorSaving = true;
		}

		if (errorSaving) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
		else {
        	setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(path);
		}
	}

	/**
	 * Every status change goes to preferences right away, so the static isXxx helpers see it
	 * during the request.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(PREF_STATUS, status);
	}

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the stored value is current before any
	 * broadcast that follows.
	 */
	private void saveStatus(String prefName, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit!=null) {
				edit.putString(prefName, val.name());
				edit.commit();
			}
		}
	}

	@Override
  	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
  	}
  	
	@Override
    public void onDestroy() {
		// A loader that is saving is left running so the write is not cut short; a load in
		// progress and any expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to one day in milliseconds.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000);
				if (path==null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				Playlist playlist = loadPlaylist(path, maxAgeMillis);
				// A cancel may come in while loadPlaylist is blocked, so this check runs after it
				// returns and reports CANCELLED_LOADING instead of a result.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}
				// A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or a failed loader
				// with LOADING still set; the status name is sent so receivers can tell these
				// apart.
				if (playlist==null) {
					Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_STATUS, status.name());
					statusIntent.putExtra(EXTRA_FILENAME, path);
			        broadcastManager.sendBroadcast(statusIntent);
				}
				else {
					broadcastPlaylistLoaded(path, playlist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist prevPlaylist = loadedPlaylist;
				if (prevPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String existingPlaylistId = prevPlaylist.id;
				final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savePlaylistToFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null path with the flag set still leads to
				// savePlaylist, which records ERROR_SAVING for it.
				boolean savePlaylistAfterExpanding = (!"".equals(savePlaylistToFilePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				// A one-pass loop, so break can leave early and still reach the cancel and result
				// checks below.
				do {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
						break;
					}
					android.content.res.Resources resources = getResources();
					if (resources==null) { 
						break;
					}
					// The builder gets the previous id, title, items, current item, position and
					// mode, so the expanded playlist keeps the same identity and playback place,
					// and addTracks adds the new resource-array tracks.
					expander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.title);
			        String[] files = resources.getStringArray(filesResourceID);
			        String[] titles = resources.getStringArray(titlesResourceID);
			        String[] descriptions = resources.getStringArray(descriptionsResourceID);
			        String[] trackTypes = resources.getStringArray(trackTypesResourceID);
			        expander.items = prevPlaylist.items; 
			        expander.currentItem = prevPlaylist.currentItem;
			        expander.position = prevPlaylist.position;
			        expander.mode = prevPlaylist.mode;
			        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				} while (false);
				// This catches a cancel from onStartCommand that came in while addTracks or build
				// was running.
				if (expander!=null && (expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}
				if (newPlaylist!=null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist, existingPlaylistId);
					// The save runs only after the expanded broadcast, on the same worker thread,
					// so the playlist can be used before it is written.
					if (savePlaylistAfterExpanding) {
						savePlaylist(newPlaylist, savePlaylistToFilePath);
					}
				}
				else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever was last loaded or expanded; if nothing has been, savePlaylist
				// reports ERROR_SAVING.
				Playlist pl = loadedPlaylist;
				String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, path);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private void broadcastPlaylistLoaded(String path, Playlist loadedPlaylist) {
		if (loadedPlaylist!=null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The static field is set before the broadcast, so receivers calling getLoadedPlaylist
	        // get this playlist.
	        Audioplayer_1611730734_954a4cab75_PlaylistManager.loadedPlaylist = loadedPlaylist;
	        intent.putExtra(EXTRA_FILENAME, path);
	        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private void broadcastPlaylistExpanded(Playlist newPlaylist, String existingPlaylistId) {
		if (newPlaylist!=null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Replaces the loaded playlist before the broadcast, so a later save request writes
	        // the expanded version.
	        Audioplayer_1611730734_954a4cab75_PlaylistManager.loadedPlaylist = newPlaylist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	/**
	 * Sends the current status, so callers must call setStatus before this; the path and the
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String path, String existingPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path!=null) intent.putExtra(EXTRA_FILENAME, path);
        if (existingPlaylistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// Cancel requests are handled here so they reach a request that is still being processed.
	@Override
  	public int onStartCommand(Intent intent, int flags, int startId) {
  		if (intent!=null) {
  	  		String action = intent.getAction();
  	  		if (ACTION_CANCEL.equals(action)) {
  	  			// The flag lets the worker stop between steps; changing the loader state and
  	  			// cancelling the expander stop work already in progress.
  	  			cancelled = true;
  				if (loader!=null) {
  					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
  				}
  				if (expander!=null) {
  					expander.cancel();
  				}
  	  			// Asks the service to stop; onDestroy then cancels whatever loader or expander is
  	  			// still pending or running, unless a save is underway.
  	  			stopSelf();
  	  		}
  		}
		return super.onStartCommand(intent, flags, startId);
  	}
}
