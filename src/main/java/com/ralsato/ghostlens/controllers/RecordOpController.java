/*
 * Drives the record screen's controls. It switches the camera surface between video and photo mode
 * and runs a minutes-and-seconds countdown that ends the recording when it reaches zero.
 * startRecording arms the recorder, seeds countdownSeconds from the two number pickers and starts
 * tickRunnable, which reposts itself every 1000 ms on tickHandler. stopRecording undoes the
 * countdown and unlocks the footer. recordMode decides whether the flash or the torch toggle
 * shows, and whether the snap and record buttons switch modes or launch a capture. The base
 * controller's hooks (onActivated, onDeactivated, onPause) show or hide the controls and start,
 * stop or pause the camera.
 */
package com.ralsato.ghostlens.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.activity.SettingActivity;
import com.ralsato.ghostlens.adapter.TimerAdapter;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.camera2.CameraFacing;
import com.ralsato.ghostlens.camera2.ModeIds;
import com.ralsato.ghostlens.gl.GlOutput;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.view.PhotoCaptureController;
import com.ralsato.ghostlens.view.ResnapTask;
import com.ralsato.ghostlens.view.SnapshotItem;
import com.ralsato.ghostlens.view.VideoCaptureController;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.DensityUtils;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.ghostlens.util.PermissionHelper;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.splitlens.R;

import java.io.File;
import java.util.Locale;

public class RecordOpController extends BaseController {

    @BindView(R.id.header_capture)
    ViewGroup menuHeader;
    @BindView(R.id.footer_capture)
    ViewGroup menuFooter;
    @BindView(R.id.llTimerGallery)
    RecyclerView timerGallery;
    @BindView(R.id.btnTimer)
    View btnTimer;
    @BindView(R.id.btnSnap)
    View btnSnap;
    @BindView(R.id.btnRecord)
    View btnRecord;
    @BindView(R.id.btnStop)
    View btnStop;
    @BindView(R.id.btnFlashToggle)
    ImageButton btnFlashToggle;
    @BindView(R.id.btnTorchToggle)
    ImageButton btnTorchToggle;
    @BindView(R.id.btnCameraToggle)
    ImageButton btnCameraToggle;
    @BindView(R.id.btnSquareToggle)
    ImageButton btnSquareToggle;
    @BindView(R.id.tvTicker)
    TextView tvTicker;
    @BindView(R.id.header_record_time)
    ViewGroup headerRecordTime;

    private TimerAdapter timerAdapter;

    /**
     * Countdown length set by the minute and second pickers, one minute by default; startRecording
     * turns it into seconds, e.g. 2 min 30 s gives 150.
     */
    private int timerMinutes = 1;
    private int timerSeconds = 0;
    /**
     * Seconds left in the running countdown; tickRunnable decrements it once per tick, and
     * stopRecording and onDeactivated set it back to 0.
     */
    private int countdownSeconds = 0;
    /**
     * True while the footer is in video mode (set by showRecordMode, cleared by onClickSnap); it
     * picks torch versus flash toggle and what the record and snap buttons do.
     */
    private boolean recordMode = false;
    /**
     * Last value passed to setSquareMode, returned by isSquareMode.
     */
    private boolean squareMode;
    /**
     * Wall-clock time at the end of a successful startRecording; stopRecording(true) measures its
     * 1300 ms guard from here.
     */
    private long recordStartMillis = 0;

    /**
     * Created on the constructing thread's looper; tickRunnable posts itself here every 1000 ms.
     */
    private Handler tickHandler;
    private Runnable tickRunnable;

    public RecordOpController(RecordActivity activity, BaseEffectView effectView) {
        super(activity, effectView);
        ButterKnife.bind(this, activity);
        tickHandler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public final void run() {
                // Each tick decrements first, then either finishes or shows the remaining time and
                // reschedules. Example: 61 on entry becomes 60, shows 01:00 and posts the next
                // tick; at 1 it becomes 0, shows 00:00 and stops.
                countdownSeconds -= 1;
                if (countdownSeconds <= 0) {
                    // Only an exact zero writes 00:00. A queued tick that runs after onDeactivated
                    // set the count to 0 gets -1 and goes straight to the stop call.
                    if (countdownSeconds == 0) {
                        tvTicker.setText("00:00");
                    }
                    // Passes false so the 1300 ms stop-button guard cannot reject a timed stop;
                    // stopRecording does nothing when no recording is active.
                    RecordOpController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            stopRecording(false);
                        }
                    });
                } else {
                    // Splits the remaining seconds into mm:ss, e.g. 75 becomes 01:15; Locale.ROOT
                    // keeps ASCII digits whatever the device locale.
                    final String label = String.format(Locale.ROOT, "%02d:%02d", countdownSeconds / 60, countdownSeconds % 60);
                    RecordOpController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            tvTicker.setText(label);
                        }
                    });
                    // The next tick is posted only from this branch, so reaching zero ends the
                    // chain.
                    tickHandler.postDelayed(tickRunnable, 1000);
                }
            }
        };

        // The settings button and the record button share a slot. In the alt frame the record
        // button is hidden and recordMode stays false; otherwise the screen starts in video mode.
        View btnRecSettings = menuFooter.findViewById(R.id.btnRecSettings);
        if (RecordActivity.isAltFrame()) {
            btnRecord.setVisibility(View.GONE);
            btnRecSettings.setVisibility(View.VISIBLE);
        } else {
            btnRecord.setVisibility(View.VISIBLE);
            btnRecSettings.setVisibility(View.GONE);
            showRecordMode();
        }
        btnStop.setSelected(true);

        timerGallery = (RecyclerView) this.activity.findViewById(R.id.llTimerGallery);
        timerGallery.setVisibility(View.GONE);
        // The timer gallery starts hidden and is laid out as one horizontal row; onClickTimer
        // shows it as the activity's toolbar panel.
        LinearLayoutManager hLayout = new LinearLayoutManager(this.activity);
        hLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        timerGallery.setLayoutManager(hLayout);
        timerGallery.setHasFixedSize(true);
        timerAdapter = new TimerAdapter(this.activity.getResources());
        timerGallery.setAdapter(timerAdapter);

        AppSettings s = new AppSettings();
        // The flash button's selected state mirrors whether the saved photo flash mode is auto;
        // onClickFlashToggle keeps the two in step.
        btnFlashToggle.setSelected(s.getFlashModePhoto().equalsIgnoreCase("auto"));
        btnCameraToggle.setSelected(true);
        // Goes through setSquareMode so the button, the effect view and the activity all start
        // from the saved setting.
        setSquareMode(s.isSquareCamera());

        GlOutput.setAutoFixAspectRatio(s.isAutoFixAspectRatio());

        // Switching cameras needs both a front and a back camera id. A negative id for either
        // hides the toggle with GONE, and stopRecording only brings it back from INVISIBLE, so it
        // stays hidden.
        if (s.getFrontCameraId() < 0 || s.getBackCameraId() < 0) {
            btnCameraToggle.setVisibility(View.GONE);
        }

        NumberPickerView numberPickerViewMinute = (NumberPickerView) headerRecordTime.findViewById(R.id.numMinute);
        // The minute picker covers 0 to 15 and the second picker 0 to 59, so the longest countdown
        // is 15:59, or 959 seconds. Each change stores its field and redraws the ticker label.
        numberPickerViewMinute.setOnValueChangedListener(new NumberPickerView.b() {
            @Override
            public void a(int value) {
                timerMinutes = value;
                updateTimerLabel();
            }
        });
        numberPickerViewMinute.setMaxValue(15);
        numberPickerViewMinute.setMinValue(0);
        numberPickerViewMinute.setValue(timerMinutes);

        NumberPickerView numberPickerViewSeconds = (NumberPickerView) headerRecordTime.findViewById(R.id.numSecond);
        numberPickerViewSeconds.setOnValueChangedListener(new NumberPickerView.b() {
            @Override
            public void a(int value) {
                timerSeconds = value;
                updateTimerLabel();
            }
        });
        numberPickerViewSeconds.setMaxValue(59);
        numberPickerViewSeconds.setMinValue(0);
        numberPickerViewSeconds.setValue(timerSeconds);

        updateTimerLabel();
    }

    /**
     * Focus points arrive in view coordinates; the activity's coverOffset is added to y before the
     * camera surface gets them.
     */
    private void focusAt(float fx, float fy) {
        cameraSurface.startFocus(fx, activity.coverOffset + fy);
    }

    /**
     * The activity gets the effect view's resulting square state, not the argument, so it follows
     * whatever the effect view accepted.
     */
    private void setSquareMode(boolean isSquare) {
        squareMode = isSquare;
        btnSquareToggle.setSelected(isSquare);
        effectView.setSquareCapture(isSquare);
        activity.setSquareMode(effectView.isSquareCapture());
    }

    private void updateTimerLabel() {
        tvTicker.setText(String.format(Locale.ROOT, "%02d:%02d", timerMinutes, timerSeconds));
    }

    /**
     * Puts the UI and camera into video mode: continuous-video focus, the flash mode reset through
     * setFlashMode(null), the torch off and shown only for the back camera, the flash toggle
     * hidden and the ticker shown. onClickSnap does the reverse.
     */
    private void showRecordMode() {
        menuFooter.findViewById(R.id.btnLoadVideo).setVisibility(View.VISIBLE);
        menuFooter.findViewById(R.id.btnLoadImage).setVisibility(View.GONE);

        btnSnap.setSelected(false);
        btnRecord.setSelected(true);
        recordMode = true;
        CameraSurface surface = cameraSurface;
        surface.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        surface.videoMode = true;
        surface.setFlashMode(null);
        btnTorchToggle.setSelected(false);
        btnFlashToggle.setVisibility(View.GONE);
        boolean isBackCamera = cameraSurface.isBackCamera();
        btnTorchToggle.setVisibility(isBackCamera ? View.VISIBLE : View.GONE);
        tvTicker.setVisibility(View.VISIBLE);
    }

    /**
     * While recording, every touch only focuses. When not recording and the effect view is busy,
     * the touch is swallowed. Otherwise the base controller handles it and its result is returned.
     * Both swallowed paths return 8.
     */
    @Override
    public final int handleTouch(MotionEvent event) {
        if (cameraSurface.recording) {
            focusAt(event.getX(), event.getY());
        } else if (!effectView.isBusy()) {
            return super.handleTouch(event);
        }
        return 8;
    }

    /**
     * Back is refused while recording. If snapshots exist, it asks first, and only the dialog's
     * negative button clears the effect view and closes the activity. If none exist, it does both
     * at once.
     */
    @Override
    public final void handleBack() {
        if (cameraSurface.recording) {
            MessageDispatcher.show(1, Integer.valueOf(R.string.msg_err_stop_recorder_first));
        } else if (effectView.getCurrentCount() != 0) {
            DialogHelper.showConfirmDialog(activity, R.string.title_confirm,
                    R.string.dialog_back_to_main, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                effectView.clear();
                                activity.finish();
                            }
                        }
                    });
        } else {
            effectView.clear();
            activity.finish();
        }
    }

    @Override
    public final void onSelectionChanged(View panelBeforeSwap, View panelAfterSwap) {
        // The toolbar reports the panel it replaced and the one now shown, so btnTimer stays
        // selected while timerGallery is showing; onClickTimer reads that state.
        if (panelBeforeSwap == timerGallery) {
            btnTimer.setSelected(false);
        }
        if (panelAfterSwap == timerGallery) {
            btnTimer.setSelected(true);
        }
    }

    /**
     * Restarts the preview and shows the controls whenever this mode becomes current. The square
     * toggle returns only when no snapshot exists; startRecording hides it, and this is the only
     * place in the class that shows it again.
     */
    @Override
    public final void onActivated(BaseController prevController) {
        updateTimerLabel();
        cameraSurface.setOverlayVisibility(View.VISIBLE);
        cameraSurface.startPreview();
        menuHeader.setVisibility(View.VISIBLE);
        menuFooter.setVisibility(View.VISIBLE);
        if (effectView.getCurrentCount() == 0) {
            btnSquareToggle.setVisibility(View.VISIBLE);
        }
        activity.setBlendVisibility(View.VISIBLE);
        showAd();
    }

    @Override
    public final void onDrawFrame(BaseEffectView view) {
        view.execute();
    }

    /**
     * allowDelay is true only for the stop button, and then a stop within 1300 ms of
     * recordStartMillis is logged and ignored. Example: started at 10,000 ms, a tap at 11,000 ms
     * fails 11,300 <= 11,000 and is dropped; a tap at 11,300 ms stops. When nothing is recording,
     * the call has no effect.
     */
    public final void stopRecording(boolean allowDelay) {
        if (cameraSurface.recording) {
            boolean isReadyToStop;
            if (allowDelay) {
                // ignore user stop requests right after the recorder started
                long now = System.currentTimeMillis();
                isReadyToStop = (recordStartMillis + 1300) <= now;
            } else {
                isReadyToStop = true;
            }
            if (isReadyToStop) {
                cameraSurface.stopRecording();
                Crashlytics.log(Log.INFO, "RecOp", "Recorder stop successful");

                // The recorder stops before the effect view is told, and the countdown and footer
                // are reset only after both.
                effectView.onStop();

                countdownSeconds = 0;
                // A tick still queued would count down the next recording.
                tickHandler.removeCallbacks(tickRunnable);
                btnStop.setVisibility(View.GONE);
                btnRecord.setVisibility(View.VISIBLE);
                // Only INVISIBLE is restored, which is the state startRecording leaves a visible
                // toggle in. A toggle hidden with GONE for a missing camera stays hidden.
                if (View.INVISIBLE == btnCameraToggle.getVisibility()) {
                    btnCameraToggle.setVisibility(View.VISIBLE);
                }
                menuFooter.findViewById(R.id.btnSnap).setEnabled(true);
                menuFooter.findViewById(R.id.btnLoadVideo).setEnabled(true);
                // The ticker goes back to the chosen duration rather than staying at 00:00.
                updateTimerLabel();
                Crashlytics.log(Log.INFO, "RecOp", "onRecordStopped");
            } else {
                Crashlytics.log(Log.INFO, "RecOp", "stopRecording within 1 second");
            }
        }
    }

    /**
     * A tap on a snapshot that has a source asks whether to retake it and, on the negative button,
     * queues a ResnapTask on the effect view; any other tap focuses the camera. The tap is
     * reported as handled in both cases.
     */
    @Override
    public final boolean handleSingleTap(final SnapshotItem item, MotionEvent event) {
        if (item != null && item.source != null) {
            DialogHelper.showConfirmDialog(activity, R.string.title_confirm,
                    R.string.dialog_resnap_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                effectView.queueTask(new ResnapTask(effectView, item));
                            }
                        }
                    });
        } else {
            focusAt(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public final int getModeId() {
        return ModeIds.RECORD;
    }

    /**
     * Leaving this mode stops recording and preview regardless of state and hides the controls.
     * The torch is switched off only in video mode, the only mode where it can be on.
     */
    @Override
    public final void onDeactivated(BaseController nextController) {
        countdownSeconds = 0;
        activity.showToolbar(null);
        menuHeader.setVisibility(View.GONE);
        menuFooter.setVisibility(View.GONE);

        cameraSurface.stopRecording();
        cameraSurface.stopPreview();
        cameraSurface.setOverlayVisibility(View.GONE);
        headerRecordTime.setVisibility(View.GONE);
        if (recordMode) {
            btnTorchToggle.setSelected(false);
            cameraSurface.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * The ad mode number depends only on the effect view's class, and the boolean passed with it
     * is the negation of RecordActivity.isAltFrame().
     */
    @Override
    final void showAd() {
        int adMode;
        if (effectView instanceof VideoCaptureController) {
            adMode = 1;
        } else if (effectView instanceof PhotoCaptureController) {
            adMode = 2;
        } else {
            adMode = 3;
        }

        boolean isReplayMode = !RecordActivity.isAltFrame();
        AdHelper.getInstance().showInterstitial(activity, adMode, isReplayMode, null);
    }

    @Override
    public final boolean isSquareMode() {
        return squareMode;
    }

    @Override
    public final void onPause() {
        // Pausing always stops, without the stop button's 1300 ms guard, since the camera is
        // released next. The torch is turned off before the camera pauses.
        stopRecording(false);
        // Pausing stops without the stop button's 1300 ms guard. In video mode the torch is
        // switched off before the camera pauses.
        if (recordMode) {
            btnTorchToggle.setSelected(false);
            cameraSurface.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        cameraSurface.onPauseCamera();
    }

    /**
     * Runs only when the effect view is idle, the preview is running and nothing is recording. It
     * prepares storage, names the file after the current millis in trashDirectory, starts the
     * recorder, then the countdown, then locks the footer. An exception releases the recorder and
     * shows its message. A recorder that did not start only logs and leaves the UI unchanged; that
     * covers a null camera and surface.startRecording returning false.
     */
    public final void startRecording() {
        if (effectView.isBusy()) {
            return;
        }
        CameraSurface camSurface = this.cameraSurface;
        if (camSurface.previewing && !camSurface.recording) {
            countdownSeconds = (timerMinutes * 60 + timerSeconds);
            try {
                CameraSurface surface = this.cameraSurface;
                StorageHelper storage = StorageHelper.getInstance();
                // A null directory means storage paths were never set up, so they are initialised
                // before trashDirectory is read.
                if (storage.directory == null) {
                    storage.initStoragePath();
                }
                String path = storage.trashDirectory + File.separator + System.currentTimeMillis() + ".mp4";
                if (surface.camera != null && !surface.recording) {
                    // The countdown length goes to the surface along with the path. recording is
                    // set only after mediaRecorder.start() returns, so a throw from start leaves
                    // it false.
                    if (surface.startRecording(path, countdownSeconds)) {
                        surface.mediaRecorder.start();
                        surface.recording = true;
                    }
                }
            } catch (Exception e) {
                MessageDispatcher.show(activity.getString(R.string.msg_err_start_media_recorder)
                                + e.getLocalizedMessage()
                );
                Crashlytics.log(Log.ERROR, "RecOp", RecordActivity.getCurrentFrame().templateName
                                + ", count " + effectView.getCurrentCount()
                                + ", " + CameraConfigHelper.recordConfig);
                Crashlytics.logException(e);
                this.cameraSurface.releaseRecorder();
                return;
            }

            if (!this.cameraSurface.recording) {
                Crashlytics.log(Log.ERROR, "RecOp", "Recorder is not working!");
                return;
            }
            Crashlytics.log(Log.INFO, "RecOp", "Recorder start successful");

            // Replay during recording needs both the effect view's static flag and the saved
            // setting.
            if (BaseEffectView.isPlayWhileRecording() && new AppSettings().isReplayInRecording()) {
                effectView.queueTask(DensityUtils.createPlayEffect());
                Crashlytics.log(Log.INFO, "RecOp", "Play video while recording");
            }

            // the first tick decrements right away
            countdownSeconds += 1;
            tickRunnable.run();

            btnStop.setVisibility(View.VISIBLE);
            btnRecord.setVisibility(View.GONE);
            btnSquareToggle.setVisibility(View.GONE);
            // Visible becomes INVISIBLE rather than GONE. The layout keeps its space, and
            // stopRecording can tell which toggle to bring back.
            if (View.VISIBLE == btnCameraToggle.getVisibility()) {
                btnCameraToggle.setVisibility(View.INVISIBLE);
            }
            menuFooter.findViewById(R.id.btnSnap).setEnabled(false);
            menuFooter.findViewById(R.id.btnLoadVideo).setEnabled(false);
            headerRecordTime.setVisibility(View.GONE);

            // Taken after the UI updates; the 1300 ms stop guard is measured from this value.
            recordStartMillis = System.currentTimeMillis();
        }
    }

    /**
     * Flips between FRONT and BACK and reopens the camera, only while previewing and not
     * recording. In video mode the torch is reset to off and shown only for the back camera. In
     * photo mode the flash toggle shows only for the back camera, and its selected state is
     * applied to the new camera as auto or off.
     */
    @OnClick(R.id.btnCameraToggle)
    final void onClickCameraToggle() {
        if (!cameraSurface.recording && cameraSurface.previewing) {
            CameraSurface surface = this.cameraSurface;
            Crashlytics.log(Log.INFO, surface.logTag, "toggleCamera");
            if (surface.cameraType == CameraFacing.BACK) {
                surface.cameraType = CameraFacing.FRONT;
            } else {
                surface.cameraType = CameraFacing.BACK;
            }
            surface.openCamera(surface.cameraType);
            boolean isBackCamera = cameraSurface.isBackCamera();
            btnCameraToggle.setSelected(isBackCamera);
            if (recordMode) {
                btnTorchToggle.setVisibility(isBackCamera ? View.VISIBLE : View.GONE);
                btnTorchToggle.setSelected(false);
            } else {
                btnFlashToggle.setVisibility(isBackCamera ? View.VISIBLE : View.GONE);
                cameraSurface.setFlashMode(btnFlashToggle.isSelected() ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF);
            }
        }
    }

    /**
     * The new mode comes from the saved setting, not the button state: auto becomes off and
     * anything else becomes auto. It is saved and committed before being applied to the camera.
     */
    @OnClick(R.id.btnFlashToggle)
    final void onClickFlashToggle(View view) {
        if (!cameraSurface.recording && cameraSurface.previewing) {
            AppSettings s = new AppSettings();

            String newMode;
            if (s.getFlashModePhoto().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
                view.setSelected(false);
                newMode = Camera.Parameters.FLASH_MODE_OFF;
            } else {
                view.setSelected(true);
                newMode = Camera.Parameters.FLASH_MODE_AUTO;
            }
            s.setFlashModePhoto(newMode);
            s.commit();
            cameraSurface.setFlashMode(newMode);
        }
    }

    @OnClick(R.id.btnHome)
    final void onClickHome() {
        handleBack();
    }

    @OnClick(R.id.btnLoadImage)
    final void onClickLoadImage() {
        activity.pickImage(false);
    }

    @OnClick(R.id.btnLoadVideo)
    final void onClickLoadVideo() {
        RecordActivity ctx = activity;
        ctx.removeOverlay();
        ctx.startGalleryPicker("video/*", 1002);
    }

    /**
     * Needs a running preview. From photo mode, the first press only switches to video mode. In
     * video mode, a 00:00 duration is rejected; otherwise the timer adapter's selected duration
     * goes to the activity's overlay with 101, but only when requestPermissions returns true.
     */
    @OnClick(R.id.btnRecord)
    final void onClickRecord() {
        if (cameraSurface.previewing) {
            if (!recordMode) {
                showRecordMode();
            } else if (timerMinutes == 0 && timerSeconds == 0) {
                MessageDispatcher.show(1, Integer.valueOf(R.string.msg_err_invalid_duration));
            } else {
                int duration = timerAdapter.getSelectedDuration();
                if (PermissionHelper.requestPermissions(activity, null)) {
                    activity.showOverlayWithAction(duration, 101);
                }
            }
        }
    }

    @OnClick(R.id.btnRecSettings)
    final void onClickSettings() {
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    /**
     * Mirrors onClickRecord. From video mode, the first press switches to photo mode:
     * continuous-picture focus, the torch hidden, flash shown only for the back camera and the
     * ticker hidden. In photo mode it passes the selected duration to the overlay with 100 once
     * permissions are granted.
     */
    @OnClick(R.id.btnSnap)
    final void onClickSnap() {
        if (cameraSurface.previewing) {
            if (recordMode) {
                menuFooter.findViewById(R.id.btnLoadImage).setVisibility(View.VISIBLE);
                menuFooter.findViewById(R.id.btnLoadVideo).setVisibility(View.GONE);

                btnSnap.setSelected(true);
                btnRecord.setSelected(false);
                recordMode = false;
                CameraSurface surface = activity.cameraSurface;
                surface.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                surface.videoMode = false;
                surface.setFlashMode(null);
                btnTorchToggle.setVisibility(View.GONE);
                boolean isBackCamera = cameraSurface.isBackCamera();
                btnFlashToggle.setVisibility(isBackCamera ? View.VISIBLE : View.GONE);
                tvTicker.setVisibility(View.GONE);
            } else {
                int duration = timerAdapter.getSelectedDuration();
                if (PermissionHelper.requestPermissions(activity, null)) {
                    activity.showOverlayWithAction(duration, 100);
                }
            }
        }
    }

    /**
     * Ignored without a running preview; otherwise it flips the saved square setting, commits it,
     * then applies it.
     */
    @OnClick(R.id.btnSquareToggle)
    final void onClickSquareToggle() {
        if (!cameraSurface.previewing) {
            return;
        }
        AppSettings s = new AppSettings();
        boolean isSquare = !s.isSquareCamera();
        s.setSquareCamera(isSquare).commit();
        setSquareMode(isSquare);
    }

    @OnClick(R.id.btnStop)
    final void onClickStop() {
        stopRecording(true);
    }

    /**
     * The time picker header opens and closes only while not recording; startRecording also hides
     * it.
     */
    @OnClick(R.id.tvTicker)
    final void onClickTicker() {
        if (!cameraSurface.recording) {
            activity.setViewVisibleAnimated(headerRecordTime, headerRecordTime.getVisibility() != View.VISIBLE);
        }
    }

    @OnClick(R.id.btnTimer)
    final void onClickTimer() {
        // onSelectionChanged keeps btnTimer's selected state in step with whether the timer gallery is
        // showing.
        if (btnTimer.isSelected()) {
            activity.showToolbar(null);
        } else {
            activity.showToolbar(timerGallery);
        }
    }

    /**
     * The button's own selected state is the torch state: selected turns on FLASH_MODE_TORCH and
     * unselected turns the flash off. Works only while previewing.
     */
    @OnClick(R.id.btnTorchToggle)
    final void onClickTorchToggle(View view) {
        if (cameraSurface.previewing) {
            boolean isSelected = !view.isSelected();
            view.setSelected(isSelected);
            cameraSurface.setFlashMode(isSelected ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

}
