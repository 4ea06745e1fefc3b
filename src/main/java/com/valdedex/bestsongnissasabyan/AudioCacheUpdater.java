/*
 * Records that a download finished, in a cache file that may not be loaded in memory.
 * onHandleIntent accepts only ACTION_SET_DOWNLOADED, uses the map AudioCacheService has registered
 * for the file name or else reads the file, marks the key as downloaded at the given path and
 * writes the whole map back. The foreground notification and file writing are borrowed from
 * AudioCacheSaver, the file reading from AudioCacheLoader.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one: marks KEY as
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. It broadcasts
 * SAVED or ERROR with the extras it was given, KEY, PATH, AUTOPLAY and ARG_AUTOPLAY_INTENT among
 * them.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * An intent with any other action is dropped without a reply.
     */
    static final String ACTION_SET_DOWNLOADED = "com.valdedex.bestsongnissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to go to the foreground at once
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.KEY");
        String path = intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.PATH");
        String result = "ERROR";
        try {
            // the map in memory if that file has one, else the file itself
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A registered map is changed in place, so its status listener is called on this
            // worker thread.
            if (map == null) map = read(filename);
            // The path and flag are set before the status, so a status listener that reads the
            // item finds them already updated.
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // Writes the whole map, not only the changed item.
            AudioCacheSaver.write(map, filename, this);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets back the key, path and autoplay
        // values it sent.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Only FileNotFoundException becomes an empty map; any other IOException reaches
     * onHandleIntent and gives ERROR.
     */
    private AudioCacheMap read(String filename) throws IOException {
        try {
            return AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
            // a cache file that was never saved starts empty
            return new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        }
    }
}
