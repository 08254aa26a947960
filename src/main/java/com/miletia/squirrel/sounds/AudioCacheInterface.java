/*
 * Declares the calls a bound client makes on the audio cache: queueing downloads, deleting, asking
 * whether and where a URI is cached, and setting an item's count, enabled flag and status.
 */
package com.miletia.squirrel.sounds;

import android.app.PendingIntent;

/**
 * What a client bound to the AudioCacheService calls.
 */
public interface AudioCacheInterface {
    boolean download(String input, boolean force, boolean autoplay, PendingIntent intentAfterDownload);

    boolean downloadItem(String uri);

    boolean delete(String uri);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getCachePath(String uri);

    String getCacheFileName(String uri);

    void setItemCount(String uri, int count);

    void updateItemStatus(String from, int increment, CacheItem.CacheItemStatus incomingStatus);

    void setItemEnabled(String from, boolean isEnabled);

    void setItemStatus(String from, CacheItem.CacheItemStatus incomingStatus);
}
