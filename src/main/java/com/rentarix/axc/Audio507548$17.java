package com.rentarix.axc;

final class Audio507548$17 implements TrackInfoListener {
    final Audio507548 audio;
    final AudioItem item;

    Audio507548$17(Audio507548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes the loading dialog 3 before showing info dialog 2; a null trackInfo still opens
        // the dialog with blank tag fields.
        audio.removeDialog(3);
        Audio507548.access$5300(audio);
        audio.trackName = item.name;
        if (trackInfo != null) {
            audio.trackTitle = trackInfo.title;
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio507548.access$5100(audio);
        // The flag is set before access$5500 and showDialog, so both run with track info marked as
        // shown.
        audio.showTrackInfo = true;
        Audio507548.access$5500(audio);
        audio.showDialog(2);
    }
}
