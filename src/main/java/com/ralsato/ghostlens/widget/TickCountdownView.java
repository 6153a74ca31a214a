/*
 * Draws a countdown: a gray ring, a purple arc that grows clockwise from the top, the seconds left
 * in the center, and a dot at the arc's tip. Timing comes from TimedProgressView, which
 * invalidates the view about every 16 ms. When the countdown-sound setting is on, the tick sounds
 * are loaded and an AudioTrack is created on attach, and both are released on detach. Each change
 * of the displayed second writes one tick to the track, using the final tick for the last three
 * seconds.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextPaint;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.adapter.ActionListener;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.splitlens.R;

import java.io.IOException;
import java.io.InputStream;

public final class TickCountdownView extends TimedProgressView {

    /**
     * Sizes are raw pixels, so the drawing does not scale with screen density.
     */
    private final int ringRadius = 100;
    private final int strokeWidth = 10;
    private final int dotRadius = 10;

    private final Paint ringPaint;
    private final Paint progressPaint;
    private final Paint textPaint;
    private float textBaseline;

    private final int bufferSize = 6144;
    private AudioTrack audioTrack = null;
    private byte[] tickSound = null;
    private byte[] finalTickSound = null;
    private int lastSecond = -1;

    private RectF arcBounds = new RectF();

    public TickCountdownView(Context context, int duration, ActionListener listener) {
        super(context, duration, listener);
        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStrokeCap(Paint.Cap.SQUARE);
        ringPaint.setColor(Color.LTGRAY);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);
        progressPaint.setColor(Color.parseColor("#A008D5"));

        textPaint = new TextPaint();
        textPaint.setTextSize(ringRadius);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Offset from the center y to the text baseline that centers the digits vertically on the
        // ring.
        textBaseline = (textPaint.descent() - textPaint.ascent()) / 2.0f - textPaint.descent();
    }

    /**
     * Makes a single read into a fixed 6144-byte array and returns the whole array. Bytes the read
     * did not fill stay zero, and an IOException returns null.
     */
    private static byte[] readRawResource(Context context, int resId) {
        InputStream inputStream = null;
        byte[] buffer = new byte[6144];

        try {
            inputStream = context.getResources().openRawResource(resId);
            inputStream.read(buffer);

        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }

    @Override
    protected final void onAttachedToWindow() {
        if(new AppSettings().isCountDownSound()) {
            tickSound = readRawResource(getContext(), R.raw.tick);
            finalTickSound = readRawResource(getContext(), R.raw.tick_final);
            // One loaded sound is enough: onDraw falls back to the other buffer. The track plays
            // 16-bit mono PCM at 22050 Hz in streaming mode.
            if(tickSound != null || finalTickSound != null) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            }
        }

        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if(tickSound != null) {
            tickSound = null;
        }
        if(finalTickSound != null) {
            finalTickSound = null;
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // (100 + 10) * 2 + 10 * 2 = 240 px, which leaves room for the stroke and the dot beyond
        // the ring.
        int size = (ringRadius + strokeWidth) * 2 + dotRadius * 2;
        setMeasuredDimension(size, size);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerPos = ringRadius + strokeWidth + dotRadius;
        // centerPos is 120 and the radius is 100, so these bounds match the drawn ring.
        arcBounds.set(20, 20, 220, 220);

        canvas.drawCircle(centerPos, centerPos, ringRadius, ringPaint);
        // An angle of -90 degrees is the top, and the sweep is progress * 360 degrees clockwise.
        canvas.drawArc(arcBounds, -90, (float) (progress * 360.0), false, progressPaint);

        // Each term uses integer division. Example: duration 5000 and elapsedInCycle 3200 give 5 -
        // 3 = 2.
        int secondCounter = (int)((duration / 1000) - (elapsedInCycle / 1000));

        // lastSecond starts at -1, so the first frame always plays a tick.
        if(secondCounter != lastSecond) {
            lastSecond = secondCounter;
            if(audioTrack != null) {
                byte[] buffer = null;
                if (lastSecond <= 3) {
                    buffer = (finalTickSound == null) ? tickSound : finalTickSound;
                } else {
                    buffer = (tickSound == null) ? finalTickSound : tickSound;
                }
                if (buffer != null) {
                    try {
                        audioTrack.write(buffer, 0, buffer.length);
                        audioTrack.play();
                    } catch(Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }

        canvas.drawText(String.valueOf(secondCounter), centerPos, centerPos + textBaseline, textPaint);

        // Using sin for x and minus cos for y puts progress 0 at the top and 0.25 at the right,
        // matching the arc's end.
        canvas.drawCircle((float)(centerPos + Math.sin(2 * progress * Math.PI) * ringRadius),
                (float)(centerPos -Math.cos(2 * progress * Math.PI) * ringRadius), dotRadius, progressPaint);
    }

}
