package com.ralsato.ghostlens.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.util.PremiumGate;
import com.ralsato.splitlens.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void explore() throws Exception {
        Host.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        Host.idle(a);
        System.out.println("PREFS " + PreferenceManager.getDefaultSharedPreferences(a).getAll());
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getShownDialogs());
        System.out.println("TEXTS " + Host.texts(a));
        RecyclerView rv = a.findViewById(R.id.rvFrameTypes);
        System.out.println("count " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        rv.getChildAt(2).performClick();
        Host.idle(a);
        System.out.println("gate active " + PremiumGate.getInstance().active + " started " + shadowOf(a).getNextStartedActivity());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " showing " + d.isShowing() + " TEXTS " + Host.texts(a));
        d.findViewById(R.id.dialog_button_secondButtonControl).performClick();
        Host.idle(a);
        System.out.println("after rate: started " + shadowOf(a).getNextStartedActivity() + " showing " + d.isShowing() + " gate " + PremiumGate.getInstance().unlocked + " pending " + BillingActivity.restorePending);
        System.out.println("PREFS " + PreferenceManager.getDefaultSharedPreferences(a).getAll());
        controller.pause().resume();
        Host.idle(a);
        System.out.println("TEXTS " + Host.texts(a));
        rv.getChildAt(0).performClick();
        System.out.println("started " + shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.btnPhotoLayout).performClick();
        Host.idle(a);
        System.out.println("photo count " + rv.getAdapter().getItemCount() + " TEXTS " + Host.texts(a));
        rv.getChildAt(1).performClick();
        System.out.println("started " + shadowOf(a).getNextStartedActivity().getExtras());
        a.onBackPressed();
        Host.idle(a);
        System.out.println("BACK TEXTS " + Host.texts(a) + " " + ShadowDialog.getLatestDialog());
    }
}
