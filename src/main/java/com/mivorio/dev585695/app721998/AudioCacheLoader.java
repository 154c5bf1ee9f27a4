/*
 * Loads a saved AudioCacheMap on the IntentService worker thread, publishes it through
 * AudioCacheService.registerCache, and reports the outcome as a local broadcast whose action ends
 * in the result word. read parses the JSON that AudioCacheSaver.write produces into a fresh map of
 * the default cache size.
 */
package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files directory and registers the map under that
 * name (AudioCacheService.registerCache). Answers LOADED, FILE_NOT_FOUND or ERROR, each with the
 * request's extras (FILENAME and MERGE_AND_DELETE) copied back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        // A null name or a path that is not a plain file gives FILE_NOT_FOUND without opening
        // anything, and nothing is registered.
        if (fileName == null || !getFileStreamPath(fileName).isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // registerCache is reached only after the whole file parses; an I/O error, bad
                // JSON or an unknown status name (rejected by valueOf with
                // IllegalArgumentException) leaves the registry untouched and gives ERROR.
                AudioCacheService.registerCache(fileName, read(this, fileName));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR, for example the prefix
        // followed by ".ERROR", so a receiver matches each outcome by its own action.
        Intent i = new Intent("com.mivorio.dev585695.app721998.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Reads a map written by AudioCacheSaver.write; it has no listeners yet. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Bytes are gathered whole and decoded once, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            while ((n = in.read(buffer)) != -1)
                data.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The map has no delete listener; if the file holds more entries than the default size,
        // readJson drops the oldest ones and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.readJson(new JSONArray(data.toString("UTF-8")));
        return map;
    }
}
