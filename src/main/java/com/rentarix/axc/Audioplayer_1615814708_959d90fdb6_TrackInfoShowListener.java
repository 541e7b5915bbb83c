/*
 * Receives fetched TrackInfo and shows it in dialog 2 of the Audio507546 activity in place of
 * dialog 3. Title and description always come from the captured AudioItem; artist, album and year
 * come from the TrackInfo, or become empty strings when it is null. The shoutcast field is always
 * cleared, and the player state is refreshed after every field is set, just before the dialog
 * appears.
 */
package com.rentarix.axc;

final class Audioplayer_1615814708_959d90fdb6_TrackInfoShowListener
  implements TrackInfoListener
{
  final Audio507546 activity;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6_TrackInfoShowListener(Audio507546 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.setupTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showTrackInfoDetails();
    this.activity.showingTrackInfo = true;
    this.activity.refreshPlayerState();
    this.activity.showDialog(2);
  }
}
