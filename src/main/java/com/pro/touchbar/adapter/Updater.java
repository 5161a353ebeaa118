package com.pro.touchbar.adapter;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread now and then again every second.
 */
public class Updater {

    private static final int INTERVAL = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeater;

    public Updater(final Runnable task) {
        repeater = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void startUpdates() {
        handler.post(repeater);
    }
}
