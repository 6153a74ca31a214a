package com.ralsato.ghostlens.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.crashlytics.android.Crashlytics;

/**
 * Display state of the GL output, and GL error reporting. The output frame has getAspectRatio()
 * (width / height), or 1 when square; transform fits that frame into the media view. With the
 * auto-fix setting the ratio snaps to the nearest standard video ratio, so what the view shows is
 * what an export gets.
 */
public final class GlOutput {
    /** Output frame to view, in normalized device coordinates. */
    public static float[] transform = new float[16];
    private static float fullRatio = 9f / 16f;
    private static int viewWidth = 1;
    private static int viewHeight = 1;
    private static boolean square;
    private static boolean autoFixAspectRatio;
    private static boolean glErrorReporting;

    static {
        Matrix.setIdentityM(transform, 0);
    }

    public static float getAspectRatio() {
        if (!autoFixAspectRatio) {
            return fullRatio;
        }
        float[] standard = fullRatio < 1f ? new float[]{9f / 16f, 3f / 4f} : new float[]{16f / 9f, 4f / 3f};
        return Math.abs(standard[0] - fullRatio) <= Math.abs(standard[1] - fullRatio) ? standard[0] : standard[1];
    }

    public static void setAutoFixAspectRatio(boolean autoFix) {
        autoFixAspectRatio = autoFix;
        updateTransform();
    }

    public static void setGlErrorReporting(boolean report) {
        glErrorReporting = report;
    }

    /**
     * The media view's size, the ratio it has when not square (its parent's), and whether the
     * output is square.
     */
    public static void setViewSize(int width, int height, float notSquareRatio, boolean isSquare) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        fullRatio = notSquareRatio;
        square = isSquare;
        updateTransform();
    }

    private static void updateTransform() {
        float output = square ? 1f : getAspectRatio();
        float view = (float) viewWidth / viewHeight;
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, output < view ? output / view : 1f, output > view ? view / output : 1f, 1f);
        transform = matrix;
    }

    /**
     * Logs a pending GL error, when the remote config asks for it.
     */
    public static void checkGlError(String where) {
        if (glErrorReporting) {
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Crashlytics.logException(new RuntimeException("GL error 0x" + Integer.toHexString(error)
                        + " at " + where));
            }
        }
    }
}
