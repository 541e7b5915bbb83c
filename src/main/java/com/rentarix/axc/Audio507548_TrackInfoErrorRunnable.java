/*
 * Closes dialog 3 on the given Audio507546 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.rentarix.axc;

import android.widget.Toast;

final class Audio507548_TrackInfoErrorRunnable implements Runnable {
    final Audio507546 audio;

    Audio507548_TrackInfoErrorRunnable(Audio507546 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
