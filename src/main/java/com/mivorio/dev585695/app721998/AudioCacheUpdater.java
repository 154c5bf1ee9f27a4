/*
 * Records a finished download in an audio cache file and reports the outcome as a local broadcast.
 * onStartCommand puts the service in the foreground before the IntentService base queues the
 * intent. onHandleIntent then runs on the worker thread: it picks the cache, marks one entry,
 * saves it through AudioCacheSaver and always answers, whether the save worked or not.
 */
package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download in a cache that is not the current one: the KEY entry of the cache
 * named AUDIO_CACHE_FILENAME (the registered map, else the one in its file, else a new one) gets
 * the file PATH, the in-cache flag and DOWNLOADED, and that cache is written to its file. Answers
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...) copied back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        // The base class queues the intent, and onHandleIntent runs it on a worker thread, one
        // request at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                // getFileStreamPath resolves the name in the app's private files directory, so a
                // cache never saved before starts empty instead of failing to read.
                if (getFileStreamPath(fileName).isFile())
                    map = AudioCacheLoader.read(this, fileName);
                else
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // All three updates go to the same KEY entry before the single write, so the file
            // never holds a half-marked entry from this request.
            map.setPath(url, path);
            map.setFlag(url, true);
            map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.mivorio.dev585695.app721998.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's own extras go back unchanged, so a receiver can tell which KEY and which
        // autoplay request the answer belongs to.
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
