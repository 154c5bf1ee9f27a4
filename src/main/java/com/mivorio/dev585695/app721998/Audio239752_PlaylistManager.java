package com.mivorio.dev585695.app721998;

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

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding and saving in a background thread.
 */
public class Audio239752_PlaylistManager extends IntentService 
{	
	/* Intent actions and extras */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev585695.app721998.";
    /**
     * These actions are private, so only code in this class can build intents for them;
     * createLoadIntent builds the LOAD intent.
     */
    private static final String ACTION_LOAD   = PACKAGE_PREFIX + "Audio239752.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "Audio239752.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = PACKAGE_PREFIX + "Audio239752.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "Audio239752.PlaylistManager.action.CANCEL";

    /**
     * The filename extra is used on requests and is also echoed back in broadcasts so receivers
     * can match a reply to its request.
     */
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    /* Broadcast actions */
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_PREFIX + "Audio239752.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_ERROR            = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
    /* Shared preference keys */
	final static private String PREFS_NAME = "com.mivorio.dev585695.app721998.Audio239752.PlaylistManager";
	final static private String KEY_STATUS = "STATUS";
	    

	/** 
	 * Returns the prefix used by the actions of this playlist manager.
	 * @return The action prefix
	 */
    public static String getActionPrefix()
    {
    	// Both the request actions and the broadcast actions start with this string, e.g.
    	// "...Audio239752.PlaylistManager.action.LOAD" and
    	// "...Audio239752.PlaylistManager.broadcast.ERROR".
    	return PACKAGE_PREFIX + "Audio239752.PlaylistManager.";
    }
    
	// Keep track of the current playlist
	private static Playlist currentPlaylist;    
	/**
	 * This field is static, so it outlives any one service instance. Load and expand write it;
	 * expand and save read it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    

    /**
     * Create a new Intent service instance
     */
    public Audio239752_PlaylistManager() 
    {
        super("Audio239752_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
    	// Call the parent first
    	super.onCreate();
    	
    	// Get the local broadcast manager used to send messages to activities
    	broadcastManager = LocalBroadcastManager.getInstance(this);    	
    }
    
	// Defensively cleanup loader and expander 
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A load is told to cancel.
		if (status != PlaylistManagerStatus.SAVING)
		{
			if ((loader != null) 
					&& (loader.isLoading() || loader.isSaving()))
			{
				loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
			}
		}
		
		if ((expander != null) 
				&& (expander.isStarted() || expander.isRunning()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, so a queued cancel would only be seen after the load it targets had
			// finished.
			if (ACTION_CANCEL.equals(action))
			{						
				// Set a flag to say that the user has cancelled the load or expand call
				cancelled = true;
				
				// Abort the loader and expander
				if (loader != null)
				{
					// Abort the loader
					loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
				}
				if (expander != null)
				{
					// Abort expanding
					expander.cancel();
				}

				// Stop the manager
				this.stopSelf();
			}
		}
		
        // The cancel intent is still queued, and onHandleIntent ignores it when it gets there.
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
     * Determine the desired action, then load and/or expand the playlist in a background thread.
     * Broadcast playlist loaded/expanded/saved and any errors.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {            	
            	setStatus(PlaylistManagerStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, a playlist older than one day counts as stale.
                // createLoadIntent passes 0, which turns the stale check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && ! "".equals(filename))
                {
	    			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	// Check for cancellation before checking for null, because a cancelled load
	            	// also returns null.
	            	if ( cancelled 
	            			|| ((loader != null) && loader.isCancelled())
	            			|| ((expander != null) && expander.isCancelled()) )
	            	{
	            		// Loading was cancelled
	            		setStatus(PlaylistManagerStatus.CANCELLED_LOADING);

	            		// Broadcast cancel message					
	    				broadcastError(filename, null);
	            	}
	            	else if (playlist == null)
	            	{					
	        			// The playlist could not be loaded, so broadcast an appropriate message
	            		final Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status set by loadPlaylist (for example STALE or NOT_FOUND) tells
	            		// receivers why nothing was loaded.
	            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            	else 
	        		{
	    				// Broadcast new playlist so that activities can display it
	    				if (playlist != null)
	    				{
	    					final Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Set the shared playlist before broadcasting so that receivers
	    					// calling getCurrentPlaylist see the new one.
	    					currentPlaylist = playlist;
	    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);   				
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	 
	       					// Broadcast message
	    					broadcastManager.sendBroadcast(broadcastIntent);

	    				} // else - can not happen playlist is != null
	            	}
                } 
                else 
                {
                	// A null or empty filename lands here without any load being tried.
                	setStatus(PlaylistManagerStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistManagerStatus.EXPANDING);

            	// Expand tracks from the previously loaded audio playlist
            	// If it wasn't found then we have nothing to expand!
            	final Playlist placemarkerPlaylist = currentPlaylist;
            	if (placemarkerPlaylist != null)
            	{
            		final String placemarkerPlaylistId = placemarkerPlaylist.id;

            		// All four resource ids must be supplied. A missing extra leaves 0, and
            		// getStringArray throws Resources.NotFoundException for 0.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean doSave = false;
            		// A null filename passes this check. If saving was requested, savePlaylist
            		// then rejects the null and reports ERROR_SAVING.
            		if (! "".equals(filename))
            		{
            			doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
 
            		Playlist expandedPlaylist = null;
            		// A cancel that arrived before this intent ran skips the expand entirely.
            		if (cancelled)
            		{
            			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            			broadcastError(null, placemarkerPlaylist.id);
            			return;
            		}
            		else if (placemarkerPlaylist != null)
            		{
            			final Resources resources = getResources();
            			if (resources != null)
            			{
	        				// Assign the field before building so that onStartCommand and
	        				// onDestroy can cancel this builder partway through.
	        				expander = new Playlist.PlaylistBuilder(placemarkerPlaylist.id, placemarkerPlaylist.title);
	        				if (expander != null)
	        				{
	        					final String[] trackFiles = resources.getStringArray(filesResId);
	        					final String[] trackTitles = resources.getStringArray(titlesResId);
	        					final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
	        					final String[] trackTypes = resources.getStringArray(trackTypesResId);
	        					
	        					// Set any details placemarker playlist contains that wont be added by the expander
	        					expander.location = placemarkerPlaylist.location;
	    						expander.creator = placemarkerPlaylist.creator;
	        					expander.info = placemarkerPlaylist.info;
	        					expander.image = placemarkerPlaylist.image;
	
	        					// The four arrays are passed to addTracks in parallel.
	        					expandedPlaylist = expander
										.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
	        				}
            			}
            		}
            		
            		if ((expander != null) && expander.isCancelled())
            		{
            			// Expanding was cancelled
            			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

            			// Broadcast cancel message
            			broadcastError(null, placemarkerPlaylistId);
            		}
            		else if (expandedPlaylist != null)
					{
						// Completed Successfully 
						setStatus(PlaylistManagerStatus.EXPANDED);

    					// Pass the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast new playlist so that activities can display it
						if (expandedPlaylist != null)
	    				{
	    					final Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Set the shared playlist before broadcasting so that receivers see
	    					// the expanded version.
	    					currentPlaylist = expandedPlaylist;
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
	       					// Broadcast message
	    					broadcastManager.sendBroadcast(broadcastIntent);
	    				} // else - can not happen playlist is != null
						
	    				// The save runs after the EXPANDED broadcast, so the status then moves on
	    				// to SAVING and then to SAVED or ERROR_SAVING.
	    				if (doSave)
	    				{
	    					savePlaylist(expandedPlaylist, filename); 
	    				}
					}
					else
					{
                		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                		broadcastError(null, placemarkerPlaylistId);
					}
                }
                else
                {
            		// With no loaded playlist there is nothing to expand, so the error carries
            		// neither a filename nor an id.
            		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

            		broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistManagerStatus.SAVING);

            	// This saves whatever playlist is current. A null playlist or a missing filename
            	// ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {           	
            	// Don't need to do anything here because the action will already have been handled by onStartCommand
            }
        }
    }
    
    /**
     * Load audio playlist from file
     * @param filename Name of playlist file
     * @param maxAgeMillisecs If the playlist is older than this 
     * then treat it as stale.
     * Set to 0 to prevent stale playlist checking.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	
    	// Replace the field so that a cancel reaches this particular load.
    	loader = new Playlist.PlaylistLoader();

    	try
    	{
	    	if (loader != null)
	    	{		    		
		    	try
		    	{
		    		// The time is taken before loading so that the time spent loading is not
		    		// counted as age.
		    		final long nowMillisecs = System.currentTimeMillis();
		    		loader.load(this, filename);
		    
		    		if (! loader.isCancelled() && ! loader.hasFailed())
		    		{
		    			// Example: with a max age of 86,400,000 ms (one day), a file modified 25
		    			// hours ago has an age of 90,000,000 ms, which is STALE, and null is
		    			// returned. A negative age, meaning a modification time in the future, is
		    			// also stale.
		    			long ageMillisecs = nowMillisecs - loader.timestamp;
				    	if ((maxAgeMillisecs > 0) 
				    			&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
		    			{
		    				setStatus(PlaylistManagerStatus.STALE);

		    			}
				    	else
				    	{
			    			// Parse playlist file
			    			playlist = loader.toPlaylist(this);
                        	// Only a fresh playlist is parsed and passed to the audio service.
                        	setStatus(PlaylistManagerStatus.FRESH);
		    	    		
			    			AudioService.onPlaylistLoaded(playlist);
				    	}
		    		}
		    		else if (loader.hasFailed())
		    		{
		    			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		    		}
		    	} 
		    	catch (FileNotFoundException e) 
		    	{
		    		// Unable to find file to parse
		    		setStatus(PlaylistManagerStatus.NOT_FOUND);
		    	}    	
	    	}
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();

    		setStatus(PlaylistManagerStatus.ERROR_LOADING);
    	}

    	return playlist;
    }

    /**
     * Save the playlist to a file.
     * @param playlist Playlist to save
     * @param filename Filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename)
	{
		// Make sure playlist exists and filename is provided
    	if ((playlist != null)
    			&& (filename != null)
    			&& ! "".equals(filename))
    	{
    		// SAVING is set again here because this method is also reached from the expand path.
    		setStatus(PlaylistManagerStatus.SAVING);
    		
    		// This replaces the loader field, so a later cancel targets the save loader. onDestroy
    		// skips cancelling while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    		{
    			return;
    		}
			try 
			{
		    	loader.save(this, filename);
		    	setStatus(PlaylistManagerStatus.SAVED);
		    	
	    		broadcastSaved(filename);
				// Return here so that a successful save does not fall through to the error
				// broadcast.
				return;                	
			}
		    catch (IOException e) 
		    {
		    	e.printStackTrace();
			}
    	}

    	// If we get here then it didn't work!
    	setStatus(PlaylistManagerStatus.ERROR_SAVING);

    	broadcastError(filename, null);
	}
    
    /**
     * The status is kept in memory for broadcasts and also persisted so that other components can
     * read it through loadStatus.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
    /**
     * Save status to shared preferences via the specified key.
     * @param key Key to use when storing/retrieving the shared preference
     * @param status Value to use as the shared preference
     */
	private void saveStatus(String key, PlaylistManagerStatus status)
    {
		// We need an Editor object to make preference changes.
    	SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null)
    	{
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null)
	    	{
		    	// Set preference
		        editor.putString(key, status.name());
	
		        // Commit the edits!
		        editor.commit();
	    	}
    	}
    }


    /**
     * Get PlaylistManager status from shared preferences.
     * 
     * @return The stored status, or UNKNOWN if none is stored
     */
    static PlaylistManagerStatus loadStatus(ContextWrapper contextWrapper)
    {
    	PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    	
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((settings != null)
    			&& settings.contains(KEY_STATUS))
    	{
    		// valueOf throws if the stored name matches no constant, so renaming a
    		// PlaylistManagerStatus constant breaks a value stored earlier.
    		status = PlaylistManagerStatus.valueOf(settings.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
    	}
        
        return status;
    }
    

	// ===========================================================
    // Static helper methods
    // ===========================================================
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
        return (loadStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
	}
    static boolean isBusyLoading(ContextWrapper contextWrapper)
    {
    	PlaylistManagerStatus status = loadStatus(contextWrapper);
        // EXPANDING counts as busy for both loading and saving, because an expand can save
        // afterwards.
        return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
    }
    
	static boolean isBusySaving(ContextWrapper contextWrapper)
    {
    	PlaylistManagerStatus status = loadStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
    }
    
    /**
     * Create the generic playlist load intent for load by filename
     * @param context
     * @param filename The name of the playlist file to load
     * @return An intent that starts this service to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio239752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the stale check off, so a file of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;    	
    }
    
    private void broadcastSaved(String filename)
    {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Add playlist details
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
		// Broadcast message
    	broadcastManager.sendBroadcast(broadcastIntent);
    }        
    
    private void broadcastError(String filename, String playlistId)
    {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Add specific error message
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Don't let the fact that we don't have playlist info stop us from broadcasting
		// the fact that playlist loading/expanding/saving has stopped
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast message
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}
