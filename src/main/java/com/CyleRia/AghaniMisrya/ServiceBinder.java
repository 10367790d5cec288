/*
 * Holds the AudioCacheService passed at construction, and getService returns that same object
 * typed as CacheStore.
 */
package com.CyleRia.AghaniMisrya;

import android.os.Binder;

/** Hands a client bound to AudioCacheService the service itself. */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public CacheStore getService() {
        return service;
    }
}
