package com.rentarix.axc;

/**
 * Load callback bound to one activity and one audio item.
 */
final class Audioplayer_1621259835_2707326400$16 implements ResultListener.LoadCallback
{
    final Audioplayer_1621259835_2707326400 outer;
    final AudioItem item;

    Audioplayer_1621259835_2707326400$16(Audioplayer_1621259835_2707326400 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onFailure(String message, int code)
    {
        // Only failure codes -3 and -1 are recorded for display; any other code is ignored.
        if ((code == -3) || (code == -1))
            outer.lastErrorMessage = message;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        // A successful result is passed to the activity together with the item it was requested
        // for.
        Audioplayer_1621259835_2707326400.access$3300(outer, item, result);
    }
}
