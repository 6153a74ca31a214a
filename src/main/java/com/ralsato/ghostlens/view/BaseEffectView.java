package com.ralsato.ghostlens.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.activity.ResetVideoControlsTask;
import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.controllers.BaseController;
import com.ralsato.ghostlens.e.filter.GpuFilter;
import com.ralsato.ghostlens.event.ImgLoadEvent;
import com.ralsato.ghostlens.event.SpriteEvent;
import com.ralsato.ghostlens.gl.GlOutput;
import com.ralsato.ghostlens.gl.EglCore;
import com.ralsato.ghostlens.gl.EglWindowSurface;
import com.ralsato.ghostlens.gl.FrameBuffer;
import com.ralsato.ghostlens.gl.GlRenderer;
import com.ralsato.ghostlens.media.AudioPool;
import com.ralsato.ghostlens.media.DataSource;
import com.ralsato.ghostlens.media.DecoderThread;
import com.ralsato.ghostlens.media.ImageLoader;
import com.ralsato.ghostlens.media.MediaController;
import com.ralsato.ghostlens.media.MediaWorker;
import com.ralsato.ghostlens.media.ProgressListener;
import com.ralsato.ghostlens.media.Task;
import com.ralsato.ghostlens.media.VideoPool;
import com.ralsato.ghostlens.texture.EtcTexture;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.view.layer.FilterLayer;
import com.ralsato.ghostlens.widget.gesture.ZoomGestureDetector;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The media view. It composes the captured photos and clips, the ghosts and the square background
 * with GL on its RenderThread, plays the clips through MediaController and exports the result.
 * Subclasses lay out the template: capture slots, or overlays for the overlap layouts. GL work
 * goes through a queue run on the render thread, which draws only when asked: by requestRender(),
 * a queued task or a new video frame. Content coordinates run 0..1 over the captured picture.
 */
public abstract class BaseEffectView extends TextureView implements RenderThread.RenderCallback, RunnableQueue,
        Blendable, SpriteEditor.Listener, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "EffectView";
    private static final float SPRITE_SCALE = 0.5f;
    private static final int DEFAULT_BLEND = 50;
    private static final int GIF_FRAME_MS = 100;
    /** The live media view, from its creation to release(). */
    public static BaseEffectView current;

    protected BaseController controller;
    protected final List<OverlayLayer> overlays = new CopyOnWriteArrayList<>();
    protected final List<SnapshotItem> slots = new CopyOnWriteArrayList<>();
    protected int touchMode;
    protected GestureDetector touchDetector;
    protected ScaleGestureDetector scaleDetector;
    protected ZoomGestureDetector zoomDetector;
    protected ScaleFactor scaleFactor = new ScaleFactor(1f);
    protected final Rect viewBounds = new Rect();
    /** The template's capture count. */
    protected int tier;
    protected float alphaBlend = DEFAULT_BLEND / 100f;
    /** Ghosts of the process step; null outside it, and edits are dropped then. */
    public SpriteEditor editor;
    /** True while an export runs. */
    public volatile boolean exporting;
    public GpuFilter currentFilter;
    /** The filtered output frame (a texture), null without a filter. */
    public Integer filterOutput;

    volatile FilterLayer selectedLayer;
    // Until the filter step sets the export size.
    int exportWidth = 720;
    int exportHeight = 1280;
    private final String templateName;
    private final int maxSprites;
    private final List<FilterLayer> clips = new CopyOnWriteArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final ReentrantLock frameLock = new ReentrantLock();
    private final AtomicInteger loading = new AtomicInteger();
    private final float[] matrix = new float[16];
    private volatile RenderThread renderThread;
    private boolean frameRequested;
    private int blendValue = DEFAULT_BLEND;
    private volatile boolean playing;
    private volatile long videoTimeUs;
    private volatile boolean squareCapture;
    private volatile boolean squareProcess;
    private volatile boolean edgeAdjusting;
    private volatile boolean exportCancelled;
    private volatile int exportRotation;
    private volatile int backgroundRequest;
    private FilterLayer background;
    private FrameBuffer filterInput;
    private MotionEvent lastDown;

    /**
     * Reports playback progress to the activity and resets its controls at the end.
     */
    private final ProgressListener playListener = new ProgressListener() {
        @Override
        public void onProgress(long position, long delta) {
            videoTimeUs = position;
            RecordActivity activity = (RecordActivity) getContext();
            activity.setVideoPosition((int) position);
            // The end of the stream rewinds to 0 with the last frame's delta negated (0 when that
            // frame had no duration); a frame played is always past 0.
            if (position == 0 && delta <= 0 && playing) {
                playing = false;
                post(new ResetVideoControlsTask(activity));
            }
            requestRender();
        }
    };

    /**
     * maxSprites is the most ghosts the process step holds; the oldest goes for a new one.
     */
    protected BaseEffectView(Context context, String templateName, int maxSprites) {
        super(context);
        this.templateName = templateName;
        this.maxSprites = maxSprites;
        // See-through where nothing is drawn, so the camera preview shows while capturing.
        setOpaque(false);
        current = this;
    }

    public static boolean isVideoMode() {
        return current != null && !current.clips.isEmpty();
    }

    /**
     * Whether background audio is set.
     */
    public static boolean hasAudio() {
        return MediaController.getInstance().getAudioPath() != null;
    }

    /**
     * Replay during recording needs a recorded clip.
     */
    public static boolean isPlayWhileRecording() {
        return isVideoMode();
    }

    /**
     * Takes the view's clips and background audio out of MediaController, which outlives it.
     */
    public static void release() {
        MediaController media = MediaController.getInstance();
        media.pause();
        media.setBackgroundAudio(null);
        if (current != null) {
            for (FilterLayer clip : current.clips) {
                current.removeClip(clip);
            }
        }
        current = null;
    }

    public abstract boolean applyTemplate(LayoutTemplate layoutTemplate);

    /**
     * The layout id of a template: what the subclass's "create" + templateName method returns,
     * null for an unknown template.
     */
    protected Object findTemplateId(String templateName) {
        try {
            Method method = getClass().getDeclaredMethod("create" + templateName);
            method.setAccessible(true);
            return method.invoke(this);
        } catch (ReflectiveOperationException e) {
            Crashlytics.log(Log.ERROR, TAG, "No layout for " + templateName);
            return null;
        }
    }

    /**
     * Puts a new capture in the first empty slot.
     */
    protected void addLayer(boolean isVideo, FilterLayer filterLayer) {
        for (SnapshotItem item : slots) {
            if (item.layer == null) {
                item.setLayer(filterLayer);
                return;
            }
        }
    }

    /**
     * Capture pass: the filled slots, see-through by the blend value over the camera preview.
     */
    public void drawOverlays() {
        drawSlots(alphaBlend);
    }

    /**
     * Output pass: the filled slots, opaque, then the ghosts.
     */
    public void drawOverlaysForOutput() {
        drawSlots(1f);
        finishOutput();
    }

    /**
     * Draws the ghosts over the output.
     */
    protected void finishOutput() {
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // Hidden while edges are adjusted, so the seams show.
        if (editor != null && !edgeAdjusting) {
            for (Sprite sprite : editor.sprites) {
                sprite.draw(videoTimeUs);
            }
        }
    }

    /**
     * The part of the content a slot shows.
     */
    protected RectF frameOf(SnapshotItem item) {
        return item.frame;
    }

    private void drawSlots(float alpha) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (SnapshotItem item : slots) {
            if (item.layer != null) {
                item.layer.draw(frameOf(item), alpha, item.mask);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewBounds.set(0, 0, w, h);
        // The parent keeps the full size when this view is made square.
        View parent = (View) getParent();
        GlOutput.setViewSize(w, h, parent.getHeight() > 0 ? (float) parent.getWidth() / parent.getHeight()
                : (float) w / h, isSquare());
        requestRender();
    }

    /**
     * Touch mode 8 rejects the gesture; with bit 2 the pinch and two-finger drag detectors get
     * the events too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (lastDown != null) {
                lastDown.recycle();
            }
            lastDown = MotionEvent.obtain(event);
        }
        boolean handled = touchDetector.onTouchEvent(event);
        if (touchMode == 8) {
            return handled;
        }
        if ((touchMode & 2) != 0) {
            scaleDetector.onTouchEvent(event);
            zoomDetector.onTouchEvent(event);
        }
        return true;
    }

    protected boolean isTouchEnabled() {
        return !isBusy();
    }

    /**
     * A tap at x (on the row of the last touch down): the slot there gets it. False if no slot.
     */
    protected boolean handleTapAt(int x) {
        float[] p = toContent(x, lastDown.getY());
        for (int i = slots.size() - 1; i >= 0; i--) {
            SnapshotItem item = slots.get(i);
            if (frameOf(item).contains(p[0], p[1])) {
                item.onTouch(controller, lastDown);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the ghost, slot or overlay at view point (x, y) for the edit gestures. True if one.
     */
    public boolean selectObjectAt(float x, float y) {
        float[] p = toContent(x, y);
        Sprite hit = null;
        if (editor != null) {
            for (int i = editor.sprites.size() - 1; i >= 0 && hit == null; i--) {
                Sprite sprite = editor.sprites.get(i);
                hit = sprite.layer.contains(p[0], p[1]) ? sprite : null;
            }
            if (hit != editor.selected) {
                editor.select(hit);
            }
        }
        selectedLayer = hit != null ? hit.layer : contentLayerAt(p[0], p[1]);
        return selectedLayer != null;
    }

    private FilterLayer contentLayerAt(float u, float v) {
        for (int i = slots.size() - 1; i >= 0; i--) {
            SnapshotItem item = slots.get(i);
            if (item.layer != null && frameOf(item).contains(u, v)) {
                return item.layer;
            }
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            FilterLayer layer = overlays.get(i).layer;
            if (layer != null && layer.contains(u, v)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The newest capture.
     */
    private FilterLayer topLayer() {
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (slots.get(i).layer != null) {
                return slots.get(i).layer;
            }
        }
        return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1).layer;
    }

    /**
     * Scale of the content in the output frame: letterboxed when a full picture is processed
     * square.
     */
    private float[] contentFit() {
        float content = contentRatio();
        float output = isSquare() ? 1f : GlOutput.getAspectRatio();
        return new float[]{content < output ? content / output : 1f, content > output ? output / content : 1f};
    }

    /**
     * Width / height of the captured picture.
     */
    final float contentRatio() {
        return squareCapture ? 1f : GlOutput.getAspectRatio();
    }

    private float[] toContent(float x, float y) {
        float[] fit = contentFit();
        float sx = GlOutput.transform[0] * fit[0];
        float sy = GlOutput.transform[5] * fit[1];
        return new float[]{((2f * x / Math.max(1, getWidth()) - 1f) / sx + 1f) / 2f,
                ((2f * y / Math.max(1, getHeight()) - 1f) / sy + 1f) / 2f};
    }

    // ---- Render thread

    @Override
    public void onPrepare() {
        renderThread = (RenderThread) Thread.currentThread();
        // A new surface needs a first frame.
        requestRender();
    }

    /**
     * Waits until a frame is asked for or the thread is stopped.
     */
    @Override
    public void onFrameStart() {
        RenderThread thread = renderThread;
        synchronized (thread.lock) {
            while (!frameRequested && !thread.stopped) {
                try {
                    thread.lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            frameRequested = false;
        }
    }

    @Override
    public void onFrameDraw() {
        frameLock.lock();
        try {
            runTasks();
            for (FilterLayer clip : clips) {
                clip.surfaceTexture.updateTexImage();
            }
            filterOutput = currentFilter != null && getCurrentCount() > 0 ? applyFilter() : null;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, getWidth(), getHeight());
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (controller != null) {
                controller.onDrawFrame(this);
            }
        } finally {
            frameLock.unlock();
        }
    }

    @Override
    public void onFrameEnd() {
        GlOutput.checkGlError(templateName);
    }

    /**
     * The context goes with the thread and takes every GL object along; only the clips' surfaces
     * and the renderer's program cache need freeing.
     */
    @Override
    public void onRenderExit() {
        for (FilterLayer clip : clips) {
            clip.surfaceTexture.release();
        }
        GlRenderer.release();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    public void requestRender() {
        RenderThread thread = renderThread;
        if (thread != null) {
            synchronized (thread.lock) {
                frameRequested = true;
                thread.lock.notifyAll();
            }
        }
    }

    /**
     * Holds the render thread out of its next frame until resumeRender(), on the same thread.
     */
    public void pauseRender() {
        frameLock.lock();
    }

    public void resumeRender() {
        frameLock.unlock();
    }

    @Override
    public void queueEvent(Runnable runnable) {
        synchronized (tasks) {
            tasks.add(runnable);
        }
        requestRender();
    }

    public void queueTask(Runnable task) {
        queueEvent(task);
    }

    private void runTasks() {
        List<Runnable> batch;
        synchronized (tasks) {
            batch = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : batch) {
            try {
                task.run();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void setOpController(BaseController baseController) {
        controller = baseController;
    }

    // ---- Render bodies, called back by the controllers from onFrameDraw

    /**
     * Capture: the captures over the camera preview.
     */
    public void execute() {
        beginPass(GlOutput.transform, false);
        drawOverlays();
    }

    /**
     * Process: the output, with the ghost editor ready.
     */
    public void prepare() {
        if (editor == null) {
            editor = new SpriteEditor();
        }
        editor.setListener(this);
        drawOutput(GlOutput.transform);
    }

    /**
     * Filter step without a filter: the output.
     */
    public void refresh() {
        drawOutput(GlOutput.transform);
    }

    /**
     * Clears the target (target is the output frame to target matrix), draws the background under
     * an opaque pass and sets the content's matrix for the layers.
     */
    private void beginPass(float[] target, boolean opaque) {
        GLES20.glClearColor(0f, 0f, 0f, opaque ? 1f : 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        if (opaque && background != null) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
            background.setContentAspect(isSquare() ? 1f : GlOutput.getAspectRatio());
            FilterLayer.setViewMatrix(target);
            background.draw(null, 1f, 0);
        }
        float[] fit = contentFit();
        Matrix.scaleM(matrix, 0, target, 0, fit[0], fit[1], 1f);
        FilterLayer.setViewMatrix(matrix);
    }

    private void drawOutput(float[] target) {
        beginPass(target, true);
        if (getCurrentCount() > 0) {
            drawOverlaysForOutput();
        }
    }

    /**
     * Draws the output into the filter's input and runs the filter; returns its output texture.
     */
    private int applyFilter() {
        if (filterInput == null || filterInput.width != exportWidth || filterInput.height != exportHeight) {
            if (filterInput != null) {
                filterInput.release();
            }
            filterInput = new FrameBuffer(exportWidth, exportHeight);
        }
        filterInput.bind();
        drawOutput(GlRenderer.IDENTITY);
        return currentFilter.apply(filterInput.texture, exportWidth, exportHeight);
    }

    /**
     * Draws the output (filtered when a filter is set) through target into buffer, or into the
     * current surface (width x height) when buffer is null.
     */
    private void renderOutput(float[] target, FrameBuffer buffer, int width, int height) {
        int filtered = currentFilter != null ? applyFilter() : 0;
        if (buffer != null) {
            buffer.bind();
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
        }
        if (currentFilter == null) {
            drawOutput(target);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
            GlRenderer.get(1).draw(filtered, target);
        }
    }

    // ---- Capture

    public int getCurrentCount() {
        int count = overlays.size();
        for (SnapshotItem item : slots) {
            if (item.layer != null) {
                count++;
            }
        }
        return count;
    }

    public int getTotalCount() {
        return tier;
    }

    public boolean isBusy() {
        return loading.get() > 0 || exporting;
    }

    /**
     * Square capture can change only while nothing is captured.
     */
    public void setSquareCapture(boolean square) {
        if (getCurrentCount() == 0) {
            squareCapture = square;
        }
    }

    public boolean isSquareCapture() {
        return squareCapture;
    }

    /**
     * Adds a capture: a video (path or Uri; orientation is an EXIF code, e.g. the mirror of a
     * front camera) or a photo (EtcTexture.Image with its EXIF orientation).
     */
    public void loadImage(final boolean isVideo, final Object source, final int orientation) {
        loading.incrementAndGet();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (isVideo) {
                    loadClip(source, orientation);
                    return;
                }
                EtcTexture.Image image = (EtcTexture.Image) source;
                FilterLayer layer = new FilterLayer(EtcTexture.upload(image), null, viewBounds, true);
                layer.setPicture(image.width, image.height, 0, orientation);
                place(false, layer, source);
            }
        });
    }

    /**
     * GL thread: a layer fed by a new decoder of the clip, placed once the decoder runs; the
     * clip's sound, if any, joins the mixer.
     */
    private void loadClip(final Object source, final int orientation) {
        final DataSource data = DataSource.Factory.create(source);
        int texture = GlRenderer.createExternalTexture();
        SurfaceTexture surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
        final FilterLayer layer = new FilterLayer(texture, surfaceTexture, viewBounds, true);
        layer.clipPath = data.getPath();
        final Surface surface = new Surface(surfaceTexture);
        final MediaController media = MediaController.getInstance();
        media.videoDecoder.post(new Task() {
            @Override
            public int run(MediaWorker worker) {
                final VideoPool.VideoTrack track = media.videoSource.createTrack(data, surface);
                surface.release();
                if (track == null || !media.videoSource.addChannel(track)) {
                    if (track != null) {
                        track.release();
                    }
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            loading.decrementAndGet();
                            layer.release();
                            MessageDispatcher.post(4);
                        }
                    });
                    return 0;
                }
                media.audioDecoder.post(new Task() {
                    @Override
                    public int run(MediaWorker worker) {
                        try {
                            media.mixer.addChannel(new AudioPool.PoolTrack(data));
                        } catch (Exception e) {
                            Crashlytics.log(Log.INFO, TAG, "No sound in " + data.getPath());
                        }
                        return 0;
                    }
                });
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        layer.setPicture(track.width, track.height, track.rotation, orientation);
                        clips.add(layer);
                        place(true, layer, source);
                        // Rewinds every clip and shows its first frame.
                        media.reset();
                    }
                });
                return 0;
            }
        });
    }

    /**
     * GL thread: puts a loaded capture into the layout and reports the count; a full layout goes
     * on to processing.
     */
    private void place(boolean isVideo, FilterLayer layer, Object source) {
        loading.decrementAndGet();
        if (getCurrentCount() >= getTotalCount()) {
            removeClip(layer);
            layer.release();
            MessageDispatcher.post(4);
            return;
        }
        layer.setContentAspect(contentRatio());
        layer.reset(scaleFactor.value);
        addLayer(isVideo, layer);
        for (SnapshotItem item : slots) {
            if (item.layer == layer) {
                item.source = source;
            }
        }
        int count = getCurrentCount();
        MessageDispatcher.post(2, count);
        if (count == getTotalCount()) {
            MessageDispatcher.post(5);
        }
        requestRender();
    }

    private void removeClip(FilterLayer layer) {
        if (clips.remove(layer)) {
            MediaController media = MediaController.getInstance();
            media.videoDecoder.post(new MediaController.DeleteChannelTask(media.videoSource, layer.clipPath));
            media.audioDecoder.post(new MediaController.DeleteChannelTask(media.mixer, layer.clipPath));
        }
    }

    /**
     * GL thread: empties a slot for another capture.
     */
    void resnap(SnapshotItem item) {
        empty(item);
        item.source = null;
        MessageDispatcher.post(2, getCurrentCount());
        requestRender();
    }

    private void empty(TouchTarget target) {
        if (target.layer != null) {
            removeClip(target.layer);
        }
        if (target.layer == selectedLayer) {
            selectedLayer = null;
        }
        target.setLayer(null);
    }

    /**
     * Drops every capture.
     */
    public void clear() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                for (SnapshotItem item : slots) {
                    empty(item);
                    item.source = null;
                }
                for (OverlayLayer overlay : overlays) {
                    empty(overlay);
                }
                overlays.clear();
                MessageDispatcher.post(2, 0);
                requestRender();
            }
        });
    }

    /**
     * Recording stopped: a replay started with it stops too.
     */
    public void onStop() {
        if (playing) {
            stopPlayback();
        }
    }

    // ---- Process

    /**
     * 0 everything (and the blend value), 1 the captures, 3 the selected object, 4 the newest
     * capture: back to their initial place and size.
     */
    public void reset(final int what) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (what == 0 || what == 1) {
                    for (SnapshotItem item : slots) {
                        if (item.layer != null) {
                            item.layer.reset(scaleFactor.value);
                        }
                    }
                    for (OverlayLayer overlay : overlays) {
                        if (overlay.layer != null) {
                            overlay.layer.reset(scaleFactor.value);
                        }
                    }
                }
                if (what == 0) {
                    if (editor != null) {
                        for (Sprite sprite : editor.sprites) {
                            sprite.layer.reset(SPRITE_SCALE);
                        }
                    }
                    setBlendValue(DEFAULT_BLEND);
                    MessageDispatcher.post(7);
                }
                FilterLayer layer = what == 3 ? selectedLayer : what == 4 ? topLayer() : null;
                if (layer != null) {
                    Sprite sprite = editor == null ? null : editor.selected;
                    layer.reset(sprite != null && sprite.layer == layer ? SPRITE_SCALE : scaleFactor.value);
                }
            }
        });
    }

    public void setSquareProcess(boolean square) {
        squareProcess = square;
        requestRender();
    }

    /**
     * A square capture stays square.
     */
    public boolean isSquareProcess() {
        return squareProcess || squareCapture;
    }

    public boolean isSquare() {
        return isSquareProcess();
    }

    /**
     * Built-in background index (1..22, drawables bkg_01..bkg_22), decoded off the GL thread; the
     * bitmap comes back through onBitmapLoaded.
     */
    public void setSquareBackground(final int index) {
        backgroundRequest = index;
        final int res = getResources().getIdentifier(String.format(Locale.ROOT, "bkg_%02d", index), "drawable",
                getContext().getPackageName());
        ImageLoader.getInstance().postJob(new Task() {
            @Override
            public int run(MediaWorker worker) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), res);
                Bitmap bitmap = toBitmap(drawable, Math.max(1, drawable.getIntrinsicWidth()),
                        Math.max(1, drawable.getIntrinsicHeight()));
                EventBus.getDefault().post(new ImgLoadEvent(bitmap, index));
                return 0;
            }
        });
    }

    /**
     * A background decoded for the request tag; dropped when another one was picked since.
     */
    public void onBitmapLoaded(final Bitmap bitmap, Object tag) {
        if (!tag.equals(backgroundRequest)) {
            bitmap.recycle();
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                setBackground(GlRenderer.createTexture(bitmap, false), bitmap.getWidth(), bitmap.getHeight(), 0);
                bitmap.recycle();
            }
        });
    }

    /**
     * A background picked from the gallery.
     */
    public void setBackgroundImage(final EtcTexture.Image image, final int orientation) {
        backgroundRequest = -1;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                setBackground(EtcTexture.upload(image), image.width, image.height, orientation);
                MessageDispatcher.post(4);
            }
        });
    }

    public void clearSquareBackground() {
        backgroundRequest = 0;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                setBackground(0, 1, 1, 0);
            }
        });
    }

    /**
     * GL thread: replaces the background; texture 0 removes it.
     */
    private void setBackground(int texture, int width, int height, int orientation) {
        if (background != null) {
            background.release();
        }
        background = texture == 0 ? null : new FilterLayer(texture, null, viewBounds, true);
        if (background != null) {
            background.setPicture(width, height, 0, orientation);
        }
        requestRender();
    }

    public void beginEdgeAdjust() {
        edgeAdjusting = true;
        requestRender();
    }

    public void endEdgeAdjust() {
        edgeAdjusting = false;
        requestRender();
    }

    /**
     * Edges fade between captures, so it takes two.
     */
    public boolean canAdjustEdge() {
        return getCurrentCount() > 1;
    }

    /**
     * Seek bar progress; 200 is a feather as wide as the content.
     */
    public void setEdgeSize(int edgeSize) {
        for (SnapshotItem item : slots) {
            if (item.layer != null) {
                item.layer.getParams().edgeSize = edgeSize / 200f;
            }
        }
        requestRender();
    }

    /**
     * A ghost from the gallery; a null image means it still has to be loaded from path (it comes
     * back here through the ImageLoader).
     */
    public void loadGhost(final EtcTexture.Image image, String path) {
        if (image == null) {
            ImageLoader.getInstance().load(path, false, 4);
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                addSprite(new int[]{EtcTexture.upload(image)}, new int[]{1}, image.width, image.height);
                MessageDispatcher.post(4);
            }
        });
    }

    /**
     * GL thread: a ghost of drawable res; a GIF gives an animated ghost, sampled every 100 ms.
     */
    void addGhost(int drawableRes) {
        Movie movie = null;
        try (InputStream in = getResources().openRawResource(drawableRes)) {
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        int count = movie == null || movie.duration() <= 0 ? 1
                : (movie.duration() + GIF_FRAME_MS - 1) / GIF_FRAME_MS;
        Drawable still = count == 1 ? ContextCompat.getDrawable(getContext(), drawableRes) : null;
        int width = Math.max(1, still != null ? still.getIntrinsicWidth() : movie.width());
        int height = Math.max(1, still != null ? still.getIntrinsicHeight() : movie.height());
        int[] frames = new int[count];
        int[] durations = new int[count];
        for (int i = 0; i < count; i++) {
            Bitmap bitmap;
            if (still != null) {
                bitmap = toBitmap(still, width, height);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = CanvasPool.obtain();
                canvas.setBitmap(bitmap);
                movie.setTime(i * GIF_FRAME_MS);
                movie.draw(canvas, 0f, 0f);
                CanvasPool.recycle(canvas);
            }
            frames[i] = GlRenderer.createTexture(bitmap, false);
            bitmap.recycle();
            durations[i] = GIF_FRAME_MS;
        }
        addSprite(frames, durations, width, height);
    }

    /**
     * GL thread: adds a ghost at the current video time and selects it.
     */
    private void addSprite(int[] frames, int[] durations, int width, int height) {
        if (editor == null) {
            GLES20.glDeleteTextures(frames.length, frames, 0);
            return;
        }
        if (editor.sprites.size() >= maxSprites) {
            editor.sprites.remove(0).release();
        }
        FilterLayer layer = new FilterLayer(frames[0], null, viewBounds, false);
        layer.setPicture(width, height, 0, 0);
        layer.setContentAspect(contentRatio());
        layer.reset(SPRITE_SCALE);
        Sprite sprite = new Sprite(this, layer, frames, durations, (int) (videoTimeUs / 1000));
        editor.sprites.add(sprite);
        editor.select(sprite);
        selectedLayer = layer;
        requestRender();
    }

    /**
     * A ghost selected in video mode brings its timing controls, in photo mode only its blend.
     */
    @Override
    public void onSpriteSelected(Sprite sprite) {
        if (sprite == null) {
            EventBus.getDefault().post(new SpriteEvent(2, null));
        } else if (isVideoMode()) {
            EventBus.getDefault().post(new SpriteEvent(1, sprite.params()));
        } else {
            MessageDispatcher.post(6, sprite);
        }
    }

    /**
     * SPRITE_LOOP (Boolean), SPRITE_SPEED (-8..8) or SPRITE_START_TIME (ms) of the selected ghost.
     */
    public void setSpriteParam(String key, Object value) {
        Sprite sprite = editor == null ? null : editor.selected;
        if (sprite != null) {
            sprite.setParam(key, value);
            requestRender();
        }
    }

    /**
     * Draws drawable into a new width x height bitmap.
     */
    static Bitmap toBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = CanvasPool.obtain();
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        CanvasPool.recycle(canvas);
        return bitmap;
    }

    // ---- Playback

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Plays the clips from where they are, with their sound when withAudio.
     */
    public void startPlayback(boolean withAudio) {
        MediaController media = MediaController.getInstance();
        playing = true;
        play(media.videoDecoder, playListener);
        if (withAudio) {
            play(media.audioDecoder, null);
        }
    }

    private static void play(DecoderThread decoder, ProgressListener listener) {
        decoder.post(decoder.new SetStateJob(decoder.tag, 3, decoder.new DecodeAllFramesCtrl(listener)));
    }

    public void pausePlayback() {
        playing = false;
        MediaController.getInstance().pause();
    }

    /**
     * Pauses and rewinds to the start.
     */
    public void stopPlayback() {
        playing = false;
        MediaController.getInstance().reset();
        videoTimeUs = 0;
        requestRender();
    }

    public void seekTo(long timeUs) {
        MediaController.getInstance().seek(timeUs, null);
        videoTimeUs = timeUs;
        requestRender();
    }

    public long getVideoDuration() {
        return MediaController.getInstance().videoSource.getPlaybackTime();
    }

    /**
     * Duration of the background audio, 0 without one.
     */
    public long getAudioDuration() {
        return MediaController.getInstance().mixer.getPlaybackTime();
    }

    public boolean hasBkgndAudio() {
        return hasAudio();
    }

    /**
     * null removes the background audio.
     */
    public void setBkgndAudio(Uri uri) {
        MediaController.getInstance().setBackgroundAudio(uri == null ? null : DataSource.Factory.create(uri));
    }

    @Override
    public int getBlendValue() {
        return blendValue;
    }

    /**
     * 0..100, the opacity of the captures seen over the camera and of the later overlaps.
     */
    @Override
    public void setBlendValue(int value) {
        blendValue = value;
        alphaBlend = value / 100f;
        requestRender();
    }

    // ---- Filter and export

    /**
     * null for no filter.
     */
    public void setFilter(final GpuFilter filter) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (currentFilter != null) {
                    currentFilter.release();
                }
                currentFilter = filter;
            }
        });
    }

    public int getExportRotation() {
        return exportRotation;
    }

    /**
     * -90, 0 or 90 degrees clockwise.
     */
    public void setExportRotation(int degrees) {
        exportRotation = degrees;
    }

    /**
     * Exports on the GL thread: the video through the encoder's surface, or the photo read back
     * from GL. Ends with GenericEvent 300 (the file's Uri) or 301 (failed or cancelled).
     */
    @Override
    public void onExport(final EglCore eglCore, final EglWindowSurface surface) {
        exporting = true;
        exportCancelled = false;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                boolean video = isVideoMode();
                File file = new File(StorageHelper.getInstance().getDirectory(),
                        templateName + "_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
                boolean done = video ? exportVideo(eglCore, surface, file) : exportPhoto(file);
                exporting = false;
                MessageDispatcher.post(done ? 300 : 301, done ? Uri.fromFile(file) : null);
            }
        });
    }

    @Override
    public void cancelExport() {
        exportCancelled = true;
    }

    /**
     * The rotation goes into the JPEG's EXIF orientation.
     */
    private boolean exportPhoto(File file) {
        FrameBuffer buffer = new FrameBuffer(exportWidth, exportHeight);
        // Drawn upside down, so the first row read back is the top of the picture.
        float[] flip = new float[16];
        Matrix.setIdentityM(flip, 0);
        Matrix.scaleM(flip, 0, 1f, -1f, 1f);
        renderOutput(flip, buffer, exportWidth, exportHeight);
        ByteBuffer pixels = ByteBuffer.allocateDirect(exportWidth * exportHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, exportWidth, exportHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        buffer.release();
        Bitmap bitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        StorageHelper.saveImage(file.getPath(), bitmap, exportRotation);
        bitmap.recycle();
        return file.exists();
    }

    /**
     * MediaController drives the clips and asks for each frame; the rotation turns the frame.
     */
    private boolean exportVideo(final EglCore eglCore, final EglWindowSurface screen, File file) {
        final boolean turned = exportRotation != 0;
        final int width = turned ? exportHeight : exportWidth;
        final int height = turned ? exportWidth : exportHeight;
        final float[] turn = new float[16];
        Matrix.setRotateM(turn, 0, -exportRotation, 0f, 0f, 1f);
        playing = false;
        MediaController.getInstance().export(file.getPath(), width, height, new MediaController.ExportListener() {
            private EglWindowSurface encoder;
            private int percent = -1;

            @Override
            public boolean isCancelled() {
                return exportCancelled;
            }

            @Override
            public void onSurface(Surface surface) {
                encoder = new EglWindowSurface(eglCore, surface);
                encoder.makeCurrent();
            }

            @Override
            public void onFrame(long renderTime, long totalTime) {
                videoTimeUs = renderTime;
                for (FilterLayer clip : clips) {
                    clip.surfaceTexture.updateTexImage();
                }
                renderOutput(turn, null, width, height);
                encoder.setPresentationTime(renderTime * 1000L);
                encoder.swapBuffers();
                int progress = totalTime > 0 ? (int) (100L * renderTime / totalTime) : 100;
                if (progress != percent) {
                    percent = progress;
                    MessageDispatcher.post(302, progress);
                }
            }

            @Override
            public void onRestore() {
                if (encoder != null) {
                    encoder.release();
                }
                screen.makeCurrent();
            }
        });
        return !exportCancelled && file.length() > 0;
    }
}
