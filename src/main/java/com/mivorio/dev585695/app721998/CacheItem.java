/*
 * Holds the changeable state of one cache entry. The copy constructor copies all four fields, so
 * the copy can be changed without changing the original.
 */
package com.mivorio.dev585695.app721998;

/**
 * One entry of an AudioCacheMap: its status, whether its file is in the cache, the file's name
 * inside the cache directory and a progress value.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new entry starts as NONE, not downloaded, with progress 0 and an empty fileName.
     */
    public CacheState status = CacheState.NONE;
    public boolean downloaded;
    /** Bare name, relative to the cache directory; empty when no file was assigned. */
    public String fileName = "";
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        downloaded = other.downloaded;
        fileName = other.fileName;
        progress = other.progress;
    }

    public static CacheItem empty() {
        // Returns a new object on every call, so callers never share one empty entry.
        return new CacheItem();
    }
}
