package com.valdedex.bestsongnissasabyan;

final class AudioPlayerActivity$17
		implements TrackDetailsListener {
	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$17 (AudioPlayerActivity activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onDetails (TrackDetails trackDetails) {
		this$0.removeDialog (3);
		AudioPlayerActivity.access$4500 (this$0);
		this$0.title = val$item.title;
		// Null details still finish the flow with empty artist, album and genre, so detailsReady
		// is set and dialog 2 is shown in both cases.
		if (trackDetails != null) {
			this$0.artist = trackDetails.artist;
			this$0.album = trackDetails.album;
			this$0.genre = trackDetails.genre;
		}
		else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.subtitle = "";
		this$0.url = val$item.url;
		AudioPlayerActivity.access$4300 (this$0);
		this$0.detailsReady = true;
		AudioPlayerActivity.access$4700 (this$0);
		this$0.showDialog (2);
	}
}
