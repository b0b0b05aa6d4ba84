package com.lorralio.najwakaram;

/**
 * The player AudioService drives. A player tells through supports(Action) which of the optional
 * actions it can carry out for the track it holds.
 */
interface MediaControls {

    /**
     * The optional actions: a live stream has no position to seek to.
     */
    enum Action {
        SEEK_TO
    }

    boolean supports(Action action);

    void start();

    void pause();

    void seekTo(int position);

    boolean isPlaying();

    /**
     * In milliseconds.
     */
    int getCurrentPosition();

    /**
     * In milliseconds.
     */
    int getDuration();

    /**
     * From 0 (silent) to 1 (full volume).
     */
    void setVolume(float volume);

    /**
     * Frees the player; it cannot be used afterwards.
     */
    void release();
}
