package com.rentarix.axc;

/**
 * Fills the track-info fields from the looked-up tag data, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1615814708_959d90fdb6_TrackInfoShowListener
  implements TrackInfoListener
{
  final Audio507546 outer;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6_TrackInfoShowListener(Audio507546 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.setupTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // With no tag data, artist, album and year are cleared so values from an earlier track do not
    // show.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The comment is always cleared, because TrackInfo's comment is never copied.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showTrackInfoDetails();
    this.outer.showingTrackInfo = true;
    this.outer.refreshPlayerState();
    this.outer.showDialog(2);
  }
}
