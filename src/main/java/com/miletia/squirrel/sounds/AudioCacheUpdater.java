package com.miletia.squirrel.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache file that is no longer the active one: KEY becomes
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one read
 * from its file), and that file is saved. It broadcasts SAVED with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.miletia.squirrel.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miletia.squirrel.sounds.extra.KEY");
        String path = intent.getStringExtra("com.miletia.squirrel.sounds.extra.PATH");
        Intent broadcast;

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = AudioCacheLoader.load(this, fileName);
            }
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setItemEnabled(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cacheMap);

            broadcast = new Intent("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.miletia.squirrel.sounds.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.miletia.squirrel.sounds.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
