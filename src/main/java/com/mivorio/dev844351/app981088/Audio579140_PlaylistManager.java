/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is… helpers. A load reads a stored playlist through Playlist.PlaylistLoader and caches it in
 * the static currentPlaylist. An expand rebuilds that cached playlist from four string-array
 * resources with Playlist.PlaylistBuilder, can save the result, and replaces the cache. A cancel
 * intent is caught in onStartCommand on the main thread, so it can reach the loader or builder
 * while a request is still running.
 */
package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579140_PlaylistManager extends IntentService
{
	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev844351.app981088.";

	public static String getActionPrefix() {
		return PACKAGE_PREFIX + "Audio579140.PlaylistManager.";
	}

	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel intent and never reset on this instance, so any load or expand it handles
	 * afterwards reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the cached playlist outlives a single service instance. Load and expand replace
	 * it; expand and save read it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	public Audio579140_PlaylistManager() {
		super("Audio579140_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so a save still in progress is not marked
		// cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning())
			playlistStore.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a loader or builder that onHandleIntent is still using on the worker thread.
			if (Audio579140_PlaylistManager.CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}	

	static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, the limit defaults to one day, 86,400,000 ms.
        		// createLoadIntent always sends 0, which turns the age check off.
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
        		
            	if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Cancellation wins over any result: even a loaded playlist is dropped and
            	// reported as CANCELLED_LOADING.
            	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
            		return;
            	} 
            	if (playlist != null) {
	            	if (playlist != null) {
	            		Intent successIntent = new  Intent();
	    				successIntent.setAction(Audio579140_PlaylistManager.PLAYLIST_LOADED_BROADCAST_ACTION);
	    				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Only a successful, uncancelled load replaces the cache that EXPAND and
	    				// SAVE read.
	    				currentPlaylist = playlist; // cache locally
	    				successIntent.putExtra(Audio579140_PlaylistManager.EXTRA_FILENAME, filename);
	    				successIntent.putExtra(Audio579140_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(successIntent);
	            	}
            	} else {
            		Intent failIntent = new  Intent();
            		failIntent.setAction(Audio579140_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
    				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            		// ERROR_LOADING, so receivers can tell why nothing was loaded.
            		failIntent.putExtra(Audio579140_PlaylistManager.EXTRA_STATUS, status.name());
            		failIntent.putExtra(Audio579140_PlaylistManager.EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(failIntent);
            	}
            	return;
			}
			if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
	        		// Each id defaults to 0 when its extra is missing. getStringArray throws
	        		// Resources.NotFoundException for an id that names no array, so callers send
	        		// all four.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving needs the flag and a filename that is not empty. A null filename
	        		// passes this check; savePlaylist then answers it with ERROR_SAVING and an
	        		// error broadcast.
	        		final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	        		if (this.cancelled) {
	        			expandedPlaylist = null;
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
					} else {
		            	if (playlist != null) {
		        			Resources res = this.getResources();
		        			if (res != null) {
			        			// The builder starts from the cached playlist's id and title and
			        			// copies its description, author, image, link and activity name,
			        			// so only the track list comes from the resources.
			        			this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			        			if (this.playlistBuilder != null) {
			        				String[] files = res.getStringArray(filesResId);
			        				String[] titles = res.getStringArray(titlesResId);
				        			String[] descriptions = res.getStringArray(descriptionsResId);
				        			String[] trackTypes = res.getStringArray(typesResId);
				        			Playlist.PlaylistBuilder builder = this.playlistBuilder;
				        			builder.description = playlist.description;
				        			builder.author = playlist.author;
				        			builder.imageUrl = playlist.imageUrl;
				        			builder.link = playlist.link;
				        			builder.activityClassName = playlist.activityClassName;
				        			expandedPlaylist = builder
				        				.addTracks(files, titles, descriptions, trackTypes)
				        				.build(); 
			                    }
		        			}
		            	}
	           		}
	
	            	// A cancel that arrives while addTracks or build is running is detected
	            	// through the builder, not through the cancelled flag.
	            	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}
					// On success the cache is replaced and PLAYLIST_EXPANDED is sent before any
					// save, so listeners see the new playlist even if saving then fails.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
		            	if (expandedPlaylist != null) {
		            		Intent successIntent = new  Intent();
		    				successIntent.setAction(Audio579140_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
		    				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = expandedPlaylist; // replace local cached version;
		    				successIntent.putExtra(Audio579140_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(successIntent);
		            	} 
		            	if (save) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
					} else if (!cancelled) {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
					}
					return;
				}
        		// Reached only when no playlist is cached, so EXPAND needs a successful LOAD or a
        		// setCurrentPlaylist call first.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached. With no cached playlist or no filename, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}	    			
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each call makes a new loader, so the status checks after it see only this load's error
		// or cancel state.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try {
	    	if (playlistStore != null) {
				// Taken before the load, so time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
	    		playlistStore.load(this, filename);
			   	if (playlistStore.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
			   	if (playlistStore.isCancelled() || playlistStore.hasError()) return playlist;
			    
				// check if cached playlist is too old/stale, if so it's only used/returned if
				// age detection was bypassed...
				
				long ageMillis = now - playlistStore.timestamp;
				// With the one-day default, a playlist stamped two hours ago has an age of
				// 7,200,000 ms and is fresh. One stamped 25 hours ago is STALE, and so is one
				// whose timestamp lies in the future and gives a negative age; both return null.
				if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
					playlist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Only a fresh playlist is built and handed to AudioService. A stale one is
					// never built.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
	    	}
				    	
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader, which becomes the store that onDestroy checks
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
	    	if (playlistStore != null) {
	    		try {
	    			playlistStore.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
					return;
	    		} catch (IOException e) {
					e.printStackTrace();
	    		}
	    	}
		}
		// Every path that does not return after a successful save ends here: a null playlist, a
		// null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//
	// Status support
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
		
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences.Editor settings = null;
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			settings = prefs.edit();
			if (settings != null) {
				settings.putString(key, status.name());
                // commit writes synchronously, so a readStatus call in another component right
                // afterwards sees the new value.
                settings.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored string that matches no
				// PlaylistStatus name.
				readStatus = PlaylistStatus.valueOf(status);
			}
		}	
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	//
	// Load
	//
	
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";

    static Intent createLoadIntent(Context context, String filename) {
    	// An explicit component intent, so only this service receives the LOAD action.
    	Intent intent = new Intent(LOAD_ACTION, null, context, Audio579140_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 or less skips the staleness check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
         return intent;
    }

	
	//
	// Save
	//
	
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

	private void broadcastSaved(String filename) {
		Intent intent = new  Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new  Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at send time, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	
	//
	// Expand
	// 
	
	static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
    //
    // Broadcasts
    //

	static final String PLAYLIST_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	
	// preferences
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Audio579140.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

}
