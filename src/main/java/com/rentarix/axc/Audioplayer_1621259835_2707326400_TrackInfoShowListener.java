/*
 * Fills the activity's track info fields when track info arrives for one item, then removes dialog
 * 3 and shows dialog 2. Title and description come from the item; artist, album and year come from
 * the TrackInfo, or are set empty when it is null, and the shoutcast field is always cleared.
 * Player state is refreshed only after the fields are set.
 */
package com.rentarix.axc;

final class Audioplayer_1621259835_2707326400_TrackInfoShowListener implements TrackInfoListener
{
    final Audio507546 activity;
    final AudioItem item;

    Audioplayer_1621259835_2707326400_TrackInfoShowListener(Audio507546 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.setupTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoDetails();
        activity.showingTrackInfo = true;
        activity.refreshPlayerState();
        activity.showDialog(2);
    }
}
