/*
 * An immutable pair: a track's URL and the local file it plays from.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * A track whose file is on this device, ready to play.
 */
public class LoadedTrack {

    final String url;
    final String path;

    LoadedTrack(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
