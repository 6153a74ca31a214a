/*
 * Connects the controller's bound fields and click handlers to views found by id under a root
 * view, and undoes that in unbind. The constructor assigns each field. For each clickable id it
 * installs a DebouncingOnClickListener that calls the matching handler, and keeps the view in its
 * own field so unbind can remove the listener later. unbind works once: it nulls target first, so
 * a second call throws.
 */
package com.ralsato.ghostlens.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.splitlens.R;

public class RecordOpController_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null means the bindings are already cleared.
     */
    private RecordOpController target;

    /**
     * Every view with a listener is kept here, separate from the target's fields. btnHome,
     * btnLoadImage, btnLoadVideo and btnRecSettings have handlers but no field, and unbind still
     * needs each one to detach its listener.
     */
    private View viewTimer;
    private View viewSnap;
    private View viewRecord;
    private View viewStop;
    private View viewFlashToggle;
    private View viewTorchToggle;
    private View viewCameraToggle;
    private View viewSquareToggle;
    private View viewTicker;
    private View viewHome;
    private View viewLoadImage;
    private View viewLoadVideo;
    private View viewRecSettings;

    public RecordOpController_ViewBinding(final RecordOpController target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws IllegalStateException naming the given description when
        // the id is absent or the view has the wrong type, so a layout missing any of these fails
        // here rather than later in the controller.
        target.menuHeader = Utils.findRequiredViewAsType(source, R.id.header_capture, "field \'menuHeader\'", ViewGroup.class);
        target.menuFooter = Utils.findRequiredViewAsType(source, R.id.footer_capture, "field \'menuFooter\'", ViewGroup.class);
        target.timerGallery = Utils.findRequiredViewAsType(source, R.id.llTimerGallery, "field \'timerGallery\'", RecyclerView.class);
        // A view that is both a field and a click target is looked up once and used for both; the
        // description names the field and the method so a missing id reports what needed it.
        view = Utils.findRequiredView(source, R.id.btnTimer, "field \'btnTimer\' and method \'onClickTimer\'");
        target.btnTimer = view;
        viewTimer = view;
        // DebouncingOnClickListener is ButterKnife's listener that ignores further clicks on any
        // debounced view until it re-enables itself on the next main-loop pass, so rapid double
        // taps reach the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickTimer();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSnap, "field \'btnSnap\' and method \'onClickSnap\'");
        target.btnSnap = view;
        viewSnap = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSnap();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRecord, "field \'btnRecord\' and method \'onClickRecord\'");
        target.btnRecord = view;
        viewRecord = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickRecord();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnStop, "field \'btnStop\' and method \'onClickStop\'");
        target.btnStop = view;
        viewStop = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickStop();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnFlashToggle, "field \'btnFlashToggle\' and method \'onClickFlashToggle\'");
        // castView checks that the found view is an ImageButton before it is stored in the field;
        // the listener goes on the same view.
        target.btnFlashToggle = Utils.castView(view, R.id.btnFlashToggle, "field \'btnFlashToggle\'", ImageButton.class);
        viewFlashToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The flash and torch handlers receive the clicked view and flip that view's
                // selected state themselves.
                target.onClickFlashToggle(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnTorchToggle, "field \'btnTorchToggle\' and method \'onClickTorchToggle\'");
        target.btnTorchToggle = Utils.castView(view, R.id.btnTorchToggle, "field \'btnTorchToggle\'", ImageButton.class);
        viewTorchToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickTorchToggle(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnCameraToggle, "field \'btnCameraToggle\' and method \'onClickCameraToggle\'");
        target.btnCameraToggle = Utils.castView(view, R.id.btnCameraToggle, "field \'btnCameraToggle\'", ImageButton.class);
        viewCameraToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCameraToggle();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSquareToggle, "field \'btnSquareToggle\' and method \'onClickSquareToggle\'");
        target.btnSquareToggle = Utils.castView(view, R.id.btnSquareToggle, "field \'btnSquareToggle\'", ImageButton.class);
        viewSquareToggle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSquareToggle();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvTicker, "field \'tvTicker\' and method \'onClickTicker\'");
        target.tvTicker = Utils.castView(view, R.id.tvTicker, "field \'tvTicker\'", TextView.class);
        viewTicker = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickTicker();
            }
        });
        // headerRecordTime has no click handler, so only its field is bound.
        target.headerRecordTime = Utils.findRequiredViewAsType(source, R.id.header_record_time, "field \'headerRecordTime\'", ViewGroup.class);

        // btnHome has a handler but no field; only the listener's view is stored.
        view = Utils.findRequiredView(source, R.id.btnHome, "method \'onClickHome\'");
        viewHome = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickHome();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnLoadImage, "method \'onClickLoadImage\'");
        viewLoadImage = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickLoadImage();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnLoadVideo, "method \'onClickLoadVideo\'");
        viewLoadVideo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickLoadVideo();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRecSettings, "method \'onClickSettings\'");
        viewRecSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSettings();
            }
        });
    }

    @Override
    public void unbind() {
        RecordOpController target = this.target;
        // A second unbind throws here instead of touching views again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the controller's view fields are null, so any of its methods that reads one
        // would throw a NullPointerException.
        target.menuHeader = null;
        target.menuFooter = null;
        target.timerGallery = null;
        target.btnTimer = null;
        target.btnSnap = null;
        target.btnRecord = null;
        target.btnStop = null;
        target.btnFlashToggle = null;
        target.btnTorchToggle = null;
        target.btnCameraToggle = null;
        target.btnSquareToggle = null;
        target.tvTicker = null;
        target.headerRecordTime = null;

        // Each stored view's listener is cleared, so the view no longer reaches the controller
        // through the listener's captured target.
        viewTimer.setOnClickListener(null);
        viewTimer = null;
        viewSnap.setOnClickListener(null);
        viewSnap = null;
        viewRecord.setOnClickListener(null);
        viewRecord = null;
        viewStop.setOnClickListener(null);
        viewStop = null;
        viewFlashToggle.setOnClickListener(null);
        viewFlashToggle = null;
        viewTorchToggle.setOnClickListener(null);
        viewTorchToggle = null;
        viewCameraToggle.setOnClickListener(null);
        viewCameraToggle = null;
        viewSquareToggle.setOnClickListener(null);
        viewSquareToggle = null;
        viewTicker.setOnClickListener(null);
        viewTicker = null;
        viewHome.setOnClickListener(null);
        viewHome = null;
        viewLoadImage.setOnClickListener(null);
        viewLoadImage = null;
        viewLoadVideo.setOnClickListener(null);
        viewLoadVideo = null;
        viewRecSettings.setOnClickListener(null);
        viewRecSettings = null;
    }
}
