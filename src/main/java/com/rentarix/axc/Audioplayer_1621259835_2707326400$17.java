package com.rentarix.axc;

/**
 * Fills the activity's track details from the fetched info, then shows dialog 2.
 */
final class Audioplayer_1621259835_2707326400$17 implements TrackInfoCallback
{
    final Audioplayer_1621259835_2707326400 outer;
    final AudioItem item;

    Audioplayer_1621259835_2707326400$17(Audioplayer_1621259835_2707326400 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        outer.removeDialog(3);
        Audioplayer_1621259835_2707326400.access$5300(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else
        {
            // Without info, the fields are set to empty strings instead of null, so later use of
            // them always has a value.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audioplayer_1621259835_2707326400.access$5100(outer);
        // The flag is set after all fields are assigned and before dialog 2 is built.
        outer.trackInfoLoaded = true;
        Audioplayer_1621259835_2707326400.access$5500(outer);
        outer.showDialog(2);
    }
}
