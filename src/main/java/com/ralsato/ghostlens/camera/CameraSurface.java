/*
 * Hosts a legacy android.hardware.Camera preview in a SurfaceView, with a transparent overlay view
 * on top that draws an animated touch-focus bracket. The SurfaceHolder callbacks drive the camera
 * lifecycle: surfaceCreated opens the camera and binds it to the holder, surfaceChanged records
 * the size and then stops, configures and restarts the preview, and surfaceDestroyed releases the
 * camera. configureCamera chooses sizes, flash, focus, locks and display orientation, and builds a
 * matrix from the driver's -1000..1000 area space to view pixels; startFocus uses its inverse to
 * turn a touch into a focus area. The focus state is shared by the autofocus callback, a Handler
 * runnable and the overlay's onDraw. Video goes through startRecording, which unlocks the camera
 * and prepares a MediaRecorder, and stopRecording, which stops it, reports the file and relocks
 * the camera through releaseRecorder.
 */
package com.ralsato.ghostlens.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.camera2.CameraFacing;
import com.ralsato.ghostlens.controllers.CameraConfigHelper;
import com.ralsato.ghostlens.media.ImageLoader;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.DebugLog;
import com.ralsato.ghostlens.util.DensityUtils;
import com.ralsato.ghostlens.util.MeasureHelper;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.splitlens.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * FrameLayout with two children: the SurfaceView at index 0 and the focus overlay at index 1, so
 * the overlay is drawn above the preview.
 */
public class CameraSurface extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Log tag used with Crashlytics; the constructor appends the view's tag, so a view without a
     * tag gets "cam-null".
     */
    public String logTag = "cam-";

    /**
     * Id passed to Camera.open; negative when selectCameraId found neither a back nor a front
     * camera.
     */
    private int cameraId;

    private SurfaceView surfaceView;

    private SurfaceHolder surfaceHolder = null;

    /**
     * Open camera or null; set to null by releaseCamera even when release() throws.
     */
    public Camera camera = null;

    public CameraFacing cameraType = CameraFacing.BACK;

    /**
     * Front camera flag: mirrors the display matrix, changes the display-orientation formula and
     * picks the event code in stopRecording.
     */
    private boolean frontFacing;

    /**
     * Zero until surfaceChanged reports a positive size and zeroed again in surfaceDestroyed;
     * configureCamera and onResumeCamera do nothing while either is zero.
     */
    private int surfaceWidth = 0, surfaceHeight = 0;

    /**
     * displayOrientation is the degree value given to setDisplayOrientation; cameraOrientation is
     * the sensor orientation, reused as the MediaRecorder orientation hint.
     */
    private int displayOrientation, cameraOrientation;

    /**
     * When true, onMeasure makes the view square from its width; set through setSquare.
     */
    private boolean square = false;

    /**
     * Set only after camera.startPreview() returns without throwing, and cleared in stopPreview
     * even if stopping fails.
     */
    public boolean previewing = false;

    /** True once a photo has been taken with the current camera */
    public boolean captureDone;

    /**
     * Focus lock requested in settings and FOCUS_MODE_FIXED supported; when set, startFocus
     * refuses touch focus.
     */
    private boolean fixedFocus;

    /**
     * Exposure lock requested in settings and supported by the device; like the other lock flags
     * it is recomputed only while captureDone is false.
     */
    private boolean exposureLocked;

    /**
     * White-balance lock requested in settings and supported by the device.
     */
    private boolean whiteBalanceLocked;

    /** Focus state values in touch focus mode */
    private static final int FOCUSED = 1, FAILED = 2, IDLE = 3;
    /** Current focus state in touch focus mode */
    private int focusState = IDLE;
    /**
     * Plain View whose onDraw paints the focus bracket at touchX/touchY; it is redrawn by the
     * focus runnable and by stopPreview.
     */
    private View overlayView;
    private Paint focusPaint = new Paint();

    /** Focus area on the display */
    private int touchX, touchY;
    /** Start and end focusing time */
    private long focusStartTime, focusEndTime;

    /** Matrix from display to camera for responding to touch events */
    private Matrix displayMatrix = new Matrix(), inverseMatrix = new Matrix();

    /** Camera parameters */
    private Camera.Size pictureSize, previewSize;
    /**
     * videoMode changes the focus mode and flash handling; recording makes openCamera a no-op and
     * gates stopRecording.
     */
    public boolean videoMode = false, recording = false;
    /** The output file path for recording video */
    private String videoOutputPath;
    /** Supported focus mode list or null if not exist */
    private List<String> supportedFocusModes = null;
    /** Supported flash mode list or null if not exist */
    private List<String> supportedFlashModes = null;
    /**
     * Created in startRecording and nulled in releaseRecorder; while it exists the camera is
     * unlocked for the recorder.
     */
    public MediaRecorder mediaRecorder;

    /** Wait for animation handling */
    private Handler handler;
    /**
     * Created lazily by startFocus and reused for later taps; stopPreview removes and nulls it.
     */
    private Runnable focusRunnable;

    /**
     * After a capture, hands the JPEG bytes and the facing flag to the shared ImageLoader and
     * marks captureDone so later reconfigurations reapply the locks.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @SuppressLint("NewApi")
        @Override
        public final void onPictureTaken(byte[] data, Camera camera) {
            ImageLoader.getInstance().load(data, CameraSurface.this.frontFacing, 1);
            captureDone = true;
            // Releases the AE and AWB locks in one setParameters call and reapplies all lock flags
            // in a second call, so the camera passes through an unlocked state between the two
            // calls. Nothing happens when no lock is requested.
            if (fixedFocus || exposureLocked || whiteBalanceLocked) {
                Camera.Parameters parameters = getParameters();
                if (null != parameters) {
                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                    }
                    if (parameters.isAutoWhiteBalanceLockSupported()) {
                        parameters.setAutoWhiteBalanceLock(false);
                    }
                    setCameraParameters(parameters);
                    applyLockParameters(parameters);
                    setCameraParameters(parameters);
                }
            }
        }
    };

    /**
     * Applies focusMode, falling back first to FOCUS_MODE_AUTO (only when the request was not
     * auto) and then to the first supported mode; with an empty list the parameters stay
     * unchanged. Example: a continuous-picture request on [auto, macro] gives auto, and an auto
     * request on [fixed] gives fixed. supportedFocusModes must already be set by configureCamera.
     */
    private void applyFocusMode(Camera.Parameters parameters, String focusMode) {
        if (supportedFocusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        } else if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (!supportedFocusModes.isEmpty()) {
            parameters.setFocusMode(supportedFocusModes.get(0));
        }
    }

    /**
     * Logs the message with the current cameraType and records the exception as non-fatal.
     */
    private void logCameraError(Exception e, String message) {
        Crashlytics.log(Log.ERROR, logTag, message + " cameraType " + cameraType.toString());
        Crashlytics.logException(e);
    }

    /**
     * Prefers the back camera, then the front one; if both ids are negative, cameraId stays
     * negative and cameraType/frontFacing keep their previous values.
     */
    private void selectCameraId() {
        cameraId = CameraFacing.BACK.getCameraId();
        if (cameraId >= 0) {
            cameraType = CameraFacing.BACK;
            frontFacing = false;
            return;
        }
        cameraId = CameraFacing.FRONT.getCameraId();
        if (cameraId >= 0) {
            cameraType = CameraFacing.FRONT;
            frontFacing = true;
            return;
        }
        Crashlytics.log(Log.ERROR, logTag, "getCameraId failed!");
    }

    /**
     * Uses the metrics of the current configuration: on natural-portrait devices it returns
     * width/height, otherwise height/width. Example: 1080x1920 metrics on a natural-portrait
     * device give 0.5625.
     */
    public float getDisplayRatio() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        if (Configuration.ORIENTATION_PORTRAIT == getDeviceDefaultOrientation()) {
            return (float) metrics.widthPixels / metrics.heightPixels;
        }
        return (float) metrics.heightPixels / metrics.widthPixels;
    }

    /**
     * Get Device Default Display Orientation.
     *
     * @return {@link Configuration#ORIENTATION_LANDSCAPE} or
     * {@link Configuration#ORIENTATION_PORTRAIT}
     */
    private int getDeviceDefaultOrientation() {
        // A display rotation of 0/180 together with a landscape configuration, or of 90/270
        // together with a portrait configuration, means the natural orientation is landscape.
        // Every other combination, including square or undefined configurations, reports portrait.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Needs both an open camera and a known surface size, so it silently waits until
     * surfaceChanged has run.
     */
    private void configureCamera() {
        if (null == camera || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        Camera.Parameters parameters = getParameters();

        if (null == parameters) {
            return;
        }

        supportedFocusModes = parameters.getSupportedFocusModes();
        supportedFlashModes = parameters.getSupportedFlashModes();

        // Flash applies only to the back camera in photo mode; if the stored mode is unsupported,
        // the first supported mode is used and also written back to settings.
        AppSettings appSettings = new AppSettings();

        if (!frontFacing && !videoMode && supportedFlashModes != null) {
            String flashMode = appSettings.getFlashModePhoto();
            if (supportedFlashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else if (!supportedFlashModes.isEmpty()) {
                parameters.setFlashMode(supportedFlashModes.get(0));
                appSettings.setFlashModePhoto(supportedFlashModes.get(0));
                appSettings.commit();
            }
        }

        int orientation = getImageVideoRotation();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();

        // With a 90/270 rotation the sensor is sideways to the surface, so the ratio is height
        // over width. Example: a 1080x1440 portrait surface gives 1.333, matching landscape-shaped
        // sensor sizes, and the width is passed as the preview target.
        if (90 == orientation || 270 == orientation) {
            double ratio = (double) surfaceHeight / surfaceWidth;
            previewSize = CameraConfigHelper.getInstance().getOptimalPreviewSize(surfaceWidth, parameters.getSupportedPreviewSizes(), ratio);
            pictureSize = CameraConfigHelper.getInstance().getOptimalPictureSize(pictureSizes, ratio);
        } else {
            double ratio = (double) surfaceWidth / surfaceHeight;
            previewSize = CameraConfigHelper.getInstance().getOptimalPreviewSize(surfaceHeight, parameters.getSupportedPreviewSizes(), ratio);
            pictureSize = CameraConfigHelper.getInstance().getOptimalPictureSize(pictureSizes, ratio);
        }
        // previewSize and pictureSize are kept in fields and come from CameraConfigHelper; their
        // dimensions are written straight into the parameters.
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        // Rotation recorded for captured JPEGs, computed by getImageVideoRotation from the sensor
        // orientation and the device's natural orientation, not from the current display rotation.
        parameters.setRotation(orientation);

        // Sets a raw driver parameter by key through the generic string setter.
        parameters.set("orientation", "portrait");

        // After a photo, the stored lock flags are reapplied and continuous focus is used only if
        // focus is not fixed. Before the first photo the flags are only computed from settings and
        // device support, and continuous focus is always requested; pictureCallback applies the
        // locks after the first capture.
        if (captureDone) {
            applyLockParameters(parameters);
            if (!fixedFocus) {
                applyFocusMode(parameters, videoMode ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                        : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        } else {
            fixedFocus = appSettings.isLockFocus() && supportedFocusModes != null
                    && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED);

            exposureLocked = appSettings.isLockExposure() && parameters.isAutoExposureLockSupported();

            whiteBalanceLocked = appSettings.isLockWhiteBalance()
                    && parameters.isAutoWhiteBalanceLockSupported();

            applyFocusMode(parameters, videoMode ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Sizes, flash, rotation and focus are committed in one call; a failure is only logged, so
        // the camera keeps its previous parameters.
        setCameraParameters(parameters);

        Camera.CameraInfo info = getCameraInfo();

        // Without camera info, both orientations fall back to 0 and the display orientation is
        // left as the camera has it.
        if (info == null) {
            displayOrientation = cameraOrientation = 0;
            Crashlytics.log(Log.ERROR, logTag, "setCameraDisplayOrientation(0)");
        } else {
            cameraOrientation = info.orientation;
            int degrees = 0;
            switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            int result;

            // Front previews are mirrored, so the sum is negated. Example: a front sensor at 270
            // with display rotation 0 gives (360 - 270) % 360 = 90, and a back sensor at 90 with
            // display rotation 90 gives 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (360 - (degrees + info.orientation) % 360) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            displayOrientation = result;
            try {
                camera.setDisplayOrientation(result);
            } catch (RuntimeException e) {
                Crashlytics.log(Log.ERROR, logTag, "setDisplayOrientation(" + result + ") failed!");
                Crashlytics.logException(e);
            }
        }
        // Maps camera area coordinates (-1000..1000 on both axes) to view pixels: mirror for the
        // front camera, rotate by the display orientation, scale 2000 units to the surface size,
        // then move the origin to the centre. The inverse serves touches: on a 1080x1920 surface
        // with orientation 90, the touch (1080, 960) becomes (1000, 0) before rotation and (0,
        // -1000) after it.
        displayMatrix.reset();
        displayMatrix.setScale(frontFacing ? -1 : 1, 1);
        displayMatrix.postRotate(displayOrientation);
        displayMatrix.postScale((float) surfaceWidth / 2000, (float) surfaceHeight / 2000);
        displayMatrix.postTranslate((float) surfaceWidth / 2, (float) surfaceHeight / 2);
        displayMatrix.invert(inverseMatrix);
    }

    /**
     * Only sets locks whose flag is true and that the device supports; it never clears a lock,
     * which is left to pictureCallback.
     */
    private void applyLockParameters(Camera.Parameters parameters) {
        if (fixedFocus && supportedFocusModes != null &&
                supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        }

        if (exposureLocked && parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(exposureLocked);
        }

        if (whiteBalanceLocked && parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(whiteBalanceLocked);
        }
    }

    /**
     * Returns null when the driver throws for cameraId; callers fall back to 0 degrees.
     */
    private Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = null;
        try {
            info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
            Crashlytics.log(Log.INFO, logTag, "camera.getCameraInfo() error: " + e);
            info = null;
        }
        return info;
    }

    /**
     * Get the image/video rotation, which is the video/image rotation in the file.
     * It is also the rotation around the viewer's perspective.
     *
     * @return
     * 0: Normal
     * 90: Rotate 90  degrees clockwise (right side goes to top)
     * 180: Rotate 180 degrees clockwise (right side goes to left and upside down)
     * 270: Rotate 270 degrees clockwise (right side goes to bottom)
     */
    private int getImageVideoRotation() {
        int rotation = 0;
        Camera.CameraInfo info = getCameraInfo();

        if (info == null) {
            Crashlytics.log(Log.ERROR, logTag, "getImageVideoRotation failed");
        } else {
            rotation = info.orientation;
            if (getDeviceDefaultOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (rotation + 270) % 360;
                } else {
                    rotation = (rotation + 90) % 360;
                }
            }
        }
        return rotation;
    }

    /**
     * Returns null after showing an error message if the driver throws; every caller checks for
     * null before using the result.
     */
    private Camera.Parameters getParameters() {
        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            Crashlytics.log(Log.INFO, logTag, "camera.getParameters() error: " + e);
            MessageDispatcher.showMessage(Integer.valueOf(R.string.msg_err_get_camera_parameter));
        }
        return parameters;
    }

    /**
     * Stops the preview first so the focus state and preview flag are reset, then releases the
     * camera; the field is nulled even if release fails.
     */
    private void releaseCamera() {
        if (null != camera) {
            Crashlytics.log(Log.INFO, logTag, "releaseCamera cameraType " + cameraType);

            stopPreview();
            try {
                camera.release();
            } catch (Exception e) {
                logCameraError(e, "Camera release failed!");
            }
            camera = null;
        }
    }

    /**
     * Failures are logged and swallowed, so callers continue as if the parameters were applied.
     */
    private void setCameraParameters(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            logCameraError(e, "camera.setParameters failed!");
        }
    }

    /**
     * No-op when already previewing or without a camera; a failed start leaves previewing false,
     * so a later call retries.
     */
    public final void startPreview() {
        if (!previewing && camera != null) {
            try {
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the visibility to both the preview surface and the focus overlay.
     */
    public final void setOverlayVisibility(int visibility) {
        if (surfaceView != null) {
            surfaceView.setVisibility(visibility);
        }
        if (overlayView != null) {
            overlayView.setVisibility(visibility);
        }
    }

    /**
     * Ignored while recording or when the requested facing has no camera; otherwise the current
     * camera is released before the new one is opened.
     */
    public final void openCamera(CameraFacing cameraFacing) {
        if (recording) {
            return;
        }

        int id = cameraFacing.getCameraId();
        if (id < 0) {
            return;
        }

        releaseCamera();

        // Switching to a different camera clears captureDone, so configureCamera recomputes the
        // lock flags from settings for the new device.
        if (cameraId != id) {
            captureDone = false;
        }

        cameraId = id;
        frontFacing = cameraFacing.isFront;

        // On an open or binding failure the partly opened camera is released, a message is shown,
        // and configuration is skipped.
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            logCameraError(e, "Open camera failed!");
            releaseCamera();
            MessageDispatcher.showMessage(Integer.valueOf(R.string.msg_err_open_camera));
            return;
        }

        // Configuration must precede startPreview because the preview size is part of it.
        configureCamera();
        startPreview();
    }

    /**
     * Start or re-start focusing
     *
     * @param x x touch position on view
     * @param y y touch position on view
     * @return true if focusing was started
     */
    public final boolean startFocus(float x, float y) {
        if (null == camera || fixedFocus) {
            return false;
        }
        if (!previewing) {
            return false;
        }
        if (null == supportedFocusModes ||
                !supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return false;
        }
        Camera.Parameters parameters = getParameters();
        if (null == parameters || 0 == parameters.getMaxNumFocusAreas()) {
            return false;
        }

        touchX = (int) x;
        touchY = (int) y;

        float[] touchPoint = new float[2];
        touchPoint[0] = x;
        touchPoint[1] = y;
        // The inverse display matrix turns view pixels into driver coordinates, and a 100-unit
        // square is centred on the result.
        inverseMatrix.mapPoints(touchPoint);
        Rect focusRect = new Rect((int) touchPoint[0] - 50, (int) touchPoint[1] - 50,
                (int) touchPoint[0] + 50, (int) touchPoint[1] + 50);
        // The square is shifted, not shrunk, to stay inside -1000..1000. Example: a centre of
        // (-980, 20) gives (-1030, -30, -930, 70), which becomes (-1000, -30, -900, 70).
        if (focusRect.left < -1000) {
            focusRect.left = -1000;
            focusRect.right = focusRect.left + 100;
        } else if (focusRect.right > 1000) {
            focusRect.right = 1000;
            focusRect.left = focusRect.right - 100;
        }
        if (focusRect.top < -1000) {
            focusRect.top = -1000;
            focusRect.bottom = focusRect.top + 100;
        } else if (focusRect.bottom > 1000) {
            focusRect.bottom = 1000;
            focusRect.top = focusRect.bottom - 100;
        }

        List<Camera.Area> focusAreas = new ArrayList<>();
        // A single area with weight 500 is used for focus and, where the device supports metering
        // areas, for metering as well.
        focusAreas.add(new Camera.Area(focusRect, 500));

        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(focusAreas);
        }
        parameters.setFocusAreas(focusAreas);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        Crashlytics.log(Log.INFO, logTag, "Set focusArea " +
                focusRect.toShortString() + ", focusMode " + Camera.Parameters.FOCUS_MODE_AUTO);

        setCameraParameters(parameters);
        // Any running autofocus is cancelled before the new area is used.
        camera.cancelAutoFocus();
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // focusState 0 means a focus is in progress; any other state means the result
                    // is stale or was superseded, so it is dropped.
                    if (focusState != 0) {
                        // Only a focusing in progress takes the result.
                        return;
                    }
                    focusState = success ? FOCUSED : FAILED;
                    focusEndTime = System.currentTimeMillis();
                }
            });
        } catch (RuntimeException e) {
            logCameraError(e, "camera.autoFocus() failed!");
            return false;
        }
        // Set only after autoFocus was accepted, so a rejected call leaves the previous state and
        // no animation starts.
        focusState = 0;
        focusStartTime = System.currentTimeMillis();
        if (focusRunnable == null) {
            focusRunnable = new Runnable() {
                @Override
                public final void run() {
                    // While focusing, the runnable reposts itself every 16 ms to animate the
                    // bracket. Once a result arrives, it keeps FOCUSED or FAILED visible for about
                    // a second after focusEndTime, then switches to IDLE. Each run invalidates the
                    // overlay.
                    if (focusState == 0) {
                        // Keep redrawing while focusing.
                        handler.postDelayed(focusRunnable, 16);
                    } else if (IDLE != focusState) {
                        // Set idle state after focusing is done.
                        if (focusEndTime + 1000 < System.currentTimeMillis()) {
                            // Time's up!
                            focusState = IDLE;
                        } else {
                            handler.postDelayed(focusRunnable, 1000);
                        }
                    }
                    overlayView.invalidate();
                }
            };
        }
        handler.postDelayed(focusRunnable, 16);
        overlayView.invalidate();
        return true;
    }

    /**
     * The camera is unlocked before being handed to the recorder, and releaseRecorder relocks it
     * on every failure path. The method prepares the recorder but does not start it or set
     * recording.
     */
    public final boolean startRecording(String videoOutPath, int nMaxDuration) {
        mediaRecorder = new MediaRecorder();
        videoOutputPath = videoOutPath;

        camera.unlock();
        mediaRecorder.setCamera(camera);
        try {
            // Reaching the duration or file-size limit posts event 1 through MessageDispatcher.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public final void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        DebugLog.log(CameraSurface.this.logTag, "MediaRecorder got info " + what);
                        MessageDispatcher.postEvent(1, null);
                    }
                }
            });
            CamcorderProfile profile = CameraConfigHelper.getInstance().getCamcorderProfile(cameraId);
            if (profile == null) {
                // The recorder is freed and the camera locked again, as after a failed prepare.
                releaseRecorder();
                return false;
            }
            // The sources must be set before setProfile, which also sets the output format and
            // encoders; the output file, limits and hint follow, and prepare comes last.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setProfile(profile);
            mediaRecorder.setOutputFile(videoOutPath);
            // setMaxDuration takes milliseconds; for example, nMaxDuration 3 gives 30000 ms.
            mediaRecorder.setMaxDuration(nMaxDuration * 10000);
            mediaRecorder.setOrientationHint(cameraOrientation);
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            MessageDispatcher.showMessage(getContext().getString(R.string.msg_err_prepare_media_recorder) + e);
            logCameraError(e, "Prepare mediaRecorder");
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Safe to call repeatedly: it does nothing unless previewing. Errors from cancelAutoFocus or
     * stopPreview are swallowed, and the flag is cleared in any case.
     */
    public final void stopPreview() {
        if (!previewing) {
            return;
        }

        Crashlytics.log(Log.INFO, logTag, "stopCameraPreview cameraType " + cameraType);

        try {
            camera.cancelAutoFocus();
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
            e.printStackTrace();
        } finally {
            previewing = false;
        }

        // Hides the focus bracket: the state goes to IDLE and the pending runnable is removed and
        // dropped, so the next startFocus builds a new one. handler is null only while the
        // constructor is still running.
        focusState = IDLE;
        if (handler != null) {
            handler.removeCallbacks(focusRunnable);
            focusRunnable = null;
            overlayView.invalidate();
        }
    }

    /**
     * Compares cameraType, which selectCameraId assigns; openCamera does not change it.
     */
    public final boolean isBackCamera() {
        return this.cameraType == CameraFacing.BACK;
    }

    /**
     * Releases the camera so other apps can open it while the host is paused.
     */
    public final void onPauseCamera() {
        Crashlytics.log(Log.INFO, logTag, "onPause cameraType " + cameraType);
        this.releaseCamera();
    }

    /**
     * Reopens only when a surface size is known; otherwise surfaceCreated and surfaceChanged
     * reopen and configure the camera once the surface exists.
     */
    public final void onResumeCamera() {
        Crashlytics.log(Log.INFO, logTag, "onResume cameraType " + cameraType);

        if (surfaceWidth == 0 || surfaceHeight == 0) {
            // The surface is not ready yet.
            return;
        }

        this.openCamera(this.cameraType);
    }

    /**
     * Resets and releases the recorder, then locks the camera again so the app can use it; it does
     * nothing without a recorder.
     */
    public final void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * step counts the calls that completed before a failure (0 to 3), so the log shows which call
     * threw.
     */
    public final void stopRecording() {
        if (!recording) {
            return;
        }

        int step = 0;
        String outputPath = null;
        try {
            mediaRecorder.setOnErrorListener(null);
            ++step;
            mediaRecorder.setOnInfoListener(null);
            ++step;
            mediaRecorder.setPreviewDisplay(null);
            ++step;
            mediaRecorder.stop();
            // outputPath is set only after stop() succeeds, so a null path marks a failed
            // recording.
            outputPath = videoOutputPath;
        } catch (Exception e) {
            MessageDispatcher
                    .showMessage(getContext().getString(R.string.msg_err_start_media_recorder) + " "
                            + e.getLocalizedMessage());
            Crashlytics.log(Log.ERROR, logTag, "Recorder stop failed at step " + step);
            Crashlytics.logException(e);
        } finally {
            // On failure the partial file is deleted and a null path is posted. In every case
            // recording is cleared, the recorder is released, and event 3 (front) or 2 (back) is
            // posted.
            if (outputPath == null) {
                // Remove the unfinished recording
                try {
                    new File(videoOutputPath).delete();
                } catch (Exception re) {
                    // ignore
                }
            }
            recording = false;
            releaseRecorder();
            MessageDispatcher.postEvent(frontFacing ? 3 : 2, outputPath);
        }
    }

    /**
     * Degrees last given to setDisplayOrientation, or 0 when camera info was unavailable.
     */
    public int getDisplayRotation() {
        return displayOrientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square mode sizes the view from the width alone; otherwise MeasureHelper fits it within
        // both dimensions. The result is then forced on the children as an EXACTLY spec.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int[] result = this.square ? MeasureHelper.getSquareSize(w) : MeasureHelper
                .getFitSize(w, h);
        super.onMeasure(MeasureSpec.makeMeasureSpec(result[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(result[1], MeasureSpec.EXACTLY));
    }

    public CameraSurface(Context context) {
        this(context, null);
    }

    public CameraSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A null mode selects the default: off in video mode, otherwise the stored photo mode.
     * Unsupported modes are ignored without any message. Needs configureCamera to have filled
     * supportedFlashModes.
     */
    public void setFlashMode(String mode) {
        if (camera == null || supportedFlashModes == null) {
            return;
        }

        Camera.Parameters parameters = getParameters();
        if (null != parameters) {
            if (null == mode) {
                if (this.videoMode) {
                    mode = Camera.Parameters.FLASH_MODE_OFF;
                } else {
                    mode = new AppSettings().getFlashModePhoto();
                }
            }
            if (supportedFlashModes.contains(mode)) {
                parameters.setFlashMode(mode);
                Crashlytics.log(Log.INFO, logTag, "Set flash mode " + mode);
                setCameraParameters(parameters);
            }
        }
    }

    /**
     * Goes through applyFocusMode, so an unsupported request may end up as auto or as the first
     * supported mode; the log shows the mode actually chosen.
     */
    public void setFocusMode(String focusMode) {
        if (camera == null || supportedFocusModes == null) {
            return;
        }

        Camera.Parameters parameters = getParameters();

        if (null != parameters) {
            applyFocusMode(parameters, focusMode);

            Crashlytics.log(Log.INFO, logTag, "Set focusMode " + parameters.getFocusMode());

            setCameraParameters(parameters);
        }
    }

    /**
     * Only stores the flag; it does not request a layout, so the new shape applies at the next
     * measure pass.
     */
    public void setSquare(boolean square) {
        if (this.square != square) {
            this.square = square;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Crashlytics.log(Log.INFO, logTag, "surfaceChanged w " + width + ", h " + height);

        // A zero size does not overwrite the last known size.
        if (width > 0 && height > 0) {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        if (null == camera) {
            // Camera not ready
            return;
        }

        // The preview is stopped before reconfiguring because the preview size cannot change while
        // the preview is running.
        stopPreview();
        configureCamera();
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Crashlytics.log(Log.INFO, logTag, "surfaceCreated cameraType " + cameraType);
        // A ViewGroup skips onDraw by default, so drawing is enabled explicitly.
        setWillNotDraw(false);

        // Retries camera selection if the constructor found none; if there is still no camera, the
        // surface stays without one.
        if (cameraId < 0) {
            selectCameraId();
            if (cameraId < 0) {
                return;
            }
        }
        // Opens the camera and binds it to the new surface but does not configure it or start the
        // preview; surfaceChanged does both once the size is known.
        this.releaseCamera();
        try {
            camera = Camera.open(this.cameraId);
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
            this.releaseCamera();
            MessageDispatcher.showMessage(Integer.valueOf(R.string.msg_err_open_camera));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Crashlytics.log(Log.INFO, logTag, "surfaceDestroyed cameraType " + cameraType);
        // Zeroing the size makes onResumeCamera and configureCamera wait for the next surface.
        this.releaseCamera();

        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
    }

    /**
     * Builds the preview surface and the overlay and registers this view for the holder callbacks.
     */
    public CameraSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        logTag += getTag();
        this.surfaceView = new SurfaceView(getContext());
        this.surfaceHolder = surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        // Push buffers are needed by older platform versions to show a camera preview on a
        // SurfaceView.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.frontFacing = false;
        // In layout-editor mode, cameraId is set to 0 and the device cameras are not queried.
        if (isInEditMode()) {
            this.cameraId = 0;
        } else {
            selectCameraId();
        }
        this.addView(this.surfaceView, 0);
        // Draws the focus bracket only while focusState is not IDLE: white while focusing, green
        // when focused, red when failed.
        this.overlayView = new View(getContext()) {
            @Override
            public final void onDraw(Canvas canvas) {
                if (IDLE != focusState) {
                    float density = getContext().getResources().getDisplayMetrics().density;
                    long diffTime = System.currentTimeMillis() - focusStartTime;
                    // Half-sizes in pixels: restHalfSize is 40dp and peakHalfSize is 45dp, with +0.5f so the
                    // value rounds when truncated.
                    float restHalfSize = 40 * density + 0.5f;
                    float peakHalfSize = 45 * density + 0.5f;
                    float animatedHalfSize = restHalfSize;
                    // Over the first 500 ms the half size grows from rest to peak and then shrinks
                    // back; after that it stays at rest. Example: at density 2, rest is 80.5 and
                    // peak is 90.5, and at 125 ms the factor is 0.5, giving 85.5, drawn as 85.
                    if (diffTime > 0) {
                        // Adjust the half size of focus rect from 40dp to 45dp and then to 40dp
                        float diff = (float) diffTime / 500f;
                        if (diff > 1f) {
                            diff = 1f;
                        }
                        if (diff < 0.5f) {
                            diff *= 2;
                            animatedHalfSize = diff * peakHalfSize + (1 - diff) * restHalfSize;
                        } else {
                            diff = (diff - 0.5f) * 2;
                            animatedHalfSize = diff * restHalfSize + (1 - diff) * peakHalfSize;
                        }
                    }
                    int halfSize = (int) animatedHalfSize;
                    if (FOCUSED == focusState) {
                        focusPaint.setColor(Color.rgb(20, 231, 21));
                    } else if (FAILED == focusState) {
                        focusPaint.setColor(Color.rgb(244, 67, 54));
                    } else {
                        focusPaint.setColor(Color.WHITE);
                    }
                    focusPaint.setStyle(Paint.Style.STROKE);
                    focusPaint.setStrokeWidth(DensityUtils.dpToPx(1));
                    // Eight segments, two per corner, each half of halfSize long, form corner
                    // brackets around the touch point.
                    canvas.drawLine(touchX - halfSize, touchY - halfSize, touchX
                            - halfSize * 0.5f, touchY - halfSize, focusPaint);
                    canvas.drawLine(touchX + halfSize * 0.5f, touchY - halfSize, touchX
                            + halfSize, touchY - halfSize, focusPaint);
                    canvas.drawLine(touchX - halfSize, touchY + halfSize, touchX
                            - halfSize * 0.5f, touchY + halfSize, focusPaint);
                    canvas.drawLine(touchX + halfSize * 0.5f, touchY + halfSize, touchX
                            + halfSize, touchY + halfSize, focusPaint);
                    canvas.drawLine(touchX - halfSize, touchY - halfSize, touchX
                            - halfSize, touchY - halfSize * 0.5f, focusPaint);
                    canvas.drawLine(touchX - halfSize, touchY + halfSize * 0.5f, touchX
                            - halfSize, touchY + halfSize, focusPaint);
                    canvas.drawLine(touchX + halfSize, touchY - halfSize, touchX
                            + halfSize, touchY - halfSize * 0.5f, focusPaint);
                    canvas.drawLine(touchX + halfSize, touchY + halfSize * 0.5f, touchX
                            + halfSize, touchY + halfSize, focusPaint);
                }
            }
        };

        this.addView(this.overlayView, 1);
        // The Handler is bound to the looper of the thread that builds the view, which runs
        // focusRunnable.
        this.handler = new Handler();
    }
}
