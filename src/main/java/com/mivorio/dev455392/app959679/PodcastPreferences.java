package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings, read from the app's default preferences. */
public final class PodcastPreferences {
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** STREAM unless the settings say otherwise. */
    public static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(type);
        } catch (IllegalArgumentException unknown) {
            return PlayerType.STREAM;
        }
    }
}
