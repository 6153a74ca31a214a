package com.ralsato.ghostlens.texture;

import android.opengl.ETC1;
import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.GlRenderer;

import java.nio.Buffer;

/**
 * ETC1-compressed pictures and their upload as GL textures.
 */
public final class EtcTexture {
    /**
     * A picture of width x height pixels; data holds its ETC1 blocks for the size rounded up to
     * multiples of 4.
     */
    public static class Image {
        public final int width;
        public final int height;
        public final Buffer data;

        public Image(int width, int height, Buffer data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /**
     * Uploads image as a new 2D texture on the GL thread and returns its name.
     */
    public static int upload(Image image) {
        int texture = GlRenderer.newTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        int width = (image.width + 3) & ~3;
        int height = (image.height + 3) & ~3;
        GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, width, height, 0,
                width * height / 2, image.data);
        return texture;
    }
}
