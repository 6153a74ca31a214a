/*
 * Hosts the main screen: a camera preview, a video/photo layout radio group and a list of frame
 * types, plus help, settings and premium buttons bound through ButterKnife. onCreate restores the
 * chosen layout, wires the FrameAdapter and its click listener and asks for permissions. If
 * PurchaseManager reports that a purchase is needed, it also creates the ad objects that the flag
 * bits allow. Permission results feed onPermissionGranted, which stores camera hardware details in
 * AppSettings or prepares storage. onResume resumes the camera, starts billing, handles a pending
 * restore and otherwise updates the launch counters behind the rate prompt. A tap on a frame
 * either opens the record screen or, for premium frames, goes through an unlock path.
 */
package com.ralsato.ghostlens.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.adapter.FrameAdapter;
import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.controllers.CameraConfigHelper;
import com.ralsato.ghostlens.media.CodecConfig;
import com.ralsato.ghostlens.util.ActivityLauncher;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.DebugLog;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.ghostlens.util.PermissionHelper;
import com.ralsato.ghostlens.util.PremiumGate;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.util.TutorialFirstOptionListener;
import com.ralsato.ghostlens.util.TutorialSecondOptionListener;
import com.ralsato.ghostlens.util.TutorialThirdOptionListener;
import com.ralsato.ghostlens.widget.ButtonDialog;
import com.ralsato.ghostlens.widget.UnlockDialog;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.splitlens.R;
import com.google.android.gms.ads.h;
import com.google.android.gms.internal.bou;

public class MainActivity extends BillingActivity implements FrameAdapter.OnFrameClickListener, PermissionHelper.PermissionCallback, com.google.android.gms.ads.reward.c {
    @BindView(R.id.btnUnlockPremium)
    ImageView btnUnlockPremium;
    @BindView(R.id.cameraSurface)
    CameraSurface cameraSurface;
    @BindView(R.id.radioLayout)
    RadioGroup radioLayout;
    @BindView(R.id.rvFrameTypes)
    RecyclerView rvFrameTypes;
    /**
     * Null until onCreate builds it. The radio listener and onPurchaseStateChanged both check for
     * null before using it.
     */
    private FrameAdapter frameAdapter = null;
    /**
     * Stays null unless onCreate's purchase check and bit 2 of the flags create it. Callers test
     * for null before use.
     */
    private h interstitialAd = null;
    /**
     * Stays null unless onCreate's purchase check and bit 8 of the flags create it. Callers test
     * for null before use.
     */
    private com.google.android.gms.ads.reward.b rewardedAd = null;
    /**
     * Set true in a(reward). The next premium frame tap consumes it and opens the record screen
     * without the unlock flow. While it is true, onResume skips launch counting.
     */
    private boolean rewardPending = false;

    @OnClick(R.id.imgHelp)
    void onClickHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @OnClick(R.id.imgSetting)
    void onClickSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    @OnClick(R.id.btnUnlockPremium)
    void onClickUnlockPremium() {
        showPurchaseDialog();
    }

    /**
     * Does nothing without an instance. Any exception from the call is sent to Crashlytics and
     * swallowed, so a failure here never reaches the caller.
     */
    final void loadInterstitialAd() {
        if (this.interstitialAd != null) {
            try {
                this.interstitialAd.a(new com.google.android.gms.ads.c.a().a());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Visibility 8 is View.GONE and 0 is View.VISIBLE. The button shows when PurchaseManager
     * reports no ads-free purchase.
     */
    private void updatePremiumButton() {
        if ("inapp".equals("paid")) {
            this.btnUnlockPremium.setVisibility(8);
        } else if (PurchaseManager.getInstance().hasAdsFree()) {
            this.btnUnlockPremium.setVisibility(8);
        } else {
            this.btnUnlockPremium.setVisibility(0);
        }
    }

    /**
     * Does nothing when onCreate created no rewarded instance, or when that instance's a() returns
     * true.
     */
    private void loadRewardedAd() {
        if (this.rewardedAd != null && !this.rewardedAd.a()) {
            this.rewardedAd.a("YOUR_REWARDED_AD_UNIT_ID", new com.google.android.gms.ads.c.a().a());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults to the video layout. A saved state replaces it with the radio id that
        // onSaveInstanceState stored under LayoutType.
        int layoutType = R.id.btnVideoLayout;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        if (savedInstanceState != null) {
            layoutType = savedInstanceState.getInt("LayoutType", R.id.btnVideoLayout);
        }
        // The check is applied before the listener is attached, so restoring the choice does not
        // trigger a refresh.
        this.radioLayout.check(layoutType);
        this.radioLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (MainActivity.this.frameAdapter != null) {
                    FrameAdapter adapter = MainActivity.this.frameAdapter;
                    boolean isVideoLayout = R.id.btnVideoLayout == checkedId;
                    // adapter.videoLayout mirrors "video layout checked", and refresh runs only when
                    // that value changes.
                    if (isVideoLayout != adapter.videoLayout) {
                        adapter.videoLayout = isVideoLayout;
                        adapter.refresh();
                    }
                }
            }
        });
        this.rvFrameTypes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.rvFrameTypes.setHasFixedSize(true);
        // The adapter starts with the same video flag as the radio group. That is why the listener
        // can compare against adapter.videoLayout to detect a real change.
        this.frameAdapter = new FrameAdapter(this, layoutType == R.id.btnVideoLayout);
        this.frameAdapter.listener = this;
        this.rvFrameTypes.setAdapter(this.frameAdapter);
        // The activity passes itself as PermissionCallback, so granted permissions arrive in
        // onPermissionGranted.
        PermissionHelper.requestPermissions(this, this);
        updatePremiumButton();
        final AppSettings appSettings = new AppSettings();
        // showVideoTutorialKey defaults to true, so the dialog appears on each launch until
        // something stores false. The second and third button listeners share this AppSettings
        // instance.
        if (appSettings.getBoolean(AppSettings.showVideoTutorialKey, true)) {
            new ButtonDialog(this).setTitleText(getString(R.string.dialog_video_tutorial_title)).setMessage(getString(R.string.dialog_video_tutorial_subtitle)).setFirstButton(getString(R.string.dialog_video_tutorial_option_first), new TutorialFirstOptionListener(this)).setSecondButton(getString(R.string.dialog_video_tutorial_option_second), new TutorialSecondOptionListener(appSettings)).setThirdButton(getString(R.string.dialog_video_tutorial_option_third), new TutorialThirdOptionListener(appSettings)).show();
        }
        if (PurchaseManager.getInstance().needsPurchase()) {
            boolean adEnabled;
            // Bit 2 of the purchase flags enables the interstitial, and bit 8 below enables the
            // rewarded ad. adEnabled is reused for both tests.
            if (0 != (PurchaseManager.getInstance().flags & 2)) {
                adEnabled = true;
            } else {
                adEnabled = false;
            }
            if (adEnabled) {
                this.interstitialAd = new h(this);
                this.interstitialAd.a("YOUR_INTERSTITIAL_AD_UNIT_ID");
                // The anonymous listener's a() calls loadInterstitialAd again and resumes the
                // camera preview.
                this.interstitialAd.a(new com.google.android.gms.ads.a() {
                    @Override
                    public final void a() {
                        MainActivity.this.loadInterstitialAd();
                        MainActivity.this.cameraSurface.onResumeCamera();
                    }
                });
            }
            if (0 == (PurchaseManager.getInstance().flags & 8)) {
                adEnabled = false;
            } else {
                adEnabled = true;
            }
            if (adEnabled) {
                this.rewardedAd = bou.a().a(this);
                // The activity registers itself as the reward listener. Its a(reward) sets
                // rewardPending and its n() calls loadRewardedAd.
                this.rewardedAd.a((com.google.android.gms.ads.reward.c) this);
            }
            // Both calls check their field for null, so an ad object whose flag bit was clear is
            // simply skipped.
            loadInterstitialAd();
            loadRewardedAd();
        }
    }

    @Override
    public void onDestroy() {
        if (this.rewardedAd != null) {
            this.rewardedAd.c(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The preview is paused before super.onPause. It is resumed in onResume and again when the
        // camera permission is granted.
        this.cameraSurface.onPauseCamera();
        if (this.rewardedAd != null) {
            this.rewardedAd.a((Context) this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled. The first denied permission shows an alert whose
        // button finishes the activity. The loop stops there, so later permissions in the same
        // result are not processed.
        switch (requestCode) {
            case 100:
                for (int i = 0; i < permissions.length; i++) {
                    // grantResults is indexed in parallel with permissions. Example: [CAMERA,
                    // RECORD_AUDIO] with [granted, denied] sets up and resumes the camera, then
                    // shows the alert for the audio denial.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                        if (Manifest.permission.CAMERA.equals(permissions[i])) {
                            this.cameraSurface.onResumeCamera();
                        }
                    } else {
                        DialogHelper.showAlertDialog(this, R.string.title_alert, R.string.msg_err_no_permission, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        });
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        if (this.rewardedAd != null) {
            this.rewardedAd.b(this);
        }
        super.onResume();
        this.cameraSurface.onResumeCamera();
        initBilling();
        // When interstitialAd exists and its a.a() returns true, bit 0x10000 of the purchase flags
        // is tested and cleared before interstitialAd.a() runs. One set bit therefore leads to
        // exactly one call.
        if (this.interstitialAd == null || !this.interstitialAd.a.a()) {
            loadInterstitialAd();
        } else {
            PurchaseManager purchase = PurchaseManager.getInstance();
            boolean needsShow = 0 != (0x10000L & purchase.flags);
            if (needsShow) {
                purchase.flags &= ~0x10000L;
            }
            if (needsShow) {
                this.interstitialAd.a();
            }
        }
        // restorePending is read and reset before acting, so one restore triggers
        // onPurchaseStateChanged once. That path skips the launch counting below.
        boolean purchaseRestored = restorePending;
        if (restorePending) {
            restorePending = false;
        }
        if (purchaseRestored) {
            onPurchaseStateChanged();
        } else if (!this.rewardPending) {
            boolean premium = PurchaseManager.getInstance().hasAdsFree();
            // Launch counting runs only when no reward is pending and PremiumGate is not active.
            if (!PremiumGate.getInstance().active) {
                AppSettings appSettings = new AppSettings();
                // Every return inside the try still passes through finally, so the incremented
                // launch count is committed on each path.
                try {
                    // Counts launches and throttles the rate prompt by launch count and elapsed time.
                    long currentLaunches = appSettings.getLaunchCount() + 1;
                    appSettings.putLong2(AppSettings.launchCountKey, currentLaunches);
                    if (appSettings.getBoolean(AppSettings.rateByForceKey, true) || appSettings.getBoolean(AppSettings.showRateAppKey, true)) {
                        // Example with the defaults: the last prompt was at launch 0 and the
                        // interval is 3 launches, so launches 1 and 2 return here and launch 3
                        // moves on to the time check. For ads-free users the launch interval is
                        // capped at 5.
                        long showRateAppLaunches = appSettings.getLong(AppSettings.showRateAppLaunchesKey, 0);
                        long ratePerLaunches = appSettings.getLong(AppSettings.ratePerLaunchesKey, 3);
                        if (premium && 5 < ratePerLaunches) {
                            ratePerLaunches = 5;
                        }
                        if (currentLaunches < showRateAppLaunches + ratePerLaunches) {
                            return;
                        }
                        long showRateAppDuration = appSettings.getLong(AppSettings.showRateAppDateKey, 0);
                        // ratePerDuration is in seconds and is multiplied by 1000 to compare with
                        // milliseconds. The default 10800 requires 10800000 ms since the last
                        // stamp. For ads-free users the cap is 108000 seconds.
                        long ratePerDuration = appSettings.getLong(AppSettings.ratePerDurationKey, 10800);
                        if (premium && 108000 < ratePerDuration) {
                            ratePerDuration = 108000;
                        }
                        long currentTime = System.currentTimeMillis();
                        if (currentTime < showRateAppDuration + (ratePerDuration * 1000)) {
                            return;
                        }
                        // Both stamps are stored before the rate type is read, so the next check
                        // counts launches and time from this point.
                        appSettings.setShowRateAppLaunches(currentLaunches);
                        appSettings.setShowRateAppDate(currentTime);
                        String rateFunction = appSettings.getString(AppSettings.rateTypeKey, "unlock");
                        // The rate type is read, but no prompt follows for any value.
                        switch (rateFunction.hashCode()) {
                            case -1039745817:
                                rateFunction.equals("normal");
                                return;
                            default:
                                return;
                        }
                    }
                } finally {
                    appSettings.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the checked radio id so that onCreate can pass it back to radioLayout.check.
        outState.putInt("LayoutType", this.radioLayout.getCheckedRadioButtonId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onFrameClick(int typeIndex, boolean vertical, boolean premium) {
        // A pending reward allows one direct opening and is cleared at once. Otherwise the
        // template comes from getAvailableTemplate for vertical frames and from getTemplate for
        // the rest. A null template ends the tap with nothing shown.
        if (premium) {
            if (this.rewardPending) {
                this.rewardPending = false;
                ActivityLauncher.openRecordActivity(this, typeIndex, vertical);
                return;
            }
            LayoutTemplate template;
            if (vertical) {
                template = LayoutTemplate.getAvailableTemplate(typeIndex);
            } else {
                template = LayoutTemplate.getTemplate(typeIndex);
            }
            if (template != null) {
                if (this.rewardedAd != null) {
                    boolean flag;
                    // The unlock dialog is used only when a rewarded instance exists and its a()
                    // returns true. Otherwise control falls through to PremiumGate.requestUnlock
                    // with the template's variant.
                    if (this.rewardedAd.a()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (flag) {
                        UnlockDialog.UnlockListener listener = new UnlockDialog.UnlockListener() {
                            @Override
                            public final void onOptionSelected(int which) {
                                // On option 1, a true result from rateApp marks a restore pending,
                                // so the next onResume runs onPurchaseStateChanged.
                                switch (which) {
                                    case 0:
                                        MainActivity.this.purchaseUnlock();
                                        return;
                                    case 1:
                                        if (ActivityLauncher.rateApp(MainActivity.this)) {
                                            BillingActivity.setRestorePending();
                                            return;
                                        }
                                        return;
                                    default:
                                        rewardedAd.b();
                                        return;
                                }
                            }
                        };
                        // The dialog's third argument is true only for template variant 2.
                        if (2 == template.variant) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        UnlockDialog unlockDialog = new UnlockDialog(this, listener, flag);
                        unlockDialog.setCanceledOnTouchOutside(true);
                        unlockDialog.show();
                        return;
                    }
                }
                PremiumGate.getInstance();
                PremiumGate.requestUnlock(template.variant, this);
                return;
            }
            return;
        }
        ActivityLauncher.openRecordActivity(this, typeIndex, vertical);
    }

    @Override
    public final void c(int index) {
    }

    @Override
    public final void onPurchaseStateChanged() {
        // Refreshes both the premium button and the frame list so that each reflects the current
        // purchase state.
        updatePremiumButton();
        if (this.frameAdapter != null) {
            this.frameAdapter.refresh();
        }
    }

    @Override
    public final void k() {
    }

    @Override
    public final void l() {
    }

    @Override
    public final void m() {
    }

    @Override
    public final void a(com.google.android.gms.ads.reward.a reward) {
        this.rewardPending = true;
    }

    @Override
    public final void n() {
        loadRewardedAd();
    }

    @Override
    public final void o() {
    }

    @Override
    public final void onPermissionGranted(String permission) {
        // Only the camera and storage permissions do work here. RECORD_AUDIO and any other name
        // return at once.
        switch (permission) {
            case Manifest.permission.CAMERA:
                CameraConfigHelper.getInstance();
                AppSettings appSettings = new AppSettings();
                PackageManager pm;
                // If the application context is not available, the NullPointerException is caught
                // and the method returns without storing anything.
                try {
                    pm = BaseApplication.getContext().getPackageManager();
                } catch (NullPointerException e) {
                    return;
                }
                boolean hasBackCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                boolean hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                // A back or a front camera is enough. With neither, only the two feature flags are
                // committed and the camera loop is skipped.
                boolean hasCamera = hasBackCamera || hasFrontCamera;
                appSettings.putBoolean2(AppSettings.hasCameraKey, hasCamera);
                appSettings.putBoolean2(AppSettings.hasFlashKey, hasFlash);
                if (!hasCamera) {
                    appSettings.commit();
                    DebugLog.log("CAM", "Camera not found");
                    return;
                }
                CamcorderProfile camcorderProfile;
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Each camera index is probed in turn. A getCameraInfo failure is logged to
                // Crashlytics and that index is skipped, and the same side's key is written again
                // for each later matching index.
                for (int camIndex = 0; camIndex < Camera.getNumberOfCameras(); camIndex++) {
                    try {
                        Camera.getCameraInfo(camIndex, info);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "CameraController", "InitHwInfo get camera " + camIndex + " failed!");
                        Crashlytics.logException(e);
                        continue;
                    }
                    // Every value other than CAMERA_FACING_FRONT is stored as the back camera.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        appSettings.putInt2(AppSettings.frontCameraIdKey, camIndex);
                    } else {
                        appSettings.putInt2(AppSettings.backCameraIdKey, camIndex);
                    }
                    camcorderProfile = CameraConfigHelper.getInstance().getCamcorderProfile(camIndex);
                    if (camcorderProfile != null) {
                        // recordConfig is overwritten for each camera that returns a profile, so
                        // the last such camera sets it.
                        CameraConfigHelper.recordConfig = CameraConfigHelper.toRecordConfig(camcorderProfile);
                        CodecConfig.applyProfile(camcorderProfile);
                    }
                }
                // One commit covers every camera id written in the loop.
                appSettings.commit();
                return;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                StorageHelper.getInstance().initStoragePath();
                return;
            case Manifest.permission.RECORD_AUDIO:
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Only the negative button passes the back press on to the superclass. Any other choice
        // just closes the dialog.
        DialogHelper.showConfirmDialog(this, R.string.title_confirm, R.string.dialog_exit_program, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    MainActivity.super.onBackPressed();
                }
            }
        });
    }
}
