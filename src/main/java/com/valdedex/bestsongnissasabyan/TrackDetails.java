/*
 * The static read fills the three fields from MediaMetadataRetriever; a detail the file lacks
 * stays null, and an instance is returned only when at least one detail is present.
 */
package com.valdedex.bestsongnissasabyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The details of a track that its file's metadata tells.
 */
public class TrackDetails {

    String artist;
    String album;
    String genre;

    /**
     * Reads the metadata of a file; slow, so not on the main thread. Null when the file tells
     * none of the details. A file that can't be read throws.
     */
    static TrackDetails read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = details.artist == null && details.album == null && details.genre == null;
            return none ? null : details;
        } finally {
            // The retriever is released in every case, including when setDataSource or an
            // extraction throws.
            retriever.release();
        }
    }
}
