/*
 * Saves a registered audio cache map to app-private storage on a worker thread while a foreground
 * notification shows. onStartCommand puts the service in the foreground before IntentService
 * queues the intent; onHandleIntent then looks up the map registered under ARG_FILENAME, writes it
 * with write and replies with a local broadcast. write and notification are static so
 * AudioCacheUpdater can use them too, and write's record layout has to match
 * AudioCacheLoader.read.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under ARG_FILENAME to the app's file of that
 * name, then broadcasts SAVED or ERROR with ARG_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The reply's action is this prefix plus SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to go to the foreground at once
        startForeground(R.id.audio_cache_notification, notification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.ARG_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // With no map registered under the name, nothing is written and the reply is ERROR.
        if (map != null) {
            try {
                write(map, filename, this);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.ARG_FILENAME, filename);
        // Unlike the loader's reply, this one carries only the file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // the notification that the cache's helper services show while they work
    static Notification notification(Context context) {
        // Built on channel "audio_cache"; both helper services pass it to startForeground with the
        // same id, R.id.audio_cache_notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    // writes the map to the app's file of that name, in the format AudioCacheLoader.read reads
    static void write(AudioCacheMap map, String filename, Context context) throws IOException {
        // The snapshot is taken first so the map's lock is not held while the file is written.
        Map<String, CacheItem> items = map.items();
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            DataOutputStream data = new DataOutputStream(out);
            // The count comes first so read knows how many records follow.
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.path);
                data.writeInt(item.size);
                data.writeBoolean(item.downloaded);
                // The status is stored by constant name, so renaming a Status constant makes read
                // fail on older files and report ERROR.
                data.writeUTF(item.status.name());
            }
            data.flush();
        } finally {
            // Closes the file on every path, including when a write throws.
            out.close();
        }
    }
}
