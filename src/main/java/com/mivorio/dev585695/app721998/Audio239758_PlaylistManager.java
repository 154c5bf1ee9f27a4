/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * to the rest of the app through local broadcasts. A load request reads a stored playlist and
 * keeps it only if it is new enough. An expand request rebuilds the current playlist with extra
 * tracks taken from string-array resources, and can then save it. Every step records a status both
 * in a volatile field and in shared preferences, so other components can query progress through
 * the static helpers. The current playlist lives in a static field that load and expand replace,
 * and save reads. A cancel request works through shared volatile flags that the worker thread
 * checks between steps.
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

public class Audio239758_PlaylistManager extends IntentService {



	/*
	 * IDs
	 */
    public static String getActionPrefix() {
        return "com.mivorio.dev585695.app721998.Audio239758.PlaylistManager.";
    }
	/**
	 * Action and broadcast names share the prefix above. EXTRA_FILENAME and
	 * BROADCAST_EXTRA_FILENAME hold the same string, so a filename stored under one key is read
	 * under the other.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Extra keys on outgoing broadcasts: the filename involved, the affected playlist id, and the
	 * status name at the time of sending.
	 */
	static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME";
	static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds. A value of zero or less turns the age check off, and a
	 * missing value means one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Name of the preferences file holding the persisted status
    private static final String PREFERENCES_NAME = "com.mivorio.dev585695.app721998.Audio239758.PlaylistManager";

	/**
	 * Written by the worker thread and read from onDestroy on the main thread, hence volatile. Its
	 * name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Static, so the latest loaded or expanded playlist outlives any single service instance and
	 * can be read through the accessors below.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager;

    /**
     * The loader, expander and cancelled flag are set on the main thread in onStartCommand and
     * onDestroy, and read on the worker thread. The loader is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

	public Audio239758_PlaylistManager() {
		super("Audio239758_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A loader that is still loading, or saving for a non-save status, is told to cancel. A
        // save started by a SAVING request is left to finish.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent, because it has to reach work that is
            // already running. Queued intents only run after the current one returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
                // Reads the filename under the broadcast key, which holds the same string as
                // EXTRA_FILENAME.
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is published only if the service-wide cancel flag, the loader and
					// any expander all show no cancellation. Otherwise the load is reported as
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
                                broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                } else {
                    String playlistId = existingPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Resource ids default to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// goes to savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder keeps the existing id and title. It is stored in the
							// expander field before building so onDestroy or a cancel request can
							// stop it mid-build.
							expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the playlist's metadata over so the expanded playlist
                                // differs only in its added tracks.
                                expander.creator = existingPlaylist.creator;
                                expander.image = existingPlaylist.image;
                                expander.info = existingPlaylist.info;
                                expander.location = existingPlaylist.location;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
                    // Cancellation is checked before the result, so a build cancelled partway is
                    // never published even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService is told before the broadcast goes out, and the static
						// playlist is replaced only on this success path.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers see EXPANDED first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever playlist is current. If none has been loaded yet, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
                // do nothing here
            }
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long nowTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING. A failed load
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // already aborted
                    if (loader.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the one-day default of 86,400,000 ms, a file stamped 2 hours
                    // ago has an age of 7,200,000 and is FRESH. At 25 hours it is STALE and null
                    // is returned. A timestamp in the future gives a negative age and is STALE,
                    // unless the check is turned off.
                    long ageMillisecs =  nowTimestamp - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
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

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// error report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replacing the loader field lets onDestroy and cancel requests see the save in
			// progress.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or an IOException. The success path returns before this.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so broadcastError, which reads it, reports this status. Persisting it
	 * lets readStatus answer from any component.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences settingsData = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settingsData != null) {
			SharedPreferences.Editor settingsEditor = settingsData.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored value is current
				// before the next step runs.
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper cw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences settingsData = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settingsData != null) {
			if (settingsData.contains(STATUS_KEY)) {
				status = PlaylistManagerStatus.valueOf(settingsData.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistManagerStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

	/**
	 * A max age of 0 turns the age check off, so a load started through this intent accepts a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio239758_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Filename and playlist id are added only when they are non-null, so receivers should check
     * for each extra. The status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String STATUS_KEY = "STATUS";

}
