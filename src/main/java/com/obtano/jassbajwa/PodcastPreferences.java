package com.obtano.jassbajwa;

import android.content.Context;

/**
 * Player settings shared by the audio screens.
 */
final class PodcastPreferences
{
    private static final String PREFS_NAME = "com.obtano.jassbajwa.PodcastPreferences";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(final Context context)
    {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
