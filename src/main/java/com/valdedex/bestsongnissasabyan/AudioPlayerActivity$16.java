package com.valdedex.bestsongnissasabyan;

final class AudioPlayerActivity$16
		implements LoadService.LoadListener {
	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$16 (AudioPlayerActivity activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	/**
	 * Passes the loaded track to the activity along with the item this listener was created for.
	 */
	@Override
	public final void onLoaded (LoadedTrack loadedTrack) {
		AudioPlayerActivity.access$2900 (this$0,
				val$item,
				loadedTrack);
	}

	@Override
	public final void onError (String errorMessage, int error) {
		// Only errors -3 and -1 keep their message on the activity
		if (error == -3 || error == -1) {
			this$0.errorMessage = errorMessage;
		}
	}
}
