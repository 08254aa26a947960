/*
 * AudioCacheUpdater also uses the static load when no map is registered for a file. onHandleIntent
 * runs on the IntentService's worker thread, so the read happens off the main thread. The map is
 * registered before the broadcast goes out, so a receiver of LOADED can fetch it by FILENAME.
 */
package com.miletia.squirrel.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The map gets the default size and no removal listener; entries past that size while
        // reading evict the least recently used ones and delete their files.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        try (InputStream in = context.openFileInput(fileName)) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FILENAME");
        String result;

        try {
            AudioCacheService.registerCacheMap(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.miletia.squirrel.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.FILENAME", fileName);
        // The request's MERGE_AND_DELETE, false when absent, is passed back so the receiver gets
        // the caller's choice along with the result.
        broadcast.putExtra("com.miletia.squirrel.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.miletia.squirrel.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
