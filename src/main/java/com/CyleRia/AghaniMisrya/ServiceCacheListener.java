/*
 * Forwards every cache status change in a fixed order: the service broadcasts it first, then the
 * service's optional listener is told.
 */
package com.CyleRia.AghaniMisrya;

/**
 * Broadcasts each status change of the service's cache as STATUS_CHANGE and passes it on to the
 * listener set with AudioCacheService.setListener.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
        // The listener field is read on each change, so a listener set or cleared later applies
        // from the next change; while it is null, the change is only broadcast.
        if (service.listener != null) service.listener.onStatusChange(url, status);
    }
}
