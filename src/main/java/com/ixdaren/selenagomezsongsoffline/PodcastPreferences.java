package com.ixdaren.selenagomezsongsoffline;

import android.content.Context;

/**
 * The user's audio player settings.
 */
public class PodcastPreferences {

    /**
     * Always STREAM: it is the only player and no setting chooses another.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
