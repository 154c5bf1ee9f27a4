/*
 * Runs playlist work on a background queue. LOAD reads a stored playlist file and checks its age,
 * EXPAND rebuilds the last playlist with tracks from string-array resources, and SAVE writes the
 * last playlist to a file. Intents are handled one at a time in onHandleIntent, except CANCEL,
 * which onStartCommand acts on at once by cancelling the current loader or builder. Each step
 * writes its status both to a volatile field and to SharedPreferences, so static helpers can read
 * it from any context, and each outcome goes out as a local broadcast. The playlist itself never
 * travels in an intent: it is kept in a static field that receivers read through getPlaylist.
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
import com.mivorio.dev585695.app721998.Playlist.PlaylistLoader.StoreAction;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239750_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread after a load or
     * before an expand; volatile so the worker sees the write.
     */
    private volatile boolean cancelled;

    /**
     * Builder for the current EXPAND, kept in a field so onStartCommand and onDestroy, which run
     * on the main thread, can cancel it.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Loader for the current load or save, replaced by each one; CANCEL and onDestroy cancel it by
     * setting its storeAction.
     */
    private volatile PlaylistLoader fileHandler;

    /**
     * Mirror of the last value written by setStatus; broadcastError and broadcastNotLoaded copy
     * its name into their intents.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    // most recently loaded or expanded playlist
    private static Playlist playlist;

    /**
     * The field is static, so the playlist outlives a single service instance, and EXPAND and SAVE
     * start from whatever it holds.
     */
    static void setPlaylist(Playlist playlist)
    {
        Audio239750_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    public Audio239750_PlaylistManager()
    {
        super("Audio239750_PlaylistManager");
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // All results go out through this in-process manager, so only receivers registered with it
        // in this app get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // When status is SAVING a running save is left alone; otherwise a load or save still in
        // progress is told to cancel, as is a started or running expand, before the service is
        // torn down.
        if (status != PlaylistManagerStatus.SAVING && fileHandler != null && (fileHandler.isSaving() || fileHandler.isLoading()))
            fileHandler.storeAction = StoreAction.CANCEL;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while another intent is still being handled in onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (fileHandler != null)
                    fileHandler.storeAction = StoreAction.CANCEL;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued by the superclass, but onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String filename, playlistId;
            final String action = intent.getAction();
            if ("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME");
                // A value of 0 or less turns the age check in loadPlaylist off, and createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING; broadcastError leaves
                // the filename extra out when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns a playlist only when it sets FRESH; otherwise it returns
                // null and leaves the reason in status.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel during the load outranks the result: even a loaded playlist is dropped
                // and an error with CANCELLED_LOADING is sent instead.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result sends PLAYLIST_NOT_LOADED carrying the status, such as STALE or
                // NOT_FOUND, so receivers can tell why.
                if (playlist != null)
                    broadcastLoaded(filename, playlist);
                else
                    broadcastNotLoaded(filename);
            }
            else if ("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // EXPAND needs an earlier load or expand to have set the static playlist; without
                // one it fails with ERROR_EXPANDING and sends neither filename nor id.
                final Playlist lastPlaylist = getPlaylist();
                if (lastPlaylist == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts below, which report the id of the playlist that
                // was to be expanded.
                playlistId = lastPlaylist.id;
                // Each id must name a string-array resource: getStringArray throws
                // Resources.NotFoundException for an id that does not resolve, and the default 0
                // is not a valid resource id.
                final int fileListId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleListId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionListId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeListId = intent.getIntExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME");
                // Saving after the expand needs the flag set; an empty filename turns it off,
                // while a null one still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean store = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                }
                else if (lastPlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder takes the id and title, and creator, image, info and
                        // location are copied from the last playlist; only the tracks come from
                        // the four resource arrays.
                        expander = new PlaylistBuilder(lastPlaylist.id, lastPlaylist.title);
                        if (expander != null)
                        {
                            final String[] fileList = resources.getStringArray(fileListId);
                            final String[] titleList = resources.getStringArray(titleListId);
                            final String[] descriptionList = resources.getStringArray(descriptionListId);
                            final String[] trackTypeList = resources.getStringArray(trackTypeListId);
                            expander.creator = lastPlaylist.creator;
                            expander.image = lastPlaylist.image;
                            expander.info = lastPlaylist.info;
                            expander.location = lastPlaylist.location;
                            playlist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }
                // A cancel seen by the builder wins over any built playlist and is reported as
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    // Status is set before the broadcast so a receiver calling readStatus sees
                    // EXPANDED; a save that follows moves it on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is given the expanded playlist, and receivers of the broadcast
                    // get it through getPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if (store)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);
                // SAVE carries no playlist and writes the static one, so it fails with
                // ERROR_SAVING if nothing has been loaded or expanded yet.
                savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader and accepts it only if it is fresh enough. now
     * is read before the load, so time spent loading is not counted in the age. Example: with
     * maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now, age is 90,000,000,
     * above the limit, so the status is STALE and null is returned. A timestamp after now gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        fileHandler = new PlaylistLoader();
        if (fileHandler == null)
            return null;
        else
        {
            Playlist loadedPlaylist = null;
            try
            {
                final long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // A cancelled load sets no status here, so status stays LOADING until
                // onHandleIntent sees the cancel.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
                {
                    final long age = now - fileHandler.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        setStatus(PlaylistManagerStatus.STALE);
                    else
                    {
                        // Only a fresh file is converted and handed to AudioService.
                        loadedPlaylist = fileHandler.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (fileHandler.hasFailed())
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch has to come before the one for IOException, its superclass, or the
                // compiler rejects it as unreachable.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
            return loadedPlaylist;
        }
    }

    /**
     * Writes through a new PlaylistLoader that replaces fileHandler, so a CANCEL acts on this
     * save; the result goes out as PLAYLIST_SAVED or as an ERROR broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistManagerStatus.SAVING);
            fileHandler = new PlaylistLoader(playlist);
            if (fileHandler == null)
                return;
            try
            {
                fileHandler.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Must run before any broadcast that reads status, because broadcastError and
     * broadcastNotLoaded copy the field.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistManagerStatus value)
    {
        // commit writes synchronously, so the status is stored before the next step or broadcast
        // runs.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it works from any context with no running service, and it
     * reports the last value written even after the service stops. A missing key gives UNKNOWN;
     * storeStatus writes only enum names, which valueOf maps back.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistManagerStatus.valueOf(prefs.getString
                    ("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Audio239750_PlaylistManager.readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistManagerStatus status = Audio239750_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistManagerStatus status = Audio239750_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent aimed at this service class for the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.action.LOAD", null, context,
                Audio239750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is always added, while the filename and id extras are added only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist is stored in the static field before sending, so receivers find it through
     * getPlaylist; the intent itself carries only the filename and id.
     */
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio239750_PlaylistManager.playlist = playlist;
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Follows the same pattern as broadcastLoaded, storing the playlist statically and sending
     * only its id.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio239750_PlaylistManager.playlist = playlist;
            intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Every action and broadcast string above begins with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.";
    }
}
