package com.valdedex.bestsongnissasabyan;

/**
 * Shows the track info dialog without track details.
 */
final class Audioplayer_1587924105_93361e3bc4$18 implements Runnable {
  final AudioItem item;

  final Audioplayer_1587924105_93361e3bc4 player;

  Audioplayer_1587924105_93361e3bc4$18(Audioplayer_1587924105_93361e3bc4 player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same steps as the details listener with no details, except access$4700 runs before the
    // fields are set.
    this.player.removeDialog(3);
    Audioplayer_1587924105_93361e3bc4.access$4500(this.player);
    Audioplayer_1587924105_93361e3bc4.access$4700(this.player);
    this.player.trackTitle = this.item.title;
    // Fields are blanked so details from an earlier track are not shown.
    this.player.trackArtist = "";
    this.player.trackAlbum = "";
    this.player.trackYear = "";
    this.player.trackExtraInfo = "";
    this.player.trackPath = this.item.path;
    Audioplayer_1587924105_93361e3bc4.access$4300(this.player);
    this.player.trackInfoReady = true;
    // The fields are filled before this call so the dialog reads them.
    this.player.showDialog(2);
  }
}
