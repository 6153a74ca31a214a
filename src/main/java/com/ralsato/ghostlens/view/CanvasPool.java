/*
 * Keeps a shared stack of reusable Canvas objects, plus static Paints preset with Porter-Duff
 * transfer modes. obtain hands out the most recently recycled canvas, or a new one if the stack is
 * empty. recycle detaches the canvas's bitmap and matrix before putting it back. All list access
 * is synchronized on the pool list itself.
 */
package com.ralsato.ghostlens.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

public final class CanvasPool {
    protected static final Paint dstAtopPaint = createXferPaint(PorterDuff.Mode.DST_ATOP);
    protected static final Paint dstInPaint = createXferPaint(PorterDuff.Mode.DST_IN);
    protected static final Paint xorPaint = createXferPaint(PorterDuff.Mode.XOR);
    protected static Paint paint = new Paint();
    /**
     * The 5 is only the initial capacity; the list grows without limit as canvases are recycled.
     */
    private static final List<Canvas> pool = new ArrayList<>(5);

    /**
     * The first locked check lets an empty pool return a new Canvas without taking the lock a
     * second time. Removing from the end makes the pool last-in, first-out.
     */
    public static Canvas obtain() {
        boolean isEmpty;
        synchronized (pool) {
            isEmpty = pool.isEmpty();
        }
        if (isEmpty) {
            return new Canvas();
        }
        synchronized (pool) {
            // Emptied by another thread since the check above.
            return pool.isEmpty() ? new Canvas() : pool.remove(pool.size() - 1);
        }
    }

    private static Paint createXferPaint(PorterDuff.Mode mode) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(mode));
        return paint;
    }

    /**
     * Clearing the bitmap and matrix means the next obtain never receives a canvas still drawing
     * into an earlier bitmap. The caller must stop using the canvas once it is passed in here.
     */
    public static void recycle(Canvas canvas) {
        canvas.setBitmap(null);
        canvas.setMatrix(null);
        synchronized (pool) {
            pool.add(canvas);
        }
    }
}
