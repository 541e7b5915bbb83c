/*
 * Runnable that closes dialog 3 on the owner and opens dialog 2, filling the owner's track-info
 * fields only from the item's title and description.
 */
package com.rentarix.axc;

final class ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Audio507546 owner;

    ShowTrackDialogTask(Audio507546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.setupTrackInfo();
        // Unlike TrackInfoLoadedHandler, this refreshes the player state before filling the fields.
        this.owner.refreshPlayerState();
        this.owner.trackInfoTitle = this.item.title;
        // No lookup result is used here, so these fields are cleared and nothing from an earlier
        // item remains.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showTrackInfoDetails();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
