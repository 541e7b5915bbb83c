package com.rentarix.axc;

final class AudioItemUpdateRunnable implements Runnable {
    final AudioplayerActivity activity;
	final AudioItem item;

	AudioItemUpdateRunnable(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300 (activity);
		AudioplayerActivity.access$5500 (activity);
		activity.itemId = this.item.id;
		// No track info is fetched on this path, so all four text fields are cleared before the
		// item is shown.
		activity.artist = activity.album = activity.title = activity.notes = "";
		activity.itemUri = this.item.uri;
		AudioplayerActivity.access$5100 (activity);
		activity.ready = true;
		activity.showDialog(2);
	}
}
