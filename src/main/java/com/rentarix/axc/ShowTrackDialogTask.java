package com.rentarix.axc;

/**
 * Shows the track dialog with only the file name and description, leaving artist, title and album
 * blank.
 */
final class ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Audio507551 owner;

    ShowTrackDialogTask(Audio507551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio507551.dismissProgress(this.owner);
        // Unlike TrackInfoLoadedHandler, this clears the track info before filling the fields.
        Audio507551.clearTrackInfo(this.owner);
        this.owner.trackFileName = this.item.fileName;
        this.owner.trackArtist = "";
        this.owner.trackTitle = "";
        this.owner.trackAlbum = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio507551.refreshDisplay(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }

}
