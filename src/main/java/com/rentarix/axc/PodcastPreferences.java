package com.rentarix.axc;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings kept in the default shared preferences.
 */
final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        // STREAM when unset. valueOf throws IllegalArgumentException for a stored name that
        // matches no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
