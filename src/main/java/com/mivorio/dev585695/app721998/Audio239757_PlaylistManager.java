/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to in-app listeners through local broadcasts. A load reads a playlist
 * through a PlaylistLoader, checks its timestamp against a maximum age and, if it passes, keeps it
 * as the static current playlist. An expand rebuilds that current playlist from resource string
 * arrays and can then save it, while a save writes the current playlist to a named file. Every
 * status change is held in a volatile field and also committed to shared preferences, so the
 * static helpers can report progress without a reference to the service. A cancel intent acts at
 * once on the main thread by flagging the running loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239757_PlaylistManager extends IntentService {
	/**
	 * Base for both the incoming action strings and the outgoing broadcast actions, which append
	 * "broadcast." plus a name; getActionPrefix exposes it so receivers can build matching
	 * filters.
	 */
	private static String ACTION_PREFIX = "com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, so it is volatile;
	 * its name is also sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives, later load and expand
	 * intents handled by this same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev585695.app721998.Audio239757.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance; replaced after each successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

    /**
     * Hold the worker's in-flight objects so that onStartCommand and onDestroy, running on the
     * main thread, can cancel them; volatile makes the worker's assignments visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	static void setCurrentPlaylist (Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist () { return currentPlaylist;}


	public static String getActionPrefix () { return ACTION_PREFIX; }

	public Audio239757_PlaylistManager() {
		super("Audio239757_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio239757_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts any cached copy
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A save in progress is left to finish; otherwise an active loader has its store action set to
	 * cancel, and a started or running builder is cancelled.
	 */
	@Override
	public void onDestroy () {
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled; the cancel intent is still passed on and queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
				if (expander != null) expander.cancel();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to one day; createLoadIntent
				// always sets it to 0.
				final long max_cache_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, max_cache_age_millisecs);

					// Checked after the load returns, because the loader or builder may have been
					// cancelled from the main thread meanwhile; this takes priority over a
					// playlist that did load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Consider this fresh (not stale)
						if (playlist != null) {
							// Broadcast to anyone listening that it's been loaded
							final Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist (playlist);
							i.putExtra (EXTRA_FILENAME, filename);
							i.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Broadcast that the playlist was not loaded
						final Intent i = new Intent();
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// so receivers read the reason from EXTRA_STATUS.
						i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				final Playlist original = getCurrentPlaylist();

				if (original != null) {
					final String playlist_id = original.id;

					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException; all four extras are
					// effectively required.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename; for example a null filename with
					// the flag true passes here, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save_after_expanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError (null, original.id);
						return;
					} else if (original != null) {

						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the original id and title, and the metadata copied
							// below carries over, while the tracks come from the resource arrays;
							// it is stored in the field so a cancel can reach it.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] track_titles = resources.getStringArray(titles_res_id);
								final String[] track_descriptions = resources.getStringArray(descriptions_res_id);
								final String[] display_track_types_array = resources.getStringArray(track_types_res_id);

								// Rebuild the playlist with the files, titles, descriptions and track types from the app's resources
								expander.creator = original.creator;
								expander.location = original.location;
								expander.info = original.info;
								expander.image = original.image;
								playlist = expander.addTracks(files, track_titles, track_descriptions, display_track_types_array).build();
							}
						}
					}

					// Cancellation is tested before success, so a build cancelled midway is
					// reported as cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService is notified before the broadcast and before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast to anyone listening that it's been expanded
							final Intent i = new Intent();
							i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist (playlist);
							i.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}

						// The save runs on the same worker thread after the expanded broadcast, so
						// listeners get PLAYLIST_EXPANDED before the saved or error broadcast.
						if (save_after_expanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError (null, playlist_id);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// A null current playlist or a null or empty filename makes savePlaylist report
				// ERROR_SAVING with an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only for data that is loaded and fresh enough; otherwise it returns null
	 * and leaves the status naming why: failure, staleness or a missing file, while a cancel
	 * changes no status here.
	 */
	private Playlist loadPlaylist(String filename, long max_cache_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load (this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					return null;
				}

				// Because now is taken before loading, time spent loading does not count toward
				// the age. With a one-day limit (86,400,000 ms) and a timestamp two hours old, age
				// is 7,200,000 and the playlist is FRESH; a timestamp later than now gives a
				// negative age and STALE unless the limit is 0 or less.
				final long age_millisecs = now - loader.timestamp;
				if (max_cache_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_cache_age_millisecs)) {
					playlist = loader.toPlaylist(this);
					// Consider this fresh (not stale)
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService hears of loaded playlists only when they are fresh.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistManagerStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader, stored in the field so cancel and onDestroy can reach
	 * it; success sets SAVED and broadcasts it, while rejected input or an IOException falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try {
				loader.save (this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}



	/**
	 * The status is committed synchronously, so getSavedStatus called from another component right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference (String preferenceName, PlaylistManagerStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been saved; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistManagerStatus constant.
	 */
	static PlaylistManagerStatus getSavedStatus(ContextWrapper activity) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		final SharedPreferences prefs = activity.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper activity) {
		final PlaylistManagerStatus status = getSavedStatus(activity);
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Expanding counts as busy loading as well.
	 */
	static boolean isBusyLoading(ContextWrapper activity) {
		final PlaylistManagerStatus status = getSavedStatus(activity);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Also true while EXPANDING, since an expand may end with a save.
	 */
	static boolean isBusySaving(ContextWrapper activity) {
		final PlaylistManagerStatus status = getSavedStatus(activity);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra (EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The status extra lets receivers tell cancellation from failure; the filename and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		// Broadcast an error occurred
		final Intent i = new Intent();
		i.setAction(ACTION_PREFIX + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			i.putExtra (EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(i);
	}
}
