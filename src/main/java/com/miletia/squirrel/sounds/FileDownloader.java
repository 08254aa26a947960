/*
 * Runs each request on the IntentService's worker thread. It opens a connection to FROM_URI,
 * rejects HTTP error codes and listed MIME types, then streams the body to TO_PATH. While
 * streaming it sends PROGRESS at most once per PROGRESS_INTERVAL_MILLIS, then once more at the
 * end. Because reply copies the request's extras into each broadcast, receivers can match a
 * broadcast to its request by FROM_URI or any extra the caller added.
 */
package com.miletia.squirrel.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR, each with all extras of the request. A failed download leaves
 * no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Minimum time between PROGRESS broadcasts while reading; the final PROGRESS after the loop is
     * sent regardless.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 200;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.miletia.squirrel.sounds.extra.FROM_URI");
        // TO_PATH is required: File(null) throws here, before any broadcast.
        File file = new File(intent.getStringExtra("com.miletia.squirrel.sounds.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.miletia.squirrel.sounds.extra.ACCEPT_HEADER");
        // Lower-case MIME types without parameters, as compared below; null refuses no type.
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.miletia.squirrel.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;

        // Sent before connecting, so it also comes before an ERROR for a host that cannot be
        // reached.
        broadcast(reply(intent, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any code from 400 up fails the download, with the code, message and URI in the error
            // message.
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + from);
            }

            // getContentLength is -1 when the length is unknown; clamping makes TOTAL_BYTES 0 in
            // that case.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // Checked after each buffer: with the 200 ms interval, a 2 s download sends
                    // about ten PROGRESS broadcasts plus the final one.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // Sent after the streams are closed, so the file is complete on disk when DOWNLOADED
            // follows.
            broadcastProgress(intent, progressBytes, totalBytes);
            broadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // Removes any partly written file; delete just returns false if nothing was written.
            file.delete();
            broadcast(reply(intent, "ERROR").putExtra("com.miletia.squirrel.sounds.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        broadcast(reply(request, "PROGRESS")
                .putExtra("com.miletia.squirrel.sounds.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.miletia.squirrel.sounds.extra.TOTAL_BYTES", totalBytes));
    }

    /**
     * putExtras copies all the request's extras, so every broadcast carries FROM_URI, TO_PATH and
     * whatever else the caller set.
     */
    private static Intent reply(Intent request, String name) {
        Intent broadcast = new Intent("com.miletia.squirrel.sounds.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent broadcast) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
