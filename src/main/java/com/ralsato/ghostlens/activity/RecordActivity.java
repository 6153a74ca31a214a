/*
 * Runs the capture and edit screen: onCreate resolves the layout template into the static
 * currentFrame, and onStart builds the matching effect view, starts a RenderThread on it and
 * switches to the record controller. Seek bars, buttons and the audio drag gesture feed the effect
 * view, while EventBus handlers on the main thread drive loading, dialogs, toolbars and export
 * sharing. Picker results are mapped from request codes to message codes, queued, and posted
 * through MessageDispatcher in onResume; onGenericEvent handles those same codes 200 to 204. One
 * operation controller is current at a time, and back presses, pauses and toolbar changes go to
 * it.
 */
package com.ralsato.ghostlens.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.adapter.ActionListener;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.camera2.ModeIds;
import com.ralsato.ghostlens.camera2.TemplateCategory;
import com.ralsato.ghostlens.controllers.BaseController;
import com.ralsato.ghostlens.controllers.FilterOpController;
import com.ralsato.ghostlens.controllers.ProcessOpController;
import com.ralsato.ghostlens.controllers.RecordOpController;
import com.ralsato.ghostlens.event.CameraEvent;
import com.ralsato.ghostlens.event.GenericEvent;
import com.ralsato.ghostlens.event.ImageRequest;
import com.ralsato.ghostlens.event.ImgLoadEvent;
import com.ralsato.ghostlens.event.MediaEvent;
import com.ralsato.ghostlens.event.SpriteEvent;
import com.ralsato.ghostlens.imaging.RotationHelper;
import com.ralsato.ghostlens.media.ImageLoader;
import com.ralsato.ghostlens.media.MediaController;
import com.ralsato.ghostlens.util.ActivityLauncher;
import com.ralsato.ghostlens.util.Analytics;
import com.ralsato.ghostlens.util.AnimationLoader;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.DensityUtils;
import com.ralsato.ghostlens.util.MeasureHelper;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.ghostlens.util.PathUtils;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.view.Blendable;
import com.ralsato.ghostlens.view.EffectView;
import com.ralsato.ghostlens.view.PhotoCaptureController;
import com.ralsato.ghostlens.view.RenderThread;
import com.ralsato.ghostlens.view.VideoCaptureController;
import com.ralsato.ghostlens.widget.LoadingDialog;
import com.ralsato.ghostlens.widget.ProgressDialog;
import com.ralsato.ghostlens.widget.TickCountdownView;
import com.ralsato.ghostlens.widget.TimedProgressView;
import com.ralsato.splitlens.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordActivity extends BillingActivity {
    /**
     * Static, so each onCreate overwrites it and getCurrentFrame can return it without an activity
     * reference; onStart and onResume read it, so it must be set before them.
     */
    public static LayoutTemplate currentFrame;
    /**
     * True when EXTRA_FRAME_TYPE is 1, in which case onCreate looks the id up with getTemplate
     * instead of getAvailableTemplate.
     */
    public static boolean useAltFrame = false;
    private GestureDetector gestureDetector;
    /**
     * Shared by the video and ghost position bars: recorded when a drag starts and read when it
     * ends to choose between resuming playback and stepping one frame.
     */
    boolean seekWasPlaying;
    @BindView(R.id.blendAlphaSeekBar)
    SeekBar blendAlpha;
    @BindView(R.id.btnAudioDelete)
    View btnAudioDelete;
    @BindView(R.id.btnVideoPause)
    View btnVideoPause;
    @BindView(R.id.btnVideoPlay)
    View btnVideoPlay;
    @BindView(R.id.cameraSurface)
    public CameraSurface cameraSurface;
    @BindView(R.id.mainView)
    RelativeLayout mainView;
    @BindView(R.id.prgAudioPosition)
    ProgressBar prgAudio;
    @BindView(R.id.rlAudioProgress)
    RelativeLayout rlAudioProgress;
    @BindView(R.id.skbGhostPosition)
    SeekBar skbGhostPosition;
    @BindView(R.id.skbGhostSpeed)
    SeekBar skbGhostSpeed;
    @BindView(R.id.skbVideoPosition)
    SeekBar skbVideoPosition;
    @BindView(R.id.swtGhostLoop)
    Switch swtGhostLoop;
    /**
     * Created and started in onStart once the template applies, and stopped and set to null in
     * onDestroy; cancelExport reads its callback, so it expects this to be set.
     */
    public RenderThread surfaceThread;
    @BindView(R.id.toolAudio)
    View toolAudio;
    @BindView(R.id.toolGhost)
    View toolGhost;
    @BindView(R.id.toolGifGhost)
    View toolGifGhost;
    @BindView(R.id.toolVideo)
    View toolVideo;
    @BindView(R.id.txtVideoTime)
    TextView txtVideoTime;
    /**
     * Built once per instance in onStart from the template category; each controller receives this
     * reference when getOpController creates it.
     */
    protected BaseEffectView effectView;
    /**
     * The countdown view, if any; at most one is attached to mainView at a time.
     */
    private TimedProgressView progressOverlay = null;
    /**
     * Controller that receives back presses, pauses and toolbar changes; null until onStart
     * switches to RECORD.
     */
    BaseController currentOpController = null;
    /**
     * Created lazily by getOpController; onCameraEvent type 1 and GenericEvent 101 call it
     * directly, relying on onStart having switched to RECORD.
     */
    RecordOpController recordController = null;
    public ProcessOpController processController = null;
    FilterOpController filterController = null;
    /**
     * Sprite that owns the blend bar when set; null means the bar controls the effect view's blend
     * value.
     */
    Blendable ghostSprite = null;
    /**
     * Height of the top cover in square mode and 0 otherwise; setSquareMode writes it.
     */
    public int coverOffset = 0;
    private LoadingDialog loadingDialog = null;
    private ProgressDialog progressDialog = null;
    /**
     * Wall-clock millis of the last user seek; setVideoPosition ignores playback updates for 300
     * ms after it.
     */
    long lastSeekTime = 0L;
    private Animation toolbarInAnim = null;
    private Animation toolbarOutAnim = null;
    /**
     * Toolbar being animated out; the out animation's listener hides it and clears this field.
     */
    View previousToolbar = null;
    private View currentToolbar = null;
    /**
     * Filled by handleResult and drained in onResume, both on the main thread.
     */
    private List<Runnable> pendingRunnables = new LinkedList<>();
    /**
     * Sends the blend bar to the ghost sprite when one is set, otherwise to the effect view, and
     * ignores user drags while playback runs. Without a sprite, only user drags reach the effect
     * view, so the setProgress calls that copy effectView.getBlendValue into the bar do not write
     * it back; with a sprite, such calls hand the sprite its own value again.
     */
    SeekBar.OnSeekBarChangeListener blendSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser || !RecordActivity.this.effectView.isPlaying()) {
                if (null != RecordActivity.this.ghostSprite) {
                    RecordActivity.this.ghostSprite.setBlendValue(progress);
                } else if (fromUser && null != RecordActivity.this.effectView) {
                    RecordActivity.this.effectView.setBlendValue(progress);
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // Results are queued and dispatched once the activity is resumed.
    private void handleResult(int resultCode, Intent data, int what) {
        // Cancelled picks and results with no URI are dropped without a message.
        if (Activity.RESULT_OK == resultCode) {
            Uri uri = data.getData();
            if (null != uri) {
                // With RESULT_OK, data must be non-null, since getData is called on it unchecked.
                this.pendingRunnables.add(new ResultRunnable(what, uri));
            }
        }
    }

    /**
     * Stores the sprite before touching the bar. With null, setBlendVisibility decides: it may
     * hide the bar, and otherwise copies the effect view's value into it. With a sprite, the bar
     * is always shown with the sprite's value, skipping the count check, and that setProgress
     * reaches blendSeekListener with fromUser false, setting the same value on the sprite.
     */
    private void applySprite(Blendable sprite) {
        ghostSprite = sprite;
        if (null == sprite) {
            setBlendVisibility(View.VISIBLE);
        } else {
            blendAlpha.setProgress(sprite.getBlendValue());
            blendAlpha.invalidate();
            blendAlpha.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null path is ignored. Otherwise the loading dialog is shown and later closed by
     * dismissLoadingDialog, for example on GenericEvent 2 or 4; front-camera images get
     * RotationHelper.mirror(0) in place of orientation 0.
     */
    private void openImage(Object image_path, boolean is_front_camera, String source) {
        if (null != image_path) {
            showLoading();
            Analytics.logEvent("video", source, image_path.toString());
            this.effectView.loadImage(true, image_path, is_front_camera ? RotationHelper.mirror(0) : 0);
        }
    }

    /**
     * Lets the user drag the background-audio bar sideways inside its track to pick where the
     * audio starts. Returning false from onDown while playing makes onTouchBkgAudio report the
     * down event as unhandled, so the view gets no further events of that gesture and the bar
     * stays put during playback.
     */
    private final class AudioScrollListener extends GestureDetector.SimpleOnGestureListener {
        private AudioScrollListener() {
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            return !RecordActivity.this.effectView.isPlaying();
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) RecordActivity.this.prgAudio.getLayoutParams();
            // distanceX is the last x minus the current x, so subtracting it moves the bar with
            // the finger. The result is clamped to the track: with track 600, bar 200 and left
            // margin 350, a 100 px drag right gives 450, which is cut to 400.
            int new_left = params.leftMargin - ((int) distanceX);
            if (new_left < 0) {
                new_left = 0;
            } else if (RecordActivity.this.prgAudio.getWidth() + new_left > RecordActivity.this.rlAudioProgress.getWidth()) {
                new_left = RecordActivity.this.rlAudioProgress.getWidth() - RecordActivity.this.prgAudio.getWidth();
            }
            if (new_left != params.leftMargin) {
                // The right margin shrinks by as much as the left grows, keeping the bar's width:
                // left 100 to 150 moves right 300 to 250.
                params.setMargins(new_left, params.topMargin, params.rightMargin - (new_left - params.leftMargin), params.bottomMargin);
                RecordActivity.this.prgAudio.setLayoutParams(params);
                // Fraction of the track left of the bar, from 0 up to (track - bar) / track; left
                // 150 on a 600 track gives 0.25.
                float position = ((float) new_left) / RecordActivity.this.rlAudioProgress.getWidth();
                if (RecordActivity.this.effectView.hasBkgndAudio()) {
                    // Move the background audio start to the dragged fraction of its duration.
                    MediaController controller = MediaController.getInstance();
                    Crashlytics.log(Log.INFO, "MediaController", "setBkgndAudioPosition " + position);
                    // With 0.25 and a playback time of 40,000,000, the decoder seeks to
                    // 10,000,000.
                    long startTime = (long) (position * controller.mixer.getPlaybackTime());
                    controller.audioDecoder.seekTo(startTime);
                }
            }
            return true;
        }
    }

    /**
     * Posts the dispatcher message for a picker result when run. what is the message code chosen in
     * onActivityResult, not the original request code.
     */
    private static final class ResultRunnable implements Runnable {
        private int what;
        /**
         * Always the picked URI for the instances that handleResult creates.
         */
        private Object data;

        ResultRunnable(int what, Object data) {
            this.what = what;
            this.data = data;
        }

        @Override
        public final void run() {
            MessageDispatcher.post(this.what, this.data);
        }
    }

    /**
     * Frame resolved by the latest onCreate; null before any.
     */
    public static LayoutTemplate getCurrentFrame() {
        return currentFrame;
    }

    public static boolean isAltFrame() {
        return useAltFrame;
    }

    /**
     * Scales the audio bar against the video track and restarts it at the left edge. Longer audio
     * gets a bar as wide as the video's share of it and a max of the video duration: track 600,
     * video 10,000,000 and audio 30,000,000 give width 200. Shorter or equal audio fills the track
     * with a max of its own duration. The right margin takes the remaining width. A duration of 0
     * or less leaves the bar unchanged.
     */
    private void updateAudioProgressWidth() {
        long audio_time = this.effectView.getAudioDuration();
        if (0 < audio_time) {
            long video_time = this.effectView.getVideoDuration();
            int trackWidth = findViewById(R.id.rlVideoProgress).getWidth();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.prgAudio.getLayoutParams();
            if (audio_time > video_time) {
                params.width = (int) ((trackWidth * video_time) / audio_time);
                this.prgAudio.setMax((int) video_time);
            } else {
                this.prgAudio.setMax((int) audio_time);
                params.width = trackWidth;
            }
            params.setMargins(0, params.topMargin, trackWidth - params.width, params.bottomMargin);
            this.prgAudio.setLayoutParams(params);
            // Redrawn only while the video toolbar is shown.
            if (this.toolVideo.getVisibility() == View.VISIBLE) {
                this.prgAudio.invalidate();
            }
        }
    }

    /**
     * Clearing the field makes the next showLoading build a new dialog.
     */
    private void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    /**
     * Runs a countdown before posting what. Any existing overlay is removed first, so only one
     * countdown shows. With 0 seconds the message is posted at once and no view is added;
     * otherwise the TickCountdownView's action removes the overlay before posting, and
     * onBackPressed and onPause can also remove it through removeOverlay.
     */
    public final void showOverlayWithAction(int seconds, final int what) {
        if (null != this.progressOverlay) {
            removeOverlay();
        }
        if (0 == seconds) {
            MessageDispatcher.post(what);
        } else {
            this.progressOverlay = new TickCountdownView(this, seconds, new ActionListener() {
                @Override
                public final void onAction() {
                    RecordActivity.this.removeOverlay();
                    MessageDispatcher.post(what);
                }
            });
            // The countdown sits centered over the main view.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.progressOverlay.setLayoutParams(params);
            this.mainView.addView(this.progressOverlay);
        }
    }

    /**
     * Nothing happens when the view is already in the requested state.
     */
    public final void setViewVisibleAnimated(final View view, boolean visible) {
        if ((view.getVisibility() == View.VISIBLE) != visible) {
            Animation anim;
            // Showing sets VISIBLE before the in animation so it is drawn; hiding waits for the
            // out animation's end before setting GONE, so the slide can be seen.
            if (visible) {
                view.setVisibility(View.VISIBLE);
                anim = AnimationLoader.load(this, R.anim.header_in);
            } else {
                anim = AnimationLoader.load(this, R.anim.header_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }
                });
            }
            view.startAnimation(anim);
        }
    }

    /**
     * Opens an app serving ACTION_GET_CONTENT for the MIME type, whose result returns to
     * onActivityResult with request_code; without such an app a toast is shown and nothing is
     * queued.
     */
    public final void startGalleryPicker(String mime_type, int request_code) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mime_type);
        try {
            startActivityForResult(intent, request_code);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_err_no_gallery, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any countdown is dropped first. is_front selects request 1003, which onActivityResult maps
     * to message 201 and onGenericEvent loads with ImageLoader type 3; otherwise 1001 maps to 200
     * and type 2.
     */
    public final void pickImage(boolean is_front) {
        removeOverlay();
        startGalleryPicker("image/*", is_front ? 1003 : 1001);
    }

    /**
     * Posts to the UI thread, so playback code on other threads may call it. For 300 ms after a
     * user seek, reports are dropped so the thumb does not jump back: after a seek at 10,000 ms, a
     * report at 10,200 is ignored and one at 10,300 applies. Position 0 always applies.
     */
    public final void setVideoPosition(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (position == 0 || RecordActivity.this.lastSeekTime + 300 <= System.currentTimeMillis()) {
                    RecordActivity.this.skbVideoPosition.setProgress(position);
                }
            }
        });
    }

    /**
     * Acts only when the top cover's visibility differs from the requested mode. In square mode,
     * margins center the effect view in maxSize: sqrSize 1080 and maxSize 1440 give 180 above and
     * below. coverOffset is then recomputed against screen height minus the footer, and the covers
     * fill the rest: fullHeight 1801 gives a top cover of 360 and a bottom of 361. Leaving square
     * mode clears the margins and hides both covers.
     */
    public final void setSquareMode(boolean square) {
        final View coverTop = this.mainView.findViewById(R.id.imgCoverTop);
        if ((coverTop.getVisibility() == View.VISIBLE) != square) {
            this.cameraSurface.setSquare(square);
            // Hidden during the relayout and shown again 300 ms later by the posted runnable.
            this.effectView.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.effectView.getLayoutParams();
            if (square) {
                int[] coverSize = MeasureHelper.measureSquare(DensityUtils.getScreenWidth());
                int sqrSize = coverSize[0];
                int maxSize = coverSize[1];
                this.coverOffset = (maxSize - sqrSize) / 2;
                params.setMargins(0, this.coverOffset, 0, (maxSize - sqrSize) - this.coverOffset);
                int fullHeight = DensityUtils.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.footer_height);
                this.coverOffset = (fullHeight - sqrSize) / 2;
                RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) coverTop.getLayoutParams();
                coverParams.height = this.coverOffset;
                coverTop.setLayoutParams(coverParams);
                coverTop.setVisibility(View.VISIBLE);
                View coverBottom = findViewById(R.id.imgCoverBottom);
                RelativeLayout.LayoutParams bottomCoverParams = (RelativeLayout.LayoutParams) coverBottom.getLayoutParams();
                bottomCoverParams.height = (fullHeight - sqrSize) - this.coverOffset;
                coverBottom.setLayoutParams(bottomCoverParams);
                coverBottom.setVisibility(View.VISIBLE);
            } else {
                this.coverOffset = 0;
                params.setMargins(0, 0, 0, 0);
                coverTop.setVisibility(View.GONE);
                findViewById(R.id.imgCoverBottom).setVisibility(View.GONE);
            }
            this.effectView.setLayoutParams(params);
            this.effectView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    RecordActivity.this.effectView.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    /**
     * The dialog is created once and kept until a video export ends with GenericEvent 300 or 301
     * or the activity is destroyed; cancelling it cancels the export. Each call shows it and sets
     * the text and ring, for example 42 gives 42%.
     */
    public final void showProgressDialog(int progress) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    RecordActivity.this.cancelExport();
                }
            });
        }
        this.progressDialog.show();
        ProgressDialog dialog = this.progressDialog;
        dialog.progressText.setText(String.valueOf(progress) + "%");
        dialog.progressRing.setPercent(progress);
    }

    /**
     * Only VISIBLE is checked: it turns into GONE while getCurrentCount is 0 or getTotalCount is 1
     * or less, so the bar shows only when the count is positive and the total is at least 2.
     * Without a sprite, the bar is loaded from the effect view's value first. Other values pass
     * unchanged.
     */
    public final void setBlendVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (this.effectView.getCurrentCount() == 0 || 1 >= this.effectView.getTotalCount()) {
                visibility = View.GONE;
            } else if (null == this.ghostSprite) {
                this.blendAlpha.setProgress(this.effectView.getBlendValue());
            }
        }
        this.blendAlpha.setVisibility(visibility);
    }

    /**
     * Builds each controller on first use and returns the same instance afterwards; an unknown
     * mode returns null. Controllers keep the effectView current when they are built, so this must
     * not run before onStart has created it.
     */
    public final BaseController getOpController(int mode) {
        BaseController op = null;
        switch (mode) {
            case ModeIds.RECORD:
                if (this.recordController == null) {
                    this.recordController = new RecordOpController(this, this.effectView);
                }
                op = this.recordController;
                break;
            case ModeIds.PROCESS:
                if (this.processController == null) {
                    this.processController = new ProcessOpController(this, this.effectView);
                }
                op = this.processController;
                break;

            case ModeIds.FILTER:
                if (this.filterController == null) {
                    this.filterController = new FilterOpController(this, this.effectView);
                }
                op = this.filterController;
                break;

            default:
                break;
        }
        return op;
    }

    /**
     * The order is pause rendering, deactivate the old controller with the new one as argument,
     * hand the new one to the effect view, activate it with the old one, store it, then resume
     * rendering, keeping the whole hand-over between pauseRender and resumeRender. Asking for the
     * current controller skips all of that, but a render is requested in every case. An unknown
     * mode yields null, which deactivates the current controller and leaves none.
     */
    public final void switchOpController(int mode) {
        BaseController new_controller = getOpController(mode);
        if (new_controller != this.currentOpController) {
            if (this.effectView != null) {
                this.effectView.pauseRender();
            }
            if (this.currentOpController != null) {
                this.currentOpController.onDeactivated(new_controller);
            }
            if (this.effectView != null) {
                this.effectView.setOpController(new_controller);
            }
            if (new_controller != null) {
                new_controller.onActivated(this.currentOpController);
            }
            this.currentOpController = new_controller;
            if (this.effectView != null) {
                this.effectView.resumeRender();
            }
        }
        if (this.effectView != null) {
            this.effectView.requestRender();
        }
    }

    @Override
    public final void onPurchaseStateChanged() {
    }

    /**
     * Sizes the audio bar before showing the audio tool.
     */
    public final void onAudioReady() {
        updateAudioProgressWidth();
        this.toolAudio.setVisibility(View.VISIBLE);
    }

    /**
     * Outside video mode the position bar keeps its old range.
     */
    public final void onVideoReady() {
        if (BaseEffectView.isVideoMode()) {
            this.skbVideoPosition.setMax((int) this.effectView.getVideoDuration());
            this.skbVideoPosition.setProgress(0);
        }
    }

    /**
     * In video mode the video toolbar slides in, with the audio tool too when background audio is
     * set; otherwise any toolbar slides out through showToolbar(null).
     */
    public final void onVideoModeChanged() {
        if (BaseEffectView.isVideoMode()) {
            if (this.effectView.hasBkgndAudio()) {
                this.toolAudio.setVisibility(View.VISIBLE);
            }
            showToolbar(this.toolVideo);
            return;
        }
        showToolbar(null);
    }

    /**
     * Puts the controls in the stopped state: play shown, pause hidden, audio delete shown, then
     * playback stops.
     */
    public final void resetVideoControls() {
        this.btnVideoPlay.setVisibility(View.VISIBLE);
        this.btnVideoPause.setVisibility(View.INVISIBLE);
        this.btnAudioDelete.setVisibility(View.VISIBLE);
        this.effectView.stopPlayback();
    }

    /**
     * Does nothing when no overlay is attached.
     */
    public final void removeOverlay() {
        if (null != this.progressOverlay) {
            this.mainView.removeView(this.progressOverlay);
            this.progressOverlay = null;
        }
    }

    /**
     * Maps request codes to message codes before queuing: 1000 to 204 (background audio), 1001 to
     * 200, 1002 to 202, 1003 to 201 and 1005 to 203 (ghost). Any other code goes to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                handleResult(resultCode, data, 204);
                return;
            case 1001:
                handleResult(resultCode, data, 200);
                return;
            case 1002:
                handleResult(resultCode, data, 202);
                return;
            case 1003:
                handleResult(resultCode, data, 201);
                return;
            case 1005:
                handleResult(resultCode, data, 203);
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // The countdown takes precedence, then the current controller; the activity closes only
        // when no controller is set.
        if (null != this.progressOverlay) {
            removeOverlay();
        } else if (this.currentOpController == null) {
            super.onBackPressed();
        } else {
            this.currentOpController.handleBack();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraEvent(CameraEvent event) {
        // Type 1 calls stopRecording(false), so recordController must already exist. Types 2 and 3
        // open the captured image from the back or front camera, and the front one is mirrored
        // only when the settings ask for it.
        switch (event.getType()) {
            case 1:
                this.recordController.stopRecording(false);
                return;
            case 2:
                openImage(event.getData(), false, "camera_back");
                return;
            case 3:
                openImage(event.getData(), new AppSettings().isMirrorFrontCamera(), "camera_front");
                return;
            default:
                return;
        }
    }

    /**
     * Removes the background audio and hides its tool; onAudioReady shows the tool again when new
     * audio loads.
     */
    @OnClick(R.id.btnAudioDelete)
    void onClickAudioDelete() {
        this.effectView.setBkgndAudio(null);
        this.toolAudio.setVisibility(View.GONE);
    }

    @OnClick(R.id.swtGhostLoop)
    void onClickGhostLoop() {
        this.effectView.setSpriteParam("SPRITE_LOOP", Boolean.valueOf(this.swtGhostLoop.isChecked()));
    }

    @OnClick(R.id.btnVideoPause)
    void onClickVideoPause() {
        // The audio delete button is offered only while paused or stopped.
        this.effectView.pausePlayback();
        this.btnAudioDelete.setVisibility(View.VISIBLE);
        this.btnVideoPause.setVisibility(View.INVISIBLE);
        this.btnVideoPlay.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btnVideoPlay)
    void onClickVideoPlay() {
        this.effectView.startPlayback(true);
        this.btnAudioDelete.setVisibility(View.INVISIBLE);
        this.btnVideoPause.setVisibility(View.VISIBLE);
        this.btnVideoPlay.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before ButterKnife.bind, and currentFrame must be set here
        // since onStart reads it. Registering with EventBus is paired with the unregister in
        // onDestroy. A missing EXTRA_FRAME_ID gives id 0, and a missing EXTRA_FRAME_TYPE selects
        // getAvailableTemplate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().register(this);
        int id = getIntent().getIntExtra("EXTRA_FRAME_ID", 0);
        boolean altFrame = getIntent().getIntExtra("EXTRA_FRAME_TYPE", 0) == 1;
        useAltFrame = altFrame;
        if (altFrame) {
            currentFrame = LayoutTemplate.getTemplate(id);
        } else {
            currentFrame = LayoutTemplate.getAvailableTemplate(id);
        }
        this.gestureDetector = new GestureDetector(new AudioScrollListener());
        ButterKnife.bind(this);
        // User drags seek the effect view and stamp lastSeekTime for setVideoPosition. Every
        // change, from either source, moves the audio bar, refreshes the time label and re-reads
        // the blend value into a visible blend bar.
        this.skbVideoPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    RecordActivity.this.lastSeekTime = System.currentTimeMillis();
                    RecordActivity.this.effectView.seekTo(progress);
                }
                RecordActivity.this.prgAudio.setProgress(progress);
                // The label treats progress as microseconds: 75,000,000 gives 75 seconds, printed
                // as 01:15.
                int seconds = progress / 1000000;
                RecordActivity.this.txtVideoTime.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
                if (RecordActivity.this.blendAlpha.getVisibility() == View.VISIBLE) {
                    if (null == RecordActivity.this.ghostSprite) {
                        RecordActivity.this.blendAlpha.setProgress(RecordActivity.this.effectView.getBlendValue());
                    } else {
                        RecordActivity.this.blendAlpha.setProgress(RecordActivity.this.ghostSprite.getBlendValue());
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses for the drag; on release it resumes if it was running, and
                // otherwise MediaController steps one frame with playNextFrame.
                RecordActivity.this.seekWasPlaying = RecordActivity.this.effectView.isPlaying();
                if (RecordActivity.this.seekWasPlaying) {
                    RecordActivity.this.effectView.pausePlayback();
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                if (RecordActivity.this.seekWasPlaying) {
                    RecordActivity.this.effectView.startPlayback(true);
                } else {
                    MediaController.getInstance().playNextFrame();
                }
            }
        });
        // The bar's progress is offset by 8: progress 8 sends speed 0 and progress 0 sends -8, and
        // onSpriteEvent adds 8 back. Only user drags are sent, so that setProgress does not echo.
        this.skbGhostSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    RecordActivity.this.effectView.setSpriteParam("SPRITE_SPEED", Integer.valueOf(progress - 8));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sends the start time as progress / 1000 and seeks the video to the same point: progress
        // 2,500,999 sends 2500, dropping the remainder. Copying the value into skbVideoPosition
        // runs its listener with fromUser false, which updates the audio bar and label without a
        // second seek.
        this.skbGhostPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    RecordActivity.this.lastSeekTime = System.currentTimeMillis();
                    RecordActivity.this.effectView.setSpriteParam("SPRITE_START_TIME", Integer.valueOf(progress / 1000));
                    RecordActivity.this.effectView.seekTo(progress);
                    RecordActivity.this.skbVideoPosition.setProgress(progress);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                RecordActivity.this.seekWasPlaying = RecordActivity.this.effectView.isPlaying();
                if (RecordActivity.this.seekWasPlaying) {
                    RecordActivity.this.effectView.pausePlayback();
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                if (RecordActivity.this.seekWasPlaying) {
                    RecordActivity.this.effectView.startPlayback(true);
                } else {
                    MediaController.getInstance().playNextFrame();
                }
            }
        });
        // Both animations are shared by every toolbar; the hiding of previousToolbar waits for the
        // out animation's end so the slide-out stays visible.
        this.toolbarInAnim = AnimationLoader.load(this, R.anim.toolbar_in);
        this.toolbarOutAnim = AnimationLoader.load(this, R.anim.toolbar_out);
        this.toolbarOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (RecordActivity.this.previousToolbar != null) {
                    RecordActivity.this.previousToolbar.setVisibility(View.GONE);
                    RecordActivity.this.previousToolbar = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The render thread is stopped by setting stopped under its lock and notifying, which
        // wakes a thread waiting on that lock; join then waits at most 500 ms, and surfaceThread
        // is cleared whether or not the thread finished. An interrupt during the join is printed,
        // not rethrown. BaseEffectView.release is static and runs only when an effect view was
        // built.
        EventBus.getDefault().unregister(this);
        if (null != this.surfaceThread) {
            RenderThread renderThread = this.surfaceThread;
            synchronized (renderThread.lock) {
                renderThread.stopped = true;
                renderThread.lock.notify();
            }
            try {
                this.surfaceThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.surfaceThread = null;
            }
        }
        if (null != this.effectView) {
            BaseEffectView.release();
        }
        Analytics.instance = null;
        // Dialogs still showing would leak their windows.
        dismissLoadingDialog();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGenericEvent(GenericEvent event) {
        // Dispatches app messages by type on the main thread; codes 200 to 204 are the ones queued
        // from picker results.
        switch (event.getType()) {
            case 0:
                showPurchaseDialog();
                return;
            case 1:
                // Type 1 data is either a String or a string resource id.
                Object arg = event.getData();
                if (arg instanceof String) {
                    Toast.makeText(this, (String) arg, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(this, (Integer) arg, Toast.LENGTH_LONG).show();
                    return;
                }
            case 2:
                // At a count of 0, captureDone is cleared, the blend bar hides and the square
                // toggle shows; at any other count the toggle hides and the blend bar may show.
                // The preview stops once the count equals getTotalCount and restarts otherwise.
                int current_count = ((Integer) event.getData()).intValue();
                View button_square = findViewById(R.id.btnSquareToggle);
                if (current_count == 0) {
                    this.cameraSurface.captureDone = false;
                    setBlendVisibility(View.GONE);
                    if (button_square != null) {
                        button_square.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (button_square != null) {
                        button_square.setVisibility(View.GONE);
                    }
                    setBlendVisibility(View.VISIBLE);
                }
                if (current_count == this.effectView.getTotalCount()) {
                    this.cameraSurface.stopPreview();
                } else {
                    this.cameraSurface.startPreview();
                }
                dismissLoadingDialog();
                return;
            case 4:
                dismissLoadingDialog();
                return;
            case 5:
                switchOpController(ModeIds.PROCESS);
                return;
            case 6:
                applySprite((Blendable) event.getData());
                return;
            case 7:
                if (this.blendAlpha.getVisibility() == View.VISIBLE) {
                    if (null == this.ghostSprite) {
                        this.blendAlpha.setProgress(this.effectView.getBlendValue());
                        return;
                    } else {
                        this.blendAlpha.setProgress(this.ghostSprite.getBlendValue());
                        return;
                    }
                } else {
                    return;
                }
            case 100:
                StorageHelper.getInstance();
                // External storage must be mounted before a picture is taken; otherwise only a
                // toast is shown.
                if (StorageHelper.isExternalStorageMounted()) {
                    showLoading();
                    CameraSurface cameraSurface = this.cameraSurface;
                    if (cameraSurface.camera != null) {
                        try {
                            // previewing is cleared right after takePicture, so a second request
                            // before it is set again takes no picture. An exception from the
                            // camera closes the loading dialog and is shown.
                            if (cameraSurface.previewing) {
                                cameraSurface.camera.takePicture(null, null, cameraSurface.pictureCallback);
                                cameraSurface.previewing = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissLoadingDialog();
                            Toast.makeText(this, R.string.msg_err_snap_image, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                } else {
                    Toast.makeText(this, "Please insert SDCARD", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 101:
                this.recordController.startRecording();
                return;
            case 200:
            case 201:
                showLoading();
                // Type 201 loads with ImageLoader type 3 and 200 with type 2; onImageRequest sends
                // type 3 to the background and type 2 into the captured image.
                ImageLoader.getInstance().load(event.getData(), false, 201 == event.getType() ? 3 : 2);
                return;
            case 202:
                openImage(event.getData(), false, "gallery");
                return;
            case 203:
                // The URI is turned into a file path; null paths and paths of 4 characters or
                // fewer are dropped without a message.
                String selectedImagePath = PathUtils.getPath(this, (Uri) event.getData());
                if (selectedImagePath != null && selectedImagePath.length() > 4) {
                    showLoading();
                    this.effectView.loadGhost(null, selectedImagePath);
                    return;
                }
                return;
            case 204:
                this.effectView.setBkgndAudio((Uri) event.getData());
                return;
            case 300:
            case 301:
                // Video exports report in progressDialog and other exports use the loading dialog,
                // so the one matching the mode is closed. Type 300 with a URI then opens a share
                // chooser typed video/mp4 or image/jpeg and sets bit 0x10000 in the purchase
                // manager's flags; 301 and a null URI only close the dialog.
                boolean is_video = BaseEffectView.isVideoMode();
                if (is_video) {
                    if (this.progressDialog != null) {
                        this.progressDialog.dismiss();
                        this.progressDialog = null;
                    }
                } else {
                    dismissLoadingDialog();
                }
                if (300 == event.getType()) {
                    Uri exportUri = (Uri) event.getData();
                    if (exportUri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
                        if (is_video) {
                            shareIntent.setType("video/mp4");
                        } else {
                            shareIntent.setType("image/jpeg");
                        }
                        ActivityLauncher.startActivitySafely(this, Intent.createChooser(shareIntent, getResources().getText(R.string.dialog_share_image)));
                        PurchaseManager purchaseManager = PurchaseManager.getInstance();
                        purchaseManager.flags |= 0x10000L;
                    }
                }
                return;
            case 302:
                showProgressDialog(((Integer) event.getData()).intValue());
                return;
            case 303:
                cancelExport();
                return;
            default:
                return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageRequest(ImageRequest request) {
        String label;
        int messageId;
        // A null image means loading failed: the dialog closes, the failure is logged with a label
        // for the type and a toast is shown. An unknown type returns after closing the dialog,
        // without log or toast.
        if (request.image == null) {
            dismissLoadingDialog();
            switch (request.type) {
                case 1:
                    StringBuilder stringBuilder = new StringBuilder("camera_");
                    if (request.isFront) {
                        label = "front";
                    } else {
                        label = "back";
                    }
                    label = stringBuilder.append(label).toString();
                    messageId = R.string.msg_err_snap_image;
                    break;

                case 2:
                    label = "gallery";
                    messageId = R.string.msg_err_open_image;
                    break;

                case 3:
                    label = "background";
                    messageId = R.string.msg_err_open_image;
                    break;

                case 4:
                    label = "ghost";
                    messageId = R.string.msg_err_open_image;
                    break;

                default:
                    return;
            }
            Analytics.logEvent("image", label, request.path);
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }
        int orientation;
        boolean mirror;
        switch (request.type) {
            case 1:
            case 2:
                mirror = false;
                // Only front captures can be mirrored, and only with the setting on; the mirror is
                // applied to the reported orientation.
                if (request.isFront) {
                    mirror = new AppSettings().isMirrorFrontCamera();
                }
                orientation = request.orientation;
                if (mirror) {
                    orientation = RotationHelper.mirror(orientation);
                }
                this.effectView.loadImage(false, request.image, orientation);
                return;

            case 3:
                orientation = request.orientation;
                this.effectView.setBackgroundImage(request.image, orientation);
                return;

            case 4:
                this.effectView.loadGhost(request.image, request.path);
                return;

            default:
                // An unknown type still closes the loading dialog.
                dismissLoadingDialog();
                return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgLoadEvent(ImgLoadEvent event) {
        // A null bitmap ends the load with an error toast; otherwise the bitmap and its tag go to
        // the effect view.
        if (event.bitmap == null) {
            dismissLoadingDialog();
            Toast.makeText(this, R.string.msg_err_open_image, Toast.LENGTH_LONG).show();
            return;
        }
        this.effectView.onBitmapLoaded(event.bitmap, event.tag);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        switch (event.getType()) {
            case 0:
                // Type 0 updates the video bar and then resizes the audio bar, whose width depends
                // on the video duration. Type 2 reports an audio failure and clears the background
                // audio.
                onVideoReady();
                updateAudioProgressWidth();
                return;
            case 1:
                onAudioReady();
                return;
            case 2:
                Toast.makeText(this, R.string.msg_err_open_audio, Toast.LENGTH_LONG).show();
                this.effectView.setBkgndAudio(null);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onPause() {
        // The countdown is dropped, the controller paused and the render thread hidden; onResume
        // unhides the thread but does not restore the countdown.
        Crashlytics.log(Log.INFO, "RecordActivity", "onPause");
        super.onPause();
        if (this.progressOverlay != null) {
            removeOverlay();
        }
        if (null != this.currentOpController) {
            this.currentOpController.onPause();
        }
        if (this.surfaceThread != null) {
            this.surfaceThread.setHidden(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // One toast is shown at most, even when several permissions are denied.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.msg_err_request_permission, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                return;

            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so queued results are posted here, each once, and
        // the list is cleared afterwards; brightness is also set from the current setting on every
        // resume.
        Crashlytics.log(Log.INFO, "RecordActivity", "onResume: frame " + currentFrame.templateName + ", OP " + (null == currentOpController ? "null" : currentOpController.getClass().getSimpleName()));
        super.onResume();
        boolean max_brightness = new AppSettings().isMaxBrightness();
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        if (max_brightness) {
            layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else {
            // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness.
            layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(layoutpars);
        for (Runnable runnable : this.pendingRunnables) {
            runnable.run();
        }
        this.pendingRunnables.clear();
        if (this.surfaceThread != null) {
            this.surfaceThread.setHidden(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpriteEvent(SpriteEvent event) {
        Integer value;
        // Type 1 loads sprite settings into the controls: SPRITE_ALPHA, when present, becomes the
        // blend target; a Boolean SPRITE_LOOP shows the GIF tool with the switch set, and any
        // other value hides it; SPRITE_SPEED gets its offset of 8 back. These setters do not reach
        // the user paths of the listeners, so no setSpriteParam is sent back. Type 2 clears the
        // sprite and hides both ghost tools.
        switch (event.type) {
            case 1:
                Object sprite = null;
                Boolean gif_loop = null;
                if (event.params != null) {
                    sprite = event.params.get("SPRITE_ALPHA");
                }
                if (null != sprite) {
                    applySprite((Blendable) sprite);
                }
                if (event.params != null) {
                    Object obj = event.params.get("SPRITE_LOOP");
                    if (obj != null && (obj instanceof Boolean)) {
                        gif_loop = (Boolean) obj;
                    }
                }
                if (gif_loop != null) {
                    this.toolGifGhost.setVisibility(View.VISIBLE);
                    this.swtGhostLoop.setChecked(gif_loop);
                } else {
                    this.toolGifGhost.setVisibility(View.GONE);
                }
                value = event.getInt("SPRITE_SPEED");
                if (value != null) {
                    this.skbGhostSpeed.setProgress(value.intValue() + 8);
                }
                // The max is set first, so the start time is not clamped to an older max.
                this.skbGhostPosition.setMax((int) this.effectView.getVideoDuration());
                value = event.getInt("SPRITE_START_TIME");
                if (value != null) {
                    // A start time of 2500 puts the bar at 2,500,000.
                    this.skbGhostPosition.setProgress(value.intValue() * 1000);
                }
                this.toolGhost.setVisibility(View.VISIBLE);
                return;
            case 2:
                applySprite(null);
                this.toolGifGhost.setVisibility(View.GONE);
                this.toolGhost.setVisibility(View.GONE);
                return;

            default:
                return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The effect view is built once per instance: EFFECT, VIDEO and PHOTO pick the class, and
        // any other category finishes the activity. If applyTemplate rejects the frame, a toast
        // names it and the activity finishes before any thread starts. Otherwise the render thread
        // starts and listens to the view's surface texture, the view goes in at index 1 of
        // cameraSurface, and billing is initialised.
        if (null == this.effectView) {
            switch (currentFrame.category) {
                case TemplateCategory.EFFECT:
                    this.effectView = new EffectView(this, currentFrame.templateName);
                    break;

                case TemplateCategory.VIDEO:
                    this.effectView = new VideoCaptureController(this, currentFrame.templateName);
                    break;

                case TemplateCategory.PHOTO:
                    this.effectView = new PhotoCaptureController(this, currentFrame.templateName);
                    break;

                default:
                    finish();
                    return;
            }
            if (this.effectView.applyTemplate(currentFrame)) {
                this.surfaceThread = new RenderThread(this.effectView);
                this.surfaceThread.start();
                this.effectView.setSurfaceTextureListener(this.surfaceThread);
                this.cameraSurface.addView(this.effectView, 1);
                initBilling();
            } else {
                Toast.makeText(this, getString(R.string.msg_err_invalid_frame) + currentFrame.templateName, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // The blend listener and RECORD mode are set only while no controller is active, so later
        // onStart calls keep the current one.
        if (null == this.currentOpController) {
            this.blendAlpha.setOnSeekBarChangeListener(this.blendSeekListener);
            switchOpController(ModeIds.RECORD);
        }
    }

    @OnTouch(R.id.bkgAudio)
    boolean onTouchBkgAudio(View view, MotionEvent event) {
        // Its result tells the view whether the gesture is consumed; see
        // AudioScrollListener.onDown.
        return this.gestureDetector.onTouchEvent(event);
    }

    public final void showLoading() {
        // Reuses the dialog until dismissLoadingDialog clears it.
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(this);
        }
        this.loadingDialog.show();
    }

    public final void cancelExport() {
        // surfaceThread must be set, which holds from onStart until onDestroy.
        this.surfaceThread.callback.cancelExport();
    }

    public void showToolbar(View view) {
        // Keeps at most one toolbar current. The controller hears of the change, with the old and
        // new views, before anything moves. The old toolbar slides out and is hidden when the
        // animation ends; the new one is made visible before it slides in. null slides the current
        // one out and leaves none.
        if (view != this.currentToolbar) {
            if (this.currentOpController != null) {
                this.currentOpController.onSelectionChanged(this.currentToolbar, view);
            }
            if (this.currentToolbar != null) {
                this.previousToolbar = this.currentToolbar;
                this.currentToolbar.startAnimation(this.toolbarOutAnim);
            }
            this.currentToolbar = view;
            if (this.currentToolbar != null) {
                this.currentToolbar.setVisibility(View.VISIBLE);
                this.currentToolbar.startAnimation(this.toolbarInAnim);
            }
        }
    }
}
