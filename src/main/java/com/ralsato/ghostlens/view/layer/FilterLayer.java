package com.ralsato.ghostlens.view.layer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ralsato.ghostlens.gl.GlRenderer;

/**
 * One picture of the composition: a photo or ghost frame (2D texture) or a video clip (external
 * texture fed by its SurfaceTexture). Content coordinates run 0..1 over the content, y down. A
 * filling layer covers the content (its picture cropped to fit); otherwise it keeps the picture's
 * shape. Gestures pan it, scale it and push it in depth. Drawn and changed on the GL thread.
 */
public final class FilterLayer {
    /**
     * values = pan x, pan y and depth (pixels of the reference view), scale, y stretch.
     * edgeSize is the feathered border width as a fraction of the content; 0 is a hard border.
     */
    public static final class Params {
        public final float[] values = new float[5];
        public float edgeSize;
    }

    // EXIF orientation code -> clockwise rotation of the stored picture, and horizontal mirror.
    private static final int[] EXIF_DEGREES = {0, 0, 0, 180, 180, 90, 90, 270, 270};
    private static final boolean[] EXIF_MIRROR = {false, false, true, false, true, true, false, true, false};
    /** Bitmap rows start at the top, GL texture coordinates at the bottom. */
    private static final float[] FLIP = {1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f};
    /** Content to draw target, for the pass in progress. */
    private static final float[] viewMatrix = new float[16];

    public int texture;
    public final SurfaceTexture surfaceTexture;
    /** The video channel shown (its source path); null for pictures. */
    public String clipPath;
    private final Params params = new Params();
    private final Rect reference;
    private final boolean fill;
    private float pictureAspect = 1f;
    private float contentAspect = 1f;
    private int degrees;
    private boolean mirrored;
    private final float[] base = new float[16];
    private final float[] stMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];
    private final float[] frameMatrix = new float[16];
    private final RectF quad = new RectF();

    /**
     * texture is a 2D texture, or the external texture of surfaceTexture. Gestures are measured in
     * pixels of reference.
     */
    public FilterLayer(int texture, SurfaceTexture surfaceTexture, Rect reference, boolean fill) {
        this.texture = texture;
        this.surfaceTexture = surfaceTexture;
        this.reference = reference;
        this.fill = fill;
        reset(1f);
        updateBase();
    }

    /**
     * Sets the matrix from content to the draw target for the layers drawn next.
     */
    public static void setViewMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, viewMatrix, 0, 16);
    }

    public Params getParams() {
        return params;
    }

    public void scale(float sx, float sy) {
        params.values[3] *= sx;
        params.values[4] *= sy / sx;
    }

    public void translate(float dx, float dy, float dz) {
        params.values[0] += dx;
        params.values[1] += dy;
        params.values[2] += dz;
    }

    /**
     * Brings the layer closer (positive distance, in pixels) or pushes it away.
     */
    public void zoom(float distance) {
        translate(0f, 0f, distance);
    }

    /**
     * Back to the centre, at scale.
     */
    public void reset(float scale) {
        float[] v = params.values;
        v[0] = 0f;
        v[1] = 0f;
        v[2] = 0f;
        v[3] = scale;
        v[4] = 1f;
    }

    /**
     * The picture's size, the clockwise rotation from its metadata (video) and its EXIF
     * orientation code.
     */
    public void setPicture(int width, int height, int rotation, int exifOrientation) {
        degrees = (rotation + EXIF_DEGREES[exifOrientation]) % 360;
        mirrored = EXIF_MIRROR[exifOrientation];
        pictureAspect = degrees % 180 == 0 ? (float) width / height : (float) height / width;
        updateBase();
    }

    /**
     * Width / height of the content, in pixels.
     */
    public void setContentAspect(float aspect) {
        contentAspect = aspect;
        updateBase();
    }

    /**
     * Whether content point (u, v) lies on the layer.
     */
    public boolean contains(float u, float v) {
        RectF bounds = new RectF();
        computeQuad(bounds);
        return bounds.contains(u, v);
    }

    /**
     * Draws the layer clipped to frame (content coordinates; null: its own quad), whose inner
     * borders get the feathered edge, with alpha and an optional mask texture sampled over frame.
     */
    public void draw(RectF frame, float alpha, int mask) {
        computeQuad(quad);
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, 2f * quad.centerX() - 1f, 1f - 2f * quad.centerY(), 0f);
        Matrix.scaleM(model, 0, quad.width(), quad.height(), 1f);
        Matrix.multiplyMM(mvp, 0, viewMatrix, 0, model, 0);
        // Sides on the content border are pushed out, so only inner borders fade.
        RectF featherFrame = frame == null ? quad : new RectF(frame.left > 0f ? frame.left : -1f,
                frame.top > 0f ? frame.top : -1f, frame.right < 1f ? frame.right : 2f,
                frame.bottom < 1f ? frame.bottom : 2f);
        Matrix.setIdentityM(frameMatrix, 0);
        Matrix.translateM(frameMatrix, 0, (quad.centerX() - featherFrame.left) / featherFrame.width(),
                (featherFrame.bottom - quad.centerY()) / featherFrame.height(), 0f);
        Matrix.scaleM(frameMatrix, 0, quad.width() / 2f / featherFrame.width(), quad.height() / 2f / featherFrame.height(), 1f);
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(stMatrix);
            Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, base, 0);
        } else {
            Matrix.multiplyMM(texMatrix, 0, FLIP, 0, base, 0);
        }
        float edge = params.edgeSize;
        GlRenderer.get(surfaceTexture != null ? 0 : 1).draw(texture, mvp, texMatrix, frameMatrix, alpha,
                edge / featherFrame.width(), edge * contentAspect / featherFrame.height(), mask);
    }

    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * From the upright picture's coordinates to the stored picture's: a centred crop when filling,
     * then rotation and mirror.
     */
    private void updateBase() {
        float cropX = 1f;
        float cropY = 1f;
        if (fill && pictureAspect > contentAspect) {
            cropX = contentAspect / pictureAspect;
        } else if (fill) {
            cropY = pictureAspect / contentAspect;
        }
        Matrix.setIdentityM(base, 0);
        Matrix.translateM(base, 0, 0.5f, 0.5f, 0f);
        if (mirrored) {
            Matrix.scaleM(base, 0, -1f, 1f, 1f);
        }
        Matrix.rotateM(base, 0, degrees, 0f, 0f, 1f);
        Matrix.scaleM(base, 0, cropX, cropY, 1f);
        Matrix.translateM(base, 0, -0.5f, -0.5f, 0f);
    }

    private void computeQuad(RectF out) {
        float[] v = params.values;
        float sizeX = 1f;
        float sizeY = 1f;
        if (!fill && pictureAspect > contentAspect) {
            sizeY = contentAspect / pictureAspect;
        } else if (!fill) {
            sizeX = pictureAspect / contentAspect;
        }
        // Depth doubles the size per reference height of pull.
        float scale = v[3] * (float) Math.pow(2.0, v[2] / Math.max(1, reference.height()));
        float halfWidth = 0.5f * sizeX * scale;
        float halfHeight = 0.5f * sizeY * scale * v[4];
        float x = 0.5f + v[0] / Math.max(1, reference.width());
        float y = 0.5f + v[1] / Math.max(1, reference.height());
        out.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }
}
