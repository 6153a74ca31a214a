package com.ralsato.ghostlens.gl;

import android.opengl.GLES20;

/**
 * An offscreen RGBA texture to draw into (filter input and output, photo export).
 */
public final class FrameBuffer {
    public final int width;
    public final int height;
    public final int texture;
    private final int id;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        texture = GlRenderer.newTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        id = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
    }

    /**
     * Makes this the draw target, with a viewport over all of it.
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
        GLES20.glViewport(0, 0, width, height);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{id}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }
}
