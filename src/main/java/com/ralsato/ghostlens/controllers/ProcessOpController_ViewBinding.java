/*
 * Connects ProcessOpController to its layout. The constructor looks up each view by id, stores it
 * in the controller's package-private fields, and attaches debounced click listeners that call the
 * controller's handler methods. It also keeps its own reference to every view that received a
 * listener, so unbind can detach each one after clearing the controller's fields.
 * Utils.findRequiredView throws when an id is absent, so a missing view fails at construction
 * rather than at first use.
 */
package com.ralsato.ghostlens.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.splitlens.R;

public class ProcessOpController_ViewBinding implements Unbinder {
    /**
     * Held only until unbind, which nulls it before clearing the controller's fields.
     */
    private ProcessOpController target;

    /**
     * These fourteen fields exist only so unbind can remove the click listeners set in the
     * constructor; they are never read otherwise.
     */
    private View viewAudio;
    private View viewFuzzy;
    private View viewGhost;
    private View viewNormal;
    private View viewSquare;
    private View viewParallel;
    private View viewSerialize;
    private View viewReset;
    private View viewSettings;
    private View viewBack;
    private View viewResetAll;
    private View viewResetLayout;
    private View viewResetCurrObject;
    private View viewNext;

    /**
     * target is final so the anonymous listeners below can capture it; each one holds the
     * controller until unbind removes it.
     */
    public ProcessOpController_ViewBinding(final ProcessOpController target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType also casts the view; the quoted text names the field in the
        // exception thrown when the view is missing or of the wrong type.
        target.menuHeader = Utils.findRequiredViewAsType(source, R.id.header_process, "field 'menuHeader'", LinearLayout.class);
        target.menuFooter = Utils.findRequiredViewAsType(source, R.id.footer_process, "field 'menuFooter'", LinearLayout.class);
        target.fuzzySeekBar = Utils.findRequiredViewAsType(source, R.id.fuzzySeekBar, "field 'fuzzySeekBar'", SeekBar.class);
        // The description names both the field and the click method, because this one view serves
        // both bindings.
        view = Utils.findRequiredView(source, R.id.btnAudio, "field 'btnAudio' and method 'onClickAudio'");
        target.btnAudio = view;
        viewAudio = view;
        // DebouncingOnClickListener suppresses clicks that arrive before it re-enables itself, so
        // a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickAudio();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnFuzzy, "field 'btnFuzzy' and method 'onClickFuzzy'");
        target.btnFuzzy = view;
        viewFuzzy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickFuzzy();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnGhost, "field 'btnGhost' and method 'onClickGhost'");
        target.btnGhost = view;
        viewGhost = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickGhost();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSwitchNormalMode, "field 'btnNormal' and method 'onClickNormalMode'");
        target.btnNormal = view;
        viewNormal = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickNormalMode();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSwitchSquareMode, "field 'btnSquare' and method 'onClickSquareMode'");
        target.btnSquare = view;
        viewSquare = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSquareMode();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSwitchParallel, "field 'btnParallel' and method 'onClickParallel'");
        target.btnParallel = view;
        viewParallel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickParallel();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSwitchSerialize, "field 'btnSerialize' and method 'onClickSerialize'");
        target.btnSerialize = view;
        viewSerialize = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSerialize();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnReset, "field 'btnReset' and method 'onClickReset'");
        target.btnReset = view;
        viewReset = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickReset();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnProcSettings, "field 'btnSettings' and method 'onClickSettings'");
        target.btnSettings = view;
        viewSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSettings();
            }
        });
        // The galleries and reset panel are only stored, never given click listeners, so they have
        // no tracking field here.
        target.ghostGallery = Utils.findRequiredViewAsType(source, R.id.llGhostGallery, "field 'ghostGallery'", RecyclerView.class);
        target.gifGhostGallery = Utils.findRequiredViewAsType(source, R.id.llGifGhostGallery, "field 'gifGhostGallery'", RecyclerView.class);
        target.bkgndGallery = Utils.findRequiredViewAsType(source, R.id.llBackgroundGallery, "field 'bkgndGallery'", RecyclerView.class);
        target.toolReset = Utils.findRequiredViewAsType(source, R.id.toolReset, "field 'toolReset'", ViewGroup.class);
        // The views from here on are bound only for clicks; the controller has no field for them,
        // so this class keeps the only reference.
        view = Utils.findRequiredView(source, R.id.btnProcessBack, "method 'onClickBack'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.popup_reset_all, "method 'onClickResetAll'");
        viewResetAll = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickResetAll();
            }
        });
        view = Utils.findRequiredView(source, R.id.popup_reset_layout, "method 'onClickResetLayout'");
        viewResetLayout = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickResetLayout();
            }
        });
        view = Utils.findRequiredView(source, R.id.popup_reset_curr_object, "method 'onClickResetCurrObject'");
        viewResetCurrObject = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickResetCurrObject();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnProcessNext, "method 'onClickNext'");
        viewNext = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickNext();
            }
        });
    }

    /**
     * Clears the controller's fields first, then the listeners. Afterwards every bound field on
     * the controller is null, so any controller method that touches a view would fail.
     */
    @Override
    public void unbind() {
        ProcessOpController target = this.target;
        this.target = null;
        target.menuHeader = null;
        target.menuFooter = null;
        target.fuzzySeekBar = null;
        target.btnAudio = null;
        target.btnFuzzy = null;
        target.btnGhost = null;
        target.btnNormal = null;
        target.btnSquare = null;
        target.btnParallel = null;
        target.btnSerialize = null;
        target.btnReset = null;
        target.btnSettings = null;
        target.ghostGallery = null;
        target.gifGhostGallery = null;
        target.bkgndGallery = null;
        target.toolReset = null;
        // Removing each listener stops the view from keeping the controller reachable through the
        // listener's captured target.
        viewAudio.setOnClickListener(null);
        viewAudio = null;
        viewFuzzy.setOnClickListener(null);
        viewFuzzy = null;
        viewGhost.setOnClickListener(null);
        viewGhost = null;
        viewNormal.setOnClickListener(null);
        viewNormal = null;
        viewSquare.setOnClickListener(null);
        viewSquare = null;
        viewParallel.setOnClickListener(null);
        viewParallel = null;
        viewSerialize.setOnClickListener(null);
        viewSerialize = null;
        viewReset.setOnClickListener(null);
        viewReset = null;
        viewSettings.setOnClickListener(null);
        viewSettings = null;
        viewBack.setOnClickListener(null);
        viewBack = null;
        viewResetAll.setOnClickListener(null);
        viewResetAll = null;
        viewResetLayout.setOnClickListener(null);
        viewResetLayout = null;
        viewResetCurrObject.setOnClickListener(null);
        viewResetCurrObject = null;
        viewNext.setOnClickListener(null);
        viewNext = null;
    }
}
