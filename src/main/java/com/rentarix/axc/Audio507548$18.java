package com.rentarix.axc;

final class Audio507548$18 implements Runnable {
    final Audio507548 audio;
    final AudioItem item;

    Audio507548$18(Audio507548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This fallback shows dialog 2 with only the name and path filled in; unlike the listener, it
     * calls access$5500 before setting the fields and flag.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio507548.access$5300(audio);
        Audio507548.access$5500(audio);
        audio.trackName = item.name;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio507548.access$5100(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
