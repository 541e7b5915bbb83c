package com.rentarix.axc;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and url.
 */
final class Audioplayer_1621259835_2707326400_TrackInfoResetRunnable
    implements Runnable
{
    final Audio507546 activity;
    final AudioItem item;

    Audioplayer_1621259835_2707326400_TrackInfoResetRunnable(Audio507546 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 goes first, so the info dialog replaces it instead of opening over it.
        activity.removeDialog(3);
        activity.setupTrackInfo();
        // This runs before the fields are filled in, which is the reverse of the order in the
        // show listener path.
        activity.refreshPlayerState();
        activity.trackInfoTitle = item.title;
        // Blank strings rather than null replace an earlier track's artist, album, year and
        // shoutcast text.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoDetails();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
