/*
 * Takes the service from the receiver's service field and hands it to ServiceCacheListener; a null
 * receiver throws.
 */
package com.CyleRia.AghaniMisrya;

/** The ServiceCacheListener of a cache that AudioCacheLoader brought back. */
public class LoadedCacheListener extends ServiceCacheListener {
    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
