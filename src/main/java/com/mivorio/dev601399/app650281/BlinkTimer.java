/*
 * Drives a repeating main-thread callback: each tick runs the action and then posts itself again
 * after the interval, and the running flag together with removeCallbacks lets stop end the chain.
 */
package com.mivorio.dev601399.app650281;

import android.os.Handler;
import android.os.Looper;

/**
 * Re-runs a Runnable every 500 ms on the main thread while blinking. start() begins blinking
 * (the first run is posted at once), stop() ends it.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Once stop has cleared the flag, this check ends the chain.
            if (!running) {
                return;
            }
            // The action runs before the re-post, so the interval counts from the end of the
            // action.
            action.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        // A second start() while blinking restarts the cycle instead of adding another one.
        handler.removeCallbacks(tick);
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
