package com.rentarix.axc;

final class Audio507548$16 implements ResultListener.ResultCallback {
    final Audio507548 audio;
    final AudioItem item;

    Audio507548$16(Audio507548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        Audio507548.access$3300(audio, item, lookupResult);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only result codes -3 and -1 record the URL; other error codes are ignored and no lookup
        // state changes.
        if (resultCode == -3 ||
            resultCode == -1) {

            audio.failedLookupUrl = url;
        }
    }
}
