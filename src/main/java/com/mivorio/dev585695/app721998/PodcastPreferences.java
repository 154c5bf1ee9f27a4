/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM when
 * none is stored.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    /**
     * valueOf throws for a stored name that is not a PlayerType constant.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
