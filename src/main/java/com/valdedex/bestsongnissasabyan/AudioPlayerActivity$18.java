package com.valdedex.bestsongnissasabyan;

final class AudioPlayerActivity$18
		implements Runnable {
	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$18 (AudioPlayerActivity activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run () {
		this$0.removeDialog (3);
		AudioPlayerActivity.access$4500 (this$0);
		AudioPlayerActivity.access$4700 (this$0);
		this$0.title = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.subtitle = "";
		this$0.url = val$item.url;
		AudioPlayerActivity.access$4300 (this$0);
		this$0.detailsReady = true;
		this$0.showDialog (2);
	}
}
