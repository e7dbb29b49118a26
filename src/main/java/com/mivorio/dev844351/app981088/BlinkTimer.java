/*
 * Runs an action repeatedly on the Handler of the constructing thread, every interval milliseconds
 * (500), with the first run one interval after start. The ticker reposts itself after each run
 * until stop removes it.
 */
package com.mivorio.dev844351.app981088;

import android.os.Handler;

public final class BlinkTimer {
    int interval = 500;
    Runnable action;
    Runnable ticker;
    Handler handler;
    private boolean running;


    public BlinkTimer(Runnable action) {
        this.action = action;
        this.ticker = new Runnable() {
            @Override
            public final void run() {
                // A null action stops the reposting, while running stays true.
                if(BlinkTimer.this.action == null) {
                    return;
                }

                BlinkTimer.this.action.run();
                handler.postDelayed(ticker, interval);
            }
        };

        this.handler = new Handler();
    }

    public final void start() {
        if(running) {
            return;
        }

        handler.postDelayed(this.ticker, interval);
        running = true;
    }

    public final void stop() {
        handler.removeCallbacks(this.ticker);
        running = false;
    }
}
