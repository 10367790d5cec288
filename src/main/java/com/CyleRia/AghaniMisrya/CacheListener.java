/*
 * AudioCacheMap.setStatus calls this only when an item's status actually changes.
 */
package com.CyleRia.AghaniMisrya;

/** Told of each status change of an item in a CacheStore. */
public interface CacheListener {
    void onStatusChange(String url, CacheStatus status);
}
