/*
 * A single callback, so it can be a lambda; the argument may be null.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * Given the details of a track once they have been read, on the main thread; null when there
 * are none.
 */
public interface TrackDetailsListener {
    void onDetails(TrackDetails trackDetails);
}
