/*
 * Repeats the tick every half second on the main looper: start posts the repeater, which runs the
 * tick and reposts itself, until stop removes it.
 */
package com.rentarix.axc;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick twice a second on the main thread from start() until stop().
 */
final class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first means a second start restarts the wait instead of adding another
        // repeater.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
