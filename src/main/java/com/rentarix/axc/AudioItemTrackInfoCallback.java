package com.rentarix.axc;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioplayerActivity activity;
	final AudioItem item;

	AudioItemTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown, so both are never visible at once.
		activity.removeDialog(3);
		AudioplayerActivity.access$5300 (activity);
		activity.itemId = this.item.id;
		if (info != null) {
			activity.artist = info.artist;
			activity.album = info.album;
			activity.title = info.title;
		}
		else {
			// With no track info, all three text fields are cleared so nothing from the previous
			// item remains.
			activity.artist = activity.album = activity.title = "";
		}
		activity.notes = "";
		activity.itemUri = this.item.uri;
		AudioplayerActivity.access$5100 (activity);
		activity.ready = true;
		AudioplayerActivity.access$5500 (activity);
		activity.showDialog(2);	
	}
}
