/*
 * Calls the tick every 500 ms on the main thread by reposting itself after each run. start() posts
 * the first run one interval later, and stop() removes any pending post.
 */
package com.mivorio.dev842139.app975206;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkTask implements Runnable {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTask(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The flag keeps a second start() from beginning a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL);
    }
}
