package com.lorralio.najwakaram;

/**
 * Implemented by the service that keeps the audio cache (AudioCacheService).
 */
public interface CacheManager
{
    /**
     * Told each time the status of a cached track changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String uri,CacheItem.Status status);
    }
}
