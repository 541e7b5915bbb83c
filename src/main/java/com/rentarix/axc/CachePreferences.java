package com.rentarix.axc;

/**
 * The audio cache settings. The app has no settings screen for them, so they are fixed: tracks
 * can be downloaded, downloaded files are kept, and queued downloads wait to be started by hand.
 */
final class CachePreferences {

    static boolean isCacheEnabled() {
        // Fixed values, so every branch on these settings takes the same path.
        return true;
    }

    static boolean isKeepCache() {
        return true;
    }

    static boolean isAutoQueue() {
        return false;
    }
}
