/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and keeps the latest result in the static currentPlaylist. LOAD reads a file through
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from the current one plus
 * string-array resources through PlaylistBuilder. SAVE writes the current playlist to a file. Each
 * status change is stored both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static helpers, and results go out as local broadcasts
 * carrying status, filename and playlist id. CANCEL is handled at once in onStartCommand on the
 * main thread, and onHandleIntent checks the flags afterwards.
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

import com.mivorio.dev585695.app721998.Playlist.PlaylistBuilder;
import com.mivorio.dev585695.app721998.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239751_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key "STATUS";
	 * getStatus reads it from any ContextWrapper.
	 */
	private static final String PREFERENCES = "com.mivorio.dev585695.app721998.Audio239751.PlaylistManager";
	
	/**
	 * Static, so it is kept across service instances while the process lives: LOAD and EXPAND
	 * store their results here, and EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loader of the current load or save; volatile because onStartCommand and onDestroy on the
	 * main thread set its storeAction while the worker thread uses it.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Builder of the current expansion; volatile for the same reason, since CANCEL and onDestroy
	 * cancel it from the main thread.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last value given to setStatus; the broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	public Audio239751_PlaylistManager() {
		super(Audio239751_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Set playlist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Get playlist
	 * @return Playlist object or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Define broadcastManager once to be able to notify caller
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading or saving is told to cancel unless the status is SAVING, so a
		// save under way is left to finish; the builder is cancelled if started or running.
		if (status != PlaylistManagerStatus.SAVING)
			if (loader != null)
				if (loader.isLoading() || loader.isSaving())
					loader.storeAction = PlaylistLoader.StoreAction.CANCEL;
		if (expander != null)
			if (expander.isStarted() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect even while the worker is busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.storeAction = PlaylistLoader.StoreAction.CANCEL;

				if (expander != null)
					expander.cancel();

				// Abort even if started
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here and later reaches onHandleIntent, whose CANCEL
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0 or less turns off the age check in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			final Playlist playlist;
			
			// A missing or empty filename fails at once with ERROR_LOADING before any loader is
			// made.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Returns null unless the status ends as FRESH; otherwise the status is STALE,
			// NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader was cancelled.
			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Each of the three cancel checks sets CANCELLED_LOADING and sends ACTION_ERROR with
			// the filename only.
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (loader != null && loader.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// On success the playlist is stored as currentPlaylist and the broadcast carries its
			// filename and id.
			if (playlist != null) {
				// Notify caller that playlist is loaded
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}

			// Notify caller that playlist is not loaded
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			
			// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with
			// none it fails with ERROR_EXPANDING and an error broadcast carrying neither filename
			// nor id.
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;

			final String originalPlaylistId;
			final Resources res;
			final int fileArrayId;
			final int titleArrayId;
			final int descriptionArrayId;
			final int trackTypeArrayId;
			final String filename;
			final boolean saveAfterExpanding;
	
			if (playlist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			originalPlaylistId = playlist.id;

			// Try to expand array of entries
			fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs the flag and a filename other than the empty string; a
			// null filename passes this test and is then rejected by savePlaylist, which reports
			// ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// The conditions below assign res and expander as they go; the builder is created with
			// the source playlist's id and title.
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null)
				expandedPlaylist = null;
			else if ((res = getResources()) == null)
				expandedPlaylist = null;
			else if ((expander = new PlaylistBuilder(playlist.id, playlist.title)) == null)
				expandedPlaylist = null;
			else {
				final String[] fileArray;
				final String[] titleArray;
				final String[] descriptionArray;
				final String[] trackTypeArray;

				fileArray = res.getStringArray(fileArrayId);
				titleArray = res.getStringArray(titleArrayId);
				descriptionArray = res.getStringArray(descriptionArrayId);
				trackTypeArray = res.getStringArray(trackTypeArrayId);

				// The expander is given the source playlist's creator, location, info and image.
				expander.creator = playlist.creator;
				expander.location = playlist.location;
				expander.info = playlist.info;
				expander.image = playlist.image;

				// addTracks takes the arrays in the order files, titles, descriptions, track
				// types, and build returns the expanded playlist.
				expandedPlaylist = expander.addTracks(fileArray, titleArray, descriptionArray,
						trackTypeArray).build();
			}

			// The builder may have been cancelled by CANCEL or onDestroy while it ran; the error
			// carries the id captured before expanding.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistManagerStatus.EXPANDED);
				
				// AudioService is told first, then the playlist replaces currentPlaylist and is
				// announced; the optional save runs last and reports SAVED or ERROR_SAVING through
				// its own broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Notify caller that playlist is expanded
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
				
				return;
			}

			// Reached when build returns null or a test in the chain above gave null.
			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);

			final String filename;
			final Playlist playlistToSave;

			// SAVE writes whatever currentPlaylist holds; savePlaylist deals with a null playlist
			// or filename.
			playlistToSave = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns a Playlist only when the loader neither cancelled nor failed and the file is recent
	 * enough; otherwise it returns null and the status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new PlaylistLoader();

		if (loader != null)
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long currentTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = currentTimeMillisecs - loader.timestamp;

					// With maxAgeMillisecs 86,400,000 (one day) and a timestamp 90,000,000 ms old,
					// the age exceeds the limit and the status becomes STALE; a timestamp in the
					// future gives a negative age and is stale too.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistManagerStatus.STALE);
					else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);

						// AudioService is notified on the worker thread, before the caller's
						// broadcast is sent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		
		return loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ACTION_ERROR broadcast with the filename; success sets SAVED and sends
	 * ACTION_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			
			// Replacing the loader field means that CANCEL and onDestroy now act on this saver.
			loader = new PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set status
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	/**
	 * Persist status
	 */
	private void persistStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Get status
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences settings;
		String statusText;

		settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS")) {
				statusText = settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
				status = PlaylistManagerStatus.valueOf(statusText);
			}

		return status;
	}

	/**
	 * Is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Create intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio239751_PlaylistManager.ACTION_LOAD, null, context,
				Audio239751_PlaylistManager.class);
		intent.putExtra(Audio239751_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio239751_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/****************************************************************************
	 * Events
	 */

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when not null, so receivers must expect either to be
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/****************************************************************************
	 * Misc
	 */
	public static String getPrefix() {
		return "com.mivorio.dev585695.app721998.Audio239751.PlaylistManager.";
	}

	/**
	 * Status of loading
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS";

	/**
	 * Action to load list
	 */
	public static final String ACTION_LOAD = Audio239751_PlaylistManager.getPrefix()
			+ "action.LOAD";

	/**
	 * Action to save list
	 */
	public static final String ACTION_SAVE = Audio239751_PlaylistManager.getPrefix()
			+ "action.SAVE";

	/**
	 * Action to expand list
	 */
	public static final String ACTION_EXPAND = Audio239751_PlaylistManager.getPrefix()
			+ "action.EXPAND";

	/**
	 * Action to cancel processing
	 */
	public static final String ACTION_CANCEL = Audio239751_PlaylistManager.getPrefix()
			+ "action.CANCEL";

	/**
	 * Filename to load or save
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME";

	/**
	 * ID of playlist
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age of file
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of file, title, description and so on
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The other three string-array resource ids; each is read with a default of 0.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean extra, default false; it applies only when the filename is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with it
	 * in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = Audio239751_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = Audio239751_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = Audio239751_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = Audio239751_PlaylistManager.getPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS and, when known, the filename and playlist id.
	 */
	public static final String ACTION_ERROR = Audio239751_PlaylistManager.getPrefix()
			+ "broadcast.ERROR";

}
