package com.rentarix.axc;

/**
 * What the playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops values already saved from matching.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    STALE,
    FRESH,
    NOT_FOUND,
    SAVED,
    ERROR_SAVING
}
