/*
 * A cache entry as a plain value: a new item, which is what empty() returns, has no path, zero
 * size, downloaded false and status READY.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * An entry of the audio cache: where its file is, how big it is, whether the file has been
 * downloaded and what is happening to it now.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int size;
    boolean downloaded;
    Status status = Status.READY;

    // an item that is not in any cache
    public static CacheItem empty() {
        return new CacheItem();
    }
}
