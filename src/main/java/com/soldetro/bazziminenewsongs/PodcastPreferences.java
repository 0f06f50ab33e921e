/*
 * Reads the player type setting from the app's default shared preferences.
 */
package com.soldetro.bazziminenewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    // the stored player type setting, STREAM when none is stored
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
