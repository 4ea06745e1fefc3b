/*
 * A single callback that gets an item's key and its new status.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
