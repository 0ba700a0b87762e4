/*
 * Seeds default settings at start-up by reading the default SharedPreferences of the application
 * context. It writes the STREAM player type only when no player type is stored yet, so a value
 * that is already saved is kept across restarts.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Start-up work of the app, run by MivorioApplication once getAppContext() is set.
 */
public final class Initializer {

    /** Stores the default settings that are not stored yet (the player type: STREAM). */
    public static void init() {
        Context context = MivorioApplication.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.contains(PodcastPreferences.PLAYER_TYPE)) {
            preferences.edit().putString(PodcastPreferences.PLAYER_TYPE, PlayerType.STREAM.name()).apply();
        }
    }
}
