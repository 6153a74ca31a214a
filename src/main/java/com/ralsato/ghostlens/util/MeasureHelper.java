package com.ralsato.ghostlens.util;

/**
 * Sizes of the camera surface. The full preview is at most 16:9 (portrait); in square mode the
 * surface is 3:4 and the square of its width sits centred in it, between the covers.
 */
public final class MeasureHelper {
    /**
     * {square side, surface height} for a surface of the given width.
     */
    public static int[] measureSquare(int width) {
        return new int[]{width, width * 4 / 3};
    }

    /**
     * {width, height} of the surface in square mode.
     */
    public static int[] getSquareSize(int width) {
        return measureSquare(width);
    }

    /**
     * {width, height} of the surface in the space given: the full width, and the height capped at
     * 16:9 so the preview is not stretched.
     */
    public static int[] getFitSize(int width, int height) {
        return new int[]{width, Math.min(height, width * 16 / 9)};
    }
}
