/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader and accepts it only if it is young enough; the accepted list becomes the
 * static current playlist. An expand builds a fuller playlist from the current one plus four
 * string-array resources, then may save it. A save writes the current playlist to a named file.
 * Each step records its status in a volatile field and in shared preferences, so other components
 * can read the last status through the static helpers. A cancel intent acts at once on the main
 * thread in onStartCommand, setting flags and cancel requests that the worker checks after it
 * loads or expands.
 */
package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239755_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the last status, so the status outlives this service
	 * instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Each ACTION and BROADCAST name begins with the string that getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	
	/**
	 * Default maximum age when a load intent has no age extra: 24 × 60 × 60 × 1000 = 86,400,000
	 * ms.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	// A maximum age of zero or less means the stored playlist never goes stale.
	private static final long IGNORE_MAX_AGE = 0L;
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; the main thread sets its storeAction to CANCEL to stop it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Kept in a field only so that onStartCommand and onDestroy can cancel an expansion that is
	 * running.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances; the loaded and expanded broadcast helpers
	 * replace it, and expand reads it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio239755_PlaylistManager() 
	{
		super( "Audio239755_PlaylistManager" );
	}
	
	static void setCurrentPlaylist( Playlist newList )
	{
		currentPlaylist = newList;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A store that is loading or saving is told to cancel, except while status is SAVING, so a
		// save in progress is left to finish.
		if ( status != PlaylistManagerStatus.SAVING && playlistStore != null && ( playlistStore.isSaving() ||	playlistStore.isLoading() ) )
			playlistStore.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
		
		if ( playlistBuilder != null && ( playlistBuilder.isStarted() || playlistBuilder.isRunning() ) )
			playlistBuilder.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel can act on
	 * work already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if ( playlistStore != null )
					playlistStore.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
				
				if ( playlistBuilder != null )
					playlistBuilder.cancel();
				
				// Call stopSelf() so the IntentService stops as soon as possible.
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistManagerStatus.LOADING );
				
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The age extra is optional; createLoadIntent passes 0, which turns the age check
				// off.
				final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY );
				
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistManagerStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				final Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
				
				// Checked after the load returns, because a cancel from onStartCommand can arrive
				// while loadPlaylist is blocked.
				if ( cancelled || playlistStore != null && playlistStore.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled() )
				{
					setStatus( PlaylistManagerStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				// A non-null result means loadPlaylist already set FRESH and notified
				// AudioService.
				if ( playlist != null )
				{
					// Broadcast a local intent indicating load success.
					if ( playlist != null )
						broadcastPlaylistLoaded( filename, playlist );
					
					return;
				}
				
				// Broadcast a local intent indicating failure.
				final Intent loadFailedIntent = new Intent();
				loadFailedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				loadFailedIntent.addCategory( CATEGORY_DEFAULT );
				// status holds the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				loadFailedIntent.putExtra( EXTRA_STATUS, status.name() );
				loadFailedIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( loadFailedIntent );
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistManagerStatus.EXPANDING );
				
				// Copied to a local so that a later change to the static field cannot swap the
				// list part way through.
				final Playlist rawPlaylist = currentPlaylist;
				
				if ( rawPlaylist == null )
				{
					setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				
				final String rawPlaylistId = rawPlaylist.id;
				
				// The caller must supply all four ids; the default 0 is never a valid resource id,
				// so getStringArray would throw.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// An empty name turns saving off; a null name still passes here, and savePlaylist
				// then reports ERROR_SAVING. Example: filename "" with the flag true gives no
				// save; null with the flag true gives an ERROR_SAVING broadcast.
				final boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				
				Playlist expandedPlaylist = null;
				
				if ( cancelled )
				{
					setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
					broadcastError( null, rawPlaylistId );
					return;
				}
				else if ( rawPlaylist != null )
				{
					final Resources res = getResources();
					
					if ( res != null )
					{
						// Assigned before the tracks are added so that a cancel can reach the
						// builder while it works.
						playlistBuilder = new Playlist.PlaylistBuilder( rawPlaylist.id, rawPlaylist.title );
						
						if ( playlistBuilder != null )
						{
							final String[] filenames = res.getStringArray( filesResId );
							final String[] trackTitles = res.getStringArray( titlesResId );
							final String[] trackDescriptions = res.getStringArray( descriptionsResId );
							final String[] trackTypes = res.getStringArray( trackTypesResId );
							
							final Playlist.PlaylistBuilder builder = playlistBuilder;
							// The expanded list keeps the raw list's location, info, image and creator; only
							// the tracks come from resources.
							builder.location = rawPlaylist.location;
							builder.info = rawPlaylist.info;
							builder.image = rawPlaylist.image;
							builder.creator = rawPlaylist.creator;
							expandedPlaylist = builder
								.addTracks( filenames, trackTitles, trackDescriptions, trackTypes )
								.build();
						}
					}
				}
				
				// The builder may have been cancelled during addTracks or build, even if a list
				// came back.
				if ( playlistBuilder != null && playlistBuilder.isCancelled() )
				{
					setStatus( PlaylistManagerStatus.CANCELLED_EXPANDING );
					broadcastError( null, rawPlaylistId );
					return;
				}
				
				if ( expandedPlaylist != null )
				{
					// Order matters: status first, then AudioService, then the broadcast, which
					// also makes the new list current, and only then the optional save, which
					// moves status on to SAVING and SAVED.
					setStatus( PlaylistManagerStatus.EXPANDED );
					AudioService.onPlaylistExpanded( expandedPlaylist );
					broadcastPlaylistExpanded( expandedPlaylist );
					
					if ( saveAfterExpanding )
					{
						savePlaylist( expandedPlaylist, filename );
					}
				}
				else
				{
					setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
					broadcastError( null, rawPlaylistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// With status set to SAVING before the store exists, onDestroy will not cancel
				// this save.
				setStatus( PlaylistManagerStatus.SAVING );

				// Save the current playlist.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null current playlist or a missing name makes savePlaylist report ERROR_SAVING
				// instead of writing.
				savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the stored copy is
	 * fresh. Otherwise it returns null, and status holds STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		Playlist loadedPlaylist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if ( playlistStore != null )
		{
			try
			{
				// Taken before the load, so the time the load takes does not count toward the
				// playlist's age.
				final long currentTimeMilliseconds = System.currentTimeMillis();
				playlistStore.load( this, filename );
			
				if ( ! playlistStore.isCancelled() && ! playlistStore.hasFailed() )
				{
					// Example: now 100,000,000 and timestamp 20,000,000 give an age of 80,000,000,
					// which is fresh under the one-day default but STALE with a maximum of
					// 60,000,000. A timestamp later than now gives a negative age, which is stale
					// unless the maximum is 0 or less.
					final long playlistAge = currentTimeMilliseconds - playlistStore.timestamp;
					
					// Check if the stored playlist is older than the maximum desired age.
					if ( maxAgeMilliseconds <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMilliseconds )
					{
						// A fresh playlist was found.
						loadedPlaylist = playlistStore.toPlaylist( this );
						setStatus( PlaylistManagerStatus.FRESH );
						AudioService.onPlaylistLoaded( loadedPlaylist );
					}
					else
					{
						setStatus( PlaylistManagerStatus.STALE );
					}
				}
				else if ( playlistStore.hasFailed() )
				{
					// A cancel without a failure sets no status here, so status stays LOADING and
					// the caller's cancel check turns it into CANCELLED_LOADING.
					setStatus( PlaylistManagerStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException notFound )
			{
				// Caught before the IOException handler because FileNotFoundException is its
				// subclass; a missing file is reported as NOT_FOUND, not as an error.
				setStatus( PlaylistManagerStatus.NOT_FOUND );
			}
			catch ( IOException ioException )
			{
				ioException.printStackTrace();
				setStatus( PlaylistManagerStatus.ERROR_LOADING );
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Sends exactly one broadcast: saved on success, or an error carrying ERROR_SAVING when input
	 * is missing or the write throws.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistManagerStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistManagerStatus.SAVING );
		
		// Held in the field so that a cancel from the main thread can reach this store.
		playlistStore = new Playlist.PlaylistLoader( playlist );

		if ( playlistStore == null )
			return;
		
		try
		{
			playlistStore.save( this, filename );
			setStatus( PlaylistManagerStatus.SAVED );
			broadcastPlaylistSaved( filename );
		}
		catch ( IOException ioException )
		{
			ioException.printStackTrace();
			setStatus( PlaylistManagerStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * The field serves this instance, and the stored copy serves readers outside it, such as
	 * readStatus.
	 */
	private void setStatus( PlaylistManagerStatus newStatus )
	{
		status = newStatus;
		storeStatusValue( KEY_STATUS, newStatus );
	}
	
	private void storeStatusValue( String key, PlaylistManagerStatus value )
	{
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, value.name() );
				// commit writes synchronously, so the new status is persisted before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored. valueOf needs a constant name, which
	 * storeStatusValue provides by writing name().
	 */
	static PlaylistManagerStatus readStatus( ContextWrapper context )
	{
		PlaylistManagerStatus ret = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		
		if ( prefs != null && prefs.contains( KEY_STATUS ) )
			ret = PlaylistManagerStatus.valueOf( prefs.getString( KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name() ) );
		
		return ret;
	}
	
	/**
	 * Reads the stored status, so the answer reflects the last status written, even after the
	 * service has stopped.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		final PlaylistManagerStatus status = readStatus( context );
		
		return status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		final PlaylistManagerStatus status = readStatus( context );
		
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		final PlaylistManagerStatus status = readStatus( context );
		
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 makes the load accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audio239755_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, IGNORE_MAX_AGE );
		
		return intent;
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction( BROADCAST_PLAYLIST_SAVED) ;
		playlistSavedIntent.addCategory( CATEGORY_DEFAULT );
		
		playlistSavedIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( playlistSavedIntent );
	}
	
	private void broadcastPlaylistExpanded( Playlist playlist )
	{
		final Intent expandedIntent = new Intent();
		expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED) ;
		expandedIntent.addCategory( CATEGORY_DEFAULT );
		
		// Set before sending so that receivers calling getCurrentPlaylist see the expanded list.
		currentPlaylist = playlist;
		expandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( expandedIntent );
	}
	
	private void broadcastPlaylistLoaded( String filename, Playlist playlist )
	{
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
		loadedIntent.addCategory( CATEGORY_DEFAULT );
		
		currentPlaylist = playlist;
		loadedIntent.putExtra( EXTRA_FILENAME, filename );
		loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( loadedIntent );
	}
	
	/**
	 * Carries the current status name so that receivers can tell, for example, CANCELLED_LOADING
	 * from ERROR_LOADING; the filename and id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction( BROADCAST_ERROR );
		errorIntent.addCategory( CATEGORY_DEFAULT );
		errorIntent.putExtra( EXTRA_STATUS, status.name() );
		
		if ( filename != null )
			errorIntent.putExtra( EXTRA_FILENAME, filename );
		
		if ( playlistId != null )
			errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		
		broadcastManager.sendBroadcast( errorIntent );
	}
	
	/**
	 * The EXTRA key names do not begin with this prefix; only the ACTION and BROADCAST names do.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev585695.app721998.Audio239755.PlaylistManager.";
	}
}
