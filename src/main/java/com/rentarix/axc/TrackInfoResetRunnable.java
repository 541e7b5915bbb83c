/*
 * Falls back to the item's own data for track info: after closing dialog 3, sets the title and
 * description from the item, clears artist, album, year and shoutcast, shows the details, marks
 * showingTrackInfo and opens dialog 2.
 */
package com.rentarix.axc;

final class TrackInfoResetRunnable implements Runnable {

	TrackInfoResetRunnable(Audio507546 audioPlayer, AudioItem item) {

		this.audioPlayer = audioPlayer;
		this.item = item;

	}

	@Override
	public final void run() {

		// dismiss the track info progress dialog
		audioPlayer.removeDialog(3);

		audioPlayer.setupTrackInfo();

		audioPlayer.refreshPlayerState();

		audioPlayer.trackInfoTitle = item.title;
		
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";			
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;

		audioPlayer.showTrackInfoDetails();
		audioPlayer.showingTrackInfo = true;	

		// show the track info dialog
		audioPlayer.showDialog(2);

	}

	final Audio507546 audioPlayer;
	final AudioItem item;

}
