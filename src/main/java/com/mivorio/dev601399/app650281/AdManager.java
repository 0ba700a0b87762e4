/*
 * Holds the one on/off flag that AdHelper reads whenever it shows or refreshes banners; start sets
 * it and stop clears it.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;

/**
 * Stand-in for an ad network: no ads are fetched. While ads run, AdHelper shows a plain placeholder
 * banner, a TextView with the word "Ad", in the screen's ad layout. start/stop turn ads on and off;
 * the change shows at the next AdHelper load or refresh.
 */
public final class AdManager {

    /**
     * Volatile, so a change made on one thread is seen by the thread that next shows banners.
     */
    private static volatile boolean running;

    public static void start(Context context) {
        running = true;
    }

    public static void stop() {
        running = false;
    }

    static boolean isRunning() {
        return running;
    }
}
