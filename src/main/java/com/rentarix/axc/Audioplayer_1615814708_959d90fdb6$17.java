package com.rentarix.axc;

/**
 * Fills the track-info fields from the looked-up tag data, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1615814708_959d90fdb6$17
  implements TrackInfoCallback
{
  final Audioplayer_1615814708_959d90fdb6 outer;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6$17(Audioplayer_1615814708_959d90fdb6 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1615814708_959d90fdb6.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    // With no tag data, artist, album and year are cleared so values from an earlier track do not
    // show.
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    // The comment is always cleared, because TrackInfo's comment is never copied.
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1615814708_959d90fdb6.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1615814708_959d90fdb6.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
