package com.rentarix.axc;

/**
 * Fills the track info fields from a lookup result, or blanks them when there is none, then shows
 * dialog 2.
 */
final class TrackInfoShowListener implements TrackInfoListener {

	TrackInfoShowListener(Audio507546 audioPlayer, AudioItem item) {

		this.audioPlayer = audioPlayer;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// dismiss the track info progress dialog
		audioPlayer.removeDialog(3);
		
		audioPlayer.setupTrackInfo();
				
		// Title and description always come from the item, whether or not trackInfo is present.
		audioPlayer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			
			audioPlayer.trackInfoArtist = trackInfo.artist;
			audioPlayer.trackInfoAlbum = trackInfo.album;
			audioPlayer.trackInfoYear = trackInfo.year;	

			// Kept on the item, so that Share and the saved playlist carry them
			item.artist = trackInfo.artist;
			item.album = trackInfo.album;
			item.year = trackInfo.year;
	
		} else {
			
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";	

		}
		
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;

		audioPlayer.showTrackInfoDetails();
		audioPlayer.showingTrackInfo = true;	

		// Called after showingTrackInfo is set so the refresh sees it as true.
		audioPlayer.refreshPlayerState();

		// show the track info dialog
		audioPlayer.showDialog(2);

	}

	final Audio507546 audioPlayer;
	final AudioItem item;

}
