/*
 * Removes dialog 3 from the activity and shows a long toast with the unable-to-get-track-info
 * message; being a Runnable, it can be posted to the UI thread.
 */
package com.rentarix.axc;

import android.widget.Toast;

final class Audioplayer_1621259835_2707326400_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio507546 activity;

    Audioplayer_1621259835_2707326400_TrackInfoErrorRunnable(Audio507546 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
