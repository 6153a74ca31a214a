/*
 * Wraps one EGL window surface on an EglCore's display, config and context. Both public
 * constructors funnel into one creation path; makeCurrent binds the surface with the core's
 * context for drawing, swapBuffers posts the frame, and release destroys it. Release it before
 * EglCore.release, which requires its surfaces gone.
 */
package com.ralsato.ghostlens.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface of an EglCore: the view's SurfaceTexture, or the encoder's input Surface.
 */
public final class EglWindowSurface {
    private final EglCore core;
    private EGLSurface surface;

    public EglWindowSurface(EglCore core, SurfaceTexture surfaceTexture) {
        // The cast to Object selects the private constructor instead of recursing into this one.
        this(core, (Object) surfaceTexture);
    }

    public EglWindowSurface(EglCore core, Surface surface) {
        this(core, (Object) surface);
    }

    private EglWindowSurface(EglCore core, Object window) {
        this.core = core;
        // Uses the core's recordable config, so an encoder surface accepts this context's frames.
        surface = EGL14.eglCreateWindowSurface(core.display, core.config, window, new int[]{EGL14.EGL_NONE}, 0);
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(core.display, surface, surface, core.context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(core.display, surface);
    }

    /**
     * Time stamp of the next swapped frame, for the encoder.
     */
    public void setPresentationTime(long nanoseconds) {
        // Call before swapBuffers so the stamp applies to that frame.
        EGLExt.eglPresentationTimeANDROID(core.display, surface, nanoseconds);
    }

    public void release() {
        EGL14.eglDestroySurface(core.display, surface);
        // Reset so the field no longer holds the destroyed handle.
        surface = EGL14.EGL_NO_SURFACE;
    }
}
