package com.valdedex.bestsongnissasabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class works as an Audio Cache Service. Allows downloading audio files and managing local cache.
 * Loads and saves the local cache with information about downloaded files.
 * <p/>
 * An AudioCacheService can have these actions : {@link #ACTION_START}, {@link #ACTION_LOAD_CACHE},</br>
 * {@link #ACTION_SAVE_CACHE}, {@link #ACTION_SET_ITEM}, {@link #ACTION_DOWNLOAD} and {@link #ACTION_DELETE}.
 * <p/>
 * An AudioCacheService broadcasts these types of messages:
 * {@link #BROADCAST_ACTION_DOWNLOADED}, {@link #BROADCAST_ACTION_DOWNLOADING},</br>
 * {@link #BROADCAST_ACTION_ALREADY_IN_CACHE}, {@link #BROADCAST_ACTION_DELETED},</br>
 * {@link #BROADCAST_ACTION_LOADED}, {@link #BROADCAST_ACTION_SAVED},{@link #BROADCAST_ACTION_STATUS_CHANGE},</br>
 * {@link #BROADCAST_ACTION_CANCELLED} and {@link #BROADCAST_ACTION_ERROR}.
 * <p/>
 * See also {@link AudioCacheLoader} and {@link AudioCacheSaver} for managing cache saving and loading and {@link FileDownloader}</br>
 * for managing the downloading.
 */

public class AudioCacheService extends Service implements CacheStatusNotifier {

    // ---------------- ACTIONS ----------------

    /**
     * Starts the service without doing anything else.
     */
    public static final String ACTION_START =
            "com.valdedex.bestsongnissasabyan.AudioCache.action.START";

    /**
     * Tells the service to load the local cache.
     * <p/>
     * Optional argument: {@link #ARG_FILENAME}.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.valdedex.bestsongnissasabyan.AudioCache.action.LOAD_CACHE";

    /**
     * Tells the service to save the local cache.
     * <p/>
     * Only optional arguments: {@link #ARG_FILENAME} and {@link #ARG_ONLY_IF_CHANGED}
     */
    public static final String ACTION_SAVE_CACHE =
            "com.valdedex.bestsongnissasabyan.AudioCache.action.SAVE_CACHE";

    /**
     * Accepted by the service, but it does nothing.
     */
    public static final String ACTION_SET_ITEM =
            "com.valdedex.bestsongnissasabyan.AudioCache.action.SET_ITEM";

    /**
     * Tells the service to download the file specified by the FROM_URI extra.
     */
    public static final String ACTION_DOWNLOAD =
            "com.valdedex.bestsongnissasabyan.AudioCache.action.DOWNLOAD";

    /**
     * Tells the service to delete the file specified by the FROM_URI extra.
     */
    public static final String ACTION_DELETE =
            "com.valdedex.bestsongnissasabyan.AudioCache.action.DELETE";


    // ---------------- ARGUMENTS ----------------

    /**
     * Optional argument that contains the name of the local cache file.
     * If this argument is missing, the current audio cache file will be used.
     */
    public static final String ARG_FILENAME =
            "com.valdedex.bestsongnissasabyan.extra.FILENAME";

    /**
     * Optional argument that specifies that the local cache should be saved
     * only if there have been any changes.
     */
    public static final String ARG_ONLY_IF_CHANGED =
            "com.valdedex.bestsongnissasabyan.extra.ONLY_IF_CHANGED";

    /**
     * Optional argument that contains a pending intent that is sent
     * after the download of the desired file when auto play is requested.
     */
    public static final String ARG_AUTOPLAY_INTENT =
            "com.valdedex.bestsongnissasabyan.extra.AUTOPLAY_INTENT";


    // ---------------- BROADCAST MESSAGES ----------------

    private static final String BROADCAST_PREFIX =
            "com.valdedex.bestsongnissasabyan.AudioCache.broadcast.";

    /**
     * The local cache has been loaded.
     */
    public static final String BROADCAST_ACTION_LOADED =
            BROADCAST_PREFIX + "LOADED";

    /**
     * The local cache has been saved.
     */
    public static final String BROADCAST_ACTION_SAVED =
            BROADCAST_PREFIX + "SAVED";

    /**
     * The specified file has been successfully downloaded.
     * <p/>
     * Arguments: FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_ACTION_DOWNLOADED =
            BROADCAST_PREFIX + "DOWNLOADED";

    /**
     * The download of the specified file is in progress.
     * <p/>
     * Arguments: FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING =
            BROADCAST_PREFIX + "DOWNLOADING";

    /**
     * The file was not downloaded because it is already in the cache.
     * <p/>
     * Arguments: FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE =
            BROADCAST_PREFIX + "ALREADY_IN_CACHE";

    /**
     * The specified file was deleted.
     * <p/>
     * Arguments: FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_ACTION_DELETED =
            BROADCAST_PREFIX + "DELETED";

    /**
     * The operation has been cancelled.
     */
    public static final String BROADCAST_ACTION_CANCELLED =
            BROADCAST_PREFIX + "CANCELLED";

    /**
     * An error has occurred.
     */
    public static final String BROADCAST_ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * The status of a specific item in the cache has changed.
     * <p/>
     * Arguments: STATUS and FILE.
     */
    public static final String BROADCAST_ACTION_STATUS_CHANGE =
            BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * When the result is ERROR, this argument may contain the error message.
     */
    public static final String ARG_ERROR_MESSAGE =
            "com.valdedex.bestsongnissasabyan.extra.ERROR_MESSAGE";


    // ---------------- BASIC VARIABLES ----------------

    private String currentFileName = "";
    LocalBroadcastManager lbm;
    private String pendingFileName = ""; // cache file name waiting to be loaded after saving
    /**
     * This counter goes up on every download that startDownload queues. It goes down on each
     * finished, cancelled or failed download that counts for this service. At zero the cache is
     * saved if it changed and the foreground notification is removed. It is never left below zero.
     */
    private int activeDownloads;
    private String savingFileName; // file name of the saving thread
    private String loadingFileName; // file name of the loading thread
    private long lastChangeTime; // time of last change in the cache (add or change status)
    private long lastSaveTime; // time of last save to file
    private long saveStartTime; // time the running save started
    /**
     * This is null rather than empty. Every removal sets it back to null once it is empty, and
     * isPending treats null as containing nothing.
     */
    private Set<String> queuedUrls; // list with URI of enqueued items
    private CacheStatusListener statusListener; // the cache module has a listener to detect status change

    // cache maps for each cache file that has been loaded or saved so far
    private static Map<String, AudioCacheMap> cacheMaps;

    // This listener gets called with the result of deleting the file of a cache item
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleteResult(String uri, String path, boolean result) {

            if (result) {
                broadcastDeleted(uri, path);
            } else {
                // The message is the unable_to_delete_file string formatted with the path.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * This instance field is built before onCreate, which replaces it only if it is null or EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    // This listener is called when the status of a cache item changes
    private CacheStatusListener cacheListener = new CacheStatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {

            // mark the cache as changed
            lastChangeTime = System.currentTimeMillis(); // the time will always be bigger than lastSaveTime

            // broadcast the message to all receivers in the application process
            Intent intent = new Intent();
            // The status is sent by enum name, so receivers should map it back with
            // CacheItem.Status.valueOf.
            intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valdedex.bestsongnissasabyan.extra.STATUS", status.name());
            intent.putExtra("com.valdedex.bestsongnissasabyan.extra.FILE", key);
            lbm.sendBroadcast(intent);

            // send the message to the local status listener
            if (statusListener != null) statusListener.onStatusChanged(key, status);

        }
    };

    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    // broadcast receiver for messages from the file downloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent extras) {
            String action = extras.getAction();
            int dcnt = 0;
            boolean withinService = false;
            String fileName = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.AUDIO_CACHE_FILENAME");

            // A download counts as "within the service" only when the downloader echoes back the
            // cache file name that startDownload stamped into the request. If changeCurrentFile
            // ran in between, the names differ and the result is handled as belonging to another
            // cache file.
            if (fileName != null && fileName.equals(currentFileName))
                withinService = true;

            if ("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Tracked URIs of the current cache are accepted even when the request carried
                    // a different cache file name.
                    if (withinService || cache.isTracked(uri)) {
                        String path = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH");

                        // make sure current status is really 'downloading'
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);

                        // From here on isPending(uri) is true, so the finished, cancelled or
                        // failed broadcast for this URI lowers activeDownloads.
                        addPendingUrl(uri);

                        // forward the broadcast to the cache users
                        Intent data = new Intent();
                        data.setAction(BROADCAST_ACTION_DOWNLOADING);
                        data.addCategory(Intent.CATEGORY_DEFAULT);
                        data.putExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI", uri);
                        data.putExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH", path);
                        lbm.sendBroadcast(data);
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (withinService || cache.isTracked(uri)) {
                        String path = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH");

                        // mark item as downloaded
                        cache.setItemFlag(uri, true);
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = extras.getBooleanExtra("com.valdedex.bestsongnissasabyan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = extras.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is skipped silently, and the
                                    // download still counts as finished.
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // count the download as finished if it belongs to this cache or was queued by this service
                        if(withinService || isPending(uri)) dcnt = 1;

                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }

                        // forward the broadcast to the cache users
                        broadcastDownloaded(uri, path);

                        // A download counts only if it belongs to the current cache file or was
                        // queued here. Other results leave the counter alone.
                        if (dcnt > 0) {
                            activeDownloads--;
                            // The counter is clamped to zero, so extra finished broadcasts cannot
                            // drive it negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true removes the download notification along with the
                                // foreground state.
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs for a URI the current cache tracks. Such a download is
                    // recorded in memory above and in its own cache file here. A result for
                    // another file is dropped if its file name, URI or path is null or empty.
                    if (!withinService) {
                        // the download was started for another cache file, so let the updater
                        // mark the item as downloaded in that cache file
                        String path = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH");
                        if (fileName == null || fileName.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty())
                            return;
                        Intent intent = new Intent("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader's extras are copied first and the explicit keys are put
                        // after them, so those values override any copied keys with the same name.
                        // AUTOPLAY and ARG_AUTOPLAY_INTENT travel along unchanged.
                        if (extras != null) intent.putExtras(extras.getExtras());
                        intent.putExtra("com.valdedex.bestsongnissasabyan.extra.AUDIO_CACHE_FILENAME", fileName);
                        intent.putExtra("com.valdedex.bestsongnissasabyan.extra.KEY", uri);
                        intent.putExtra("com.valdedex.bestsongnissasabyan.extra.PATH", path);
                        // This is started as a foreground service, so on Android O and later
                        // AudioCacheUpdater has to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, intent);
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (withinService || cache.isTracked(uri)) {
                        // The byte counts are cast to int for the notification progress bar.
                        // Missing extras default to 0.
                        long progress = extras.getLongExtra("com.valdedex.bestsongnissasabyan.extra.PROGRESS_BYTES", 0);
                        long total = extras.getLongExtra("com.valdedex.bestsongnissasabyan.extra.TOTAL_BYTES", 0);

                        // initialize filename for notification
                        String name = "";
                        String path = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH");
                        if (path != null) {
                            // The name shown is the part after the last '/' or, failing that, the
                            // last '\\'. For example, "/data/cache/a1.mp3" gives "a1.mp3", and a
                            // path with neither separator is shown whole.
                            int p = path.lastIndexOf('/');
                            if (p < 0) p = path.lastIndexOf('\\');
                            if (p >= 0) name = path.substring(p + 1);
                            else name = path;
                        }

                        // update the notification with progress
                        Notification n = getNotificationBuilder().
                                setContentText(name).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (withinService || cache.isTracked(uri)) {
                        cache.setItemStatus(uri, CacheItem.Status.CANCELLED);

                        if (withinService || isPending(uri)) dcnt = 1;

                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }

                        if (dcnt > 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (withinService || cache.isTracked(uri)) {
                        cache.setItemStatus(uri, CacheItem.Status.ERROR);

                        // extract the error message if it exists in the extras
                        String message = extras.getStringExtra(ARG_ERROR_MESSAGE);
                        // The downloader's message is sent under ARG_ERROR_MESSAGE, as
                        // broadcastErrorMessage sends its own.
                        if (message != null && message.length() > 0) {
                            Intent data = new Intent();
                            data.setAction(BROADCAST_ACTION_ERROR);
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            data.putExtra(ARG_ERROR_MESSAGE, message);
                            lbm.sendBroadcast(data);
                        } else broadcastError();

                        if (withinService || isPending(uri)) dcnt = 1;

                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }

                        if (dcnt > 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // broadcast receiver for messages from the file saver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent extras) {
            String action = extras.getAction();

            if ("com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = extras.getStringExtra(ARG_FILENAME);
                // Replies for any file other than the one being saved are ignored. After a reply
                // the saving slot is freed and any load queued in pendingFileName is started.
                if (filename != null && filename.equals(savingFileName)) {
                    // changes made while the file was written stay unsaved
                    lastSaveTime = saveStartTime;
                    Intent data = new Intent();
                    data.setAction(BROADCAST_ACTION_SAVED);
                    data.addCategory(Intent.CATEGORY_DEFAULT);
                    data.putExtra(ARG_FILENAME, filename);
                    lbm.sendBroadcast(data);
                    savingFileName = "";

                    // If there was a loading process that was queued while saving the cache, then start it now.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // A cancelled save frees the slot like a finished one but leaves lastSaveTime
            // unchanged, so the changes still count as unsaved.
            if ("com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = extras.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }


            // A failed save also leaves lastSaveTime unchanged.
            if ("com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = extras.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // broadcast receiver for messages from the file loader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent extras) {
            String action = extras.getAction();

            if ("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = extras.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.length() > 0) {

                    // if there was a delete and merge of this cache with the current cache
                    boolean merging = extras.getBooleanExtra(MERGE_AND_DELETE, false);

                    // then
                    if (merging) {
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {

                            // get the cache loaded from the file
                            AudioCacheMap loadedCache = getCache(filename);
                            // If nothing is registered under this file name, the merge is skipped
                            // and no LOADED broadcast is sent.
                            if (loadedCache != null) {

                                // initialize the delete callback
                                loadedCache.deleteCallback = deleteCallback;

                                // initialize the status listener
                                loadedCache.statusListener = cacheListener;

                                // merge the current cache to the loaded cache
                                if (loadedCache != cache && cache != null) {
                                    // The merge goes from the current cache into the loaded one,
                                    // and the loaded map then becomes the current cache.
                                    loadedCache.mergeFrom(cache);
                                }

                                // set the loaded cache as the current cache
                                cache = loadedCache;

                                // register the current cache to the corresponding cache file (possibly empty)
                                registerCache(currentFileName, cache);

                                // delete the custom cache file that is now merged to the current cache
                                File f = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();

                                // The delete runs asynchronously and its result is ignored.
                                if (f.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCompleteListener() {

                                        @Override
                                        public void onDeleteComplete(boolean success) {

                                            // nothing to do after the deletion

                                        }
                                    });

                                    deleter.execute(new String[]{path});
                                }

                                // remember that this custom cache file is gone, so it is not merged again
                                markNotFound(AudioCacheService.this, filename);

                                // remove the cache map registered with the file name of the custom cache file
                                if (cacheMaps != null) cacheMaps.remove(filename);

                                // mark the cache as changed, so the merged cache will be saved
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain LOADED reply is applied only while its file is still the current
                        // one. Replies for a file that has since been replaced are dropped, unless
                        // that file's load is the one running.
                        if (filename.equals(currentFileName)) {
                            // toMemory is true, so entries gathered while the load was running are
                            // merged into the loaded map.
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            // a file loaded on request stays registered under its name for later
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = extras.getStringExtra(ARG_FILENAME);

                // if there was a delete and merge of this cache with the current cache
                boolean merging = extras.getBooleanExtra(MERGE_AND_DELETE, false);
                // markNotFound ignores a null or empty name.
                if (merging) {
                    // then mark this file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = extras.getStringExtra(ARG_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // the loader has failed
            if ("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // if there was a delete and merge of this cache with the current cache
                boolean merging = extras.getBooleanExtra(MERGE_AND_DELETE, false);
                // A failed merge is not marked as not found, so a later mergeAndDelete for the
                // same name tries again.
                if (merging) {
                    // errors while merging are ignored
                } else {
                    String filename = extras.getStringExtra(ARG_FILENAME);
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // broadcast receiver for messages from the updater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent extras) {
            String action = extras.getAction();

            if ("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.KEY");
                if (key == null || key.length() == 0) return;

                String path = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.PATH");

                // The updater reply may carry the autoplay request copied from the original
                // downloader result.
                boolean autoplay = extras.getBooleanExtra("com.valdedex.bestsongnissasabyan.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pi = extras.getParcelableExtra(ARG_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }

                // Only a pending URI lowers activeDownloads. Other URIs still get the DOWNLOADED
                // broadcast.
                if (isPending(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    // forward the broadcast to the cache users
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
            }

            if ("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = extras.getStringExtra("com.valdedex.bestsongnissasabyan.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ----------- BASIC ANDROID SERVICE CALLBACK IMPLEMENTATION  ----------

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;

        lbm = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Earlier versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance keeps the progress notification silent. It is also kept off the lock
            // screen, with no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // register channel
            notificationManager.createNotificationChannel(channel);
        }

        // initialization
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // Attaching the listener here makes status changes update lastChangeTime and send
        // STATUS_CHANGE broadcasts.
        cache.statusListener = cacheListener;

        // Each receiver is registered only once per instance, and onDestroy unregisters it and
        // nulls it.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valdedex.bestsongnissasabyan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) lbm.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                lbm.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                lbm.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valdedex.bestsongnissasabyan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                lbm.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    @SuppressWarnings("PMD.CollapsibleIfStatements") // forcing "if" else branches
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null: getAction() and equals() are called with no
        // check. With START_NOT_STICKY the system does not restart the service with a null intent.
        String action = intent.getAction();
        String fileName;
        boolean onlyIfChanged;

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {

            // get the file name or use the default(or current) file name
            fileName = intent.getStringExtra(ARG_FILENAME);
            // If neither the extra nor currentFileName gives a name, startSaver receives an empty
            // name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // see if there is a need to save the file
            onlyIfChanged = intent.getBooleanExtra(ARG_ONLY_IF_CHANGED, false);

            // save the file only if option 'ARG_ONLY_IF_CHANGED' is not set, or
            if (!onlyIfChanged ||
                    // ... if 'ARG_ONLY_IF_CHANGED' is set and there are changes to save
                    hasUnsavedChanges()) {

                saveFile(fileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // get the file name or use the default(or current) file name
            fileName = intent.getStringExtra(ARG_FILENAME);
            // An empty name here makes startLoader do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            startLoader(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            String uri = intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdedex.bestsongnissasabyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valdedex.bestsongnissasabyan.extra.AUTOPLAY", false);
            PendingIntent ai = intent.getParcelableExtra(ARG_AUTOPLAY_INTENT);

            startDownload(uri, overwrite, autoplay, ai);

        } else if (action.equals(ACTION_DELETE)) {

            String uri = intent.getStringExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI");
            deleteCachedFile(uri);

        }
        // this service will run until we explicitly call stopSelf() or other component calls stopService()
        return START_NOT_STICKY;
    }

    // this is needed in the case of a foreground service
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static final String MERGE_AND_DELETE = "com.valdedex.bestsongnissasabyan.extra.MERGE_AND_DELETE";
    private static final String ARG_TAG = "AudioCacheService";
    private static final String PREF_NOT_FOUND = ARG_TAG; // preferences keeper
    private static final String PREFIX_NOT_FOUND = "notfound_"; // key prefixes
    private static final String CHANNEL_ID = "audio_cache";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // save the cache only if it has changed
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveFile(String fn) {
        startSaver(fn, cache);
    }

    private void startSaver(String fn, AudioCacheMap c) {
        // A second save of the file already being saved is ignored. Saving a different file
        // replaces savingFileName, so replies that come back for the earlier file are then ignored
        // by AudioCacheSaverReceiver.
        if (fn != null && fn.length() > 0 && c != null && !fn.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The map is registered under fn before the saver starts. Only the file name travels
            // in the intent.
            registerCache(fn, c);
            saver.putExtra(AudioCacheService.ARG_FILENAME, fn);
            savingFileName = fn;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    final void startLoader(String fn) {
        if (fn != null && fn.length() > 0) {
            // A load already running for the same file is not started twice. Starting it clears
            // any matching pendingFileName.
            if (!fn.equals(loadingFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(AudioCacheService.ARG_FILENAME, fn);
                loadingFileName = fn;
                startService(loader);

                // if this file had been pending for loading
                if (fn.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    // -------------------- CACHE LISTS ----------------------

    public static void registerCache(String key, AudioCacheMap cache) {

        // A null or empty key is ignored. A null cache removes the entry instead of storing null.
        if (key != null && key.length() > 0) {
            // check for initialization
            if (cacheMaps == null) {
                // The registry is static, so it outlives a single service instance, including
                // onDestroy. Only ConcurrentHashMap makes access from several threads consistent.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                // then add the cache item to the cache list
                if (cache != null) cacheMaps.put(key, cache);
                // or remove it
                else cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCache(String key) {

        AudioCacheMap m = null;

        // This returns null for a null or empty key, an unregistered key, or a registry that has
        // not been created yet.
        if (key != null && key.length() > 0 && cacheMaps != null)
            m = cacheMaps.get(key);

        return m;
    }

    // --------------------------------------

    // Calling mergeAndDelete(key) is useful when you want to merge some custom cache data to
    // the existing local cache and delete the custom cache file after this merging.
    public final void mergeAndDelete(String key) {

        // key must not be null, because key.length() is called before any check. An empty key does
        // nothing.
        if (key.length() > 0) {

            boolean notfound = false;
            // The flag is stored under "notfound_" + key, for example "notfound_extra.cache".
            // markNotFound writes the same key.
            SharedPreferences pref = getSharedPreferences(
                    PREF_NOT_FOUND, Context.MODE_PRIVATE);
            if (pref != null) {
                String newkey = PREFIX_NOT_FOUND + key;
                notfound = pref.getBoolean(newkey, false);
            }

            // if this file is not known to not exist
            if (!notfound) {

                // if this file is not the current one
                if (!key.equals(currentFileName)) {
                    // then tell the loader to merge and delete the file
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra(AudioCacheService.ARG_FILENAME, key);
                    loader.putExtra(AudioCacheService.MERGE_AND_DELETE, true);
                    startService(loader);
                }
            }
        }
    }

    // switch to the cache of the specified file, loading it if it is not in memory yet
    private void switchCache(String fileName, boolean toMemory) {
        AudioCacheMap m = getCache(fileName);
        // For an unknown file, an empty map is registered first and a load is started. The LOADED
        // reply then finds currentFileName equal to this name and calls switchCache again to merge
        // into the map that is registered then.
        if (m == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = cacheListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            m.deleteCallback = deleteCallback;
            m.statusListener = cacheListener;
            // Only with toMemory are the current in-memory entries merged into m. Merging a map
            // into itself is skipped.
            if (toMemory) {
                if (cache != null) {
                    if (m != cache)
                        m.mergeFrom(cache);
                }
            }
            cache = m;
        }
        // currentFileName changes even when the map is only a placeholder waiting for its load.
        currentFileName = fileName;
    }

    // ---------------------------------------------------------------------

    // Change the current module's cache file.
    public final void changeCurrentFile(String key) {
        // key must not be null, because key.length() is called first. An empty key does nothing.
        if (key.length() > 0) {
            // if there is a current key
            if (cache != null) {
                // do not ask for a change if the file name is the same
                if (key.equals(currentFileName)) return;

                // if there was a file name specified
                if (currentFileName != null && currentFileName.length() > 0) {
                    // then save the cache
                    registerCache(currentFileName, cache);
                    // With a previous file name, the old cache is saved and then replaced by the
                    // target's map without merging (toMemory is false below).
                    saveFile(currentFileName);
                } else {
                    // do not save if there was not a file name before this one
                    switchCache(key, true);
                    return;
                }
            }
            switchCache(key, false);
        }
    }

    // returns true if there are any cache changes that have not been saved yet
    private boolean hasUnsavedChanges() {
        // The cache counts as changed when the last change is newer than the start of the last
        // save that finished. Example: a change at 5000 ms and a save at 4000 ms gives true. A
        // later SAVED reply for a save started at 6000 ms makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    // add the URI to the list of enqueued items
    private void addPendingUrl(String key) {
        // if we have no queued items
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }

        queuedUrls.add(key);
    }

    // does a url exist in the list of enqueued items
    final boolean isPending(String key) {
        boolean result = false;
        // A null key or a null set both give false.
        if (queuedUrls != null)
            if (key != null) result = queuedUrls.contains(key);
        return result;
    }

    // ---------------- FILE DOWNLOAD RELATED ----------------

    // Download a file from an internet location
    // See also startDownload()
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // The builder is created once and reused, so each build() carries the settings of earlier
        // calls unless they are set again. setOnlyAlertOnce keeps progress updates from alerting
        // again.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;

    }

    /**
     * Download a file identified with the specified internet location
     * The uri must point to the actual file.
     * @param uri The download address for the file
     * @param overwrite Forces a re-download even if the file is already cached
     * @param autoplay A custom option that automatically starts to play the file as soon as the operation of the download is successful
     * @param ai A pending intent that is sent after a successful download when autoplay is set.
     * @return True if the file is already queued, already cached or has been queued for download, False otherwise.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent ai) {
        String path = "";

        // see if this file is already planned for download
        if (isPending(uri)) return true;

        // check if there is a valid cache object
        if (cache != null) {
            // check for a valid URI
            if (uri != null && uri.length() > 0) {

                // check if this file already exists
                if (!overwrite && cache.isCached(uri)) {
                    // get the path of the cached item
                    path = cache.getItemPath(uri);

                    // check if the file really exists in the file system
                    File f = new File(path);
                    // If the cached item's file is missing from disk, the code falls through and
                    // downloads it again to a newly generated path.
                    if (f.exists()) {
                        // then set the current status to 'READY'
                        cache.setItemStatus(uri, CacheItem.Status.READY);

                        broadcastAlreadyInCache(uri, path);

                        return true;
                    }
                }

                // if there is no Android Device connection
                if (!NetworkUtils.isOnline()) return false;

                // the service requires a special notification to be displayed to the user
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // set the current status to 'QUEUED'
                cache.setItemStatus(uri, CacheItem.Status.QUEUED);

                // see if the cache directory needs to be created manually
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();

                // generate a new file name
                path = cache.generatePath(uri);

                // add the file name to the item
                cache.setItemPath(uri, path);

                // construct a new download intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI", uri);
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH", cache.getItemPath(uri));
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFileName to decide whether a result
                // belongs to this cache.
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                if (ai != null) {
                    intent.putExtra(ARG_AUTOPLAY_INTENT, ai);
                }
                // the downloader is never asked to overwrite
                intent.putExtra("com.valdedex.bestsongnissasabyan.extra.OVERWRITE", false);
                ArrayList<String> notallowed = new ArrayList<String>();
                // A text/html response is listed as unacceptable, so a server error page is not
                // stored as audio.
                notallowed.add("text/html");
                intent.putStringArrayListExtra("com.valdedex.bestsongnissasabyan.extra.UNACCEPTABLE_MIME_TYPES", notallowed);

                // start the download service
                startService(intent);

                // add the url to the list of queued items
                addPendingUrl(uri);

                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.Status status = cache.getStatus(uri);
                // Only queued or downloading items can be cancelled. The result comes back as the
                // downloader's CANCELLED broadcast.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                    Intent intent = new Intent("com.valdedex.bestsongnissasabyan.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI", uri);
                    intent.putExtra("com.valdedex.bestsongnissasabyan.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.valdedex.bestsongnissasabyan.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    // Sends an asynchronous request for deleting the file of a cached item from the disk.
    public final boolean deleteCachedFile(final String uri) {

        // Returns false for a null cache, a null or empty URI, no network, or an item that is not
        // cached. Returns true once the item is cached, even if its path is empty or its file is
        // already gone.
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (NetworkUtils.isOnline()) {
                    if (cache.isCached(uri)) {

                        // get the path before removing the item from the cache
                        final String path = cache.getItemPath(uri);

                        if (path != null && path.length() > 0) {

                            File f = new File(path);
                            if (f.exists()) {
                                // the map is kept, as the service may be destroyed before the delete ends
                                final AudioCacheMap map = cache;
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCompleteListener() {

                                    @Override
                                    public void onDeleteComplete(boolean success) {

                                        // if the file was successfully deleted, then remove the file flag
                                        // and generate a broadcast
                                        if (success) {
                                            // The item stays tracked with status READY. Only its
                                            // downloaded flag is cleared.
                                            map.setItemFlag(uri, false);
                                            map.setItemStatus(uri, CacheItem.Status.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(new String[]{path});
                            } else {
                                // no file, no delete
                                cache.setItemFlag(uri, false);
                                cache.setItemStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------------- CACHE MANAGEMENT FUNCTIONS ----------------

    // return a reference to the cache folder to be accessed by other classes
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    // return the cache item, or an empty item if there is no cache
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    // returns true if an item exists in the cache
    public final boolean isTracked(String key) {
        return cache != null ? cache.isTracked(key) : false;
    }

    // returns true if there is an item that is considered as 'cached' and therefore it's related file is cached locally
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    // set the flag of a cache item
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setItemFlag(key, flag);
    }

    public final void setItemSize(String key, int size) {
        if (cache != null)
            cache.setItemSize(key, size);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cache != null)
            cache.setItemSizeAndStatus(key, size, status);
    }

    public final String getItemPath(String key) {

        return cache != null ? cache.getItemPath(key) : "";
    }

    public final String getItemName(String key) {
        return cache != null ? cache.getItemName(key) : "";
    }

    // -------------- OPERATION WITH THE SYSTEM -------------

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged, so this instance never receives the
        // reply to that final save.
        if (downloaderReceiver != null) {
            lbm.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            lbm.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            lbm.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            lbm.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // check if we have not saved all the unsaved data yet
        saveIfChanged();

        // if there are any queued file transactions, these will be ceased from communicating via broadcast messages
        if (cache != null) {
            // The listeners are detached so that later changes to this map, which may live on in
            // the static registry, no longer reach this service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        // manual release
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    // --------------------- COMMUNICATION -------------------

    // returns a binder that gives access to this service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for clients that bind again later.
        return true;
    }

    final void broadcastDownloaded(String uri, String path) {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_DOWNLOADED);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI", uri);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH", path);
        lbm.sendBroadcast(data);

    }

    private void broadcastAlreadyInCache(String uri, String path) {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI", uri);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH", path);
        lbm.sendBroadcast(data);

    }

    final void broadcastLoaded(String key) {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_LOADED);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(ARG_FILENAME, key);
        lbm.sendBroadcast(data);

    }

    final void broadcastCancelled(String key) {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_CANCELLED);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(ARG_FILENAME, key);
        lbm.sendBroadcast(data);

    }

    final void broadcastDeleted(String uri, String path) {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_DELETED);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.FROM_URI", uri);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.TO_PATH", path);
        lbm.sendBroadcast(data);

    }

    final void broadcastError() {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always present, and here it is empty.
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.FILE", "");
        lbm.sendBroadcast(data);

    }

    final void broadcastErrorMessage(String uri, String message) {

        Intent data = new Intent();
        data.setAction(BROADCAST_ACTION_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(ARG_ERROR_MESSAGE, message);
        data.putExtra("com.valdedex.bestsongnissasabyan.extra.FILE", uri);
        lbm.sendBroadcast(data);

    }

    // ---------------- MISC ----------------

    private static void markNotFound(Context context, String key) {
        // This writes the flag that mergeAndDelete reads. apply() writes asynchronously, but later
        // reads in this process see the value at once.
        if (key != null && key.length() > 0) {
            SharedPreferences pref =
                    context.getSharedPreferences(PREF_NOT_FOUND, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(PREFIX_NOT_FOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This is the same capacity this service passes whenever it creates an AudioCacheMap.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
}
