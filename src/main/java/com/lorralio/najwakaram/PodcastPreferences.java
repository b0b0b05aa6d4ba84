package com.lorralio.najwakaram;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private static final String PREF_PLAYBACK_TYPE = "playbackType";

    private PodcastPreferences() {
    }

    /**
     * The saved playback type, STREAM when none is saved.
     */
    static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
