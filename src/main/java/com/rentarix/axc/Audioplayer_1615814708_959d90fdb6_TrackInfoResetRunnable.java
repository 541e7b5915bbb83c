/*
 * Runnable that shows dialog 2 with track info taken only from the captured AudioItem: it removes
 * dialog 3, resets the activity's track-info state, copies the item's title and description, and
 * blanks the artist, album, year and shoutcast fields before showing.
 */
package com.rentarix.axc;

final class Audioplayer_1615814708_959d90fdb6_TrackInfoResetRunnable
  implements Runnable
{
  final Audio507546 activity;
  final AudioItem item;

  Audioplayer_1615814708_959d90fdb6_TrackInfoResetRunnable(Audio507546 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.setupTrackInfo();
    this.activity.refreshPlayerState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showTrackInfoDetails();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
