package com.ralsato.ghostlens.texture;

import android.graphics.Bitmap;
import android.opengl.ETC1;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ETC1 encoder driven like a RenderScript kernel: set the pixel size and the input, then setOutput
 * fills the output with one U16_4 element (one 8-byte ETC1 block) per 4x4 block, row-major. The
 * encoding runs on the calling thread with android.opengl.ETC1.
 */
public final class EtcConverter {
    private int pixelSize = 4;
    private ByteBuffer pixels = null;
    private int width;
    private int height;

    public EtcConverter(RenderScript renderScript) {
        // No script is loaded: the allocations are read and written from Java.
    }

    /**
     * 4 for ARGB_8888 input, 2 for RGB_565.
     */
    public final void setPixelSize(int bytesPerPixel) {
        pixelSize = bytesPerPixel;
    }

    /**
     * Copies the input pixels as RGB888; null drops the copy.
     */
    public final void setInput(Allocation input) {
        pixels = null;
        if (input == null)
            return;
        width = input.getType().getX();
        height = input.getType().getY();
        Bitmap bitmap = Bitmap.createBitmap(width, height, pixelSize == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        input.copyTo(bitmap);
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        bitmap.recycle();
        pixels = ByteBuffer.allocateDirect(argb.length * 3);
        for (int pixel : argb)
            pixels.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
        pixels.position(0);
    }

    /**
     * Encodes the input into output; the bytes of its elements are the ETC1 stream as it is.
     */
    public final void setOutput(Allocation output) {
        ByteBuffer etc = ByteBuffer.allocateDirect(ETC1.getEncodedDataSize(width, height)).order(ByteOrder.nativeOrder());
        ETC1.encodeImage(pixels, width, height, 3, width * 3, etc);
        short[] blocks = new short[etc.capacity() / 2];
        etc.asShortBuffer().get(blocks);
        output.copyFrom(blocks);
    }
}
