/*
 * Tracks the items of one audio cache in insertion order and evicts the first-added item when a
 * new key would pass the capacity. Every setter goes through obtain, so setting any field of an
 * unknown key starts tracking it, while the getters never add and return CacheItem.empty() for an
 * unknown or null key. The loader and updater fill a map through the setters, the saver writes a
 * snapshot taken by items(), and mergeFrom copies one map's items into another. Eviction deletes
 * the evicted item's file and reports the result to deleteCallback.
 */
package com.valdedex.bestsongnissasabyan;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache keyed by their URL, oldest first. Past its capacity the oldest
 * item goes, and its file is deleted.
 * <p/>
 * The service changes a map on the main thread while the loader, saver and updater read or fill
 * one on their own threads, so every access is synchronized. The listeners are called outside
 * the lock.
 */
public class AudioCacheMap {

    // told of the result of deleting the file of an item that left the cache
    public interface DeleteCallback {
        /**
         * result is the return value of File.delete; this is called only when the path was
         * non-empty and the file existed.
         */
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * With capacity 0, obtain evicts until the map is empty and then adds, so this map keeps at
     * most the one newest item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private so the owner can set it after construction; setItemStatus copies it into a
     * local before the null check so the call cannot hit a value changed in between.
     */
    CacheStatusListener statusListener;
    DeleteCallback deleteCallback;

    /**
     * obtain evicts only when a new key arrives and the size is already at or above this; e.g.
     * capacity 3 with three items evicts one before the fourth is added.
     */
    private final int capacity;
    /**
     * Insertion-ordered, and get does not reorder it, so "oldest" means first added, not least
     * recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String key) {
        // A null key gives false without reaching containsKey.
        return key != null && items.containsKey(key);
    }

    // true when the item's file has been downloaded
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null, so getStatus and getItemPath read fields without checks.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    // sets the status, adding the item if it is not tracked yet; the status listener hears of a change
    public void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // For a key that was not tracked, this compares against the status a new CacheItem
            // starts with; when nothing changed the listener is not called.
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        // Runs outside the synchronized block, so the listener can call back into this map without
        // holding its lock.
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    // the name of the item's file
    public String getItemName(String key) {
        // File.getName keeps what follows the last separator, e.g. a path ending in
        // /audio_cache/1000_song.mp3 gives 1000_song.mp3.
        return new File(getItemPath(key)).getName();
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Two separately locked calls, so another thread can see the new size with the old status in
     * between.
     */
    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    // the app's cache folder: Android points java.io.tmpdir at it
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // a path in the cache folder that no file has yet, named after the last part of the URL
    public String generatePath(String uri) {
        // Example: a URL ending in /song one.mp3?x=1 gives "song one.mp3?x=1", the query is cut to
        // "song one.mp3", and the replacement below makes "song_one.mp3".
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File f;
        long stamp = System.currentTimeMillis();
        // The stamp goes up by one per try: if 1000_song_one.mp3 exists, 1001_song_one.mp3 is
        // tried next, until a name without a file turns up.
        do {
            f = new File(getCacheDirectory(), (stamp++) + "_" + name);
        } while (f.exists());
        return f.getPath();
    }

    // copies the items of another map into this one, replacing the items of the same URL
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this one is locked, so no
        // thread holds both maps' locks together.
        Map<String, CacheItem> merged = other.items();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
                // Keys already here keep their place in the order; new keys go last and may evict.
                // Fields are copied directly, so the status listener hears nothing.
                CacheItem item = obtain(entry.getKey());
                CacheItem from = entry.getValue();
                item.path = from.path;
                item.size = from.size;
                item.downloaded = from.downloaded;
                item.status = from.status;
            }
        }
    }

    // a copy of the items, oldest first, for the saver
    synchronized Map<String, CacheItem> items() {
        // A shallow copy: the order of keys is frozen, but the CacheItem objects are the same ones
        // this map holds.
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            while (!items.isEmpty() && items.size() >= capacity) evictOldest();
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void evictOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // The iterator's first entry is the first-added item; callers only call this on a
        // non-empty map.
        Map.Entry<String, CacheItem> entry = oldest.next();
        oldest.remove();
        String path = entry.getValue().path;
        File f = new File(path);
        if (path.length() > 0 && f.exists()) {
            boolean deleted = f.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) callback.onDeleteResult(entry.getKey(), path, deleted);
        }
    }
}
