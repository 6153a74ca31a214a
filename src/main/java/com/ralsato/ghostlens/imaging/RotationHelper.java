package com.ralsato.ghostlens.imaging;

/**
 * EXIF orientation codes (1 normal, 2 mirrored, 3 rotated 180, 4 flipped vertically, 5
 * transposed, 6 rotated 90 CW, 7 transversed, 8 rotated 270 CW); 0 (undefined) means normal.
 */
public final class RotationHelper {
    /**
     * The code of the upright image mirrored left to right: H after T(o). H·R180 = V, H·transpose
     * = R90 and H·transverse = R270, so the codes pair up as 1-2, 3-4, 5-6 and 7-8. Unknown codes
     * are returned as they are.
     */
    public static int mirror(int orientation) {
        if (orientation == 0) orientation = 1;
        if (orientation < 1 || orientation > 8) return orientation;
        return (orientation & 1) == 1 ? orientation + 1 : orientation - 1;
    }
}
