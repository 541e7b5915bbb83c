/*
 * Listener that, when track info arrives, closes dialog 3, fills the owner's track-info fields
 * from the item and the optional TrackInfo, and opens dialog 2.
 */
package com.rentarix.axc;

final class TrackInfoLoadedHandler implements TrackInfoListener {
    final AudioItem item;
    final Audio507546 owner;

    TrackInfoLoadedHandler(Audio507546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.setupTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared in both branches because the TrackInfo supplies no value for it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfoDetails();
        this.owner.showingTrackInfo = true;
        // The player state is refreshed only after the fields have been filled.
        this.owner.refreshPlayerState();
        this.owner.showDialog(2);
    }

}
