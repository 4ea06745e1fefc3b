/*
 * Shows the playlist and drives playback and the track info dialogs. onCreate registers for the
 * PlaylistManager broadcasts and starts loading PLAYLIST_FILE; NOT_LOADED leads to expandPlaylist,
 * while LOADED and EXPANDED show PlaylistManager's loaded playlist. Tapping a track asks
 * LoadService for it and a TrackLoadListener passes the result to AudioService. A long press shows
 * progress dialog 3, reads the cached file's TrackDetails on a separate thread and posts the
 * outcome to the main thread, where a listener fills the info fields, builds trackInfo and
 * recreates dialog 2.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the playlist's tracks. Tapping a track plays it, long-pressing it shows its
 * info. The playlist is loaded from its file; when there is none, it is expanded from the arrays
 * in the resources and saved.
 */
public class AudioPlayerActivity extends Activity {

    /**
     * Passed to the load request and as FILENAME to the expansion, so both use the same file.
     */
    static final String PLAYLIST_FILE = "playlist.dat";
    /**
     * The id given to the playlist built in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "best_songs";
    /**
     * The expansion extras are this prefix plus a name, e.g. MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.valdedex.bestsongnissasabyan.PlaylistManager.extra.";

    // the message of the last load that failed for a reason the user can act on
    String errorMessage;
    // the track info that dialog 2 shows
    String title;
    /**
     * These fields are package-private so the listener classes can fill them; buildTrackInfo
     * formats artist, album, genre, subtitle and url in that order.
     */
    String artist;
    String album;
    String genre;
    String subtitle;
    String url;
    /**
     * False from the start of showTrackInfo until a listener has built trackInfo; while false, a
     * dialog 2 created gets an empty message.
     */
    boolean detailsReady;
    /**
     * Built by buildTrackInfo and read only by onCreateDialog.
     */
    private String trackInfo;
    /**
     * The thread reading the details; endDetailsRequest clears it when a listener handles the
     * result.
     */
    private Thread detailsRequest;

    /**
     * The details thread posts here so dialogs and fields are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter's data; showPlaylist replaces its contents as a whole.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView errorView;
    /**
     * Created in onCreate and released in onDestroy.
     */
    private LoadService loadService;

    /**
     * LOADED and EXPANDED both take the else branch.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (managerName("broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) expandPlaylist();
            else showPlaylist(PlaylistManager.getLoadedPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        errorView = findViewById(R.id.error_message);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(managerName("broadcast.PLAYLIST_LOADED"));
        filter.addAction(managerName("broadcast.PLAYLIST_NOT_LOADED"));
        filter.addAction(managerName("broadcast.PLAYLIST_EXPANDED"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its reply cannot arrive while no receiver listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // LoadService receives showErrorMessage as its callback.
        loadService = new LoadService(this, this::showErrorMessage);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        loadService.release();
        super.onDestroy();
    }

    private static String managerName(String name) {
        return PlaylistManager.getActionPrefix() + name;
    }

    // there is no saved playlist: expand a first one from the resources and save it
    private void expandPlaylist() {
        // The playlist's second argument is an android.resource URI with this app's package name.
        Playlist playlist = new Playlist(PLAYLIST_ID, "android.resource://" + getPackageName());
        playlist.title = getString(R.string.playlist_title);
        PlaylistManager.setLoadedPlaylist(playlist);
        Intent expand = new Intent(managerName("action.EXPAND"), null, this, PlaylistManager.class);
        // The four arrays are passed by resource ID, for PlaylistManager to read.
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // Together with FILENAME, asks for the expanded playlist to be written to PLAYLIST_FILE.
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the list empty.
        if (playlist != null) tracks.addAll(playlist.tracks);
        // The whole list changed, so the adapter refreshes everything.
        adapter.notifyDataSetChanged();
    }

    private void showErrorMessage() {
        // A null message shows no text.
        errorView.setText(errorMessage);
    }

    private void play(AudioItem item) {
        // A new listener per tap holds the tapped item, so the result is matched to that track.
        loadService.load(item, new TrackLoadListener(this, item));
    }

    // dialog 3 shows while the details are read, then dialog 2 shows them
    private void showTrackInfo(final AudioItem item) {
        // Reset before dialog 3 shows, so a dialog 2 created meanwhile gets an empty message.
        detailsReady = false;
        showDialog(3);
        // Null means the track has no cached file, so there is nothing to read details from.
        final String path = loadService.getCachedPath(item.url);
        if (path == null) {
            // Posted rather than run at once, so it runs after this method has returned and dialog
            // 3 is up.
            handler.post(new TrackInfoWithoutDetails(this, item));
            return;
        }
        final TrackDetailsListener listener = new TrackInfoListener(this, item);
        // The file is read off the main thread; this inside the lambda is the activity.
        detailsRequest = new Thread(() -> {
            try {
                final TrackDetails details = TrackDetails.read(path);
                handler.post(() -> listener.onDetails(details));
            } catch (IOException | RuntimeException e) {
                handler.post(new TrackInfoError(this));
            }
        });
        detailsRequest.start();
    }

    // plays the loaded track
    static void playLoadedTrack(AudioPlayerActivity activity, AudioItem item, LoadedTrack loadedTrack) {
        // The URL lets AudioService find the track's title; the path is the file it plays.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        play.putExtra(AudioService.EXTRA_URL, item.url);
        play.putExtra(AudioService.EXTRA_PATH, loadedTrack.path);
        activity.startService(play);
    }

    // builds the text of dialog 2 from the track info
    static void buildTrackInfo(AudioPlayerActivity activity) {
        // The title is not in this text, as dialog 2 shows it as its title.
        activity.trackInfo = activity.getString(R.string.track_info,
                activity.artist, activity.album, activity.genre, activity.subtitle, activity.url);
    }

    // the details request has ended
    static void endDetailsRequest(AudioPlayerActivity activity) {
        // These static helpers are how the listener classes reach the activity's private state.
        activity.detailsRequest = null;
    }

    // drops the last dialog 2, so that showDialog(2) makes one with the new values
    static void removeTrackInfoDialog(AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Managed dialogs are created once per id until removed, so these values are read only
            // at creation.
            return new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(detailsReady ? trackInfo : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Indeterminate, since reading the details reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Other ids fall through to the default.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Listeners are set at every bind, as holders are recycled; each binding captures the
            // item at its position.
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            view.setOnClickListener(v -> play(item));
            // Returning true consumes the long press, so no click follows it.
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    /**
     * Created by play for one tap; it lives only as long as LoadService holds it.
     */
    static final class TrackLoadListener
            implements LoadService.LoadListener {
        final AudioPlayerActivity activity;
        final AudioItem item;

        TrackLoadListener (AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Passes the loaded track to the activity along with the item this listener was created for.
         */
        @Override
        public final void onLoaded (LoadedTrack loadedTrack) {
            AudioPlayerActivity.playLoadedTrack (activity,
                    item,
                    loadedTrack);
        }

        @Override
        public final void onError (String errorMessage, int error) {
            // Only errors -3 and -1 keep their message on the activity
            if (error == -3 || error == -1) {
                activity.errorMessage = errorMessage;
            }
        }
    }

    /**
     * Called on the main thread through the handler with the details read in showTrackInfo.
     */
    static final class TrackInfoListener
            implements TrackDetailsListener {
        final AudioPlayerActivity activity;
        final AudioItem item;

        TrackInfoListener (AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDetails (TrackDetails trackDetails) {
            // The progress dialog is closed before anything else.
            activity.removeDialog (3);
            AudioPlayerActivity.endDetailsRequest (activity);
            activity.title = item.title;
            // Null details still finish the flow with empty artist, album and genre, so detailsReady
            // is set and dialog 2 is shown in both cases.
            if (trackDetails != null) {
                activity.artist = trackDetails.artist;
                activity.album = trackDetails.album;
                activity.genre = trackDetails.genre;
            }
            else {
                activity.artist = "";
                activity.album = "";
                activity.genre = "";
            }
            activity.subtitle = "";
            activity.url = item.url;
            // Built only after every field is set, as the format reads them all.
            AudioPlayerActivity.buildTrackInfo (activity);
            activity.detailsReady = true;
            // Removed after detailsReady is set, so the dialog created by showDialog reads true
            // and the new text.
            AudioPlayerActivity.removeTrackInfoDialog (activity);
            activity.showDialog (2);
        }
    }

    /**
     * Posted by showTrackInfo when the track has no cached file.
     */
    static final class TrackInfoWithoutDetails
            implements Runnable {
        final AudioPlayerActivity activity;
        final AudioItem item;

        TrackInfoWithoutDetails (AudioPlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run () {
            activity.removeDialog (3);
            AudioPlayerActivity.endDetailsRequest (activity);
            // Removing dialog 2 before the fields are set still works, because it is only created
            // again by showDialog below.
            AudioPlayerActivity.removeTrackInfoDialog (activity);
            activity.title = item.title;
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
            activity.subtitle = "";
            activity.url = item.url;
            AudioPlayerActivity.buildTrackInfo (activity);
            activity.detailsReady = true;
            activity.showDialog (2);
        }
    }

    /**
     * Posted by the details thread when reading failed.
     */
    static final class TrackInfoError
            implements Runnable {
        final AudioPlayerActivity activity;

        TrackInfoError (AudioPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run () {
            activity.removeDialog (3);
            // Dialog 2 is not shown and the info fields keep their earlier values.
            Toast.makeText (activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
        }
    }
}
