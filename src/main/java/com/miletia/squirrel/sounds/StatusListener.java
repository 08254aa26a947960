package com.miletia.squirrel.sounds;

/**
 * Told by an AudioCacheMap each time the status of a URI is set.
 */
public interface StatusListener {
    void onStatusChanged(String input, CacheItem.CacheItemStatus status);
}
