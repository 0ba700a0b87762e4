package com.mivorio.dev601399.app650281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Intent Service to load, expand and save playlists in a separate thread.

public class Audio175435_PlaylistManager extends IntentService {
	// Keep track of current playlist to enable re-use, eg. for saving with a new file name
	private static Playlist 							currentPlaylist;
	/**
	 * Static so it outlives each service instance. LOAD sets it, EXPAND replaces it with the
	 * expanded copy, and SAVE writes whatever it holds.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager    localBroadcastManager;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and read these,
     * while onHandleIntent() reassigns them on the worker thread.
     */
    private volatile Playlist.FileHandler 			playlistLoader;
    private volatile Playlist.Expander			playlistExpander;
    private volatile LoadStatus 						status = LoadStatus.UNKNOWN;
    private volatile boolean							cancelled = false;

	public Audio175435_PlaylistManager() {
        super("Audio175435_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // savePlaylist() reuses playlistLoader for writing, so it is left running while SAVING.
        // The expander is cancelled in every state.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                // Cancel loader, but not if saving
                playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    	return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if intent is to cancel load, expand or save
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.CANCEL".equals(action)) {
                // Handle cancel here as it may not get to onHandleIntent() if blocked
            	cancelled = true;
            	if (playlistLoader != null)
            		// Cancel loader
            		playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            	// Need event to stop service
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus( LoadStatus.LOADING );
            	// Get parameters
            	String fileName = intent.getStringExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME");
            	// The default is one day. A value of 0 or less
            	// disables the age check in loadPlaylist(), and createLoadIntent() passes 0.
            	long maxAge = intent.getLongExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// Check intent
            	if (fileName == null || "".equals(fileName)) {
            		// Error
            		setStatus( LoadStatus.ERROR_LOADING );
            		sendError( fileName, null );
            		return;
            	}
            	
            	// Load playlist
            	Playlist playlist = loadPlaylist( fileName, maxAge );
            	// If cancelled, stop building and return
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                	// Checked before the null test, so a cancelled load is reported as an ERROR
                	// broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                	setStatus( LoadStatus.CANCELLED_LOADING );
                	sendError( fileName, null );
                	return;
                }
            	
            	// Null covers a stale file, a missing file, a read error and a failed loader. The
            	// STATUS extra tells which.
            	if (playlist == null) {
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction( "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                	notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                	notLoadedIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.STATUS", status.name() );
                	notLoadedIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", fileName );
            		// send local broadcast intent
            		localBroadcastManager.sendBroadcast( notLoadedIntent );
            	} else if (playlist != null) {
            		// Save playlist as current
            		setCurrentPlaylist( playlist );

            		Intent loadedIntent = new Intent();
                	loadedIntent.setAction( "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                	loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                	loadedIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", fileName );
                	loadedIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                	
            		// send local broadcast intent
            		localBroadcastManager.sendBroadcast( loadedIntent );
            	}
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus( LoadStatus.EXPANDING );
            	
            	// Get current playlist
            	String id = null;
            	Playlist playlist = currentPlaylist;
            	Playlist expandedPlaylist = null;
	        	// Without a current playlist there is nothing to expand, and the else branch
	        	// reports ERROR_EXPANDING with a null id.
	        	if (playlist != null) {
	        		id = playlist.id;
	        		// A missing resource id extra defaults to 0, which is not a valid resource id,
	        		// so all four must be supplied.
	        		int filesResId = intent.getIntExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILES_RES_ID", 0 );
	            	int titlesResId = intent.getIntExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.TITLES_RES_ID", 0 );
	            	int descResId = intent.getIntExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
	            	int trackTypesResId = intent.getIntExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
	            	String fileName = intent.getStringExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME" );
	            	// An empty FILENAME disables saving. A missing one does not, and
	            	// savePlaylist() then rejects the null name with ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

	            	// Expand playlist
					// If cancelled, report it and don't build
	                if (cancelled) {
	                	setStatus( LoadStatus.CANCELLED_EXPANDING );
	                	sendError( null, playlist.id );
	                	return;
	                } else if (playlist != null) {
		        		Resources res = getResources();
		        		if (res != null) {
				        	// Expand titles, descriptions and track types from resources
				        	playlistExpander = new Playlist.Expander( playlist.id, playlist.name );
				        	if (playlistExpander != null) {
					        	String[] files = res.getStringArray(filesResId);
					        	String[] titles = res.getStringArray(titlesResId);
					        	String[] desc = res.getStringArray(descResId);
					        	String[] trackTypesStr = res.getStringArray(trackTypesResId);
					        	Playlist.Expander expander = playlistExpander;
					        	expander.title = playlist.title;
					        	expander.description = playlist.description;
					        	expander.author = playlist.author;
					        	expander.artworkUrl = playlist.artworkUrl;
					        	expander.ownerClassName = playlist.ownerClassName;
					        	expandedPlaylist = expander.expand( files, titles, desc, trackTypesStr ).build();
			            	}
		        		}
		        	}
	            	
	                // If cancelled, stop building and return
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	// Checked after build(), so a build cancelled midway is reported as
	                	// cancelled rather than as an expansion error.
	                	setStatus( LoadStatus.CANCELLED_EXPANDING );
	                	sendError( null, id );
	                	return;
	                }
	                
	            	if (expandedPlaylist != null) {
	            		setStatus( LoadStatus.EXPANDED );

	            		AudioService.onPlaylistExpanded( expandedPlaylist );

	            		if (expandedPlaylist != null) {
		            		Intent expandedIntent = new Intent();
		            		expandedIntent.setAction( "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		                	expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		                	
		            		// Set current playlist to the expanded playlist
		            		setCurrentPlaylist( expandedPlaylist );
		            		
		            		// Store id in intent as well
		            		expandedIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
		            		
		            		// Broadcast intent
		            		localBroadcastManager.sendBroadcast( expandedIntent );
	            		}

	            		// Save if required
		            	if (saveAfterExpanding)
		            		savePlaylist( expandedPlaylist, fileName );
	            	} else {
	            		setStatus( LoadStatus.ERROR_EXPANDING );
	            		sendError( null, id );
	            	}
            	} else {
            		setStatus( LoadStatus.ERROR_EXPANDING );
	            	sendError( null, id );
            	}
	        	
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus( LoadStatus.SAVING );
            	
            	// Save to specified file
                final String fileName = intent.getStringExtra("com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME");
                // After an EXPAND, the current playlist is the expanded copy. A null playlist or
                // an empty name ends in ERROR_SAVING.
                savePlaylist( Audio175435_PlaylistManager.getCurrentPlaylist(), fileName );
            	
            	return;
            } else if ("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.CANCEL".equals(action)) {
            	// Already handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. The loader is
     * kept in a field so CANCEL can reach it.
     */
    private Playlist loadPlaylist( String fileName, long maxAge ) {
    	// Load playlist from specified file
        playlistLoader = new Playlist.FileHandler();
    	Playlist playlist = null;
        if (playlistLoader != null) {
			try {
	            // Save current time to allow checking for out of date playlists
	            long now = System.currentTimeMillis();
	        	// Load information from the saved file
				playlistLoader.load(this, fileName);
                // If cancelled or failed, stop loading and return
                if (playlistLoader.isCancelled())
                	return null;
                if (playlistLoader.hasError()) {
                	setStatus( LoadStatus.ERROR_LOADING );
                	return null;
                }
	        	// Check if the saved file is not too old (if maxAge > 0)
	        	long age = now - playlistLoader.creationTime;
	        	// A negative age means the timestamp lies in the future, so it is also treated as
	        	// stale. Example: with maxAge 86,400,000 and a file saved 25 h ago, age is
	        	// 90,000,000, so the status is STALE and null is returned.
	        	if (maxAge > 0 && (age < 0 || age > maxAge))
	        		// Stale saved file, just return null
	        		setStatus( LoadStatus.STALE );
	        	else {
	        		// Load playlist contents
		        	playlist = playlistLoader.getPlaylist(this);
	        		setStatus( LoadStatus.FRESH );
                    // Only a fresh, fully loaded playlist is passed on.
                    AudioService.onPlaylistLoaded( playlist );
			    }
			} catch (FileNotFoundException e) {
			    // FileNotFoundException extends IOException, so it must be caught first for
			    // NOT_FOUND to be reported separately.
			    setStatus( LoadStatus.NOT_FOUND );
			} catch (IOException e) {
                e.printStackTrace();
                setStatus( LoadStatus.ERROR_LOADING );
			}
        }
        
        return playlist;
    }
    
    private void savePlaylist( Playlist playlist, String fileName ) {
    	// A null playlist or a null or empty name skips the write and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus( LoadStatus.SAVING );
        	// Save playlist information to specified file
        	try {
        		// Create loader using playlist
                playlistLoader = new Playlist.FileHandler( playlist );
                if (playlistLoader == null)
                	return;
    			// Save the file
    			playlistLoader.save(this, fileName);
    			
    			setStatus( LoadStatus.SAVED );
    			// Send status message
            	sendSaved( fileName );
                return;
    		} catch (IOException e) {
                e.printStackTrace();
    		}
    	}
		setStatus( LoadStatus.ERROR_SAVING );
		// Send status message
    	sendError( fileName, null );    	
    }
    
    /**
     * The status is persisted so other components can read it through getStatus() after this
     * instance is gone. sendError() copies the field, so set the status before calling it.
     */
    private void setStatus( LoadStatus status ) {
    	// Set status variable and save status in local preferences
    	this.status = status;
    	putStatus( "STATUS", status );
    }
    
    /**
     * Matches the action and broadcast names. The extra keys use a different prefix without the
     * Audio175435 segment.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.";
    }
    
    private void putStatus( String key, LoadStatus status ) {
		// Save the information in local application preferences
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(key, status.name());
		    	editor.commit();
	    	}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no LoadStatus
     * constant makes valueOf() throw IllegalArgumentException.
     */
    static LoadStatus getStatus( ContextWrapper context ) {
    	LoadStatus status = LoadStatus.UNKNOWN; 
    	// Load the information from local application preferences
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev601399.app650281.Audio175435.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS"))
    			status = LoadStatus.valueOf( prefs.getString("STATUS", LoadStatus.UNKNOWN.name()) );
    	}
    	return status;
    }

    /**
     * These read the persisted status. Nothing resets it when the service stops, so they report
     * the last status written.
     */
    static boolean isExpanding( ContextWrapper context ) {
    	return (getStatus( context ) == LoadStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
    	LoadStatus status = getStatus( context );
    	return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding( ContextWrapper context ) {
    	LoadStatus status = getStatus( context );
    	return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
    
    static Intent createLoadIntent( Context context, String fileName ) {
    	// Build intent to load data asynchronously from the specified file
    	Intent intent = new Intent( "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.action.LOAD", null, context, Audio175435_PlaylistManager.class );
    	// Store file name in intent
		intent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME",  fileName );
		// Allow saved playlist information to be loaded irrespective of How old it is
		intent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
    }
    
    private void sendSaved( String fileName ) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction( "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    	savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
    	savedIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", fileName );
        localBroadcastManager.sendBroadcast( savedIntent );
    	return;
    }
    
    private void sendError( String fileName, String id ) {
    	Intent statusIntent = new Intent();
    	statusIntent.setAction( "com.mivorio.dev601399.app650281.Audio175435.PlaylistManager.broadcast.ERROR" );
    	statusIntent.addCategory( Intent.CATEGORY_DEFAULT );
    	// Reports whatever status was last set, so callers set it first.
    	statusIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.STATUS", status.name() );
    	if (fileName != null)
    		statusIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.FILENAME", fileName );
    	if (id != null)
    		statusIntent.putExtra( "com.mivorio.dev601399.app650281.PlaylistManager.extra.PLAYLIST_ID", id );
        localBroadcastManager.sendBroadcast( statusIntent );
    	return;
    }

}
