package com.mivorio.dev844351.app981088;

import android.content.Context;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, STREAM when none is stored
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev844351.app981088.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
