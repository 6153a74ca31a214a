// Stand-in for sectorprogressview's ColorfulRingProgressView (not served here): a ring filled by the percentage.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library, this stub ignores the XML attributes, drawing with a fixed 8dp stroke and
 * two fixed colors instead of a gradient.
 */
public class ColorfulRingProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float percent;

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = (Math.min(w, h) - paint.getStrokeWidth()) / 2;
        float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(0x40FFFFFF);
        canvas.drawOval(ring, paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawArc(ring, -90, percent * 3.6f, false, paint);
    }
}
