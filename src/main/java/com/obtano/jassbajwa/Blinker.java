/*
 * Repeats a task on the main looper every 500 milliseconds from start until stop, with the first
 * run coming one interval after start.
 */
package com.obtano.jassbajwa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class Blinker
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            // The flag stops a tick already dispatched when stop runs, and start's own check keeps
            // a second chain from being posted.
            if( running ) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    Blinker(final Runnable task)
    {
        this.task = task;
    }

    void start()
    {
        if( !running ) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
