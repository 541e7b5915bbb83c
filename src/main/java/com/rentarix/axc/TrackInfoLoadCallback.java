package com.rentarix.axc;

/**
 * Passes a finished lookup to the player, and keeps the stream's URL for error codes -3 and -1.
 */
final class TrackInfoLoadCallback implements ResultListener.ResultCallback {

	TrackInfoLoadCallback(Audio507546 audioPlayer, AudioItem item) {
		
		this.audioPlayer = audioPlayer;
		this.item = item;
		
	}

	@Override
	public final void onResult(LookupResult lookupResult) {

		audioPlayer.showTrackInfo(item, lookupResult);
		
	}

	@Override
	public final void onError(String url, int errorCode) {
		
		// Any other error code is dropped without a trace.
		if (errorCode == -3 || errorCode == -1) {
			
			audioPlayer.lastBadHtml = url;
			
		}
		
	}
	
	final Audio507546 audioPlayer;
	final AudioItem item;
	
}
