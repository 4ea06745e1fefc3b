/*
 * Keeps one waiting load, an item and its listener, that start() serves once the bound cache
 * service is available; a load asked for before the bind completes waits for onServiceConnected.
 * The outcome comes from local broadcasts: DOWNLOADED or ALREADY_IN_CACHE whose FROM_URI is the
 * waiting URL, or an ERROR while that URL's cache item is in ERROR. finish and fail clear the
 * waiting pair before calling the listener, so a callback may start a new load, and they run
 * onLoadEnded last. release unregisters the receiver and unbinds.
 */
package com.valdedex.bestsongnissasabyan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads tracks for playing through the audio cache, which it binds: a cached track at once from
 * its file, any other once the cache has downloaded it. One load runs at a time; a new one
 * replaces it. Error -1 is the cache's error, -3 no network.
 */
public class LoadService {

    // told on the main thread how a load ended
    public interface LoadListener {
        void onLoaded(LoadedTrack loadedTrack);

        void onError(String errorMessage, int error);
    }

    /**
     * The cache file the bound service is switched to on every connect.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final Runnable onLoadEnded;
    private AudioCacheService cacheService;
    /**
     * Null when no load is waiting; the receiver ignores every broadcast then.
     */
    private AudioItem pendingItem;
    private LoadListener pendingListener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.changeCurrentFile(CACHE_FILE);
            // A load asked for before the bind completed starts now.
            if (pendingItem != null) start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingItem == null || cacheService == null) return;
            String url = pendingItem.url;
            if (AudioCacheService.BROADCAST_ACTION_ERROR.equals(intent.getAction())) {
                // the cache's ERROR names no URL: it is this load's when its item failed
                if (cacheService.getItem(url).status != CacheItem.Status.ERROR) return;
                String message = intent.getStringExtra(AudioCacheService.ARG_ERROR_MESSAGE);
                // A missing or empty message becomes the generic unable_to_load_track text.
                if (message == null || message.length() == 0) message = context.getString(R.string.unable_to_load_track);
                fail(message, -1);
            } else if (url.equals(intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI"))) {
                // Both DOWNLOADED and ALREADY_IN_CACHE end the load here, and the broadcast's
                // TO_PATH becomes the track's file.
                finish(new LoadedTrack(url, intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH")));
            }
        }
    };

    LoadService(Context context, Runnable onLoadEnded) {
        this.context = context;
        this.onLoadEnded = onLoadEnded;
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
        // The bind is asynchronous: until onServiceConnected runs, load only records the item.
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void load(AudioItem item, LoadListener listener) {
        // Replaces any waiting load; the earlier listener is dropped without a callback.
        pendingItem = item;
        pendingListener = listener;
        if (cacheService != null) start();
    }

    // the file of a cached track, or null
    String getCachedPath(String url) {
        if (cacheService == null || !cacheService.isCached(url)) return null;
        String path = cacheService.getItemPath(url);
        // The cache may still list a file that is gone from disk; such a path gives null, and
        // start then asks the cache to download the track.
        return new File(path).exists() ? path : null;
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        context.unbindService(connection);
        // With this cleared, getCachedPath returns null and load only records its item instead of
        // starting.
        cacheService = null;
    }

    private void start() {
        String url = pendingItem.url;
        String path = getCachedPath(url);
        // A cached track finishes at once, inside load or onServiceConnected, before either
        // returns.
        if (path != null) finish(new LoadedTrack(url, path));
        // the cache refuses a download only when the device is offline
        else if (!cacheService.download(url)) fail(context.getString(R.string.no_network), -3);
    }

    private void finish(LoadedTrack track) {
        LoadListener listener = pendingListener;
        pendingItem = null;
        pendingListener = null;
        listener.onLoaded(track);
        onLoadEnded.run();
    }

    private void fail(String message, int error) {
        LoadListener listener = pendingListener;
        pendingItem = null;
        pendingListener = null;
        listener.onError(message, error);
        onLoadEnded.run();
    }
}
