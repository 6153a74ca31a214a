/*
 * Vertical seek bar built on the horizontal AppCompat bar. It swaps measured and reported
 * dimensions, rotates the canvas -90 degrees so 0 is at the bottom, and maps the touch y to
 * progress itself. The change listener is kept in this class and called directly, so callbacks
 * come only from this code.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    /**
     * Set only through the overridden setter, so the superclass never holds this listener.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;

    @Override
    protected final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //noinspection SuspiciousNameCombination
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measures as a horizontal bar inside swapped constraints, and the result
        // is then turned on its side.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the sizes swapped lets the superclass lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // rotate the horizontal bar so that it is drawn bottom to top
        canvas.rotate(-90);
        // After the -90 degree rotation the drawing lies above the view, so shifting by -height
        // moves it back into the view.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                // Example: max 100, height 400, y 100 gives 100 - 25 = 75. A touch below the view
                // goes negative and is clamped to 0; one above goes over max and is clamped to
                // max.
                updateProgress(clampProgress(getMax() - (int) (getMax() * event.getY() / getHeight())), true);
                if(changeListener != null) changeListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                updateProgress(clampProgress(getMax() - (int) (getMax() * event.getY() / getHeight())), true);
                if(changeListener != null) changeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if(changeListener != null) changeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(clampProgress(getMax() - (int) (getMax() * event.getY() / getHeight())), true);
                break;
        }
        // When enabled, every event is consumed, including actions not handled above.
        return true;
    }

    @Override
    public final void setProgress(int progress) {
        // Programmatic changes are reported with fromUser false.
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // The listener is notified only when the value actually changes.
        if(progress != getProgress()) {
            super.setProgress(progress);
            if(changeListener != null) changeListener.onProgressChanged(this, progress, fromUser);
        }
        // Runs on every update so the superclass repositions track and thumb for the current
        // progress in the rotated layout.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.changeListener = onSeekBarChangeListener;
    }

    private int clampProgress(int progress) {
        if(progress > getMax()) {
            progress = getMax();
        }
        else if(progress < 0) {
            progress = 0;
        }
        return progress;
    }

}
