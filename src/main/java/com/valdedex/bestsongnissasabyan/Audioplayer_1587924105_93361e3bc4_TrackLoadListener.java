/*
 * Receives the result of loading one track for the activity: a loaded track goes to
 * AudioPlayerActivity.playLoadedTrack with the item it was created for, and an error's message is
 * kept only for codes -3 and -1.
 */
package com.valdedex.bestsongnissasabyan;

/**
 * Listener that receives the result of loading an audio item.
 */
final class Audioplayer_1587924105_93361e3bc4_TrackLoadListener implements LoadService.LoadListener {
  /**
   * Fixed at construction, so each result is tied to the one track requested.
   */
  final AudioItem item;

  /**
   * The activity that plays the track and keeps the error message.
   */
  final AudioPlayerActivity player;

  Audioplayer_1587924105_93361e3bc4_TrackLoadListener(AudioPlayerActivity player, AudioItem item) {
    super();
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedTrack loadedTrack) {
    // The result is passed back to the player together with the item it was requested for.
    AudioPlayerActivity.playLoadedTrack(this.player, this.item, loadedTrack);
  }

  @Override
  public final void onError(String message, int errorCode) {
    // Only codes -3 and -1 record the message. Any other error code is ignored and leaves
    // errorMessage unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.player.errorMessage = message;
  }
}
