/*
 * Backs the map with an access-ordered LinkedHashMap, so each get or put moves a URI to the end
 * and the eldest entry is the least recently used. Writers create an item on first touch through
 * item(), while reads of an untracked URI return a fresh item without adding it. setStatus calls
 * statusListener after releasing the lock, but the removal listener runs inside the put that
 * evicts, under the lock. writeTo and readFrom round-trip the items as a JSON array.
 */
package com.miletia.squirrel.sounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps each cached URI to its CacheItem. It holds at most maxSize URIs: past that, the least
 * recently used one is dropped, its file deleted and removalListener told. Every method locks the
 * map, so a worker thread may read or write it while the main thread changes it.
 */
public class AudioCacheMap {

    public interface EntryRemovalListener {
        void onEntryRemoved(String from, String to, boolean success);
    }

    /**
     * With size 0, any item put in is evicted at once, so this map never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen on another; each use reads it once into a
     * local, so the null check and the call see the same value.
     */
    volatile StatusListener statusListener;
    volatile EntryRemovalListener removalListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
        // Access order (true) makes gets and puts count as use; 16 and 0.75 are the default
        // capacity and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; with maxSize 2, a third distinct URI makes the size 3 and
                // evicts the one used longest ago.
                if (size() <= maxSize) {
                    return false;
                }
                String path = getPath(eldest.getValue());
                File file = new File(path);
                // Counts as deleted when there was no file name, the file is already gone or
                // delete succeeded; only a failed delete reports false.
                boolean deleted = path.isEmpty() || !file.exists() || file.delete();
                EntryRemovalListener listener = AudioCacheMap.this.removalListener;

                if (listener != null) {
                    listener.onEntryRemoved(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Copies the other map's items into this one. They are the newer state, so they win.
     */
    public void merge(AudioCacheMap other) {
        if (other != null && other != this) {
            synchronized (this) {
                synchronized (other) {
                    // putAll replaces items with the same URI and moves them to the end; items
                    // past maxSize are evicted as they are added.
                    items.putAll(other.items);
                }
            }
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An item that is disabled or has no file name is tracked but not cached.
        return item != null && item.enabled && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A lookup of a known URI counts as use; an unknown URI gets a new item that is not in the
        // map, so changing it adds nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * A new unique file name that keeps the extension of the URI's last path segment.
     */
    public String createFileName(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * The cache directory: "audio" in the temporary directory, which Android sets to the app's
     * cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized String getPath(String uri) {
        return getPath(getItem(uri));
    }

    private String getPath(CacheItem item) {
        // Empty when the item has no file, which removeEldestEntry treats as nothing to delete.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Called after the lock is released, so the listener may call back into the map without
        // holding it.
        StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setItemEnabled(String uri, boolean enabled) {
        item(uri).enabled = enabled;
    }

    public synchronized void setItemCount(String uri, int count) {
        item(uri).count = count;
    }

    public void updateItemStatus(String uri, int increment, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // The count changes under the lock, then setStatus runs separately so its listener is
            // outside it; other threads can see the new count before the new status.
            item(uri).count += increment;
        }
        setStatus(uri, status);
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            // Adding the item can evict another entry when the map is full.
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();

        try {
            synchronized (this) {
                // Iterating does not count as access, so the order written is the use order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                            .put("fileName", item.fileName).put("enabled", item.enabled).put("count", item.count));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The bytes are written outside the lock, after the JSON text is complete.
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Adds the items that writeTo wrote.
     */
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Buffers the whole stream first, since the array is parsed from the complete text.
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }

        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name and a missing
                // field throws JSONException; both become an IOException, and items read before
                // the failing one stay in the map.
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.fileName = object.getString("fileName");
                item.enabled = object.getBoolean("enabled");
                item.count = object.getInt("count");

                synchronized (this) {
                    // Each put takes the lock on its own, so other threads may see the map part
                    // way through a read.
                    items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
