package com.rentarix.axc;

final class TrackInfoLoadedHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio507551 owner;

    TrackInfoLoadedHandler(Audio507551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the progress dismissed before dialog 2 opens, so the two are
        // never shown together.
        this.owner.removeDialog(3);
        Audio507551.dismissProgress(this.owner);
        this.owner.trackFileName = this.item.fileName;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackTitle = info.title;
            this.owner.trackAlbum = info.album;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackTitle = "";
            this.owner.trackAlbum = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio507551.refreshDisplay(this.owner);
        this.owner.trackInfoShown = true;
        // The track info is cleared only after the display has been refreshed from it.
        Audio507551.clearTrackInfo(this.owner);
        this.owner.showDialog(2);
    }

}
