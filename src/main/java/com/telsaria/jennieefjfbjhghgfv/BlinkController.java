/*
 * A Handler on the main looper drives the ticks with a Runnable that reposts itself: start posts
 * the first one after one interval, each tick posts the next, and stop removes the pending post.
 * The running flag keeps a second start from queuing a second chain.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means each interval is counted from when the previous tick
            // ended.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; while they already run, nothing changes. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
