/*
 * Saves a registered AudioCacheMap to its file on the IntentService worker thread and reports the
 * result by local broadcast. The map is looked up by file name only when the intent is handled, so
 * only a map still registered then is written. write and AudioCacheLoader.read form the JSON round
 * trip, and buildNotification supplies the foreground notification used here.
 */
package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to the file of that
 * name in the app's files directory. Answers SAVED, CANCELLED when no map is registered under the
 * name any more, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheLoader reads the same key, so one extra name serves both services.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev585695.app721998.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        // The superclass queues the intent for the worker thread, which calls onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The lookup runs on the worker thread when this intent's turn comes, not when it was
        // sent.
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.mivorio.dev585695.app721998.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is copied back, while the loader returns all of the request's extras.
        i.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** A notification on the channel AudioCacheService creates, for the saver and the updater. */
    static Notification buildNotification(Context context) {
        // The "audio_cache" id has to name the channel AudioCacheService creates for the
        // notification to be posted on it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map as JSON; AudioCacheLoader.read reads it back. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built and encoded before the file is opened, so a JSONException leaves the
        // existing file untouched; openFileOutput with MODE_PRIVATE replaces the file's content
        // once it is opened.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
