/*
 * Fills the activity's track info fields for one item from a TrackInfo lookup, then shows the
 * details dialog. The order is: remove the old dialog, set up the fields, fill them, render, set
 * the flag, refresh, show.
 */
package com.rentarix.axc;

final class AudioItemTrackInfoCallback implements TrackInfoListener {
    final Audio507546 activity;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audio507546 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.setupTrackInfo();
		activity.trackInfoTitle = this.item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			// A null lookup still opens the dialog, with artist, album and year set to empty
			// strings.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whether or not info was found.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.showTrackInfoDetails();
		activity.showingTrackInfo = true;
		activity.refreshPlayerState();
		activity.showDialog(2);	
	}
}
