/*
 * Runs playlist loading, expansion and saving one queued intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. A load reads a file, rejects it as
 * stale when it is older than a maximum age, and keeps the result in a static slot. An expand
 * builds a new playlist from that slot plus string-array resources, replaces the slot, and can go
 * on to save it; a save writes the slot to a file. Every state change goes through setStatus,
 * which updates a field and also stores the status name in shared preferences, so static queries
 * can read it from any context. A cancel intent is acted on at once in onStartCommand on the main
 * thread, setting flags that the worker checks when a load or expansion returns.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist, asynchronously and in a background service.
 * Callers can listen for broadcasts to be notified when a loaded playlist becomes available,
 * and then run the PlaylistManager service again to perform expansion.
 */
public class PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix; getActionPrefix exposes it
     * because the full names are private.
     */
    private static final String ACTION_PREFIX = "com.valdedex.bestsongnissasabyan.Audioplayer_1587924105_93361e3bc4.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds; a value of zero or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile. The loader is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status and supplies EXTRA_STATUS for error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance, which is destroyed once its queue
     * drains; other classes reach it through the accessors below.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager () {
        // The name labels the worker thread that runs onHandleIntent.
        super ("Audioplayer_1587924105_93361e3bc4_PlaylistManager");
    }

    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy () {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading () || playlistLoader.isSaving ())) {
            playlistLoader.fileStatus = Playlist.PlaylistFile.FileStatus.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isExpanding () || playlistExpander.isFinishing ())) {
            playlistExpander.cancel ();
        }
        super.onDestroy ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is delivered, before it is queued, so
        // a cancel reaches work already running on the worker thread. The intent still goes to
        // super and is queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals (intent.getAction ())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.fileStatus = Playlist.PlaylistFile.FileStatus.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel ();
            }
            stopSelf ();
        }
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction ();
            if (ACTION_LOAD.equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                String filename = intent.getStringExtra (EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent always passes 0
                // instead.
                long maxAgeMillisecs =
                        intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // The error broadcast carries ERROR_LOADING; broadcastError leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);

                    broadcastError (filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);

                // Cancellation is checked after loading returns and takes precedence over a
                // non-null result.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled () ||
                        playlistExpander != null && playlistExpander.isCancelled ()) {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);

                    broadcastError (filename, null);
                }
                else if (playlist != null) {
                    broadcastPlaylist (playlist, filename);
                }
                else {
                    // Reached with status STALE, NOT_FOUND, ERROR_LOADING, or whatever status
                    // loadPlaylist last set; receivers read EXTRA_STATUS to tell these apart.
                    Intent broadcast = new Intent ();
                    broadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra (EXTRA_STATUS, status.name ());
                    broadcast.putExtra (EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast (broadcast);
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);

                // Reads the playlist stored by an earlier load or expand; expansion cannot start
                // without one.
                Playlist original = loadedPlaylist;

                if (original == null) {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, null);

                    return;
                }

                // The id is captured now so that error broadcasts sent after expansion still name
                // the source playlist.
                String playlistId = original.id;
                int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra (EXTRA_FILENAME);

                Playlist playlist = null;
                // An empty filename turns off saving whatever the flag says. A missing (null)
                // filename does not, and in that case savePlaylist later reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals (expandedFilename)
                        && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError (null, original.id);

                    return;
                }
                else {
                    final Resources resources = getResources ();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander (original.id,
                                original.source);
                        if (playlistExpander != null) {
                            // The four arrays come from resource ids supplied in the caller's
                            // intent and are passed to expand in this order.
                            final String[] files = resources.getStringArray (filesResId);
                            final String[] titles = resources.getStringArray (titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray (descriptionsResId);
                            final String[] trackTypes = resources.getStringArray (trackTypesResId);

                            // Reading the volatile field once into a local means a concurrent
                            // reassignment cannot change which expander is configured and run.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.title = original.title;
                            expander.description = original.description;
                            expander.imageUrl = original.imageUrl;
                            expander.icon = original.icon;
                            playlist = expander.expand (files,
                                    titles,
                                    descriptions,
                                    trackTypes)
                                    .build ();
                        }
                    }
                }

                // As with loading, a cancel that arrives during expansion wins over a built
                // playlist.
                if (playlistExpander != null && playlistExpander.isCancelled ()) {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError (null, playlistId);
                }
                else if (playlist != null) {
                    setStatus (PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded (playlist);

                    Intent broadcast = new Intent ();
                    broadcast.setAction (BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                    // The slot is replaced before sending, so a receiver that calls
                    // getLoadedPlaylist on this broadcast gets the expanded playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast (broadcast);

                    // The save runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
                    // status then overwrites EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist (playlist, expandedFilename);
                    }
                }
                else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                setStatus (PlaylistStatus.SAVING);

                // Saves whatever the slot holds. A null slot or a null or empty filename yields
                // ERROR_SAVING and an error broadcast.
                savePlaylist (loadedPlaylist, intent.getStringExtra (EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals (action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh. Otherwise it returns null, with
     * status STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged when the loader
     * reports a cancel or an error itself.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile ();

        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis ();
                playlistLoader.load (this, filename);
                if (!playlistLoader.isCancelled () && !playlistLoader.hasError ()) {
                    long fileAge = now - playlistLoader.lastModified;
                    // Example: with maxAge 86400000 and lastModified 30 hours before now, fileAge
                    // is 108000000, which exceeds the limit, so the status is STALE and null is
                    // returned. A negative age, meaning a timestamp after now, is also stale. A
                    // maxAge of 0 skips both tests.
                    if (maxAgeMillisecs > 0 &&
                            (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus (PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.toPlaylist (this);

                        setStatus (PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND separate from ERROR_LOADING.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }

        setStatus (PlaylistStatus.SAVING);
        // The saver takes the loader field, so a cancel or onDestroy during the save acts on this
        // object.
        playlistLoader = new Playlist.PlaylistFile (playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save (this, filename);
            setStatus (PlaylistStatus.SAVED);
            broadcastSaved (filename);
        }
        catch (IOException e) {
            e.printStackTrace ();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * Every transition goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        persistStatus ("STATUS", status);
    }

    private void persistStatus (String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences
                ("com.valdedex.bestsongnissasabyan.Audioplayer_1587924105_93361e3bc4.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit ();
            if (editor != null) {
                editor.putString (key, value.name ());
                // commit writes synchronously, so readStatus in other components sees the new
                // value as soon as setStatus returns.
                editor.commit ();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; after that it returns the last status
     * written, which stays in preferences after the service stops.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences
                ("com.valdedex.bestsongnissasabyan.Audioplayer_1587924105_93361e3bc4.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains ("STATUS")) {
            result = PlaylistStatus.valueOf (preferences.getString ("STATUS",
                    PlaylistStatus.UNKNOWN.name ()));
        }
        return result;
    }

    static boolean isExpanding (ContextWrapper context) {
        return readStatus (context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent (Context context, String filepath) {
        // An explicit intent aimed at this service; a maximum age of 0 means the file is accepted
        // however old it is.
        Intent intent = new Intent (ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filepath);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylist (Playlist playlist, String filename) {
        // Convey status via broadcast.
        if (playlist != null) {
            Intent broadcast = new Intent ();
            broadcast.setAction (BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            // The shared slot is set only when the playlist is non-null, just before listeners are
            // told it is ready.
            loadedPlaylist = playlist;
            broadcast.putExtra (EXTRA_FILENAME, filename);
            broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast (broadcast);
        }
    }

    private void broadcastSaved (String filename) {
        Intent broadcast = new Intent ();
        broadcast.setAction (BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (broadcast);
    }

    /**
     * EXTRA_STATUS comes from the current status field, so every caller sets the status first; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcast = new Intent ();
        broadcast.setAction (BROADCAST_ERROR);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null) {
            broadcast.putExtra (EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast (broadcast);
    }

    /**
     * Receivers can build their filter actions from this prefix plus the broadcast suffixes.
     */
    static public String getActionPrefix () {
        return ACTION_PREFIX;
    }
}
