/*
 * Drives the editing stage between capture and export. It binds the process menu views and fills
 * three galleries (backgrounds, still ghosts, animated ghosts) with selection callbacks. Button
 * taps and gestures become direct calls, or tasks queued on the shared effect view. The activity
 * calls onActivated and onDeactivated when switching controllers; these show or hide the menus and
 * choose normal or square mode. handleTouch sets touchActive, and the later scroll, scale and zoom
 * callbacks act only while it is true. The parallel/serial choice lives in the MediaController
 * singleton's exportState, which the decoders share.
 */
package com.ralsato.ghostlens.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralsato.ghostlens.adapter.AnimatedGhostAdapter;
import com.ralsato.ghostlens.adapter.BackgroundAdapter;
import com.ralsato.ghostlens.adapter.GhostAdapter;
import com.ralsato.ghostlens.adapter.ItemSelectedListener;
import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.activity.SettingActivity;
import com.ralsato.ghostlens.camera2.ModeIds;
import com.ralsato.ghostlens.camera2.ProcessMode;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.ghostlens.view.ClearEffectTask;
import com.ralsato.ghostlens.view.PanTask;
import com.ralsato.ghostlens.view.ResetEffectTask;
import com.ralsato.ghostlens.view.ScaleTask;
import com.ralsato.ghostlens.view.ScrollTask;
import com.ralsato.ghostlens.view.SetGhostTask;
import com.ralsato.ghostlens.view.SetGifGhostTask;
import com.ralsato.ghostlens.media.AudioModeChangeTask;
import com.ralsato.ghostlens.media.MediaController;
import com.ralsato.ghostlens.media.ModeChangeTask;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.splitlens.R;

/**
 * The mode field outlives deactivation, so coming back from a controller other than capture
 * restores the last chosen mode instead of resetting it.
 */
public class ProcessOpController extends BaseController {
    private final String tag = "ProcessOpCtrl";
    @BindView(R.id.header_process)
    LinearLayout menuHeader;
    @BindView(R.id.footer_process)
    LinearLayout menuFooter;
    @BindView(R.id.fuzzySeekBar)
    SeekBar fuzzySeekBar;
    @BindView(R.id.btnAudio)
    View btnAudio;
    @BindView(R.id.btnFuzzy)
    View btnFuzzy;
    @BindView(R.id.btnGhost)
    View btnGhost;
    @BindView(R.id.btnSwitchNormalMode)
    View btnNormal;
    @BindView(R.id.btnSwitchSquareMode)
    View btnSquare;
    @BindView(R.id.btnSwitchParallel)
    View btnParallel;
    @BindView(R.id.btnSwitchSerialize)
    View btnSerialize;
    @BindView(R.id.btnReset)
    View btnReset;
    @BindView(R.id.btnProcSettings)
    View btnSettings;
    @BindView(R.id.llGhostGallery)
    RecyclerView ghostGallery;
    @BindView(R.id.llGifGhostGallery)
    RecyclerView gifGhostGallery;
    @BindView(R.id.llBackgroundGallery)
    RecyclerView bkgndGallery;
    @BindView(R.id.toolReset)
    ViewGroup toolReset;

    /**
     * Forwards every progress change straight to setEdgeSize, including programmatic ones such as
     * setProgress(0) in handleBack. Beginning and ending edge adjustment is handled in
     * onSelectionChanged, so the tracking callbacks stay empty.
     */
    private SeekBar.OnSeekBarChangeListener fuzzyListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            effectView.setEdgeSize(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * NONE means no mode has been chosen yet; onActivated then falls back to NORMAL.
     */
    private int mode = ProcessMode.NONE;
    /**
     * True only when the last handleTouch was a single-pointer touch that hit an object. It is
     * cleared at the start of every touch, so multi-finger gestures never enable panning or
     * scaling.
     */
    private boolean touchActive = false;
    /**
     * Last tapped background position, including the special entries 0 and 1 and positions above
     * 23 that change nothing else.
     */
    public int backgroundIndex = 0;

    public ProcessOpController(RecordActivity activity, BaseEffectView effectView) {
        super(activity, effectView);
        // Must run before any bound field is used below; it fills the @BindView fields from the
        // activity's views and wires the @OnClick methods.
        ButterKnife.bind(this, activity);
        bkgndGallery.setHasFixedSize(true);
        bkgndGallery.setAdapter(new BackgroundAdapter(new ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Stored before branching, so the index follows every tap even when no branch
                // below matches.
                backgroundIndex = position;
                // the first two entries are special, the rest select a square background
                if (0 == position) {
                    ProcessOpController.this.effectView.clearSquareBackground();
                } else if (1 == position) {
                    ProcessOpController.this.activity.pickImage(true);
                } else if (position <= 23) {
                    // Shifts by one past the picker entry: position 2 gives background 1, and
                    // position 23 gives background 22.
                    ProcessOpController.this.effectView.setSquareBackground(position - 1);
                }
            }
        }));


        fuzzySeekBar.setOnSeekBarChangeListener(fuzzyListener);
        // Starts hidden; it appears only when chosen as the current tool.
        ghostGallery.setVisibility(View.GONE);
        ghostGallery.setHasFixedSize(true);
        ghostGallery.setAdapter(new GhostAdapter(new ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Entry 0 removes the current overlay and opens an image picker under request code
                // 1005. Every other entry maps to a ghost resource.
                if (0 == position) {
                    RecordActivity recordActivity = ProcessOpController.this.activity;
                    recordActivity.removeOverlay();
                    recordActivity.startGalleryPicker("image/*", 1005);
                } else {
                    int resId = GhostAdapter.getGhostIcon(position);
                    BaseEffectView target = ProcessOpController.this.effectView;
                    // Without an editor the tap is silently ignored; the same guard protects every
                    // queued task in this class.
                    if (target.editor != null) {
                        target.queueTask(new SetGhostTask(target, resId));
                    }
                }
            }
        }));

        gifGhostGallery.setVisibility(View.GONE);
        gifGhostGallery.setHasFixedSize(true);
        gifGhostGallery.setAdapter(new AnimatedGhostAdapter(new ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Unlike the still gallery, this one has no special entry; every position maps to
                // a frame.
                int resId = AnimatedGhostAdapter.getGhostFrame(position);
                BaseEffectView target = ProcessOpController.this.effectView;
                if (target.editor != null) {
                    target.queueTask(new SetGifGhostTask(target, resId));
                }
            }
        }));
    }

    @Override
    public final int getModeId() {
        return ModeIds.PROCESS;
    }

    /**
     * Only a return to capture restores normal mode and a zero edge size. Moving on to another
     * controller keeps the current mode, so onActivated can restore it later.
     */
    @Override
    public final void onDeactivated(BaseController nextController) {
        activity.resetVideoControls();
        activity.showToolbar(null);
        if (nextController == activity.getOpController(ModeIds.CAPTURE)) {
            applyMode(ProcessMode.NORMAL);
            effectView.setEdgeSize(0);
        }
        menuHeader.setVisibility(View.GONE);
        menuFooter.setVisibility(View.GONE);
        bkgndGallery.setVisibility(View.GONE);
        if (effectView.editor != null) {
            // Detaches the editor's listener while this controller is inactive.
            effectView.editor.setListener(null);
        }
    }

    @Override
    public final void onActivated(BaseController prevController) {
        boolean normalModeVisible = true, processTypeVisible = false;
        BaseController captureController = activity.getOpController(ModeIds.CAPTURE);
        // Coming back from capture reapplies the edge size the seek bar still holds, then signals
        // the activity that video is ready.
        if (captureController == prevController) {
            effectView.setEdgeSize(fuzzySeekBar.getProgress());
            activity.onVideoReady();
        }

        // A square capture forces NORMAL and hides the normal/square buttons. Both branches below
        // then apply NORMAL, so square processing cannot be entered from a square capture.
        if (captureController.isSquareMode()) {
            normalModeVisible = false;
            mode = ProcessMode.NORMAL;
        }

        // Example: returning from export with mode SQUARE reapplies SQUARE, while arriving from
        // capture always starts in NORMAL.
        if (captureController != prevController && ProcessMode.NONE != mode) {
            applyMode(mode);
        } else {
            applyMode(ProcessMode.NORMAL);
        }

        // The parallel/serial buttons appear only for a source with more than one channel, and
        // their selection is synced from exportState.
        if (1 < MediaController.getInstance().videoSource.getChannelCount()) {
            processTypeVisible = true;
            updateProcessButtons(MediaController.getInstance().exportState);
        }

        if (!normalModeVisible && !processTypeVisible) {
            menuHeader.setVisibility(View.GONE);
        } else {
            menuHeader.setVisibility(View.VISIBLE);
            int visibility = normalModeVisible ? View.VISIBLE : View.GONE;
            btnNormal.setVisibility(visibility);
            btnSquare.setVisibility(visibility);
            visibility = processTypeVisible ? View.VISIBLE : View.GONE;
            btnParallel.setVisibility(visibility);
            btnSerialize.setVisibility(visibility);
            View gap = menuHeader.findViewById(R.id.spcProcessGap);
            // In this branch at least one group is visible, so equal flags mean both groups are
            // shown and need the gap between them.
            if (normalModeVisible != processTypeVisible) {
                gap.setVisibility(View.GONE);
            } else {
                gap.setVisibility(View.VISIBLE);
            }
        }

        // Video mode offers the audio picker instead of settings; photo mode does the reverse.
        if (BaseEffectView.isVideoMode()) {
            btnAudio.setVisibility(View.VISIBLE);
            btnSettings.setVisibility(View.GONE);
            if (effectView.hasAudio()) {
                activity.onAudioReady();
            }
        } else {
            btnAudio.setVisibility(View.GONE);
            btnSettings.setVisibility(View.VISIBLE);
        }
        btnFuzzy.setEnabled(effectView.canAdjustEdge());
        menuFooter.setVisibility(View.VISIBLE);
        activity.onVideoModeChanged();
        showAd();
    }

    @Override
    public final boolean isSquareMode() {
        return ProcessMode.SQUARE == mode;
    }

    @Override
    public final void onDrawFrame(BaseEffectView effectView) {
        effectView.prepare();
    }

    /**
     * Returns 8 while the reset tool is open (after closing it) or while the effect view is busy.
     * Returns 7 when a single finger lands on an object, and 0 otherwise.
     */
    @Override
    public final int handleTouch(MotionEvent e) {
        touchActive = false;
        if (btnReset.isSelected()) {
            activity.onVideoModeChanged();
            return 8;
        }
        if (effectView.isBusy()) {
            return 8;
        }
        if (1 == e.getPointerCount()) {
            touchActive = effectView.selectObjectAt(e.getX(), e.getY());
            if (touchActive) {
                return 7;
            }
        }
        return 0;
    }

    @Override
    public final void handleBack() {
        // Only the negative button runs the return to capture; any other choice leaves the state
        // untouched.
        DialogHelper.showConfirmDialog(activity, R.string.title_confirm, R.string.dialog_back_to_capture, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Zeroing the seek bar also fires fuzzyListener, so setEdgeSize(0) runs twice.
                    // ClearEffectTask is queued only with an editor, but ResetEffectTask always
                    // is. The switch to capture then triggers onDeactivated, which applies NORMAL.
                    fuzzySeekBar.setProgress(0);
                    effectView.setEdgeSize(0);
                    if (effectView.editor != null) {
                        effectView.queueTask(new ClearEffectTask(effectView));
                    }
                    effectView.queueTask(new ResetEffectTask(effectView));
                    effectView.reset(0);
                    activity.switchOpController(ModeIds.CAPTURE);
                }
            }
        });
    }

    /**
     * The previous tool is deselected before the new one is selected, so endEdgeAdjust always
     * precedes a later beginEdgeAdjust. Closing the ghost gallery also hides the animated gallery
     * shown beside it.
     */
    @Override
    public final void onSelectionChanged(View preTool, View curTool) {
        if (preTool == fuzzySeekBar) {
            btnFuzzy.setSelected(false);
            effectView.endEdgeAdjust();
        } else if (preTool == ghostGallery) {
            gifGhostGallery.setVisibility(View.GONE);
            btnGhost.setSelected(false);
        } else if (preTool == toolReset) {
            btnReset.setSelected(false);
        }

        if (curTool == fuzzySeekBar) {
            btnFuzzy.setSelected(true);
            effectView.beginEdgeAdjust();
        } else if (curTool == ghostGallery) {
            // The animated ghosts appear only in video mode.
            if (BaseEffectView.isVideoMode()) {
                gifGhostGallery.setVisibility(View.VISIBLE);
            }
            btnGhost.setSelected(true);
        } else if (curTool == toolReset) {
            btnReset.setSelected(true);
        }
    }

    @Override
    public final boolean handleScroll(float dx, float dy) {
        // The deltas are negated before panning. While an object is selected this returns true
        // even without an editor, so the gesture is consumed either way.
        if (touchActive) {
            if (effectView.editor != null) {
                effectView.queueTask(new PanTask(effectView, -dx, -dy));
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleScale(float factor) {
        if (touchActive) {
            if (effectView.editor != null) {
                effectView.queueTask(new ScaleTask(effectView, factor));
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleZoom(float dy) {
        // The vertical zoom delta is negated and queued as a ScrollTask on the selected object.
        if (touchActive) {
            if (effectView.editor != null) {
                effectView.queueTask(new ScrollTask(effectView, -dy));
            }
            return true;
        }
        return false;
    }

    @OnClick(R.id.btnProcessBack)
    void onClickBack() {
        handleBack();
    }

    @OnClick(R.id.btnSwitchNormalMode)
    void onClickNormalMode() {
        // The selected check makes a tap on the active mode a no-op instead of reapplying it.
        if (!btnNormal.isSelected()) {
            applyMode(ProcessMode.NORMAL);
        }
    }

    @OnClick(R.id.btnSwitchSquareMode)
    void onClickSquareMode() {
        if (!btnSquare.isSelected()) {
            applyMode(ProcessMode.SQUARE);
        }
    }

    @OnClick(R.id.btnSwitchParallel)
    void onClickParallel() {
        if (!btnParallel.isSelected()) {
            changeProcessType(0);
        }
    }

    @OnClick(R.id.btnSwitchSerialize)
    void onClickSerialize() {
        if (!btnSerialize.isSelected()) {
            changeProcessType(1);
        }
    }

    /**
     * Acts as a toggle: tapping the open tool closes it through onVideoModeChanged, otherwise it
     * becomes the current tool. The ghost and reset buttons follow the same pattern.
     */
    @OnClick(R.id.btnFuzzy)
    void onClickFuzzy() {
        if (btnFuzzy.isSelected()) {
            activity.onVideoModeChanged();
        } else {
            activity.showToolbar(fuzzySeekBar);
        }
    }

    @OnClick(R.id.btnGhost)
    void onClickGhost() {
        if (btnGhost.isSelected()) {
            activity.onVideoModeChanged();
        } else {
            activity.showToolbar(ghostGallery);
        }
    }

    @OnClick(R.id.btnReset)
    void onClickReset() {
        if (btnReset.isSelected()) {
            activity.onVideoModeChanged();
        } else {
            activity.showToolbar(toolReset);
        }
    }

    @OnClick(R.id.popup_reset_all)
    void onClickResetAll() {
        activity.onVideoModeChanged();
        effectView.reset(0);
    }

    @OnClick(R.id.popup_reset_layout)
    void onClickResetLayout() {
        activity.onVideoModeChanged();
        effectView.reset(1);
    }

    @OnClick(R.id.popup_reset_curr_object)
    void onClickResetCurrObject() {
        activity.onVideoModeChanged();
        // The reset code depends on whether the last touch selected an object: 3 if it did, 4 if
        // not.
        if (touchActive) {
            effectView.reset(3);
        } else {
            effectView.reset(4);
        }
    }

    @OnClick(R.id.btnAudio)
    void onClickAudio() {
        // Opens an audio picker under request code 1000; the activity receives the result.
        activity.startGalleryPicker("audio/*", 1000);
    }

    @OnClick(R.id.btnProcSettings)
    void onClickSettings() {
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    @OnClick(R.id.btnProcessNext)
    void onClickNext() {
        activity.switchOpController(ModeIds.EXPORT);
    }

    /**
     * Stores the mode before updating the buttons. The activity is given
     * effectView.isSquareProcess() rather than isSquare, so it follows whatever the view actually
     * accepted. The background gallery shows only in square mode.
     */
    private void applyMode(int mode) {
        this.mode = mode;
        final boolean isSquare = ProcessMode.SQUARE == this.mode;
        btnSquare.setSelected(isSquare);
        btnNormal.setSelected(!isSquare);
        effectView.setSquareProcess(isSquare);
        activity.setSquareMode(effectView.isSquareProcess());
        activity.setViewVisibleAnimated(bkgndGallery, isSquare);
    }

    private void changeProcessType(int processType) {
        // Choosing the type already in effect does nothing. Otherwise exportState is set before
        // both tasks are posted, e.g. tapping Serialize while it is 0 sets it to 1 and posts both
        // mode-change tasks with 1.
        if (MediaController.getInstance().exportState != processType) {
            activity.resetVideoControls();
            MediaController controller = MediaController.getInstance();
            controller.exportState = processType;
            controller.videoDecoder.post(new ModeChangeTask(controller, processType));
            controller.audioDecoder.post(new AudioModeChangeTask(controller, processType));
            updateProcessButtons(processType);
        }
    }

    private void updateProcessButtons(int processType) {
        // Any nonzero type counts as serial; only 0 selects parallel.
        final boolean isSerial = 0 != processType;
        btnParallel.setSelected(!isSerial);
        btnSerialize.setSelected(isSerial);
    }

    @Override
    final void showAd() {
        // In video mode show is called with 4 and a Runnable that calls show again with 6; photo
        // mode makes only the single call with 4 and false.
        if (BaseEffectView.isVideoMode()) {
            AdHelper.getInstance().show(activity, 4, true, new Runnable() {
                @Override
                public void run() {
                    AdHelper.getInstance().show(activity, 6, true, null);
                }
            });
        } else {
            AdHelper.getInstance().show(activity, 4, false, null);
        }
    }
}
