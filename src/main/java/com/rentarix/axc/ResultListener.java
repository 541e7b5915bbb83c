package com.rentarix.axc;

/**
 * The callbacks of a live stream's status lookup.
 */
public interface ResultListener {

    /**
     * ShoutcastLookupTask calls onError, when the lookup fails, before onResult, and it always
     * calls onResult.
     */
    interface ResultCallback {
        /** The lookup's result, LookupResult.empty() when it found none. */
        void onResult(LookupResult result);

        /** The lookup of url failed: -1 the server could not be read, -2 it answered with an error, -3 it sent no status page. */
        void onError(String url, int errorCode);
    }
}
