/*
 * Animates the bar in an endless loop. start() posts a step to the view's Handler every 3 ms, and
 * each step adds one to progress and reposts itself while running is set. The running flag keeps a
 * second start() from starting a second chain of steps, and stop() clears the flag and drops
 * pending steps.
 */
package com.cytabex.vpntube.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private final int max = 100;

    private int progress = 0;

    private Handler handler = new Handler();

    private volatile boolean running = false;

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressBar(Context context) {
        super(context);
    }

    /**
     * Reposts itself every 3 ms while running; stop() also removes the step already posted.
     */
    private void scheduleUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The wrap happens only once progress is past max: at 100 the step sets 101, then
                // the next step resets to 0 and sets 1.
                if (progress > max) {
                    progress = 0;
                }

                setProgress(++progress);

                if (running)
                    scheduleUpdate();
            }
        }, 3);
    }

    public void start() {
        if (!running) {
            running = true;
            scheduleUpdate();
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }
}
