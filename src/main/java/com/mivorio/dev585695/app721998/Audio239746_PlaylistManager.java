/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. Each outcome is
 * reported as a local broadcast, and a status name is stored in SharedPreferences so other
 * components can query it through the static isLoading, isSaving and isExpanding helpers. The
 * shared playlist lives in a static field. Successful loads and expansions replace it, and saves
 * write out whatever it holds. Cancel requests are handled in onStartCommand on the main thread
 * while work runs. They set a volatile flag and cancel the active loader or builder, and
 * onHandleIntent checks these after its work.
 */
package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio239746_PlaylistManager extends IntentService {
    
    /**
     * Loader for the current load or save, replaced on every call to loadPlaylist or savePlaylist.
     * It is volatile because onStartCommand and onDestroy read it on the main thread while the
     * worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Builder for the current expansion, read by the cancel paths the same way.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Last status set through setStatus, which also persists it. broadcastError sends this value.
     */
    private volatile PlaylistManagerStatus status =
            PlaylistManagerStatus.UNKNOWN;
    
    /**
     * Set only by a cancel request. It stays true for this service instance, so later load or
     * expand requests handled by it report cancellation.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance and is shared with callers through the two
     * accessors.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio239746_PlaylistManager() {
        super("Audio239746_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // A loader working for a save runs while the status is SAVING, so it is left alone. Only
        // loads are cancelled on destroy.
        if(status != PlaylistManagerStatus.SAVING
                && playlistIo != null
                && (playlistIo.isLoading()
                        || playlistIo.isSaving())) {
        
            playlistIo.storeAction =
                    Playlist.PlaylistLoader.StoreAction.CANCEL;
        }
        
        if(playlistExpander != null
                && (playlistExpander.isRunning()
                        || playlistExpander.isStarted())) {
            
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel reaches the
        // work already running in onHandleIntent instead of waiting behind it.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistIo != null) {
                    playlistIo.storeAction =
                            Playlist.PlaylistLoader.StoreAction.CANCEL;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued too. onHandleIntent ignores it because none of its branches
        // match ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId); 
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                
                final String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                
                // The default maximum age is one day (86,400,000 ms). createLoadIntent passes 0,
                // which turns off the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);
                
                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMillisecs);
                    
                    // A cancel can arrive during the load through any of three paths (the flag,
                    // the loader or the builder), so all three are checked before reporting a
                    // result.
                    if(!cancelled
                            && (playlistIo == null || !playlistIo.isCancelled())
                            && (playlistExpander == null
                                    || !playlistExpander.isCancelled())) {
                        
                        if(playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastNotLoaded(status, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                
                boolean saveCurrentPlaylistAfterExpanding = false;
                
                final Playlist template = currentPlaylist;
                Playlist playlist = null;
                String filename = null;
                String templateId = null;
                
                if(template != null) {
                    templateId = template.id;
                    Resources res;
                    // A missing id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    
                    filename = intent.getStringExtra(
                            EXTRA_PREFIX + "extra.FILENAME");
                    
                    // A null filename passes this test, so the save flag is still read.
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING after
                    // the EXPANDED broadcast.
                    if(!"".equals(filename)) {
                        saveCurrentPlaylistAfterExpanding = intent.getBooleanExtra(
                                EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    
                    if(cancelled) {
                        
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if(template != null
                            && (res = getResources()) != null) {
                        
                        playlistExpander = new Playlist.PlaylistBuilder(
                                template.id, template.title);
                        
                        if(playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // The builder copies the template's info, image, creator and location,
                            // so the expanded playlist keeps them. The tracks come from the four
                            // resource arrays.
                            final Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.info = template.info;
                            builder.image = template.image;
                            builder.creator = template.creator;
                            builder.location = template.location;
                            
                            playlist = builder.addTracks(files, titles, descriptions,
                                               trackTypes)
                                       .build();
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Builder cancellation is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if(playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                } else if(playlist != null) {
                    
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    
                    // AudioService is told before broadcastExpanded replaces currentPlaylist and
                    // notifies listeners.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    broadcastExpanded(playlist);
                    
                    if(saveCurrentPlaylistAfterExpanding){
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                
                // Saves whatever the last load, expansion or setCurrentPlaylist left. A null
                // playlist ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(
                        EXTRA_PREFIX + "extra.FILENAME");
                
                savePlaylist(playlist, filename);
            }
        }
    }
    
    /**
     * Returns a playlist only when it loaded and is fresh. Otherwise the status is left at STALE,
     * ERROR_LOADING or NOT_FOUND, or stays LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        playlistIo = new Playlist.PlaylistLoader();
        
        if(playlistIo != null) {
            try {
                // The time is taken before loading, so the time the load takes does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                
                playlistIo.load(this, filename);
                
                if(!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    final long ageMillisecs = now - playlistIo.timestamp;
                    
                    // With a maximum age of 86,400,000 and a timestamp 25 hours old, the age is
                    // 90,000,000, so the result is STALE and null. A negative age, meaning a
                    // timestamp in the future, also counts as stale. A maximum of 0 or less skips
                    // the check.
                    if(maxAgeMillisecs > 0
                            && (ageMillisecs < 0 ||
                                    ageMillisecs > maxAgeMillisecs)) {
                        
                        
                        setStatus(PlaylistManagerStatus.STALE);
                        
                    } else {
                        
                        playlist = playlistIo.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(playlistIo.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                // This must be caught before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * The successful path returns early. A null or empty input, or an IOException, falls through
     * to the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            
            setStatus(PlaylistManagerStatus.SAVING);
            
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if(playlistIo == null) {
                return;
            }
            
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // currentPlaylist is replaced before sending because the intent carries only the id.
            // Receivers fetch the playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            
            intent.putExtra(EXTRA_PREFIX +
                    "extra.FILENAME", filename);
            
            intent.putExtra(EXTRA_PREFIX +
                    "extra.PLAYLIST_ID", playlist.id);
            
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastNotLoaded(PlaylistManagerStatus status,
            String filename) {
        
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Status is sent by name, matching the string form kept in preferences.
        intent.putExtra(EXTRA_PREFIX +
                "extra.STATUS", status.name());
        
        intent.putExtra(EXTRA_PREFIX +
                "extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist playlist) {
        if(playlist != null) {
            
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = playlist;
            
            intent.putExtra(EXTRA_PREFIX +
                    "extra.PLAYLIST_ID", playlist.id);
            
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastSaved(String filename) {
        
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_PREFIX +
                "extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra comes from the field, so callers set the status before calling this.
     * Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_PREFIX +
                "extra.STATUS", status.name());
        
        if(filename != null) {
            intent.putExtra(EXTRA_PREFIX +
                    "extra.FILENAME", filename);
        }
        
        if(playlistId != null) {
            intent.putExtra(EXTRA_PREFIX +
                    "extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        
        persistStatus("STATUS", status);
    }
    
    private void persistStatus(String key, PlaylistManagerStatus status) {
        // The preferences file is named after the action prefix without its trailing dot, the same
        // name readStatus uses.
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        
        String key = "STATUS";
        if(prefs != null) {
            if(prefs.contains(key)) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name. Here only setStatus writes this key.
                status = PlaylistManagerStatus.valueOf(
                        prefs.getString(key, PlaylistManagerStatus
                                .UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistManagerStatus.EXPANDING == readStatus(context);
    }
    
    /**
     * EXPANDING counts as loading. isSaving below counts it as saving too, since an expansion may
     * save its result afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return PlaylistManagerStatus.LOADING == status
                || PlaylistManagerStatus.EXPANDING == status;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return PlaylistManagerStatus.SAVING == status
                || PlaylistManagerStatus.EXPANDING == status;
    }
    
    /**
     * A maximum age of 0 means a stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio239746_PlaylistManager.class);
        
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
                filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                0L);
        
        return intent;
    }
    
    // extras use a shorter prefix than the actions and broadcasts
    private final static String EXTRA_PREFIX =
            "com.mivorio.dev585695.app721998.PlaylistManager.";
    
    /**
     * The action names use the longer action prefix. getActionPrefix is a static method, so it is
     * available while these constants are initialised.
     */
    private final static String ACTION_LOAD = getActionPrefix() +
            "action.LOAD";
    
    private final static String ACTION_EXPAND = getActionPrefix() +
            "action.EXPAND";
    
    private final static String ACTION_SAVE = getActionPrefix() +
            "action.SAVE";
    
    private final static String ACTION_CANCEL = getActionPrefix() +
            "action.CANCEL";
    
    
    /**
     * The trailing dot matters: persistStatus and readStatus strip it to form the preferences file
     * name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev585695.app721998.Audio239746.PlaylistManager.";
    }
    
    
}
