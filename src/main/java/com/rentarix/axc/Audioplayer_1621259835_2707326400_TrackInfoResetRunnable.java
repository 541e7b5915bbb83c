package com.rentarix.axc;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and url.
 */
final class Audioplayer_1621259835_2707326400_TrackInfoResetRunnable
    implements Runnable
{
    final Audio507546 outer;
    final AudioItem item;

    Audioplayer_1621259835_2707326400_TrackInfoResetRunnable(Audio507546 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.setupTrackInfo();
        // This runs before the fields are filled in, which is the reverse of the order in the
        // TrackInfoCallback path.
        outer.refreshPlayerState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfoDetails();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
