package com.rentarix.axc;

/**
 * Shows the track info dialog without any lookup result. Artist, album, year and shoutcast are
 * blanked, so nothing from an earlier track remains.
 */
final class Audio507548_TrackInfoResetRunnable implements Runnable {
    final Audio507546 audio;
    final AudioItem item;

    Audio507548_TrackInfoResetRunnable(Audio507546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This fallback shows dialog 2 with only the name and path filled in; unlike the listener, it
     * calls refreshPlayerState before setting the fields and flag.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setupTrackInfo();
        audio.refreshPlayerState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoDetails();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
