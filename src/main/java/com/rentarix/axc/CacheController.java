package com.rentarix.axc;

/**
 * What keeps the audio cache: it tells a listener of each change to an entry's download state.
 */
public interface CacheController {

    /**
     * Called with the entry's key and its new state on every change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadState state);
    }
}
