/*
 * Holds the service, URL and path for one deletion. DeleteFileTask calls onDeleteComplete from
 * onPostExecute on the main thread, which updates the service's item and broadcasts the outcome.
 */
package com.CyleRia.AghaniMisrya;

/** Reports the end of a DeleteFileTask for one cached URL to the service. */
public class DeleteCompleteCallback {
    private final AudioCacheService service;
    private final String url;
    private final String path;

    public DeleteCompleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    /** The item is no longer cached once its file is deleted. */
    void onDeleteComplete(boolean deleted) {
        if (deleted) {
            service.setItemComplete(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {
            // On failure the item is left as it was, and only the path is reported.
            service.broadcastError(path);
        }
    }
}
