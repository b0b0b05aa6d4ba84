/*
 * Adapts one MediaPlayer to MediaControls. Most calls pass straight through to the player.
 * supports answers from the stream flag given at construction, and setVolume turns its single
 * level into the player's two channel levels.
 */
package com.lorralio.najwakaram;

import android.media.MediaPlayer;

/**
 * The MediaControls of one prepared track, played by the platform MediaPlayer.
 */
final class MediaPlayerControls implements MediaControls {

    private final MediaPlayer mediaPlayer;
    private final boolean stream;

    /**
     * A stream is played as it arrives, so it cannot seek.
     */
    MediaPlayerControls(MediaPlayer mediaPlayer, boolean stream) {
        this.mediaPlayer = mediaPlayer;
        this.stream = stream;
    }

    @Override
    public boolean supports(Action action) {
        // SEEK_TO is the only action there is, so a stream answers false for every action and a
        // non-stream answers true.
        return action == Action.SEEK_TO && !stream;
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void setVolume(float volume) {
        // The same level goes to the left and right channels, so the balance stays centred.
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }
}
