/*
 * Keeps the cache entry for each audio url in an insertion-ordered map capped at a fixed count,
 * and turns entries into paths in the cache directory. Setters create missing entries through
 * entry(), which trims at once, while getters never create one and answer defaults for unknown
 * urls. toJson and readJson carry the entries, in order, to and from the saver's and loader's
 * files, and mergeFrom folds one map into another. Status changes go to statusListener and
 * deletions made while trimming go to deleteListener.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by url. Each entry names a file in the cache directory ("audio_cache" in the app's
 * files directory) and holds a status, an in-cache flag and a progress value. A map holds at most
 * the number of entries it is made with: adding one more drops the oldest entry and deletes its
 * file, which is reported to deleteListener. Methods are synchronized, since the saver, loader and
 * updater threads reach maps through the service's registry.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * Called once per dropped entry whose file existed; toPath is the full path and success is
         * the result of File.delete.
         */
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /** Stands for "no map"; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Assigned from outside after construction and called only when a status actually changes,
     * never by readJson or mergeFrom.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * The cap on entries; with 0, as in EMPTY, trim drops each newly created entry as soon as it
     * is added.
     */
    private final int maxEntries;
    /**
     * Insertion order stands for age, the first key being the oldest. Updating an existing entry
     * does not move it; only mergeFrom moves a key to the end.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxEntries = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Resolved on every call; without an application context it returns an empty string.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getContext();
        if (context == null)
            return "";
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized boolean hasEntry(String url) {
        // An entry created by any setter counts, even with no file name or status set.
        return entries.containsKey(url);
    }

    /** Same test as hasEntry: the entry may still have no file name. */
    public synchronized boolean containsEntry(String url) {
        return entries.containsKey(url);
    }

    /** Returns a copy of the entry, or CacheItem.empty() for an unknown url. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = entries.get(url);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = entries.get(url);
        // An unknown url reports NONE without adding an entry.
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState status) {
        // Creates the entry if needed; the listener fires only when the new status differs from
        // the stored one.
        changeStatus(url, entry(url), status);
    }

    public synchronized void setFlag(String url, boolean inCache) {
        // Creates the entry if needed; no listener hears of flag or progress changes.
        entry(url).downloaded = inCache;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public synchronized void setProgressStatus(String url, int progress, CacheItem.CacheState status) {
        CacheItem item = entry(url);
        // Progress is written before the status change, so a status listener already finds the new
        // progress in the map.
        item.progress = progress;
        changeStatus(url, item, status);
    }

    /** The entry's file name in the cache directory, or "". */
    public synchronized String getName(String url) {
        CacheItem item = entries.get(url);
        return item != null ? item.fileName : "";
    }

    /** The entry's full file path, or "" when it has no file name. */
    public synchronized String getPath(String url) {
        // The lock is reentrant, so calling getName here is fine. The path is rebuilt from the
        // current directory each time, since only the bare name is stored.
        String name = getName(url);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Takes a path in the cache directory (from generatePath); the entry keeps its file name. */
    public synchronized void setPath(String url, String path) {
        // Only the last path segment is kept, so ".../audio_cache/3_song.mp3" is stored as
        // "3_song.mp3"; a null path clears the name and getPath then returns an empty string.
        entry(url).fileName = path != null ? new File(path).getName() : "";
    }

    /** A path in the cache directory that no file and no entry uses yet, named after the url. */
    public synchronized String generatePath(String url) {
        // If the guessed name is taken, numbered prefixes are tried in turn, for example
        // "song.mp3", then "1_song.mp3", then "2_song.mp3", each built from the plain name so
        // prefixes never stack.
        String name = URLUtil.guessFileName(url, null, null);
        String candidate = name;
        for (int i = 1; isNameTaken(candidate); i++)
            candidate = i + "_" + name;
        // Nothing is reserved: a name counts as taken only once setPath stores it or its file
        // exists, so two calls before either step return the same path.
        return new File(getDirectory(), candidate).getPath();
    }

    /** Copies the other map's entries in; an entry of the other map replaces one with its url. */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or this same map changes nothing.
        if (other == null || other == this)
            return;
        // Copied under the other map's lock first, so two maps are never locked at once.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet())
                copy.put(e.getKey(), new CacheItem(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                // Removing before putting moves the key to the newest end, so merged entries
                // outlive this map's own older entries when trim runs.
                entries.remove(e.getKey());
                entries.put(e.getKey(), e.getValue());
            }
            // Trimming once after all puts means that, with a cap of 3, merging 2 new urls into a
            // full map drops its 2 oldest entries (fewer if urls overlap) and deletes their files.
            trim();
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        // Entries are written oldest first, with the status by enum name, so reading the array
        // back restores the same age order.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject()
                    .put("url", e.getKey())
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        return array;
    }

    /** Adds the entries written by toJson. */
    synchronized void readJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // entry() trims after each new url, so an array longer than the cap keeps only its
            // last entries and deletes the files of earlier ones; a url repeated in the array
            // updates the first entry in place.
            CacheItem item = entry(o.getString("url"));
            item.fileName = o.optString("fileName", "");
            // Optional fields fall back to an empty string, false and 0, but status is required: a
            // missing key throws JSONException and an unknown name throws
            // IllegalArgumentException, with earlier entries already added.
            item.status = CacheItem.CacheState.valueOf(o.getString("status"));
            item.downloaded = o.optBoolean("downloaded");
            item.progress = o.optInt("progress");
        }
    }

    private CacheItem entry(String url) {
        // The returned item is the stored object, so callers change the map through it; with a cap
        // of 0 a new item is already out of the map when returned.
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
            trim();
        }
        return item;
    }

    private void changeStatus(String url, CacheItem item, CacheItem.CacheState status) {
        // An equal status means no write and no callback.
        if (item.status == status)
            return;
        item.status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    private boolean isNameTaken(String name) {
        // Both the disk and the names held by entries are checked, since an entry may name a file
        // not yet created.
        if (new File(getDirectory(), name).exists())
            return true;
        for (CacheItem item : entries.values())
            if (name.equals(item.fileName))
                return true;
        return false;
    }

    /** Drops the oldest entries past maxEntries and deletes their files. */
    private void trim() {
        Map<String, CacheItem> dropped = new LinkedHashMap<>();
        Iterator<Map.Entry<String, CacheItem>> it = entries.entrySet().iterator();
        // The iterator walks from the oldest entry, and the size check ends the loop once the map
        // is back at its cap.
        while (entries.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            dropped.put(eldest.getKey(), eldest.getValue());
            it.remove();
        }
        for (Map.Entry<String, CacheItem> e : dropped.entrySet()) {
            // Entries without a file name, or whose file no longer exists, are dropped with no
            // callback.
            if (e.getValue().fileName.length() == 0)
                continue;
            File file = new File(getDirectory(), e.getValue().fileName);
            if (file.exists()) {
                // Files are deleted after the loop, with the map already back at its cap, so
                // deleteListener sees a map that no longer holds the url.
                boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onDelete(e.getKey(), file.getPath(), success);
            }
        }
    }
}
