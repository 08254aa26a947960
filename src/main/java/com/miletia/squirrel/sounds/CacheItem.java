package com.miletia.squirrel.sounds;

/**
 * One cached URI of an AudioCacheMap: its status, the name of its file in the cache directory,
 * whether that file may be used, and a count that callers keep for it.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    public String fileName = "";
    public boolean enabled;
    public int count;

    /**
     * A new item for an untracked URI: READY, with no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
