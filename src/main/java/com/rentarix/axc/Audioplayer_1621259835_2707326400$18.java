package com.rentarix.axc;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and url.
 */
final class Audioplayer_1621259835_2707326400$18
    implements Runnable
{
    final Audioplayer_1621259835_2707326400 outer;
    final AudioItem item;

    Audioplayer_1621259835_2707326400$18(Audioplayer_1621259835_2707326400 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1621259835_2707326400.access$5300(outer);
        // This runs before the fields are filled in, which is the reverse of the order in the
        // TrackInfoCallback path.
        Audioplayer_1621259835_2707326400.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1621259835_2707326400.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
