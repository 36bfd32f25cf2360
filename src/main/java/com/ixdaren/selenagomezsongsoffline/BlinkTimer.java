package com.ixdaren.selenagomezsongsoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running. The owner starts it by posting
 * runnable to handler and setting running; stop ends it.
 */
final class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500L;
    /**
     * Runs the task and posts itself again after interval while running is set.
     */
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (BlinkTimer.this.running)
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
            }
        };
    }

    void stop() {
        this.handler.removeCallbacks(this.runnable);
        this.running = false;
    }
}
