/*
 * Runs a dedicated EGL render loop for a TextureView. The TextureView listener callbacks publish
 * or clear the SurfaceTexture and window surface under lock and call notify. run waits until an
 * unhidden surface exists, makes an EglWindowSurface current, calls onPrepare and then draws
 * frames through the callback until the surface disappears, is hidden or stopped is set. It then
 * returns to waiting. On stop it calls onRenderExit before releasing the EglCore.
 */
package com.ralsato.ghostlens.view;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.TextureView;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.gl.EglCore;
import com.ralsato.ghostlens.gl.EglWindowSurface;

public final class RenderThread extends Thread implements TextureView.SurfaceTextureListener {
    /**
     * Returned from onSurfaceTextureDestroyed. When true, the TextureView releases the
     * SurfaceTexture; when false, run releases it after drawing ends.
     */
    private static volatile boolean releaseTextureOnDestroy = true;
    public EglWindowSurface windowSurface;
    public EglCore eglCore;
    /**
     * Read only under lock. A thread waiting in run sees a new value only after lock.notify is
     * called.
     */
    public boolean stopped;
    private SurfaceTexture surfaceTexture;
    public final Object lock = new Object();
    public RenderCallback callback;
    /**
     * While true, getActiveSurfaceTexture reports null, so drawing pauses but the texture and
     * window surface are kept.
     */
    private boolean hidden;

    public interface RenderCallback {
        void onExport(EglCore eglCore, EglWindowSurface surface);

        void onPrepare();

        void onRenderExit();

        void onFrameStart();

        void onFrameDraw();

        void onFrameEnd();

        void cancelExport();
    }

    public RenderThread(RenderCallback callback) {
        super("GLRenderThread");
        this.callback = callback;
        this.hidden = false;
    }

    private SurfaceTexture getActiveSurfaceTexture() {
        return this.hidden ? null : this.surfaceTexture;
    }

    /**
     * Re-checks the surface and stopped under lock before every frame, and returns as soon as
     * either ends drawing. An exception from a frame is logged and the next frame is still
     * attempted.
     */
    private void drawFrame() {
        while (true) {
            synchronized (this.lock) {
                if (getActiveSurfaceTexture() == null) {
                    Crashlytics.log(Log.INFO, "GLRenderThread", "doAnimation exit");
                    return;
                } else if (this.stopped) {
                    return;
                }
            }
            try {
                this.callback.onFrameStart();
                this.callback.onFrameDraw();
                GLES20.glFinish();
                // The swap is made under the lock because onSurfaceTextureDestroyed releases
                // windowSurface from another thread.
                synchronized (this.lock) {
                    if (this.windowSurface != null) {
                        this.windowSurface.swapBuffers();
                    }
                }
                this.callback.onFrameEnd();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * notify wakes run if it is waiting for a visible surface. Hiding makes drawFrame return at
     * its next check.
     */
    public final void setHidden(boolean hidden) {
        synchronized (this.lock) {
            this.hidden = hidden;
            this.lock.notify();
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture newTexture, int width, int height) {
        Crashlytics.log(Log.INFO, "GLRenderThread", "onSurfaceTextureAvailable");
        synchronized (this.lock) {
            // Nulling windowSurface makes run build a new EGL surface for the new texture.
            this.surfaceTexture = newTexture;
            this.windowSurface = null;
            this.lock.notify();
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Crashlytics.log(Log.INFO, "GLRenderThread", "onSurfaceTextureDestroyed");
        // Releasing under lock keeps this from overlapping a swapBuffers call in drawFrame.
        synchronized (this.lock) {
            this.surfaceTexture = null;
            if (this.windowSurface != null) {
                this.windowSurface.release();
                this.windowSurface = null;
            }
        }
        Crashlytics.log(Log.INFO, "GLRenderThread", "onSurfaceTextureDestroyed exit");
        return releaseTextureOnDestroy;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Crashlytics.log(Log.INFO, "GLRenderThread", "onSurfaceTextureSizeChanged");
    }

    @Override
    public final void run() {
        // Created once per thread and shared by every window surface the thread creates.
        this.eglCore = new EglCore(2);
        while (true) {
            SurfaceTexture surfaceTexture = null;
            boolean failed = true;
            boolean exiting = false;
            synchronized (this.lock) {
                // The loop re-checks after each wake, so spurious or unrelated notifies just lead
                // back to wait.
                while (!this.stopped) {
                    surfaceTexture = getActiveSurfaceTexture();
                    if (surfaceTexture != null) {
                        break;
                    }
                    Crashlytics.log(Log.INFO, "GLRenderThread", "pause");
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread with an exception, skipping onRenderExit
                        // and EglCore release.
                        throw new RuntimeException(e);
                    }
                }
            }
            // stopped is checked again because it can change between the two locked blocks. An
            // existing windowSurface, for example after hide and show, is reused.
            synchronized (this.lock) {
                if (!this.stopped) {
                    try {
                        if (this.windowSurface == null) {
                            this.windowSurface = new EglWindowSurface(this.eglCore, surfaceTexture);
                        }
                        this.windowSurface.makeCurrent();
                        failed = false;
                    } catch (Exception e) {
                        Crashlytics.log(Log.INFO, "GLRenderThread", "makeCurrent failed");
                    }
                } else {
                    Crashlytics.log(Log.INFO, "GLRenderThread", "exit");
                    exiting = true;
                }
            }
            if (exiting) {
                // The callback runs before eglCore.release(), while the EglCore is still live.
                this.callback.onRenderExit();
                this.eglCore.release();
                Crashlytics.log(Log.INFO, "GLRenderThread", "Renderer thread exiting");
                return;
            }
            if (failed) {
                // Retry after a short delay when the surface could not be made current.
                try {
                    // The surface may still be valid, so the next pass retries after the pause.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            } else {
                this.callback.onPrepare();
                drawFrame();
                // Releases the texture captured at the start of this pass once drawFrame has
                // returned.
                if (!releaseTextureOnDestroy) {
                    Crashlytics.log(Log.INFO, "GLRenderThread", "Releasing SurfaceTexture in renderer thread");
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                    }
                }
            }
        }
    }
}
