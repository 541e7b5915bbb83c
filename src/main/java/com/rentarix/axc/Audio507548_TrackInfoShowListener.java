/*
 * Fills the track-info fields of Audio507546 from a TrackInfo result and the stored item, then
 * shows dialog 2 in place of dialog 3. Title and description always come from the item. Artist,
 * album and year come from trackInfo, or are empty when it is null, and the shoutcast field is
 * always cleared.
 */
package com.rentarix.axc;

final class Audio507548_TrackInfoShowListener implements TrackInfoListener {
    final Audio507546 audio;
    final AudioItem item;

    Audio507548_TrackInfoShowListener(Audio507546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.setupTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showTrackInfoDetails();
        // The flag is set before refreshPlayerState and showDialog, so both run with track info marked as
        // shown.
        audio.showingTrackInfo = true;
        audio.refreshPlayerState();
        audio.showDialog(2);
    }
}
