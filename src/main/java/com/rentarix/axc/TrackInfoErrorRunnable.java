/*
 * Reports a failed track info lookup on the player: closes dialog 3 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.rentarix.axc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Audio507546 audioPlayer) {

		this.audioPlayer = audioPlayer;

	}

	@Override
	public final void run() {

		// dismiss the track info progress dialog
		audioPlayer.removeDialog(3);

		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

	final Audio507546 audioPlayer;

}
