/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent picks the job by action: LOAD reads a file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources starting from the static
 * current playlist, and SAVE writes the current playlist. Every status change goes through
 * setStatus, which also stores it in shared preferences so that the static getStatus helpers can
 * read it from other components. CANCEL is handled in onStartCommand on the main thread, which
 * sets flags that the worker checks after loading or expanding.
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

public class Audioplayer_1587926299_4d20f60dcf_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.valdedex.bestsongnissasabyan.Audioplayer_1587926299_4d20f60dcf" + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.valdedex.bestsongnissasabyan" + ".PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_MANAGER_PREFS = "com.valdedex.bestsongnissasabyan.Audioplayer_1587926299_4d20f60dcf" + ".PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in int arithmetic before
     * widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the last loaded or expanded playlist outlives each short-lived service instance
     * and can be read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    public Audioplayer_1587926299_4d20f60dcf_PlaylistManager() {
        super("Audioplayer_1587926299_4d20f60dcf_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Abort unfinished work, but let a save in progress complete
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.fileStatus = Playlist.PlaylistFile.FileStatus.CANCELLED;
        if (expander != null && (expander.isExpanding() || expander.isFinishing()))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL must be handled here: intents queue behind the running job, so onHandleIntent
        // would see it only after that job finished. The flag is never reset, so later LOAD or
        // EXPAND jobs in this instance report cancellation.
        if (intent != null && Audioplayer_1587926299_4d20f60dcf_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.fileStatus = Playlist.PlaylistFile.FileStatus.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Intent broadcastIntent;
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1587926299_4d20f60dcf_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename gives an error broadcast with no filename extra, while an empty
                // one is sent back as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // The result is published only if neither the service flag nor the file nor the
                // expander reports cancellation; otherwise it is dropped and reported as
                // CANCELLED_LOADING.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (Audioplayer_1587926299_4d20f60dcf_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so that a setCurrentPlaylist call during expansion cannot
                // change which playlist is expanded.
                Playlist activePlaylist = currentPlaylist;
                String activePlaylistId = null;
                if (activePlaylist != null) {
                    activePlaylistId = activePlaylist.id;
                    // All four ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws for an id it cannot find.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename))
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources = null;
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activePlaylist.id);
                        return;
                    } else if (activePlaylist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.source);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesRes),
                                    titles = resources.getStringArray(titlesRes),
                                    descriptions = resources.getStringArray(descriptionsRes),
                                    types = resources.getStringArray(typesRes);
                            expander.title = activePlaylist.title;
                            expander.imageUrl = activePlaylist.imageUrl;
                            expander.description = activePlaylist.description;
                            expander.icon = activePlaylist.icon;
                            // Metadata is copied onto the expander first, so the built playlist
                            // keeps the title, image, description and icon of the one it came
                            // from.
                            expanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                    // Checked after expansion because onStartCommand or onDestroy may call
                    // cancel() while expand runs; a cancelled result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activePlaylistId);
                        return;
                    }
                    playlist = expanded;
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving sends its own SAVED or ERROR broadcast, so an EXPANDED broadcast
                        // may be followed by either one.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, activePlaylistId);
                    return;
                }
                // Reached when there is no current playlist, so the error broadcast carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, activePlaylistId);
            } else if (Audioplayer_1587926299_4d20f60dcf_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (Audioplayer_1587926299_4d20f60dcf_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Returns a playlist only when the file loaded without cancellation or error and is fresh
     * enough; otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING if the file reports cancellation or an error. The file object is kept in
     * a field so that the main thread can mark it cancelled during the load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long fileAge = now - playlistFile.lastModified;
                    // Example: with the one-day limit of 86,400,000 ms and a file modified 25
                    // hours ago, the age is 90,000,000 ms, so the file is STALE. A negative age,
                    // meaning a modification time in the future, is also stale. A limit of 0 or
                    // below skips the check.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }
    /**
     * Every failure path falls through to ERROR_SAVING: a null playlist, a null or empty filename,
     * or an IOException. The SAVING status set first keeps onDestroy from cancelling the file
     * while it is being written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * The field is updated first, then stored with commit(), which writes synchronously, so
     * getStatus in other components sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
    }
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences managerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (managerPrefs != null) {
            SharedPreferences.Editor editor = managerPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. Because it reads preferences, it reports
     * the last stored status even when no service instance is running.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences managerPrefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (managerPrefs != null && managerPrefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            String statusString = managerPrefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1587926299_4d20f60dcf_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1587926299_4d20f60dcf_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1587926299_4d20f60dcf_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any existing file is loaded regardless
        // of age.
        loadIntent.putExtra(Audioplayer_1587926299_4d20f60dcf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    /**
     * Reads the status field, so each caller sets the error status before calling this.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
