/*
 * Declares the callback an audio cache uses to report a change in one entry's status.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * An audio cache, and what it tells of its entries.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
