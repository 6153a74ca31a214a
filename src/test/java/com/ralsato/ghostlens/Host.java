package com.ralsato.ghostlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The host's part, which Robolectric does not play: a phone's back and front cameras with their
 * recording profiles (HostCamera and HostRecorder play the devices), granted permissions, and the
 * surfaces the window system would hand to each SurfaceView and TextureView once laid out (and take
 * from a SurfaceView once hidden).
 */
public final class Host {
    private static final Set<View> reported = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<View, SurfaceHolder> surfaces = new WeakHashMap<>();

    public static void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Application app = RuntimeEnvironment.getApplication();
        // The features a phone with these cameras (the back one with a flash) reports.
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: the event bus (which outlives a test) must not wait on a main-thread message
        // that a finished test left on the looper, or it would never deliver to the main thread again.
        ReflectionHelpers.setField(ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster"),
                "handlerActive", false);
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 8000000, 30, 1280, 720,
                3, 128000, 48000, 2);
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, profile);
    }

    /**
     * Leaves a clip file at the path and registers the tracks it holds (video, and audio when asked)
     * with MediaExtractor and MediaMetadataRetriever, as a recorder or a gallery file would hold them.
     */
    public static void addClip(String path, long durationUs, boolean withAudio) throws Exception {
        new FileOutputStream(path).close();
        DataSource source = DataSource.toDataSource(path);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(source, video, new byte[4096]);
        if (withAudio) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
            audio.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(source, audio, new byte[4096]);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationUs / 1000));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
    }

    /**
     * Runs the main looper, then reports the surface of every laid-out view shown in a visible
     * window that has none yet, the new size of a resized SurfaceView, and destroys the surface of
     * every SurfaceView no longer shown.
     */
    public static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
        reportSurfaces(activity.getWindow().getDecorView(), stage == Stage.STARTED || stage == Stage.RESUMED
                || stage == Stage.PAUSED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stopped activity's window is hidden, which takes the surfaces of its SurfaceViews. */
    private static void reportSurfaces(View view, boolean visible) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) reportSurfaces(group.getChildAt(i), visible);
        }
        int w = view.getWidth(), h = view.getHeight();
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder callbacks = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            boolean shown = visible && w > 0 && h > 0 && view.isShown();
            SurfaceHolder holder = surfaces.get(view);
            if (shown && holder == null) {
                holder = new WindowHolder(w, h);
                surfaces.put(view, holder);
                for (SurfaceHolder.Callback cb : new ArrayList<>(callbacks.getCallbacks())) {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
                }
            } else if (shown && !holder.getSurfaceFrame().equals(new Rect(0, 0, w, h))) {
                ((WindowHolder) holder).frame.set(0, 0, w, h); // resized
                for (SurfaceHolder.Callback cb : new ArrayList<>(callbacks.getCallbacks())) {
                    cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
                }
            } else if (!shown && holder != null) {
                surfaces.remove(view);
                for (SurfaceHolder.Callback cb : new ArrayList<>(callbacks.getCallbacks())) cb.surfaceDestroyed(holder);
                holder.getSurface().release();
            }
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null
                && w > 0 && h > 0 && !reported.contains(view)) {
            reported.add(view);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), w, h);
        }
    }

    /** The holder the window system hands to a SurfaceView's callbacks: with its surface and size. */
    private static final class WindowHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final Rect frame;

        WindowHolder(int w, int h) {
            frame = new Rect(0, 0, w, h);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(frame);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File savePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts a user sees: the window's shown TextViews, then the latest dialog's. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
