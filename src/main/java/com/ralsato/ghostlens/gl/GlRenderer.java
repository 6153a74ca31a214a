package com.ralsato.ghostlens.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a textured quad. Program 0 samples an external texture (video frames), program 1 a 2D
 * texture. The frame matrix maps the quad into the frame (0..1) whose border is feathered and
 * where the optional mask's alpha is sampled. Programs belong to the
 * render thread's context.
 */
public final class GlRenderer {
    private static final String VERTEX = "uniform mat4 uMvp;\nuniform mat4 uTexMatrix;\nuniform mat4 uFrame;\n"
            + "attribute vec4 aPos;\nvarying vec2 vTex;\nvarying vec2 vFrame;\nvoid main() {\n"
            + " gl_Position = uMvp * aPos;\n vTex = (uTexMatrix * vec4(aPos.xy * 0.5 + 0.5, 0.0, 1.0)).xy;\n"
            + " vFrame = (uFrame * aPos).xy;\n}";
    private static final String FRAGMENT = "precision mediump float;\nuniform SAMPLER uTexture;\n"
            + "uniform sampler2D uMask;\n"
            + "uniform float uAlpha;\nuniform vec2 uEdge;\nuniform float uMaskMix;\nuniform float uMaskBias;\n"
            + "varying vec2 vTex;\nvarying vec2 vFrame;\nvoid main() {\n"
            + " vec2 d = min(vFrame, 1.0 - vFrame) * uEdge + 0.5;\n"
            + " float a = uAlpha * clamp(min(d.x, d.y), 0.0, 1.0);\n"
            + " a *= mix(1.0, texture2D(uMask, vec2(vFrame.x, 1.0 - vFrame.y), uMaskBias).a, uMaskMix);\n"
            + " vec4 c = texture2D(uTexture, vTex);\n gl_FragColor = vec4(c.rgb, c.a * a);\n}";
    /** The quad as a triangle strip, and its texture coordinates. */
    public static final FloatBuffer QUAD = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    public static final FloatBuffer QUAD_TEX = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
    public static final float[] IDENTITY = new float[16];
    /** Maps the quad onto its own frame (0..1). */
    public static final float[] UNIT = new float[16];
    private static final GlRenderer[] renderers = new GlRenderer[2];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
        Matrix.setIdentityM(UNIT, 0);
        Matrix.translateM(UNIT, 0, 0.5f, 0.5f, 0f);
        Matrix.scaleM(UNIT, 0, 0.5f, 0.5f, 1f);
    }

    private final int target;
    private final int program;
    private final int aPos;
    private final int uMvp;
    private final int uTexMatrix;
    private final int uFrame;
    private final int uTexture;
    private final int uMask;
    private final int uAlpha;
    private final int uEdge;
    private final int uMaskMix;
    private final int uMaskBias;

    private GlRenderer(boolean external) {
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        program = createProgram(VERTEX, external
                ? "#extension GL_OES_EGL_image_external : require\n"
                        + FRAGMENT.replace("SAMPLER", "samplerExternalOES")
                : FRAGMENT.replace("SAMPLER", "sampler2D"));
        aPos = GLES20.glGetAttribLocation(program, "aPos");
        uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uFrame = GLES20.glGetUniformLocation(program, "uFrame");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        uMask = GLES20.glGetUniformLocation(program, "uMask");
        uAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
        uEdge = GLES20.glGetUniformLocation(program, "uEdge");
        uMaskMix = GLES20.glGetUniformLocation(program, "uMaskMix");
        uMaskBias = GLES20.glGetUniformLocation(program, "uMaskBias");
    }

    /**
     * 0 = external texture program, 1 = 2D texture program; built on first use.
     */
    public static GlRenderer get(int index) {
        if (renderers[index] == null) {
            renderers[index] = new GlRenderer(index == 0);
        }
        return renderers[index];
    }

    /**
     * Frees the programs; the render thread calls it before its context goes.
     */
    public static void release() {
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] != null) {
                GLES20.glDeleteProgram(renderers[i].program);
                renderers[i] = null;
            }
        }
    }

    /**
     * Draws a whole texture (an offscreen frame) through matrix, opaque edges and no mask.
     */
    public void draw(int texture, float[] matrix) {
        draw(texture, matrix, IDENTITY, UNIT, 1f, 0f, 0f, 0);
    }

    /**
     * edgeX and edgeY are the feathered border widths in frame units along each axis.
     */
    public void draw(int texture, float[] mvp, float[] texMatrix, float[] frame, float alpha,
                     float edgeX, float edgeY, int mask) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(uTexture, 0);
        GLES20.glUniform1i(uMask, 1);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(uFrame, 1, false, frame, 0);
        GLES20.glUniform1f(uAlpha, alpha);
        // A zero edge becomes a ramp far narrower than a pixel, i.e. a hard border.
        GLES20.glUniform2f(uEdge, edgeX > 0f ? 1f / edgeX : 1e4f, edgeY > 0f ? 1f / edgeY : 1e4f);
        GLES20.glUniform1f(uMaskMix, mask != 0 ? 1f : 0f);
        // Wider edges sample smaller mip levels of the mask, which softens its outline.
        GLES20.glUniform1f(uMaskBias, edgeX * 16f);
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public static int createProgram(String vertexShader, String fragmentShader) {
        int program = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Flagged only: the shaders go with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("Link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("Compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * A 2D texture of bitmap, clamped at the edges; mipmapped when asked (power-of-two sizes only).
     */
    public static int createTexture(Bitmap bitmap, boolean mipmap) {
        int texture = newTexture(GLES20.GL_TEXTURE_2D,
                mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (mipmap) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        return texture;
    }

    /**
     * An external texture for a SurfaceTexture that a video decoder draws into.
     */
    public static int createExternalTexture() {
        return newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR);
    }

    /**
     * Generates and binds a texture of target with linear magnification and clamped edges.
     */
    public static int newTexture(int target, int minFilter) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(target, id[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
