package com.rentarix.axc;

/**
 * Fallback that shows the track-info dialog with only the title and path when no tag data is used.
 */
final class Audioplayer_1615814708_959d90fdb6_TrackInfoResetRunnable
  implements Runnable
{
  final Audio507546 outer;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6_TrackInfoResetRunnable(Audio507546 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.setupTrackInfo();
    this.outer.refreshPlayerState();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showTrackInfoDetails();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
