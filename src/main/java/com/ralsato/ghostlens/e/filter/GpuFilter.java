package com.ralsato.ghostlens.e.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.FrameBuffer;
import com.ralsato.ghostlens.gl.GlRenderer;

import java.nio.FloatBuffer;

/**
 * A fragment shader run over a frame into a frame of its own. The shader samples
 * inputImageTexture at textureCoordinate, and its reference pictures (lookup tables) as
 * inputReferenceTexture0, 1, ... Everything runs on the GL thread.
 */
public class GpuFilter {
    private static final String VERTEX = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
            + "varying highp vec2 textureCoordinate;\nvoid main() {\n gl_Position = position;\n"
            + " textureCoordinate = inputTextureCoordinate.xy;\n}";
    private final String fragmentShader;
    private final Context context;
    private final int[] references;
    private int program;
    private FrameBuffer output;

    public GpuFilter(String fragmentShader, Context context, int referenceTextureCount) {
        this.fragmentShader = fragmentShader;
        this.context = context;
        references = new int[referenceTextureCount];
    }

    /**
     * Builds the program on first use; subclasses then attach their reference pictures.
     */
    public void onInit() {
        program = GlRenderer.createProgram(VERTEX, fragmentShader);
    }

    /**
     * Loads drawable (unscaled) as reference picture index; lookups past its edges clamp.
     */
    public final void setReferenceTexture(int index, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
        references[index] = GlRenderer.createTexture(bitmap, false);
        bitmap.recycle();
    }

    /**
     * Runs the filter over input, a width x height texture, and returns the output texture.
     */
    public final int apply(int input, int width, int height) {
        if (program == 0) {
            onInit();
        }
        if (output == null || output.width != width || output.height != height) {
            if (output != null) {
                output.release();
            }
            output = new FrameBuffer(width, height);
        }
        output.bind();
        GLES20.glUseProgram(program);
        GLES20.glDisable(GLES20.GL_BLEND);
        bindAttribute("position", GlRenderer.QUAD);
        bindAttribute("inputTextureCoordinate", GlRenderer.QUAD_TEX);
        bindTexture(0, "inputImageTexture", input);
        for (int i = 0; i < references.length; i++) {
            bindTexture(i + 1, "inputReferenceTexture" + i, references[i]);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return output.texture;
    }

    public final void release() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(references.length, references, 0);
        if (output != null) {
            output.release();
        }
    }

    private void bindAttribute(String name, FloatBuffer values) {
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
    }

    private void bindTexture(int unit, String name, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }
}
