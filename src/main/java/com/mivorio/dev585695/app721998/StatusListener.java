/*
 * One callback, invoked with an entry's url and its new CacheItem.CacheState on every change.
 */
package com.mivorio.dev585695.app721998;

/** Told of each status change of an AudioCacheMap entry, by the entry's key (its url). */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
