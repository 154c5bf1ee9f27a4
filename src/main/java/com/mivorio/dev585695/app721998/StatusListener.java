package com.mivorio.dev585695.app721998;

/**
 * Told of each status change of an AudioCacheMap entry. The first argument is the entry's key
 * (its url).
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
