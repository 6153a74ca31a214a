/*
 * Binds MainActivity's views the way ButterKnife's generated bindings do. The constructor finds
 * each required view in source, stores it in the activity's fields and attaches debounced click
 * listeners that call the activity's @OnClick methods. Views that carry listeners are kept in
 * private fields so unbind can detach them. unbind clears the activity fields and the listeners,
 * and it throws if called a second time.
 */
package com.ralsato.ghostlens.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.splitlens.R;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;
    private View unlockPremiumView;
    private View helpView;
    private View settingView;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;
        target.rvFrameTypes = Utils.findRequiredViewAsType(source, R.id.rvFrameTypes, "field 'rvFrameTypes'", RecyclerView.class);
        // btnUnlockPremium is both a field and a click target, so it is found once, cast to
        // ImageView for the field and reused for the listener.
        View view = Utils.findRequiredView(source, R.id.btnUnlockPremium, "field 'btnUnlockPremium' and method 'onClickUnlockPremium'");
        target.btnUnlockPremium = Utils.castView(view, R.id.btnUnlockPremium, "field 'btnUnlockPremium'", ImageView.class);
        this.unlockPremiumView = view;
        // DebouncingOnClickListener ignores a tap that arrives right after another, so a fast
        // double tap calls onClickUnlockPremium once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickUnlockPremium();
            }
        });
        target.radioLayout = Utils.findRequiredViewAsType(source, R.id.radioLayout, "field 'radioLayout'", RadioGroup.class);
        target.cameraSurface = Utils.findRequiredViewAsType(source, R.id.cameraSurface, "field 'cameraSurface'", CameraSurface.class);
        view = Utils.findRequiredView(source, R.id.imgHelp, "method 'onClickHelp'");
        this.helpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickHelp();
            }
        });
        view = Utils.findRequiredView(source, R.id.imgSetting, "method 'onClickSettings'");
        this.settingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onClickSettings();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // target is nulled just below, so a second call to unbind reaches this throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvFrameTypes = null;
        target.btnUnlockPremium = null;
        target.radioLayout = null;
        target.cameraSurface = null;

        // Removing the listeners drops the anonymous classes that hold the activity.
        unlockPremiumView.setOnClickListener(null);
        unlockPremiumView = null;
        helpView.setOnClickListener(null);
        helpView = null;
        settingView.setOnClickListener(null);
        settingView = null;
    }
}
