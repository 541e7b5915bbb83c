/*
 * Passes a lookup result for one audio item to the activity's showTrackInfo; for error codes -3 or
 * -1 it only records the failing URL in lastBadHtml, and other codes do nothing.
 */
package com.rentarix.axc;

final class Audioplayer_1621259835_2707326400_TrackInfoLoadCallback implements ResultListener.ResultCallback
{
    final Audio507546 activity;
    final AudioItem item;

    Audioplayer_1621259835_2707326400_TrackInfoLoadCallback(Audio507546 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code)
    {
        if ((code == -3) || (code == -1))
            activity.lastBadHtml = url;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        activity.showTrackInfo(item, result);
    }
}
