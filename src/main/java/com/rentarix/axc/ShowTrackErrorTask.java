/*
 * Runnable that closes dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.rentarix.axc;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
    final Audio507546 owner;

    ShowTrackErrorTask(Audio507546 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
