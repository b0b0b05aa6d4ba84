package com.lorralio.najwakaram;

/**
 * The step the playlist manager is at, or the way its last request ended. The manager stores the
 * name in its shared preferences and sends it with its broadcasts, so a renamed constant no longer
 * reads back.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,

    LOADING,
    /** The file was read and is young enough; a playlist was loaded from it. */
    FRESH,
    /** The file was read but is older than the max age or dated in the future. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,

    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,

    SAVING,
    SAVED,
    ERROR_SAVING
}
