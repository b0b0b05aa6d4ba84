package com.lorralio.najwakaram;

import android.os.Handler;

/**
 * Runs an action every interval while running. Callers start a cycle by posting blinkRunnable on
 * handler and setting running, and stop it by removing blinkRunnable and clearing running.
 */
final class BlinkController {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;

    final Runnable blinkRunnable;

    BlinkController(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
