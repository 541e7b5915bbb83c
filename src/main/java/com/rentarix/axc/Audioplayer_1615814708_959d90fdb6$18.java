package com.rentarix.axc;

/**
 * Fallback that shows the track-info dialog with only the title and path when no tag data is used.
 */
final class Audioplayer_1615814708_959d90fdb6$18
  implements Runnable
{
  final Audioplayer_1615814708_959d90fdb6 outer;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6$18(Audioplayer_1615814708_959d90fdb6 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1615814708_959d90fdb6.access$5300(this.outer);
    Audioplayer_1615814708_959d90fdb6.access$5500(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    Audioplayer_1615814708_959d90fdb6.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
