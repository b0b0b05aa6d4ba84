package com.lorralio.najwakaram;

/**
 * How tracks are played: streamed from their source.
 */
enum PlaybackType {
    STREAM
}
