package com.lorralio.najwakaram;

/**
 * How much of the audio focus the service holds. NO_FOCUS_CAN_DUCK means another app has the
 * focus for a short time and lets this one go on quietly.
 */
enum FocusState {
    NO_FOCUS, NO_FOCUS_CAN_DUCK, FOCUSED
}
