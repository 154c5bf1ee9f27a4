/*
 * Loads, expands and saves a playlist as background work on an IntentService worker thread, and
 * reports each outcome through local broadcasts. It records its current state both in a field and
 * in private shared preferences. Successful loads and expansions are kept in a static shared
 * playlist, so a later EXPAND or SAVE intent works on whatever an earlier LOAD, EXPAND or
 * setSharedPlaylist left there. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread. It flags the loader and builder, and the worker thread checks those flags after each
 * step. Other components read the stored state through the static status helpers without binding
 * to the service.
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

public class Audio239747_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. It is written by a successful LOAD, a
     * successful EXPAND and setSharedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because it is written on the main thread in onStartCommand and read on the worker
     * thread in onHandleIntent. Only a CANCEL intent sets it, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced with a new loader for every load and every save, so cancellation always reaches the
     * most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value that setStatus stored; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistManagerStatus status;
    
    public static String getActionPrefix() {
        return "com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.";
    }
    
    /**
     * IntentService uses the name passed to super for its worker thread. Status stays UNKNOWN
     * until the first intent is handled.
     */
    public Audio239747_PlaylistManager() {
        super("Audio239747_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is delivered, so every broadcast helper can rely on this manager
        // being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A load or save still in progress is told to cancel, except when the status is SAVING.
        // This lets a save that is running, including one started after expanding, go on.
        if (this.status != PlaylistManagerStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
        }
        // The builder is cancelled only while it is started or running.
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can flag work that
        // onHandleIntent is busy with. The intent still reaches super and is queued, where its
        // branch in onHandleIntent does nothing.
        if (intent != null) {
            if ("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.storeAction = Playlist.PlaylistLoader.StoreAction.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age defaults to one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename sets ERROR_LOADING without touching the loader. The
                // error broadcast carries no filename extra when the filename is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and wins over a result, so
                    // even a playlist that loaded is dropped as CANCELLED_LOADING. The builder
                    // check also catches a cancelled builder left by an earlier EXPAND in this
                    // instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast, so a receiver
                            // calling getSharedPlaylist sees the new one. The status stays FRESH,
                            // as loadPlaylist set it.
                            Audio239747_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached on STALE, NOT_FOUND or ERROR_LOADING. STATUS tells the receiver
                        // which one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist sharedPlaylist = Audio239747_PlaylistManager.sharedPlaylist;
                if (sharedPlaylist != null) {
                    final String id = sharedPlaylist.id;
                    // All four resource ids default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply each one.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME");
                    Playlist expandedPlaylist = null;
                    // Both conditions must hold. For example, a filename of "" gives false
                    // whatever the flag says. A null filename passes the first test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives before building returns early, and no builder is
                    // created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sharedPlaylist.id);
                        return;
                    }
                    else if (sharedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field before it is used, so CANCEL and
                            // onDestroy can reach it while it works. It takes the id and title,
                            // then the remaining metadata, from the current shared playlist.
                            this.expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = this.expander;
                                expander.info = sharedPlaylist.info;
                                expander.image = sharedPlaylist.image;
                                expander.creator = sharedPlaylist.creator;
                                expander.location = sharedPlaylist.location;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built playlist, and the result is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told about the expanded playlist first. Then the shared
                        // playlist is replaced and receivers are notified.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio239747_PlaylistManager.sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after the expanded broadcast has been sent. It moves
                        // the status to SAVING, then to SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    // With no shared playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever the shared playlist holds now. If the playlist or the filename is
                // null, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audio239747_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
    
    /**
     * Returns a playlist only when the copy is fresh enough. Otherwise it returns null, with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left as the caller set it on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the copy's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel the status is left as the caller set it.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A non-positive max age accepts a cached copy of any age.
                final long ageMillis = currentTimeMillis - this.loader.timestamp;
                // Example: with a one-day maximum of 86,400,000 ms and a timestamp 3,600,000 ms
                // before the request, the age is 3,600,000 and the copy is accepted. If the
                // timestamp is later than the request time, the age is negative and the copy
                // counts as STALE.
                if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                    result = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    this.setStatus(PlaylistManagerStatus.STALE);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Each path that does not reach SAVED ends at ERROR_SAVING with an error broadcast, including
     * a null playlist and a null or empty filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistManagerStatus.SAVING);
            // The loader is built around the playlist and stored in the field, so CANCEL and
            // onDestroy can reach it during the save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistManagerStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Updates the field and the preferences together, so the instance and the static helpers
     * agree.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistManagerStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored by
                // the time setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when the key is absent. saveStatus, called from setStatus, is the only
     * writer and stores an enum name, which valueOf reads back.
     */
    static PlaylistManagerStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving as well as SAVING.
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.action.LOAD", null, context, Audio239747_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a cached copy of any age, so loads started
        // through this helper never end as STALE.
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The current status name is always attached. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.Audio239747.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        // Lets other code seed the playlist that a later EXPAND or SAVE intent will use.
        Audio239747_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
    
    static Playlist getSharedPlaylist() {
        return Audio239747_PlaylistManager.sharedPlaylist;
    }
}
