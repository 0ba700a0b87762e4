/*
 * Reads the player type from the app's default SharedPreferences under PLAYER_TYPE and turns the
 * stored enum name back into a PlayerType.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    public static final String PLAYER_TYPE = "player_type";

    /** The stored player type (an enum name), STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf is case-sensitive and throws IllegalArgumentException when the stored string
        // names no PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
