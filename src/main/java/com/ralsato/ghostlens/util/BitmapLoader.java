/*
 * Decodes a bitmap from a file path, a byte array or a DataSource in two passes: the first reads
 * only the dimensions and the second decodes the pixels. When a side exceeds 3584, or either side
 * is not a multiple of 4, the second pass subsamples by a power of two. If needed, the result is
 * then redrawn into an ARGB_8888 bitmap whose sides fit the limit and are multiples of 4.
 * Unsupported source types and failed decodes give null.
 */
package com.ralsato.ghostlens.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralsato.ghostlens.media.DataSource;
import com.ralsato.ghostlens.view.CanvasPool;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader {
    /**
     * The maximum length in pixels of either side of a returned bitmap.
     */
    private static final int LIMIT_IMAGE_SIZE = 3584;

    public final static class SampleSize {
        public final static int ONE = 1;
        public final static int TWO = 1 << 1;
        public final static int THREE = 1 << 1 | 1;

        private final static int[] values = new int[] { ONE, TWO, THREE };
    }

    /**
     * Halves the length while it exceeds the limit, but stops before it would drop below 2048. For
     * 8000, the first halving gives 4000 and sample size 2, and the second gives 2000 and stops,
     * so 2 is returned; for 4000 the result is 1.
     */
    private static int sampleSizeFor(int length) {
        int sampleSize = 1;

        while (length > LIMIT_IMAGE_SIZE) {
            length /= 2;
            if (length < 2048) {
                break;
            }
            sampleSize *= 2;
        }

        return sampleSize;
    }

    public static Bitmap load(Object source) {
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        decodeSource(source, options);
        options.inJustDecodeBounds = false;
        final boolean tooLarge = options.outWidth > LIMIT_IMAGE_SIZE ||
                options.outHeight > LIMIT_IMAGE_SIZE;
        // A nonzero value in the two low bits means the side is not a multiple of 4.
        final boolean invalidSize = (options.outWidth & 0x03) != 0 || (options.outHeight & 0x03) != 0;

        if (tooLarge || invalidSize) {
            if (options.outWidth >= options.outHeight) {
                options.inSampleSize = sampleSizeFor(options.outWidth);
            } else {
                options.inSampleSize = sampleSizeFor(options.outHeight);
            }
            final Bitmap bmp = decodeSource(source, options);
            if (bmp != null) {
                final int width = bmp.getWidth(), height = bmp.getHeight();

                int outWidth = width, outHeight = height;
                // Example: a decoded 4000x3000 bitmap becomes 3584 wide and 3000 times 0.896, that
                // is 2688, high.
                if (width > LIMIT_IMAGE_SIZE ||
                        height > LIMIT_IMAGE_SIZE) {
                    // The longer side becomes the limit, and the other keeps the aspect ratio.
                    final float longSide = Math.max(width, height);
                    if (width >= height) {
                        outWidth = LIMIT_IMAGE_SIZE;
                        outHeight = (int)(height * (outWidth / longSide));
                    } else {
                        outHeight = LIMIT_IMAGE_SIZE;
                        outWidth = (int)(width * (outHeight / longSide));
                    }
                }

                // Keep dimensions multiples of 4
                outWidth &= 0xfffffffc;
                // Clearing the two low bits rounds down to a multiple of 4, so 1023 becomes 1020.
                outHeight &= 0xfffffffc;

                // Subsampling alone can give an acceptable bitmap: 7168x5376 decoded at sample
                // size 2 gives 3584x2688, which is returned as is.
                if (width <= LIMIT_IMAGE_SIZE && height <= LIMIT_IMAGE_SIZE
                        && (width & 0x03) == 0 && (height & 0x03) == 0) {
                    return bmp;
                }

                // Otherwise the decoded pixels are scaled into a new ARGB_8888 bitmap of the
                // aligned size, and the decoded bitmap is recycled.
                bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                final Canvas canvas = CanvasPool.obtain();
                canvas.setBitmap(bitmap);
                canvas.drawBitmap(bmp, null,
                        new Rect(0, 0, outWidth, outHeight), null);
                // The subsampled bitmap is recycled once drawn, so the caller owns only the new
                // one.
                bmp.recycle();
                CanvasPool.recycle(canvas);
            }
        } else {
            bitmap = decodeSource(source, options);
        }
        return bitmap;
    }

    private static Bitmap decodeSource(Object source, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (source instanceof String) {
            bitmap = BitmapFactory.decodeFile((String) source, options);
        } else if (source instanceof byte[]) {
            byte[] data = (byte[]) source;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else if (source instanceof DataSource) {
            final DataSource dataSource = (DataSource) source;
            // A fresh stream is opened on each call, so both passes read the data from the start.
            InputStream inputStream = dataSource.openStream();
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }
}
