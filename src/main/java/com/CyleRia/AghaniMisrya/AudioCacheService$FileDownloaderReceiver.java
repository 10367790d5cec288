package com.CyleRia.AghaniMisrya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Captures events of downloading
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The parent {@link AudioCacheService} object whose cache is updated
     */
    final AudioCacheService service;

    /**
     * Creates a new instance which is to capture all events of downloading
     *
     * @param service the parent {@link AudioCacheService} object whose cache is updated
     */
    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    /**
     * Gets called whenever this receiver receives an intent
     *
     * @param context       - the context in which the receiver is running
     * @param intentMessage - the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intentMessage) {

        final String action = intentMessage.getAction();

        // DOWNLOADING is tested on its own and the other three actions form one chain. An intent
        // has a single action, so at most one branch runs.
        if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
            if (fileURL != null && fileURL.length() > 0) {
                // Only URLs the cache already holds are updated. Broadcasts for unknown URLs are
                // ignored.
                if (service.cache.hasItem(fileURL)) {
                    final var path = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH");
                    service.cache.setStatus(fileURL, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fileURL, path);
                }
            }
        }

        if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
            if (fileURL != null && fileURL.length() > 0) {
                if (service.cache.hasItem(fileURL)) {
                    final var path = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.TO_PATH");
                    // Completion and the DOWNLOADED status are set before the broadcast goes out,
                    // so receivers of DOWNLOADED see the updated item.
                    service.cache.setItemComplete(fileURL, true);
                    service.cache.setStatus(fileURL, CacheStatus.DOWNLOADED);
                    final var autoplay = intentMessage.getBooleanExtra("com.CyleRia.AghaniMisrya.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fileURL, path, autoplay);
                }
            }
        } else if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
            if (fileURL != null && fileURL.length() > 0) {
                if (service.cache.hasItem(fileURL)) {
                    // A cancelled download only changes the status. The service sends no broadcast
                    // of its own here.
                    service.cache.setStatus(fileURL, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.CyleRia.AghaniMisrya.FileDownloader.broadcast.ERROR".equals(action)) {
            final var fileURL = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FROM_URI");
            if (fileURL != null && fileURL.length() > 0) {
                if (service.cache.hasItem(fileURL)) {
                    service.cache.setStatus(fileURL, CacheStatus.ERROR);
                    final var errorMessage = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the error broadcast with an empty
                    // FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastError(fileURL, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
