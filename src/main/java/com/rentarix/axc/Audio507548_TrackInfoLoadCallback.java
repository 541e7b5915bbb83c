/*
 * Passes a track-info lookup back to Audio507546: a result is shown for the stored item, while an
 * error only records the failing url in lastBadHtml, for result codes -3 and -1.
 */
package com.rentarix.axc;

final class Audio507548_TrackInfoLoadCallback implements ResultListener.ResultCallback {
    final Audio507546 audio;
    final AudioItem item;

    Audio507548_TrackInfoLoadCallback(Audio507546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        audio.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onError(String url, int resultCode) {
        if (resultCode == -3 ||
            resultCode == -1) {

            audio.lastBadHtml = url;
        }
    }
}
