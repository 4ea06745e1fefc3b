/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be read,
 * changing none of the activity's track info fields.
 */
package com.valdedex.bestsongnissasabyan;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1587924105_93361e3bc4_TrackInfoError implements Runnable {
  /**
   * The activity whose dialog it closes and on which the toast shows.
   */
  final AudioPlayerActivity player;

  Audioplayer_1587924105_93361e3bc4_TrackInfoError(AudioPlayerActivity player) {
    super();
    this.player = player;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the message so both are not shown together.
    this.player.removeDialog(3);
    // detailsRequest and the track info fields keep their values, and dialog 2 is not shown.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
