/*
 * Loads, expands and saves playlists one intent at a time on the worker thread of an
 * IntentService, reporting each outcome through local broadcasts and recording a status string in
 * private SharedPreferences. Callers start it with action intents (createLoadIntent builds a load
 * one), and onHandleIntent dispatches load, expand or save, while onStartCommand reacts to cancel
 * on the main thread before the intent is queued. A static currentPlaylist is set after a
 * successful load or expand and is read by later expand and save requests. The volatile loader and
 * builder fields let the cancel path and onDestroy reach whichever task is running.
 */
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

public class Audio239756_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev585695.app721998.Audio239756.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev585695.app721998.PlaylistManager.extra.";
	/**
	 * Broadcast actions are built on the action prefix, so the error broadcast, for example, is
	 * ACTION_PREFIX followed by "broadcast.ERROR".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// When this task completes or throws an exception/error we broadcast the
	// outcome with one of these actions.
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Private preferences file holding only the last status, so other components can query it
	 * through the static getStatus helpers without a service instance.
	 */
	private static final String PREFS_FILE_NAME = "com.mivorio.dev585695.app721998.Audio239756.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";

	// Parameters for load
	public static final String PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Playlists older than this many milliseconds are considered stale
	public static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Parameters for expand
	public static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Each of these four extras is a string-array resource id used by expand and defaults to 0
	 * when absent, so all four must be supplied for getStringArray to find the arrays.
	 */
	public static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the FILENAME extra is not the empty string; savePlaylist then also
	 * rejects a null name.
	 */
	public static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String RETURN_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String RETURN_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Same extra key as PARAM_FILENAME, so a result intent names the file under the key the
	 * request used.
	 */
	public static final String RETURN_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	// Holds the current playlist, shared through the static accessors below.
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Running tasks, kept so they can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by the cancel action and never cleared, so once set it makes every later load or
	 * expand handled by this instance report a cancel.
	 */
	private volatile boolean cancelled;

	public Audio239756_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio239756_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that every broadcast helper has a manager before onHandleIntent first
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A SAVING status leaves the loader running so a save in progress completes, while any builder
	 * is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Cancel a load unless we're saving; the loader also performs saves,
		// which are not cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isSaving() || loader.isLoading())) {
				loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
			}
		}
		if (builder != null && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a task that
	 * onHandleIntent is still running; super still queues the intent, and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent
						.getStringExtra(PARAM_FILENAME);
				// Without the extra a playlist older than one day is stale; createLoadIntent
				// passes 0 instead, which turns the age check off.
				long maxAgeMilliSecs = intent
						.getLongExtra(PARAM_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load returns because a cancel can arrive mid-load; a
					// cancelled builder left by an earlier expand also counts here.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// No error but we didn't load anything
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(RETURN_STATUS, status.name());
						broadcast.putExtra(RETURN_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the expand keeps working on one playlist even if the
				// static field changes meanwhile.
				Playlist collapsedPlaylist = currentPlaylist;
				if (collapsedPlaylist != null) {
					String collapsedPlaylistId = collapsedPlaylist.id;
					int filesResId = intent
							.getIntExtra(PARAM_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(PARAM_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(PARAM_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(PARAM_TRACK_TYPES_RES_ID,
									0);
					String saveFileName = intent.getStringExtra(PARAM_FILENAME);
					// A null name passes this test, so with the flag set savePlaylist runs and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!"".equals(saveFileName)) && 
							intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					// A cancel received before building ends the request early with the collapsed
					// playlist's id.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					} else if (collapsedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while it runs.
							builder = new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.title);
							if (builder != null) {
								// Load the lists from resources
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder playlistBuilder = builder;
								// The expanded playlist keeps the collapsed playlist's image,
								// location, info and creator; only the tracks come from resources.
								playlistBuilder.image = collapsedPlaylist.image;
								playlistBuilder.location = collapsedPlaylist.location;
								playlistBuilder.info = collapsedPlaylist.info;
								playlistBuilder.creator = collapsedPlaylist.creator;
								
								// Run the actual expand task
								playlist = playlistBuilder.addTracks(
										filenames, 
										titles,
										descriptions, 
										trackTypes)
										.build();
							}
						}
					}
					// A cancelled builder wins over any playlist it produced, so a late cancel
					// still reports CANCELLED_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// AudioService is told before the broadcast, and
							// broadcastPlaylistExpanded makes this the current playlist, so a
							// later save action writes the expanded version.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFileName);
							}
						} else {
							// Reached when resources were unavailable or build returned null.
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, collapsedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}  else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first stops onDestroy from cancelling the loader that
				// savePlaylist creates.
				setStatus(PlaylistManagerStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel is handled by onStartCommand.
			}
		}
	}
		
	/**
	 * Returns a playlist only when it loaded and is fresh enough; otherwise the status records
	 * why, and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000, fresh under
					// the one-day default; a timestamp later than now gives a negative age, which
					// is stale unless the limit is 0 or less.
					long sourceAge = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0
							|| (sourceAge >= 0 && sourceAge <= maxAgeMilliSecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass and needs its own NOT_FOUND
				// status.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist so the cancel path can reach the
	 * save; a null playlist or empty name falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the shared error reporting below, which handles both
				// rejected input and a failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistManagerStatus status) {
		// The field feeds the broadcasts and onDestroy, while the preference copy serves the
		// static queries.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because setStatus is
				// called from the worker thread.
				editor.commit();
			}
		}
	}

	// Reads the last status stored in the preferences.
	static PlaylistManagerStatus getStatus(ContextWrapper ctx) {
		// Stays UNKNOWN when nothing was stored yet; stored values come from putStatus as enum
		// names, which valueOf maps back.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistManagerStatus.valueOf(prefs.getString(KEY_STATUS, 
					PlaylistManagerStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistManagerStatus status = getStatus(ctx);
		// EXPANDING also counts as loading.
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistManagerStatus status = getStatus(ctx);
		// Also true during EXPANDING, since an expand can end with a save.
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio239756_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Publishing the loaded playlist here is what lets later expand and save requests act
			// on it.
			currentPlaylist = playlist;
			intent.putExtra(RETURN_FILENAME, filename);				
			intent.putExtra(RETURN_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(RETURN_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(RETURN_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell a cancel from a failure and see which
		// step failed; filename and id are added only when known.
		intent.putExtra(RETURN_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(RETURN_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(RETURN_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
