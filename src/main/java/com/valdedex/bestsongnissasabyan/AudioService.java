/*
 * Plays one local file at a time for the app. An ACTION_PLAY intent carries the track's URL and
 * file path; play reuses a single MediaPlayer and looks up the track's title in the playlist most
 * recently handed over through the static setters. The player is released when the service is
 * destroyed.
 */
package com.valdedex.bestsongnissasabyan;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a loaded track with a MediaPlayer. It keeps the playlist the playlist managers hand it,
 * and takes the title of the track it plays from it.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.valdedex.bestsongnissasabyan.AudioService.action.PLAY";
    static final String EXTRA_URL = "com.valdedex.bestsongnissasabyan.AudioService.extra.URL";
    static final String EXTRA_PATH = "com.valdedex.bestsongnissasabyan.AudioService.extra.PATH";

    // static, as the managers hand it over whether or not the service runs
    private static volatile Playlist playlist;

    /**
     * Created on the first play, reset for each later one and released in onDestroy.
     */
    MediaPlayer player;
    // the title of the track playing, null when the playlist does not hold it
    String title;

    /**
     * Both setters only replace the reference; volatile makes the new one visible to the thread
     * running play.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_PATH));
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void play(String url, String path) {
        // reset returns a used player to its idle state, so setDataSource can be called again.
        if (player == null) player = new MediaPlayer();
        else player.reset();
        title = null;
        // Read once into a local, so a replacement during the loop does not change which playlist
        // is searched.
        Playlist current = playlist;
        if (current != null) {
            for (AudioItem track : current.tracks) {
                // The loop does not stop at a match, so with two tracks of the same URL the later
                // one's title wins.
                if (track.url.equals(url)) title = track.title;
            }
        }
        try {
            player.setDataSource(path);
            // prepare is synchronous, so start can follow it directly.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On failure the player is left unstarted; title keeps what the lookup found.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
