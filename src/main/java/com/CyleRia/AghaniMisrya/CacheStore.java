/*
 * The per-URL cache contract. In AudioCacheMap, setters create the item when it is missing, and
 * getters answer for unknown URLs with an empty item.
 */
package com.CyleRia.AghaniMisrya;

/** A cache of downloaded files, one item per URL. */
public interface CacheStore {
    /**
     * Tells a stored item apart from the empty item that the other getters return for unknown
     * URLs.
     */
    boolean hasItem(String fileUrl);

    /** Whether the URL's file has been downloaded completely. */
    boolean isCached(String fileUrl);

    CacheStatus getStatus(String fileUrl);

    CacheItem getItem(String fileUrl);

    /** The directory that holds the cached files. */
    String getCachePath();

    void setListener(CacheListener listener);

    void setItemValue(String url, int value);

    /**
     * AudioCacheMap sets the value first, so a status listener sees it.
     */
    void setItemStatus(String url, int value, CacheStatus status);

    void setItemPath(String url, String path);

    void setItemComplete(String url, boolean complete);

    void setStatus(String url, CacheStatus status);

    String getFilePath(String contentUrl);

    /** Where a download of the URL in progress is written. */
    String getTempFilePath(String url);

    /** A new file path under getCachePath() for the URL. */
    String generatePath(String url);
}
