/*
 * Holds one URL's value, status, path and complete flag; each empty() call returns a fresh default
 * instance.
 */
package com.CyleRia.AghaniMisrya;

/** The record of one URL in the audio cache. */
public class CacheItem {
    int value;
    CacheStatus status = CacheStatus.NONE;
    String path = "";
    boolean complete;

    /** The answer for a URL the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
