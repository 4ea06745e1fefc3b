/*
 * Playlist holds the data; PlaylistExpander and PlaylistFile each produce one through a small
 * state machine kept in a volatile field that another thread may set to cancelled. advance() never
 * leaves the cancelled state, so a cancel overrides every later step, and the loops poll it
 * between tracks. A saved file is a DataOutputStream sequence: five UTF strings, the icon int, a
 * track count, then four UTF strings per track, which load reads back in the same order.
 */
package com.valdedex.bestsongnissasabyan;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A first playlist holds no tracks: a {@link PlaylistExpander} makes
 * the expanded one from the string arrays of the tracks, and a {@link PlaylistFile} saves and
 * loads an expanded one.
 */
public class Playlist {

    final String id;
    final String source;
    String title;
    String description;
    String imageUrl;
    int icon;
    /**
     * Final and filled in place by build and load, which add to it rather than replace it.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String source) {
        this.id = id;
        this.source = source;
    }

    /**
     * Makes the tracks of a playlist, one an entry of the arrays. cancel() may be called from
     * another thread while it works.
     */
    static class PlaylistExpander {

        private enum State {IDLE, EXPANDING, FINISHING, FINISHED, CANCELLED}

        final String id;
        final String source;
        String title;
        String description;
        String imageUrl;
        int icon;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so the is… checks on one thread see a cancel made on another; every write goes
         * through a synchronized method.
         */
        private volatile State state = State.IDLE;

        PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * The four arrays are read at the same index, so titles, descriptions and trackTypes must
         * be at least as long as files, or an ArrayIndexOutOfBoundsException is thrown. A cancel
         * stops the loop before the next track, keeps the tracks already made, and leaves the
         * state CANCELLED rather than FINISHING.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(State.EXPANDING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            advance(State.FINISHING);
            return this;
        }

        /**
         * No state check: after a cancel it still returns a playlist with the tracks made so far,
         * and the state stays CANCELLED.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, source);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.icon = icon;
            playlist.tracks.addAll(tracks);
            advance(State.FINISHED);
            return playlist;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        boolean isFinishing() {
            return state == State.FINISHING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        // a cancel is final
        private synchronized void advance(State next) {
            if (state != State.CANCELLED) state = next;
        }
    }

    /**
     * Saves an expanded playlist to the app's file of a name, and loads it back. A manager may
     * set fileStatus to CANCELLED from another thread, which stops a load.
     */
    static class PlaylistFile {

        enum FileStatus {IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR}

        /**
         * Volatile so a CANCELLED written on another thread is seen by the load loop.
         */
        volatile FileStatus fileStatus = FileStatus.IDLE;
        // the time the loaded file was last written
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // throws FileNotFoundException when there is no such file
        void load(Context context, String filename) throws IOException {
            // Set before the open, which sits outside the try: a missing file throws there and
            // leaves the status at LOADING, not ERROR.
            advance(FileStatus.LOADING);
            InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                DataInputStream data = new DataInputStream(in);
                Playlist loaded = new Playlist(data.readUTF(), data.readUTF());
                loaded.title = data.readUTF();
                loaded.description = data.readUTF();
                loaded.imageUrl = data.readUTF();
                loaded.icon = data.readInt();
                // A count of zero or less reads no tracks.
                for (int count = data.readInt(); count > 0; count--) {
                    // A cancelled load returns with no exception and leaves playlist as it was;
                    // the finally block still closes the stream.
                    if (isCancelled()) return;
                    loaded.tracks.add(new AudioItem(data.readUTF(), data.readUTF(), data.readUTF(), data.readUTF()));
                }
                // playlist is replaced only after every track is read, so a failed or cancelled
                // load keeps the earlier one.
                playlist = loaded;
                advance(FileStatus.LOADED);
            } catch (IOException e) {
                advance(FileStatus.ERROR);
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Needs a playlist, from the constructor or an earlier load, or it throws
         * NullPointerException. It polls no cancel: a cancel during a save only keeps the status
         * from becoming SAVED.
         */
        void save(Context context, String filename) throws IOException {
            advance(FileStatus.SAVING);
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                DataOutputStream data = new DataOutputStream(out);
                // The write order here must match the read order in load. Null strings are written
                // empty, so a reloaded playlist has empty text where the saved one had null.
                writeStrings(data, playlist.id, playlist.source, playlist.title, playlist.description, playlist.imageUrl);
                data.writeInt(playlist.icon);
                data.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeStrings(data, track.url, track.title, track.description, track.type);
                }
                data.flush();
                advance(FileStatus.SAVED);
            } catch (IOException e) {
                advance(FileStatus.ERROR);
                throw e;
            } finally {
                out.close();
            }
        }

        /**
         * Returns the playlist given or last loaded; for the no-argument constructor it is null
         * until a load completes.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return fileStatus == FileStatus.LOADING;
        }

        boolean isSaving() {
            return fileStatus == FileStatus.SAVING;
        }

        boolean isCancelled() {
            return fileStatus == FileStatus.CANCELLED;
        }

        boolean hasError() {
            return fileStatus == FileStatus.ERROR;
        }

        // a cancel is final
        private synchronized void advance(FileStatus next) {
            if (fileStatus != FileStatus.CANCELLED) fileStatus = next;
        }

        // a missing text is written as an empty one
        private static void writeStrings(DataOutputStream data, String... values) throws IOException {
            // A string longer than 65535 encoded bytes makes writeUTF throw
            // UTFDataFormatException, an IOException, so the save ends in ERROR.
            for (String value : values) data.writeUTF(value != null ? value : "");
        }
    }
}
