package com.valdedex.bestsongnissasabyan;

/**
 * Fills in the track info and shows the track info dialog once the track
 * details are available.
 */
final class Audioplayer_1587924105_93361e3bc4$17 implements TrackDetailsListener {
  final AudioItem item;

  final Audioplayer_1587924105_93361e3bc4 player;

  Audioplayer_1587924105_93361e3bc4$17(Audioplayer_1587924105_93361e3bc4 player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.player.removeDialog(3);
    Audioplayer_1587924105_93361e3bc4.access$4500(this.player);
    this.player.trackTitle = this.item.title;
    // Without details the fields are blanked, so values from an earlier track do not show.
    if (info != null) {
      this.player.trackArtist = info.artist;
      this.player.trackAlbum = info.album;
      this.player.trackYear = info.year;
    } else {
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackYear = "";
    }
    this.player.trackExtraInfo = "";
    this.player.trackPath = this.item.path;
    Audioplayer_1587924105_93361e3bc4.access$4300(this.player);
    // All fields are set before showDialog(2) so the dialog reads complete values.
    this.player.trackInfoReady = true;
    Audioplayer_1587924105_93361e3bc4.access$4700(this.player);
    this.player.showDialog(2);
  }
}
