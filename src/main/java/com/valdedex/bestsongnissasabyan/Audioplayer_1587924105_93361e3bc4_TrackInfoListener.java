/*
 * Fills the activity's track info fields from the read details, or with blanks when there are
 * none, builds the text with buildTrackInfo and shows a freshly created dialog 2 after closing
 * progress dialog 3.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * Fills in the track info and shows the track info dialog once the track
 * details are available.
 */
final class Audioplayer_1587924105_93361e3bc4_TrackInfoListener implements TrackDetailsListener {
  /**
   * The track whose title and URL go into the dialog.
   */
  final AudioItem item;

  final AudioPlayerActivity player;

  Audioplayer_1587924105_93361e3bc4_TrackInfoListener(AudioPlayerActivity player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onDetails(TrackDetails info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.player.removeDialog(3);
    // The request has ended, so the activity's thread reference is cleared.
    AudioPlayerActivity.endDetailsRequest(this.player);
    this.player.title = this.item.title;
    // Without details the fields are blanked, so values from an earlier track do not show.
    if (info != null) {
      // Values are copied as the details hold them, null ones included.
      this.player.artist = info.artist;
      this.player.album = info.album;
      this.player.genre = info.genre;
    } else {
      this.player.artist = "";
      this.player.album = "";
      this.player.genre = "";
    }
    // subtitle is blank in every case here.
    this.player.subtitle = "";
    this.player.url = this.item.url;
    AudioPlayerActivity.buildTrackInfo(this.player);
    // All fields are set before showDialog(2) so the dialog reads complete values.
    this.player.detailsReady = true;
    // Dialog 2 is removed only now, so its next creation reads the new text and detailsReady as
    // true.
    AudioPlayerActivity.removeTrackInfoDialog(this.player);
    this.player.showDialog(2);
  }
}
