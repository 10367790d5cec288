package com.CyleRia.AghaniMisrya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that listens for events of AudioCacheLoader
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * The parent service
     */
    final AudioCacheService service;

    /**
     * Creates a new instance
     */
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    /**
     * Gets called whenever this receiver receives an intent
     *
     * @param context       the context in which the receiver is running
     * @param intentMessage the intent being received
     */
    @Override
    public void onReceive(Context context, Intent intentMessage) {
        final String action = intentMessage.getAction();
        // Results for any file other than loadFileName are ignored, so a late result from an
        // earlier load cannot replace the cache.
        if ("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
            if (filename != null && filename.equals(service.loadFileName)) {
                // The loaded file becomes the save target for later requestLoad calls and for
                // onDestroy.
                service.pendingSaveFileName = filename;
                service.cache = (AudioCacheMap) intentMessage.getParcelableExtra("com.CyleRia.AghaniMisrya.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingLoadFileName)) {
                    service.pendingLoadFileName = "";
                }
                // The new map gets a LoadedCacheListener bound to this receiver, not the
                // ServiceCacheListener set in onCreate.
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadFileName = "";
            }
        } else {
            if ("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                if (filename != null && filename.equals(service.loadFileName)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else {
                if ("com.CyleRia.AghaniMisrya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                    if (filename != null && filename.equals(service.loadFileName)) {
                        // The error is broadcast with an empty FILE extra, unlike the cancelled
                        // case, which carries the file name.
                        service.broadcastError();
                        service.loading = false;
                        service.loadFileName = "";
                    }

                }
            }
        }
    }
}
