/*
 * Runnable that removes dialog 3 from the Audio507546 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.rentarix.axc;

import android.widget.Toast;

final class Audioplayer_1615814708_959d90fdb6_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio507546 activity;

  Audioplayer_1615814708_959d90fdb6_TrackInfoErrorRunnable(Audio507546 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
