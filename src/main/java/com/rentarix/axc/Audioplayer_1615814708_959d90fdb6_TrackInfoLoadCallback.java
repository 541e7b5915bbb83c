/*
 * Adapts a lookup callback to the Audio507546 activity: a result goes to showTrackInfo together
 * with the AudioItem captured at construction, while an error only updates lastBadHtml and shows
 * nothing.
 */
package com.rentarix.axc;

final class Audioplayer_1615814708_959d90fdb6_TrackInfoLoadCallback
  implements ResultListener.ResultCallback
{
  final Audio507546 activity;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6_TrackInfoLoadCallback(Audio507546 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the URL; any other status code is
    // ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = url;
    }
  }
}
