package com.rentarix.axc;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

	TrackInfoErrorRunnable(AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The dialog is closed before the toast so that the failure message is not hidden behind
		// it.
		this.activity.removeDialog(3);
		Toast.makeText(
			this.activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
