package com.lorralio.najwakaram;

/**
 * The player state that AudioService broadcasts by name and that a playlist keeps for the list
 * rows.
 */
public enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
