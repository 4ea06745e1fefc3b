/*
 * Fills the activity's track info for a track with no cached file: title and URL come from the
 * item, the other fields are blank, and dialog 2 is rebuilt and shown after progress dialog 3
 * closes.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * Shows the track info dialog without track details.
 */
final class Audioplayer_1587924105_93361e3bc4_TrackInfoWithoutDetails implements Runnable {
  /**
   * The track whose title and URL are shown.
   */
  final AudioItem item;

  final AudioPlayerActivity player;

  Audioplayer_1587924105_93361e3bc4_TrackInfoWithoutDetails(AudioPlayerActivity player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same steps as the details listener with no details, except removeTrackInfoDialog runs
    // before the fields are set.
    this.player.removeDialog(3);
    // The request has ended, so the activity's thread reference is cleared.
    AudioPlayerActivity.endDetailsRequest(this.player);
    AudioPlayerActivity.removeTrackInfoDialog(this.player);
    this.player.title = this.item.title;
    // Fields are blanked so details from an earlier track are not shown.
    this.player.artist = "";
    this.player.album = "";
    this.player.genre = "";
    this.player.subtitle = "";
    this.player.url = this.item.url;
    // The text then lists blank artist, album, genre and subtitle with only the URL filled in.
    AudioPlayerActivity.buildTrackInfo(this.player);
    this.player.detailsReady = true;
    // The fields are filled before this call so the dialog reads them.
    this.player.showDialog(2);
  }
}
