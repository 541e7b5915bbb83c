package com.rentarix.axc;

final class AudioLoadCallback implements TrackLoader.LoadCallback {
    final AudioItem item;
    final Audio507551 owner;

    AudioLoadCallback(Audio507551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        Audio507551.applyLoadResult(this.owner, this.item, result);
    }

    @Override
    public void onError(String filePathName, int errorCode) {
        // Only error codes -3 and -1 record the failing path; other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.errorFilePath = filePathName;
        }
    }

}
