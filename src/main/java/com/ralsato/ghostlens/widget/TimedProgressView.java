/*
 * Base view with a timer that starts when the view is constructed. A posted runnable runs about
 * every 16 ms: it updates elapsedInCycle and progress and calls invalidate so subclasses redraw.
 * Once the full duration has passed, it sets progress to 1, calls the listener's onAction and
 * stops reposting itself.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.view.View;

import com.ralsato.ghostlens.adapter.ActionListener;

public abstract class TimedProgressView extends View {

    private ActionListener listener;
    private final Runnable tickRunnable;

    protected long duration = 5000;

    private long startTime, lastTime;
    protected long elapsedInCycle;

    protected double progress;

    public TimedProgressView(Context context, int duration, ActionListener listener) {
        super(context);
        this.listener = listener;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.lastTime = this.startTime;

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // A tick that finds no parent returns without reposting, so the timer stops for
                // good.
                if(getParent() == null) return;
                lastTime = System.currentTimeMillis();
                long duration = TimedProgressView.this.duration;
                // Duration must not be zero, or the modulo throws. Example: at 5003 ms with a
                // duration of 5000, the full duration has passed and elapsedInCycle wraps to 3.
                elapsedInCycle = (lastTime - startTime) % duration;
                invalidate();
                if(lastTime - startTime >= duration) {
                    progress = 1.0;
                    TimedProgressView.this.listener.onAction();
                }
                else {
                    progress = (double) elapsedInCycle / (double) duration;
                    // next tick after roughly one frame
                    postDelayed(tickRunnable, 16);
                }
            }
        };
        // post works before the view is attached; the runnable waits in a queue until then.
        post(tickRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending tick stops the timer if the view leaves the window early, and the
        // listener is not called.
        removeCallbacks(tickRunnable);
    }

}
