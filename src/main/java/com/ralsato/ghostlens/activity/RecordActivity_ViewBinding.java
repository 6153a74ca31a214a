/*
 * Binds RecordActivity's views in the same ButterKnife style. Each required view is found in
 * source and assigned to a field. The play, pause, audio delete and ghost loop views get debounced
 * click listeners, while bkgAudio gets a plain touch listener. Views that carry listeners are also
 * held here so unbind can clear them. unbind nulls every activity field it set, removes each
 * listener and throws IllegalStateException on a second call.
 */
package com.ralsato.ghostlens.activity;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.splitlens.R;

public class RecordActivity_ViewBinding implements Unbinder {
    private RecordActivity target;
    private View deleteButton;
    private View swtGhostLoopView;
    private View bkgAudioView;
    private View playButton;
    private View pauseButton;

    /**
     * The lint suppression covers the touch listener set on bkgAudio without a matching
     * performClick.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    public RecordActivity_ViewBinding(RecordActivity target, View source) {
        this.target = target;
        target.cameraSurface = Utils.findRequiredViewAsType(source, R.id.cameraSurface, "field 'cameraSurface'", CameraSurface.class);
        target.mainView = Utils.findRequiredViewAsType(source, R.id.mainView, "field 'mainView'", RelativeLayout.class);
        target.blendAlpha = Utils.findRequiredViewAsType(source, R.id.blendAlphaSeekBar, "field 'blendAlpha'", SeekBar.class);
        target.toolVideo = Utils.findRequiredView(source, R.id.toolVideo, "field 'toolVideo'");
        // Play and pause go into fields of type View, so no cast is needed. The same view is kept
        // in playButton for unbind.
        View view = Utils.findRequiredView(source, R.id.btnVideoPlay, "field 'btnVideoPlay' and method 'onClickVideoPlay'");
        target.btnVideoPlay = view;
        this.playButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickVideoPlay();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnVideoPause, "field 'btnVideoPause' and method 'onClickVideoPause'");
        target.btnVideoPause = view;
        this.pauseButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickVideoPause();
            }
        });
        target.skbVideoPosition = Utils.findRequiredViewAsType(source, R.id.skbVideoPosition, "field 'skbVideoPosition'", SeekBar.class);
        target.txtVideoTime = Utils.findRequiredViewAsType(source, R.id.txtVideoTime, "field 'txtVideoTime'", TextView.class);
        target.toolAudio = Utils.findRequiredView(source, R.id.toolAudio, "field 'toolAudio'");
        view = Utils.findRequiredView(source, R.id.btnAudioDelete, "field 'btnAudioDelete' and method 'onClickAudioDelete'");
        target.btnAudioDelete = view;
        this.deleteButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickAudioDelete();
            }
        });
        target.toolGhost = Utils.findRequiredView(source, R.id.toolGhost, "field 'toolGhost'");
        target.toolGifGhost = Utils.findRequiredView(source, R.id.toolGifGhost, "field 'toolGifGhost'");
        // castView checks that the view is a Switch and fails with a message naming swtGhostLoop
        // otherwise. The click itself goes to onClickGhostLoop.
        view = Utils.findRequiredView(source, R.id.swtGhostLoop, "field 'swtGhostLoop' and method 'onClickGhostLoop'");
        target.swtGhostLoop = Utils.castView(view, R.id.swtGhostLoop, "field 'swtGhostLoop'", Switch.class);
        this.swtGhostLoopView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickGhostLoop();
            }
        });
        target.skbGhostSpeed = Utils.findRequiredViewAsType(source, R.id.skbGhostSpeed, "field 'skbGhostSpeed'", SeekBar.class);
        target.skbGhostPosition = Utils.findRequiredViewAsType(source, R.id.skbGhostPosition, "field 'skbGhostPosition'", SeekBar.class);
        target.rlAudioProgress = Utils.findRequiredViewAsType(source, R.id.rlAudioProgress, "field 'rlAudioProgress'", RelativeLayout.class);
        target.prgAudio = Utils.findRequiredViewAsType(source, R.id.prgAudioPosition, "field 'prgAudio'", ProgressBar.class);
        // bkgAudio has no field on the activity. It is kept here only so unbind can clear its
        // touch listener.
        view = Utils.findRequiredView(source, R.id.bkgAudio, "method 'onTouchBkgAudio'");
        this.bkgAudioView = view;
        // Unlike the click bindings, this one is not debounced. Every touch event goes to
        // onTouchBkgAudio, and its return value decides whether the event is consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View p0, MotionEvent p1) {
                return target.onTouchBkgAudio(p0, p1);
            }
        });
    }

    @Override
    public void unbind() {
        RecordActivity target = this.target;
        // target is cleared before any other work, which marks the binding as used, so a repeat
        // call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled here, seventeen in all, so the activity no
        // longer refers to its views.
        target.cameraSurface = null;
        target.mainView = null;
        target.blendAlpha = null;
        target.toolVideo = null;
        target.btnVideoPlay = null;
        target.btnVideoPause = null;
        target.skbVideoPosition = null;
        target.txtVideoTime = null;
        target.toolAudio = null;
        target.btnAudioDelete = null;
        target.toolGhost = null;
        target.toolGifGhost = null;
        target.swtGhostLoop = null;
        target.skbGhostSpeed = null;
        target.skbGhostPosition = null;
        target.rlAudioProgress = null;
        target.prgAudio = null;

        // The views may outlive the activity, so their listeners must not keep it reachable.
        playButton.setOnClickListener(null);
        playButton = null;
        pauseButton.setOnClickListener(null);
        pauseButton = null;
        deleteButton.setOnClickListener(null);
        deleteButton = null;
        swtGhostLoopView.setOnClickListener(null);
        swtGhostLoopView = null;
        // bkgAudio was given a touch listener rather than a click listener, so the touch listener
        // is the one removed.
        bkgAudioView.setOnTouchListener(null);
        bkgAudioView = null;
    }
}
