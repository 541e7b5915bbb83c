package com.rentarix.axc;

final class AudioLoadCallback implements ResultListener.ResultCallback {
    final AudioItem item;
    final Audio507546 owner;

    AudioLoadCallback(Audio507546 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(LookupResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL; other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = url;
        }
    }

}
