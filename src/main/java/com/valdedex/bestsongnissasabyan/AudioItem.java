/*
 * An unchangeable playlist track; url is what the cache and AudioService match a track by, and the
 * other fields are shown or stored as given.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * A track of a playlist.
 */
public class AudioItem {

    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
