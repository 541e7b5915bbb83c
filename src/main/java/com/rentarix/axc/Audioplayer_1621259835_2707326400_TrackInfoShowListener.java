package com.rentarix.axc;

/**
 * Fills the activity's track details from the fetched info, then shows dialog 2.
 */
final class Audioplayer_1621259835_2707326400_TrackInfoShowListener implements TrackInfoListener
{
    final Audio507546 outer;
    final AudioItem item;

    Audioplayer_1621259835_2707326400_TrackInfoShowListener(Audio507546 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        outer.removeDialog(3);
        outer.setupTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Without info, the fields are set to empty strings instead of null, so later use of
            // them always has a value.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfoDetails();
        // The flag is set after all fields are assigned and before dialog 2 is built.
        outer.showingTrackInfo = true;
        outer.refreshPlayerState();
        outer.showDialog(2);
    }
}
