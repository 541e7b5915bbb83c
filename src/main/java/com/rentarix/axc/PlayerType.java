package com.rentarix.axc;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only value, so a PlayerType is always STREAM.
     */
    STREAM
}
