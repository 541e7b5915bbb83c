/*
 * Shows the track info dialog for one item using only its title and description, with the other
 * info fields set empty. Unlike the TrackInfo callback, player state is refreshed before the
 * fields are filled.
 */
package com.rentarix.axc;

final class AudioItemUpdateRunnable implements Runnable {
    final Audio507546 activity;
	final AudioItem item;

	AudioItemUpdateRunnable(Audio507546 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setupTrackInfo();
		activity.refreshPlayerState();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.showTrackInfoDetails();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
