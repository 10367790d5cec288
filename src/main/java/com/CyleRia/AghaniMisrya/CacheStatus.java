/*
 * AudioCacheMap.read restores these by name, so renaming a constant breaks saved caches.
 */
package com.CyleRia.AghaniMisrya;

/** The state of one cached URL; sent by name in STATUS_CHANGE broadcasts. */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
