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

/** <p>
 * This class contains the logic required to load, expand (the playlist), and
 * save a playlist.
 * </p><p>
 * This manager is an IntentService; it can be called by other activities and
 * services to load, expand, and save a playlist asynchronously.
 * The current status is persisted to the shared preferences and the results
 * are sent as local broadcasts.
 * </p>
 * @see Playlist
 * @see PlaylistStatus
 * @see AudioService
 */
public class Audioplayer_1587924102_8e71beafbb_PlaylistManager extends IntentService {

	/** The package containing the PlaylistManagerService class */
	private static final String PACKAGE_NAME = "com.valdedex.bestsongnissasabyan.Audioplayer_1587924102_8e71beafbb";

	/** The name of the state file for the {@link PlaylistStatus} */
	private static final String SHARED_PREFS_FILENAME = PACKAGE_NAME + ".PlaylistManager";

	/** action type to cancel */
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	/** prefix action type */
	public static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

	/** key to determine max age of the playlist */
	private static final String MAX_AGE_MILLISECS_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** key to determine filename of the playlist */
	private static final String FILENAME_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.FILENAME";

	/** key to determine status of the playlist */
	private static final String STATUS_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.STATUS";

	/** preference key under which the status is persisted */
	private static final String PREFS_STATUS_KEY = "STATUS";

	/** key to determine id of playlist */
	private static final String PLAYLIST_ID_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.PLAYLIST_ID";

	/** key to determine id of file resource */
	private static final String FILES_RES_ID_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.FILES_RES_ID";

	/** key to determine id of title resource */
	private static final String TITLES_RES_ID_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.TITLES_RES_ID";

	/** key to determine id of description resource */
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** key to determine id of track types resource */
	private static final String TRACK_TYPES_RES_ID_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** key to determine whether to save after expansion */
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** action to load playlist */
	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";

	/** action to expand playlist */
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

	/** action to save playlist */
	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

	/** playlist status has been saved */
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** playlist status has been loaded */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** playlist status has not been loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** playlist status has been expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** broadcast error */
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	
	/** Local storage file for playlist */
	private volatile Playlist.PlaylistFile playlistStorage;

	/** builder for playlist */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/** indicates if the playlist was cancelled or not */
	private volatile boolean cancelled;

	/** {@link LocalBroadcastManager LocalBroadcastManager} for the status broadcasts */
	private LocalBroadcastManager broadcastManager;

	/** playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** playlist */
	private static Playlist playlist;

	/** Service constructor */
	public Audioplayer_1587924102_8e71beafbb_PlaylistManager() {
		// The name is used for the IntentService worker thread, which runs every onHandleIntent
		// call in turn, one intent at a time.
		super("Audioplayer_1587924102_8e71beafbb_PlaylistManager");
	}
	
	/** set current playlist */
	static void setPlaylist(Playlist playlist) {
		// EXPAND and SAVE read only this static field, so it must be set, here or by a load or
		// expand broadcast, before those intents are sent.
		Audioplayer_1587924102_8e71beafbb_PlaylistManager.playlist = playlist;
	}
	
	/** return current playlist */
	static Playlist getPlaylist() {
		return playlist;
	}

	/** On-create handler */
	@Override public void onCreate() {
		super.onCreate();

		
		/* Get the LocalBroadcastManager instance */
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

	/** All done - now cleanup */
	@Override public void onDestroy() {
		// While the status is SAVING, the storage is not marked cancelled, so a save underway is
		// left to finish. Only other loads or saves are flagged.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null) && (this.playlistStorage.isLoading() || this.playlistStorage.isSaving())) {
			/* Save could be in the middle of a transfer/ */
			this.playlistStorage.fileStatus = Playlist.PlaylistFile.FileStatus.CANCELLED;

		}
		if ((this.playlistBuilder != null) && (this.playlistBuilder.isExpanding() || this.playlistBuilder.isFinishing())) {
			/* Expand could be in the middle of a transfer */
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/** Start command implementation */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		/* See if we want to cancel the running work ... */
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may still be busy on the worker
			// thread. That is why the flag, storage and builder fields are volatile. The flag is
			// checked after a load and before an expansion.
			this.cancelled = true;
			if (this.playlistStorage != null) {
				this.playlistStorage.fileStatus = Playlist.PlaylistFile.FileStatus.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}

			/* Stop the service */
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent matches none of its actions and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Method to handle the load, expand and save actions */
	@Override protected void onHandleIntent(Intent intent) {
		/* Do nothing if the intent is null */
		if (intent == null) return;

		/* Check the action of the intent */
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			/* The filename and maxAge parameters will be passed */
			final String filename = intent.getStringExtra(FILENAME_KEY);
			// With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent passes
			// 0, which turns the age check off.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 86400000L);
			// A null or empty filename fails at once. The error broadcast then carries no filename
			// extra.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading and overrides whatever status loadPlaylist
			// set.
			if (this.cancelled || ((this.playlistStorage != null) && this.playlistStorage.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// A null result covers stale, missing and unreadable files. The status extra of the
			// broadcast tells which.
			if (playlist == null) {
				/* There is no playlist */
				sendNotLoadedBroadcast(filename);
			} else {
				// This also stores the loaded playlist in the static field for getPlaylist().
				sendLoadedBroadcast(playlist, filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			/* The playlist to be expanded will be passed */
			final Playlist playlist = Audioplayer_1587924102_8e71beafbb_PlaylistManager.playlist;
			if (playlist == null) {
				/* There is no playlist to expand */
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four resource ids must be supplied. The default 0 is not a valid resource, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
			final String saveToFilename = intent.getStringExtra(FILENAME_KEY);
			// An empty filename turns saving off. A null filename does not, but savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(saveToFilename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
			Playlist newPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else {
				final Resources r = getResources();
				if (r != null) {
					this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.source);
					if (this.playlistBuilder != null) {
						final String[] sourceFiles = r.getStringArray(filesResId);
						final String[] sourceTitles = r.getStringArray(titlesResId);
						final String[] sourceDescriptions = r.getStringArray(descriptionsResId);
						final String[] sourceTrackTypes = r.getStringArray(trackTypesResId);
						// The builder takes the current playlist's details before the resource
						// arrays are passed to expand.
						this.playlistBuilder.title = playlist.title;
						this.playlistBuilder.description = playlist.description;
						this.playlistBuilder.imageUrl = playlist.imageUrl;
						this.playlistBuilder.icon = playlist.icon;
						newPlaylist = this.playlistBuilder.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
					}
				}
			}
			// A builder cancelled during build takes priority over a non-null result.
			if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					// This replaces the static playlist with the expanded one.
					sendExpandedBroadcast(newPlaylist);
					// Saving runs after the expanded broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, saveToFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			/* The playlist to be saved will be passed */
			final Playlist playlist = Audioplayer_1587924102_8e71beafbb_PlaylistManager.playlist;
			final String filename = intent.getStringExtra(FILENAME_KEY);
			// A null playlist or a null or empty filename is reported as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * This method loads a fully-expanded playlist from the given filename but
	 * only if the playlist isn't too old.
	 * @param filename		name of file to load playlist from
	 * @param maxAge		maximum age allowed for playlist; 0 or less for no limit
	 * @return				the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Each load replaces the storage, so a cancel from onStartCommand reaches the newest one.
		this.playlistStorage = new Playlist.PlaylistFile();
		Playlist p = null;
		
		if (this.playlistStorage != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				final long now = System.currentTimeMillis();
				/* load the playlistStorage from the filename */
				this.playlistStorage.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasError()) {
					// For example, saved 25 h ago with maxAge 86400000 gives age 90000000, which
					// is over the limit, so the playlist is STALE. A negative age, with savedAt in
					// the future, is also stale unless maxAge is 0 or less.
					final long age = now - this.playlistStorage.lastModified;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = this.playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
						
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay ahead of IOException, its superclass. The
				// reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * This is the method that handles the saving of a playlist to a file.
	 * @param playlist		playlist to save
	 * @param filename		name of file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		/* Report an error if the playlist or filename is missing */
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		// SAVING is set again here because this is also reached from the expand path. onDestroy
		// relies on this status to leave the save alone.
		setStatus(PlaylistStatus.SAVING);
		this.playlistStorage = new Playlist.PlaylistFile(playlist);
		try {
			if (this.playlistStorage == null) return;
			this.playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * <p>
	 * Sets the current {@link PlaylistStatus playlist status}. This function is
	 * a wrapper that also persists the status to prefs
	 * </p>
	 * @param playlistStatus	current playlist status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field feeds the status extra of the broadcasts. The persisted copy is what the
		// static readStatus helpers see from other components.
		this.status = playlistStatus;

		persistStatus(PREFS_STATUS_KEY, playlistStatus);
	}

	/**
	 * This method persists the key-value pair to the preferences subsystem.
	 * @param key		preference key
	 * @param value		value to be saved to preference key
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * <p>
	 * Returns the current status of the persisted status field.
	 * </p>
	 * @return		playlist status
	 */
	@SuppressWarnings("static-method")
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a stored name with no matching constant.
			// Renaming a PlaylistStatus constant therefore breaks values persisted earlier.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * <p>
	 * Returns if the current status of the persisted status field is expanding.
	 * </p>
	 * @return		true if the current status is expanding; false otherwise
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// This reads the persisted status, not the running service, so it still reports EXPANDING
		// if the process ended during an expansion.
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns if the current status of the persisted status field is loading
	 * or expanding.
	 * @return		true if the current status is loading or expanding;
	 * 				false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/** Returns true if playlist manager is saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates the intent that launches the service to only load a
	 * fully-expanded playlist, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587924102_8e71beafbb_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A max age of 0 turns the age check off, so any saved playlist loads.
		intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}

	/**
	 * Sends a broadcast to notify a subscriber that the playlist has been loaded
	 * from storage
	 * @param playlist	the playlist that has been loaded
	 * @param filename	the name of the file where the playlist was stored
	 */
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so receivers can read it through
		// getPlaylist().
		Audioplayer_1587924102_8e71beafbb_PlaylistManager.playlist = playlist;
		statusIntent.putExtra(FILENAME_KEY, filename);
		statusIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Sends a broadcast to notify a subscriber that the playlist could not be
	 * loaded from storage
	 * @param filename	the name of the file the playlist was to be loaded from
	 */
	private void sendNotLoadedBroadcast(String filename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, set before this
		// call.
		statusIntent.putExtra(STATUS_KEY, this.status.name());
		statusIntent.putExtra(FILENAME_KEY, filename);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Sends a broadcast to notify a subscriber that the playlist has been
	 * expanded
	 * @param playlist		the fully-expanded playlist
	 */
	private void sendExpandedBroadcast(Playlist playlist) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1587924102_8e71beafbb_PlaylistManager.playlist = playlist;
		statusIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Sends a broadcast to notify a subscriber that the playlist has been saved
	 * to storage
	 * @param filename		filename the playlist was stored in
	 */
	private void sendSavedBroadcast(String filename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(FILENAME_KEY, filename);
		this.broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Sends a broadcast to notify a subscriber that there was a failure
	 * during handling of a playlist.
	 * @param filename		name of file to store playlist in
	 * @param playlistId	id of playlist
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this reports the failure kind.
		errorIntent.putExtra(STATUS_KEY, status.name());
		// Null values are left out rather than added as extras.
		if (filename != null) {
			errorIntent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/** Returns the prefix shared by the actions of this service */
	public static String getActionPrefix() {
		// Every action string of this service begins with this prefix.
		return ACTION_PREFIX;
	}
}
