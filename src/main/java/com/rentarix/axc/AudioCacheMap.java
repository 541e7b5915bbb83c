/*
 * Keeps the audio cache's entries in a LinkedHashMap capped at size entries, with each entry's
 * file resolved inside one folder on external storage. All five setters go through obtain, which
 * creates a missing entry with a generated file name and inserts it through put. Put evicts the
 * oldest entries and deletes their kept files, and each setter then reports the key's state to
 * cacheListener. write and read turn the whole map into one JSON object and back. Lookups and
 * inserts lock the map itself, and mergeFrom also locks the other map while it copies.
 */
package com.rentarix.axc;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the track's URL). Downloaded files live in one cache
 * folder. It holds at most size entries: past that, the oldest entry is dropped and its file
 * deleted, which the deletion listener hears of. Each change is passed to cacheListener. The map
 * is stored as JSON by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted entry that was kept and whose file existed, with the file name, the
     * full path and whether File.delete succeeded.
     */
    interface DeletionListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    /** The placeholder for no cache; it is never given entries or listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);


    /**
     * Both listeners are volatile and read once into a local before use, so another thread can set
     * or clear them without taking the map's lock.
     */
    volatile CacheController.StatusListener cacheListener;
    volatile DeletionListener deletionListener;
    private final int size;
    /**
     * Insertion ordered, so the iterator in put starts at the oldest entry; putting an existing
     * key replaces its value without moving it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeletionListener deletionListener) {
        this.size = size;
        this.deletionListener = deletionListener;
    }

    /** Takes in the other map's entries; where both hold a key, the other map's entry wins. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects are stored as they are, so both maps then share them,
        // and each put may evict this map's oldest entries.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    void setSize(String key, int size) {
        CacheItem item = obtain(key);
        item.size = size;
        changed(key, item);
    }

    void updateItem(String key, int size, CacheItem.DownloadState state) {
        CacheItem item = obtain(key);
        item.size = size;
        item.state = state;
        changed(key, item);
    }

    void setState(String key, CacheItem.DownloadState state) {
        CacheItem item = obtain(key);
        item.state = state;
        changed(key, item);
    }

    void setFlag(String key, boolean keep) {
        CacheItem item = obtain(key);
        item.keep = keep;
        changed(key, item);
    }

    void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // Only the file's name is kept: getFilePath joins it back onto the cache folder, so a
        // directory given here is not reproduced.
        item.fileName = new File(path).getName();
        changed(key, item);
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // Downloaded means only that the keep flag is set; neither the state nor the file's
        // existence is checked.
        return item != null && item.keep;
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** The path of a key's file, or of a file of that name in the cache folder. */
    synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        return new File(directory(), item != null ? item.fileName : keyOrFileName).getPath();
    }

    String getDirectory() {
        return directory().getPath();
    }

    String generateFilePath(String key) {
        // Drops any query or fragment, keeps the last path segment and turns other characters into
        // underscores. A key ending in /music/Song 1.mp3?x=1 gives Song_1.mp3, prefixed with the
        // hex of the whole key's hashCode and an underscore. A key ending in a slash leaves an
        // empty name and uses track. The hash covers the query, so keys that differ only there get
        // different files.
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory(), Integer.toHexString(key.hashCode()) + "_" + (name.length() > 0 ? name : "track")).getPath();
    }

    synchronized CacheItem.DownloadState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.DownloadState.NONE;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFileNameFor(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? item.fileName : new File(generateFilePath(key)).getName();
    }

    private static File directory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
    }

    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(new File(generateFilePath(key)).getName());
            put(key, item);
        }
        return item;
    }

    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        // The iterator is taken after the insert and removes from the oldest end until the count
        // fits: with size 2 holding a and b, putting c drops a.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > size && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            File file = new File(directory(), dropped.fileName);
            // Only a kept entry whose file exists has the file deleted and reported; other evicted
            // entries just vanish.
            if (dropped.keep && file.exists()) {
                boolean deleted = file.delete();
                DeletionListener listener = deletionListener;
                if (listener != null) {
                    listener.onDeleted(dropped.fileName, file.getPath(), deleted);
                }
            }
        }
    }

    private void changed(String key, CacheItem item) {
        CacheController.StatusListener listener = cacheListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    synchronized void write(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("size", item.size)
                        .put("state", item.state.name()).put("keep", item.keep));
            }
            // Writing to a .tmp sibling and renaming it over the target leaves the existing file
            // as it was if the write throws.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            // JSON errors surface as IOException, so the loader, saver and updater handle a single
            // failure type.
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            bytes = new byte[(int) in.length()];
            in.readFully(bytes);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem(o.getString("fileName"));
                item.size = o.getInt("size");
                item.state = CacheItem.DownloadState.valueOf(o.getString("state"));
                item.keep = o.getBoolean("keep");
                // Entries go straight into items, bypassing put, so nothing is evicted or deleted
                // even if the file holds more entries than the size. An unknown state name makes
                // valueOf throw, which is reported like malformed JSON.
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
