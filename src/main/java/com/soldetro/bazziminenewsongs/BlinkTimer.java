/*
 * Repeats a task on the handler's thread by reposting its own runnable after each run, until
 * running is false. Because Handler is built with no Looper argument, a BlinkTimer must be created
 * on a thread that has a Looper.
 */
package com.soldetro.bazziminenewsongs;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the handler's thread while running is true. The owner posts
 * blinkRunnable and sets running to start, and removes it and clears running to stop.
 */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public long intervalMillis = 500;
    public boolean running;
    public final Runnable blinkRunnable;

    public BlinkTimer(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is checked after the task runs, so clearing it inside the task stops the
                // very next repost.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
