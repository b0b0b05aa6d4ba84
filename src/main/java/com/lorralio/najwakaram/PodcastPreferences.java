package com.lorralio.najwakaram;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The playback type: tracks are streamed from their source, the only type the app has.
     */
    static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.STREAM;
    }
}
