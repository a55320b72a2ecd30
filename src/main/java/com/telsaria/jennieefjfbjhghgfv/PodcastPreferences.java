/*
 * Reads the podcast player type, which the preferences hold as a PlayerType ordinal, and falls
 * back to STREAM whenever the stored number names no constant.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /** Ordinal of the chosen PlayerType. */
    private static final String PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none, or an unknown one, is stored. */
    public static PlayerType getPlayerType(Context context) {
        int ordinal = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PLAYER_TYPE, PlayerType.STREAM.ordinal());
        PlayerType[] types = PlayerType.values();
        // If there were three constants, a stored 5 or -1 would index outside values(); the range
        // check returns STREAM for such a number.
        return ((ordinal >= 0) && (ordinal < types.length)) ? types[ordinal] : PlayerType.STREAM;
    }
}
