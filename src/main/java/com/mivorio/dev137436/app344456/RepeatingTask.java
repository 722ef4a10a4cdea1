/*
 * Wraps a Runnable so that each run reposts the next tick on a Handler after intervalMs, 500 ms by
 * default. Once tickRunnable is posted, the loop repeats until task becomes null.
 */
package com.mivorio.dev137436.app344456;

import android.os.Handler;

public final class RepeatingTask {
    public RepeatingTask(Runnable task) {
        this.task = task;
        this.tickRunnable = new Runnable() {
            @Override
            public final void run() {
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    // intervalMs is read on each tick, so a change applies from the next repost.
                    handler.postDelayed(tickRunnable, intervalMs);
                }
            }
        };
        // Handler() binds to the calling thread's Looper, so construction must happen on a thread
        // that has one.
        this.handler = new Handler();
    }

    int intervalMs = 500;
    boolean running;
    Handler handler;
    Runnable task;
    Runnable tickRunnable;
}
