package com.ralsato.ghostlens.util;

/**
 * Export sizes. Each row gives the long side; the short side follows the aspect ratio (width /
 * height, either way round). Video rows match the CodecConfig bitrate tiers (row 0 = tier 0, the
 * highest), so their sides are multiples of 16; image sides are even.
 */
public final class SizeTable {
    public static final SizeTable IMAGE = new SizeTable(2, 2560, 2048, 1600, 1280, 960, 640);
    public static final SizeTable VIDEO = new SizeTable(16, 1920, 1280, 640);

    private final int align;
    private final int[] longSides;

    private SizeTable(int align, int... longSides) {
        this.align = align;
        this.longSides = longSides;
    }

    /** The long side times ratio (ratio < 1), rounded to the alignment. */
    private int scaled(int row, float ratio) {
        return Math.max(align, Math.round(longSides[row] * ratio / align) * align);
    }

    public final int getWidth(int row, float ratio) {
        return ratio < 1 ? scaled(row, ratio) : longSides[row];
    }

    public final int getHeight(int row, float ratio) {
        return ratio < 1 ? longSides[row] : scaled(row, 1 / ratio);
    }
}
