package com.CyleRia.AghaniMisrya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that listens for events of AudioCacheSaver
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    /**
     * The parent service
     */
    final AudioCacheService service;

    /**
     * Creates a new instance
     */
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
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
        if ("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
            // Only the save named in saveFileName is handled. Results for other files are ignored.
            if (filename != null && filename.equals(service.saveFileName)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.saveFileName = "";
                // A load waiting on requestLoad starts once the save ends, whether it was saved,
                // cancelled or failed, so a failed save does not hold the load back.
                if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
                    service.loadCache(service.pendingLoadFileName);
                    // loadCache clears the pending name only when it starts the load. Clearing it
                    // here also drops the name when loadCache skipped it because that file was
                    // already loading.
                    service.pendingLoadFileName = "";
                }
            }
        } else {
            if ("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                if (filename != null && filename.equals(service.saveFileName)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.saveFileName = "";
                    if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
                        service.loadCache(service.pendingLoadFileName);
                        service.pendingLoadFileName = "";
                    }
                }
            } else {
                if ("com.CyleRia.AghaniMisrya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intentMessage.getStringExtra("com.CyleRia.AghaniMisrya.extra.FILENAME");
                    if (filename != null && filename.equals(service.saveFileName)) {
                        service.broadcastError();
                        service.saving = false;
                        service.saveFileName = "";
                        if (service.pendingLoadFileName != null && service.pendingLoadFileName.length() > 0) {
                            service.loadCache(service.pendingLoadFileName);
                            service.pendingLoadFileName = "";
                        }
                    }

                }
            }
        }
    }
}
