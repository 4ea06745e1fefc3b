/*
 * Loads one saved audio cache on the service's worker thread and hands it to AudioCacheService.
 * onHandleIntent reads the file named by ARG_FILENAME through read and registers the resulting map
 * only when the read succeeds. It then sends one local broadcast whose action is BROADCAST_PREFIX
 * plus LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater also calls read, and its record layout
 * has to stay in step with AudioCacheSaver.write.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a map, registers the map with
 * {@link AudioCacheService#registerCache} under the file's name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the ARG_FILENAME and MERGE_AND_DELETE extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.ARG_FILENAME);
        // ERROR stays the result when an IOException other than FileNotFoundException ends the
        // read.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        // A receiver's filter must also list CATEGORY_DEFAULT, because every category of a
        // broadcast has to be in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.ARG_FILENAME, filename);
        // The flag is passed back as it came in, or false when absent, so the receiver knows what
        // the request wanted done with the loaded map.
        reply.putExtra(AudioCacheService.MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // reads the app's file of that name, as AudioCacheSaver.write wrote it
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            DataInputStream data = new DataInputStream(in);
            // No delete callback is set. A file holding more records than the default capacity
            // makes obtain evict the oldest records already read, and eviction deletes their
            // files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // The layout is a count followed by that many records of key, path, size, flag and
            // status name; a count of zero or less skips the loop and gives an empty map.
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                String key = data.readUTF();
                map.setItemPath(key, data.readUTF());
                map.setItemSize(key, data.readInt());
                map.setItemFlag(key, data.readBoolean());
                // valueOf throws IllegalArgumentException for a name that is no Status constant;
                // the catch below rethrows it as an IOException, so onHandleIntent reports ERROR.
                map.setItemStatus(key, CacheItem.Status.valueOf(data.readUTF()));
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            // Closes the file on every path, including when an exception is thrown.
            in.close();
        }
    }
}
