/*
 * Keeps one current AudioCacheMap of downloaded audio entries keyed by URL and does its work by
 * starting worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater)
 * with intents. It then reacts to their local broadcasts through four inner receivers, which
 * onCreate registers and onDestroy removes. A download runs through startDownload, which marks the
 * entry QUEUED, assigns a path, goes to the foreground and records the URL as pending; the
 * downloader receiver then moves the status on and leaves the foreground after the last task.
 * Named caches sit in a static registry so that switching back to one skips a reload, and the
 * in-flight save and load names block duplicate requests. Every status change is rebroadcast
 * locally and stamps the change time that decides whether a save is needed.
 */
package com.mivorio.dev585695.app721998;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing an audio file cache
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Receives AudioCacheSaver results; a non-null value means it is registered with
     * broadcastManager.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSave skips a second
     * save of the same name, and only a saver reply carrying this exact name is acted on.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose plain load is in flight, or "" when none is; loadCache skips a
     * repeat request for it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate and used both to receive worker results and to send every AudioCache
     * broadcast, so no broadcast method may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Name under which the current map is registered and saved; "" means no named cache has been
     * chosen yet. Download intents carry it so that replies can later be matched to the cache that
     * started them.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver loads this name after the current save ends; loadCache
     * clears it once a load for that name starts.
     */
    private String queuedFileName = "";
    /**
     * Stamped by cacheListener on each status change and after each load or merge; isDirty
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight; it is copied into lastSaveTime only when that save is
     * confirmed.
     */
    private long saveStartTime;
    /**
     * Turns a delete result from the map into a DELETED broadcast or an ERROR broadcast whose
     * message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            else
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Built with the default size of 1024 when the service object is constructed. onCreate
     * replaces it if it is null or EMPTY, and onDestroy sets it to null, so the public methods
     * check for null before use.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Created lazily and then reused, so that progress updates change the same notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts started downloads that keep the service in the foreground. Each
     * showForegroundNotification call adds one, and terminal results for current or pending
     * downloads take one away; it is clamped at 0, and reaching 0 leaves the foreground.
     */
    private int activeTaskCount;
    private StatusListener statusListener;
    /**
     * Installed on whichever map becomes current. Stamping lastChangeTime here is what makes
     * isDirty true after any status change.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev585695.app721998.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev585695.app721998.extra.FILE", url);
            // The local STATUS_CHANGE broadcast carries the enum name rather than the enum, and
            // goes out before the optional in-process listener is told.
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(url, status);
        }
    };

    /**
     * URLs whose download this service started or saw reported as DOWNLOADING. Created on first
     * use and set back to null once emptied, which is why isPending checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so it is shared by every instance of the service in the process and outlives
     * onDestroy; a ConcurrentHashMap, created lazily by registerCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Create notification channel if needed
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id passed to the builder in getNotificationBuilder, and the channel is low
        // importance with no lights, vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the cache object if needed
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Set cache properties
        cache.statusListener = cacheListener;

        // Register broadcast receivers
        if (downloaderReceiver == null) {
            // The downloader receiver handles all five FileDownloader results: DOWNLOADED,
            // DOWNLOADING, PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app721998.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev585695.app721998.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev585695.app721998.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev585695.app721998.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app721998.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the name at registration means no stale value can block the first
                // save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the operation; START and SET_ITEM do nothing beyond starting the
        // service, and an unknown action is ignored.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev585695.app721998.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev585695.app721998.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFileName; if both are empty,
            // startSave returns without saving.
            String fileName = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless isDirty holds; for example
            // lastChangeTime 500 and lastSaveTime 800 skip it, while 900 and 800 save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                saveCache(fileName);
        } else if (action.equals("com.mivorio.dev585695.app721998.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev585695.app721998.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev585695.app721998.AudioCache.action.DOWNLOAD")) {
            // The extras go straight to startDownload, and its boolean result is dropped here.
            String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev585695.app721998.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
            deleteCache(url);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Every call adds one task, but all of them use the same notification id, so only one
     * notification is shown and each new call replaces it.
     */
    private void showForegroundNotification(Notification notification) {
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName; startSave ignores the call while that name is still "".
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Returns quietly on an empty name, a null map or a save of the same name already in flight.
     * Starting a save for a different name replaces savingFileName, so the earlier save's reply no
     * longer matches and is ignored.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0)   // Don't save under an empty filename
            return;
        if (cache == null)
            return;
        if (fileName.equals(savingFileName))  // Don't save while already saving
            return;

        // The intent carries only the file name; registering the map under that name first makes
        // it reachable through findCache.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Taking the start time rather than the confirmation time keeps any change made while the
        // save runs counted as dirty.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, which on API 26 and up requires the saver to call
        // startForeground soon after it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Loads a cache
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0)   // Don't load an empty filename
            return;
        // A repeat request for the name already loading is dropped; loadingFileName is cleared by
        // the loader receiver.
        if (fileName.equals(loadingFileName))  // Don't load while already loading
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Unlike saves, loads use a plain startService.
        startService(intent);

        // If this cache is in the queue, clear it
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Registers a cache
     * <p>
     * This maps a name to a cache so that it doesn't need to be reloaded every time
     * it's made current
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        // Validate name
        if (cacheName == null || cacheName.length() == 0)
            return;
        // Create registry, if needed
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        // Register or unregister this cache by name, based on whether cache is valid
        if (cache != null)
            cacheRegistry.put(cacheName, cache);
        else
            cacheRegistry.remove(cacheName);
    }

    /**
     * Looks up a registered cache by name
     *
     * @param cacheName The name of the cache to look up
     * @return The cache with that name or null if not found
     */
    public static AudioCacheMap findCache(String cacheName) {
        // Returns null for an empty name, before any cache has been registered, or for a name
        // never registered.
        if (cacheName == null || cacheName.length() == 0)
            return null;
        if (cacheRegistry == null)
            return null;
        return cacheRegistry.get(cacheName);
    }

    /**
     * Loads a cache file to be merged into the current cache and then deleted
     */
    public final void loadAndMerge(String fileName) {
        // fileName must not be null. A name that is current or marked not found is skipped, so a
        // file whose merge finished or whose file was missing is not requested again.
        if (fileName.length() > 0) {
            // Don't load and merge a file that was marked not found or is the current file
            if (!isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev585695.app721998.extra.FILENAME", fileName);
                // MERGE_AND_DELETE makes the loader's reply take the merge branch in
                // AudioCacheLoaderReceiver instead of switching caches.
                intent.putExtra("com.mivorio.dev585695.app721998.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Registering before saving keeps the outgoing map in memory under its name, so a later switch
     * back finds it through findCache without a reload.
     */
    private void saveCurrentCache() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * A registered name reuses its map, and with mergeFromCurrent the old current entries are
     * merged into it. An unregistered name gets a fresh empty map that is registered at once and
     * filled asynchronously; the old entries are not carried over in that branch, even when
     * mergeFromCurrent is true.
     */
    private void switchCache(String filename, boolean mergeFromCurrent) {
        AudioCacheMap auxCache = findCache(filename);
        if (auxCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            // When the loader reports LOADED for this name, the loader receiver calls switchCache
            // again, which then takes the registered branch.
            loadCache(filename);
        } else {
            // Use the registered cache with this service's listeners
            auxCache.deleteListener = deleteListener;
            auxCache.statusListener = cacheListener;
            // Merge from current cache if needed
            if (mergeFromCurrent)
                if (cache != null && auxCache != cache)
                    auxCache.mergeFrom(cache);  // Merge, don't replace
            cache = auxCache;
        }
        // Set in both branches, so replies tagged with the new name count as current from here on.
        currentFileName = filename;
    }

    /**
     * filename must not be null; an empty name or the name already current does nothing. With no
     * current name, for example "" to "b", the entries gathered so far are merged into "b". With a
     * current name, for example "a" to "b", "a" is saved first and "b" is switched to without
     * merging.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            // First, switch cache and save old one if necessary
            if (cache != null) {
                // If already on this cache, return
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                    switchCache(filename, true);
                else {
                    // Save current cache
                    saveCurrentCache();
                    // Load cache
                    switchCache(filename, false);
                }
            } else
                switchCache(filename, false);
        }
    }

    private boolean isDirty() {
        // Dirty means a status changed after the last confirmed save began. Every status change
        // goes through cacheListener, which stamps lastChangeTime. Only a SAVED result matching
        // savingFileName stamps lastSaveTime, with the time that save started. For example, a
        // save started at 1000 ms and confirmed at 1200 ms leaves a change at 1100 ms dirty.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The ArraySet ignores duplicates, so adding a URL twice keeps one entry.
     */
    private void addPending(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL or when no download is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Convenience form of startDownload without overwrite or autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Uses the application context and the "audio_cache" channel made in onCreate. Ongoing keeps
     * it from being swiped away, and alert-once stops later progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with its file
     * present, or when a download starts. Returns false with no cache, an empty URL or no
     * connection. For example, an uncached URL while offline returns false and changes nothing.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Ignore if url is already being downloaded
        if (isPending(url))
            return true;

        // If cache isn't ready, exit
        if (cache == null)
            return false;

        // If no URL to download, exit
        if (url == null || url.length() <= 0)
            return false;

        // A cached entry whose file has gone from disk falls through and is downloaded again;
        // overwrite skips this check entirely.
        if (!overwrite && cache.containsEntry(url)) {
            // File is already downloaded.  Set immediately and don't download again
            // if it still exists on internal storage.
            String filename = cache.getPath(url);
            if (new File(filename).exists()) {
                // Setting READY fires cacheListener, so the UI hears STATUS_CHANGE as well as
                // ALREADY_IN_CACHE.
                cache.setStatus(url, CacheItem.CacheState.READY); // Update the UI
                broadcastAlreadyInCache(url, filename);
                return true;
            }
        }

        // Download the file
        if (ConnectivityHelper.isConnected()) {
            // Show the notification and go to the foreground
            {
                // The foreground notification is shown before the worker starts, with its content
                // text cleared from any earlier progress; this adds one to activeTaskCount for
                // every download started.
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification notification = builder.setContentText("")
                        .build();
                showForegroundNotification(notification);
            }
            // Set the status
            cache.setStatus(url, CacheItem.CacheState.QUEUED); // Update the UI
            // Select a unique filename and prepare the directory
            File directory = new File(cache.getDirectory());
            // Creates the cache directory if it does not exist; the result is not checked.
            directory.mkdirs();
            // The generated path is stored on the entry with setPath, and the intent below reads
            // it back through getPath.
            String filename = cache.generatePath(url);
            // Prepare the path
            cache.setPath(url, filename);
            // Start download
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev585695.app721998.extra.TO_PATH", cache.getPath(url));
            intent.putExtra("com.mivorio.dev585695.app721998.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache current now; the receiver compares it with
            // currentFileName at reply time, so replies still match their cache after a switch.
            intent.putExtra("com.mivorio.dev585695.app721998.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev585695.app721998.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here; the overwrite argument only decides
            // whether the cache check above runs.
            intent.putExtra("com.mivorio.dev585695.app721998.extra.OVERWRITE", false);
            // Unacceptable MIME types
            ArrayList<String> unacceptable = new ArrayList<>();
            // HTML replies are rejected, which stops an error page from being saved as audio.
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev585695.app721998.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);

            // Register as pending
            addPending(url);

            // The URL is pending from here on, so a second request for it returns true at the top
            // without starting another download.
            return true;
        }

        // Offline: no status change, no notification and nothing pending.
        return false;
    }

    /**
     * Sends a cancel only while the entry is QUEUED or DOWNLOADING. The outcome arrives as a
     * CANCELLED broadcast, handled by FileDownloaderReceiver, which releases the task count.
     */
    public final void cancelDownload(String url) {
        if (cache == null)
            return;

        if (url == null || url.length() <= 0)
            return;

        // A missing entry gives a status that matches neither state, so nothing is sent.
        CacheItem.CacheState status = cache.getStatus(url);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelDownloadIntent = new Intent("com.mivorio.dev585695.app721998.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelDownloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", url);
            cancelDownloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.TIMESTAMP", System.currentTimeMillis());
            cancelDownloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelDownloadIntent);
        }
    }

    /**
     * Deletes a cache item
     *
     * @return true if delete was allowed
     */
    public final boolean deleteCache(String url) {
        // Returns false with no cache, an empty URL, no connection or no entry; otherwise true,
        // even though deleting the file runs asynchronously and may fail later. An entry with an
        // empty path returns true and changes nothing.
        if (cache == null)
            return false;

        if (url == null || url.length() <= 0)
            return false;

        if (!ConnectivityHelper.isConnected())
            return false;

        // Only deal with a url if it has entry
        if (!cache.containsEntry(url))
            return false;

        String filename = cache.getPath(url);
        if ((filename != null) && (filename.length() > 0)) {
            if (new File(filename).exists()) {
                // Delete downloaded file, then clear the entry in the callback
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        // Runs once the delete task finishes. Success clears the in-cache flag and
                        // sets READY, which also fires STATUS_CHANGE; failure leaves the entry
                        // unchanged.
                        if (deleted) {
                            cache.setFlag(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                            // Broadcast file was cleared from cache
                            broadcastDeleted(url, filename);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                        }
                    }
                }).execute(filename);
            } else {
                // File has already been deleted so just clear the entry
                cache.setFlag(url, false);
                // The file is already gone, so the entry is reset directly and no DELETED
                // broadcast is sent.
                cache.setStatus(url, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Gets the cache directory
     */
    public final String getCacheDirectory() {
        // Returns "" once onDestroy has cleared the map.
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /*
     * NOTE: cachemap functions for access from client
     */

    public final CacheItem getCacheItem(String url) {
        // Returns CacheItem.empty() rather than null when there is no map.
        if (cache != null)
            return cache.getItem(url);
        return CacheItem.empty();
    }

    /**
     * Delegates to the current map; false when there is none.
     */
    public final boolean hasEntry(String url) {
        if (cache != null)
            return cache.hasEntry(url);
        return false;
    }

    /**
     * Delegates to the current map; false when there is none.
     */
    public final boolean containsEntry(String url) {
        if (cache != null)
            return cache.containsEntry(url);
        return false;
    }

    /**
     * Like the setters below, does nothing when there is no current map.
     */
    public final void setEntryFlag(String url, boolean inCache) {
        if (cache != null)
            cache.setFlag(url, inCache);
    }

    /**
     * Delegates to the current map; does nothing when there is none.
     */
    public final void setEntryProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    /**
     * Goes through the map, so a real change fires cacheListener and marks the cache dirty.
     */
    public final void setEntryStatus(String url, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    /**
     * Delegates to the current map; does nothing when there is none.
     */
    public final void setEntryProgressStatus(String url, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressStatus(url, progress, status);
    }

    /**
     * Returns "" rather than null when there is no current map.
     */
    public final String getEntryPath(String url) {
        if (cache != null)
            return cache.getPath(url);
        return "";
    }

    /**
     * Returns "" rather than null when there is no current map.
     */
    public final String getEntryName(String url) {
        if (cache != null)
            return cache.getName(url);
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result can change state during or after
        // teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache still points at the current map, since startSave saves that map.
        saveIfChanged();

        // The static registry can keep this map alive; detaching the listeners stops it from
        // calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * All the broadcast methods send only through broadcastManager, so only receivers registered
     * with it in this process get them.
     */
    final void broadcastDownloaded(String url, String filename) {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already on disk and skips the download.
     */
    private void broadcastAlreadyInCache(String url, String filename) {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge that changed the cache.
     */
    final void broadcastLoaded(String fileName) {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or a cancelled load of the matching in-flight name.
     */
    final void broadcastCancelled(String fileName) {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a downloaded file is removed, either from deleteCache or from the map's delete
     * listener.
     */
    final void broadcastDeleted(String url, String filename) {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries FILE as "" and no ERROR_MESSAGE, unlike broadcastErrorMessage, which names both the
     * URL and the message.
     */
    final void broadcastError() {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR broadcast with the given message and the URL as FILE.
     */
    final void broadcastErrorMessage(String url, String message) {
        // Form and send broadcast message
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev585695.app721998.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The mark lives in SharedPreferences, so it outlasts the service; an empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // Keys are "notfound_" plus the cache file name, and apply writes in the background.
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the same key markNotFound writes; false for an empty name or an unset key.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Each action is tested in its own if, so at most one block runs per intent. A reply is
     * handled when its cache tag equals currentFileName or the current map has an entry for its
     * URL; other replies are ignored, apart from the updater hand-off for DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if the download is for the current cache
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as current.
            boolean currentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            if ("com.mivorio.dev585695.app721998.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Ignore if in wrong cache
                    if (currentCache || cache.hasEntry(url)) {
                        // TO_PATH may be null here; it is only passed on in the DOWNLOADING
                        // broadcast.
                        String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.TO_PATH");

                        // Set the status
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING); // Update the UI

                        // Mark as pending
                        addPending(url);

                        // Broadcast to update dialogs
                        Intent bintent = new Intent();
                        // Local DOWNLOADING broadcast for dialogs, carrying the URL and its target
                        // path.
                        bintent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.DOWNLOADING");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", url);
                        bintent.putExtra("com.mivorio.dev585695.app721998.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                }
            }

            // Sets the in-cache flag and the DOWNLOADED status, fires any autoplay intent, drops
            // the URL from pending and, when counted, releases one foreground task.
            if ("com.mivorio.dev585695.app721998.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Ignore if in wrong cache
                    if (currentCache || cache.hasEntry(url)) {
                        String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.TO_PATH");

                        // Set entry as in cache
                        cache.setFlag(url, true);

                        // Set the status
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED); // Update the UI

                        // Autoplay if needed
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", false);
                        // Autoplay sends the PendingIntent passed through from startDownload; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Only de-increment activeTaskCount if pending
                        // or current cache
                        boolean decrementCount = true;
                        // Pending state is read before the removal below. For example, a reply
                        // tagged for another cache whose URL is not pending leaves activeTaskCount
                        // unchanged.
                        if (!currentCache)
                            if (!isPending(url))
                                decrementCount = false;

                        // The set goes back to null when emptied, keeping isPending's null check
                        // meaningful.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast to update dialogs
                        broadcastDownloaded(url, filename);

                        // If this was the last download, stop the foreground service
                        if (decrementCount) {
                            // At zero the cache is saved if dirty, and stopForeground(true) also
                            // removes the notification.
                            --activeTaskCount;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If this wasn't a download for the current cache, have the updater add it to its own cache
                    if (!currentCache) {
                        // This hand-off sits outside the entry check, so it runs for any reply
                        // tagged with another cache, even when the current map also updated its
                        // entry above. The updater gets the original extras plus KEY and PATH, and
                        // its reply comes back to AudioCacheUpdaterReceiver.
                        String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty())
                            if (url != null && !url.isEmpty())
                                if (filename != null && !filename.isEmpty()) {
                                    // Launch service to add the file to correct cache
                                    Intent queueIntent = new Intent("com.mivorio.dev585695.app721998.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                        queueIntent.putExtras(intent.getExtras());
                                    queueIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    queueIntent.putExtra("com.mivorio.dev585695.app721998.extra.KEY", url);
                                    queueIntent.putExtra("com.mivorio.dev585695.app721998.extra.PATH", filename);
                                    // Started as a foreground service, like the saver.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, queueIntent);
                                }
                    }
                }
            }

            // Only the notification is updated here; the cache entry and its progress are not
            // touched.
            if ("com.mivorio.dev585695.app721998.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Ignore if in wrong cache
                    if (currentCache || cache.hasEntry(url)) {
                        long pos = intent.getLongExtra("com.mivorio.dev585695.app721998.extra.PROGRESS_BYTES", 0);
                        long len = intent.getLongExtra("com.mivorio.dev585695.app721998.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.TO_PATH");
                        if (filename != null) {
                            // Keeps only the part after the last '/' (or '\' if there is none);
                            // for example "/a/b/song.mp3" becomes "song.mp3".
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0)
                                slash = filename.lastIndexOf('\\');
                            if (slash >= 0)
                                filename = filename.substring(slash + 1);
                        } else
                            filename = "";

                        // Update the foreground notification
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // pos and len are cast to int; for example 512000 of 1024000 bytes shows a
                        // half-full bar.
                        Notification notification = builder
                                .setContentText(filename)
                                .setProgress((int) len, (int) pos, false)
                                .build();
                        // Same id as the foreground notification, so this updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The CANCELLED status is set for any matching reply, but the pending set and task
            // count change only for the current cache or a pending URL.
            if ("com.mivorio.dev585695.app721998.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Ignore if in wrong cache
                    if (currentCache || cache.hasEntry(url)) {
                        // Set the status
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED); // Update the UI

                        // For cancel, act based on cache even if not current
                        if (currentCache || isPending(url)) {

                            // Remove pending entry
                            if (pendingDownloads != null) {
                                // Empty set goes back to null, as elsewhere.
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Handle de-increment
                            --activeTaskCount;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Sets ERROR, then releases the task only for the current cache or a pending URL.
            if ("com.mivorio.dev585695.app721998.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Ignore if in wrong cache
                    if (currentCache || cache.hasEntry(url)) {
                        // Set the status
                        cache.setStatus(url, CacheItem.CacheState.ERROR); // Update the UI

                        // Broadcast to update dialogs
                        String errormsg = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the URL; otherwise the
                        // generic broadcastError, which carries no URL, is sent.
                        if (errormsg != null && errormsg.length() > 0) {
                            // Form and send broadcast message
                            Intent ebintent = new Intent();
                            ebintent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.ERROR");
                            ebintent.addCategory(Intent.CATEGORY_DEFAULT);
                            ebintent.putExtra("com.mivorio.dev585695.app721998.extra.ERROR_MESSAGE", errormsg);
                            ebintent.putExtra("com.mivorio.dev585695.app721998.extra.FILE", url);
                            broadcastManager.sendBroadcast(ebintent);
                        } else
                            broadcastError();

                        // For error, act based on cache even if not current
                        if (currentCache || isPending(url)) {
                            // Remove pending entry
                            if (pendingDownloads != null) {
                                // Empty set goes back to null, as elsewhere.
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Handle de-increment
                            --activeTaskCount;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose name matches savingFileName. Every matching outcome clears that
     * name and then loads any queued cache file, so a queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime, and it takes the start time
                    // recorded in startSave.
                    lastSaveTime = saveStartTime;

                    // Broadcast to update listeners
                    // Form and send broadcast message
                    Intent bintent = new Intent();
                    bintent.setAction("com.mivorio.dev585695.app721998.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.mivorio.dev585695.app721998.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bintent);

                    // Clear savingFileName
                    savingFileName = "";

                    // If there is a queued file, start loading it
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // Clearing again here also drops the queued name when loadCache returned
                        // early because that name was already loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    // Clear saving filename
                    savingFileName = "";

                    // If there is a queued file, start loading it
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // Same queued-load step as after a successful save.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Broadcast to update listeners
                    broadcastError();

                    // Clear saving filename
                    savingFileName = "";

                    // If there is a queued file, start loading it
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // Same queued-load step as after a successful save.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply either merges a separate cache file into the current one (MERGE_AND_DELETE)
     * or completes a plain load of the current file. Failures matter for plain loads only when
     * they match loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge branch for loads started by loadAndMerge.
                    if (intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map must be registered under filename; otherwise nothing
                            // changes, no broadcast is sent and the file is neither deleted nor
                            // marked.
                            AudioCacheMap owner = findCache(filename);
                            if (owner != null) {
                                // Register this cache as current
                                if (owner != null) {
                                    // Set this service's listeners on the loaded cache
                                    owner.deleteListener = deleteListener;
                                    // Listeners are moved first, so status changes from the merge
                                    // reach this service.
                                    owner.statusListener = cacheListener;

                                    // Merge from currently active cache
                                    if ((owner != cache) && (cache != null))
                                        owner.mergeFrom(cache);  // Merge, don't replace
                                    // Use the merged cache as current
                                    cache = owner;
                                    registerCache(currentFileName, cache);
                                }

                                // Delete file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete runs asynchronously and its result is
                                // ignored.
                                String fpath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete file
                                    FileDeleteTask fdTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // Do nothing on delete
                                        }
                                    });
                                    fdTask.execute(fpath);
                                }

                                // Mark the file so it isn't merged again
                                markNotFound(AudioCacheService.this, filename);

                                // Delete cache from registry
                                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                // Set only after the merge, deletion, marking and deregistration
                                // steps.
                                changed = true;
                            }
                        }
                        // Marking dirty means the next saveIfChanged writes the merged entries
                        // under currentFileName.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis(); // Mark as dirty
                            broadcastLoaded(filename);  // Broadcast and update clients immediately on load
                        }
                    } else {
                        // Ignore loads from an inactive filename
                        if (filename.equals(currentFileName)) {
                            // Switch to the loaded cache
                            switchCache(filename, true);

                            // Clear filename in queue
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";

                            // loadingFileName is cleared only in this branch, so a LOADED reply
                            // for a name that is no longer current leaves it set, and a later
                            // loadCache of that name is skipped.
                            lastChangeTime = System.currentTimeMillis(); // Mark as dirty
                            broadcastLoaded(filename);  // Broadcast and update clients immediately on load

                            // Clear loading filename
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel counts only when it matches the name now loading.
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    // Clear loading filename
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                // For a merge, the missing file is marked so loadAndMerge skips it next time; for
                // a plain load, an error is broadcast only when the name matches loadingFileName.
                if (intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.MERGE_AND_DELETE", false)) {
                    // Mark file as not found so it doesn't get loaded repeatedly when not needed
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        // Broadcast to update listeners
                        broadcastError();

                        // Clear loading filename
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.FILENAME");
                // Errors in merge loads are ignored and the file is not marked, so loadAndMerge
                // may request it again.
                if (!intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        // Broadcast to update listeners
                        broadcastError();

                        // Clear loading filename
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, started for downloads tagged with another cache; KEY
     * holds the URL and PATH the file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filename = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.PATH");

                    // Handle autoplay
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", false);
                    // Fires the autoplay PendingIntent carried through the copied extras; a
                    // cancelled one is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // A URL still pending here is one whose DOWNLOADED reply skipped the first
                    // block, because its tag did not match and the current map had no entry, so
                    // its foreground task is released here; otherwise only DOWNLOADED is
                    // broadcast.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast to update listeners
                        broadcastDownloaded(url, filename);

                        // The pending download is finished; leave the foreground after the last one
                        --activeTaskCount;
                        if (activeTaskCount <= 0) {
                            // If this was the last download, stop the foreground service
                            activeTaskCount = 0;
                            saveIfChanged();
                            // Removes the notification along with leaving the foreground.
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast to update listeners
                        broadcastDownloaded(url, filename);
                    }
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled update only releases a pending task; nothing is broadcast.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // The pending download is finished; leave the foreground after the last one
                        --activeTaskCount;
                        if (activeTaskCount <= 0) {
                            // If this was the last download, stop the foreground service
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A failed update only releases a pending task; no error is broadcast here.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // The pending download is finished; leave the foreground after the last one
                        --activeTaskCount;
                        if (activeTaskCount <= 0) {
                            // If this was the last download, stop the foreground service
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
