/*
 * Settings screen that copies stored preferences into switches and writes each toggle back.
 * onStart creates the AppSettings object when absent, sets every switch, wires the click handlers
 * and starts billing through the inherited initBilling. onCheckedChanged writes one key per
 * switch, and onPause commits that object and pushes the aspect-ratio setting into GlOutput.
 * Picking a storage folder goes out to FilePickerActivity and comes back through onActivityResult,
 * while the unlock and restore clicks route to the inherited purchase methods. Because prefs is
 * created in onStart and nulled in onDestroy, the handlers that dereference it depend on onStart
 * having run.
 */
package com.ralsato.ghostlens.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.ads.ContentAdFetcher;
import com.ralsato.ghostlens.ads.ContentAdHolder;
import com.ralsato.ghostlens.gl.GlOutput;
import com.ralsato.ghostlens.util.ActivityLauncher;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.splitlens.R;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nononsenseapps.filepicker.FilePickerActivity;

public class SettingActivity extends BillingActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * A result with any other request code falls through to BillingActivity, which offers it to
     * the billing processor.
     */
    private final int pickFolderRequestCode = 1000;
    private TextView storagePathText;
    private ContentAdHolder adHolder;
    private ContentAdFetcher adFetcher;
    /**
     * Created in onStart and dropped in onDestroy. onPause and onCheckedChanged use it without a
     * null check.
     */
    private AppSettings prefs;

    /**
     * The listener is attached after setChecked, so on the first onStart loading stored values
     * does not fire onCheckedChanged. On later starts, the listener attached earlier is still in
     * place. A view id missing from the layout is skipped.
     */
    private void setSwitchChecked(int id, boolean status) {
        SwitchCompat swt = (SwitchCompat) findViewById(id);
        if (swt != null) {
            swt.setChecked(status);
            swt.setOnCheckedChangeListener(this);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case pickFolderRequestCode:
                // Cancelled picks are ignored. The label and the stored path change only when
                // StorageHelper accepts the new path, and the preference write is skipped if prefs
                // is already gone.
                if (Activity.RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    if (StorageHelper.getInstance().changeStoragePath(this, uri.getPath())) {
                        storagePathText.setText(uri.getPath());
                        if (prefs != null) {
                            prefs.putString2(AppSettings.storagePathKey, uri.getPath());
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch maps to one key through putBoolean2, except the square-camera switch, which
        // uses its own setter. onPause later calls commit on the same object.
        switch (buttonView.getId()) {
            case R.id.toggle_lock_focus:
                prefs.putBoolean2(AppSettings.lockFocusKey, isChecked);
                break;
            case R.id.toggle_lock_exposure:
                prefs.putBoolean2(AppSettings.lockExposureKey, isChecked);
                break;
            case R.id.toggle_lock_white_balance:
                prefs.putBoolean2(AppSettings.lockWhiteBalanceKey, isChecked);
                break;
            case R.id.toggle_auto_fix_aspect_ratio:
                prefs.putBoolean2(AppSettings.autoFixAspectRatioKey, isChecked);
                break;
            case R.id.toggle_mirror_front_camera:
                prefs.putBoolean2(AppSettings.mirrorFrontCameraKey, isChecked);
                break;
            case R.id.toggle_replay_in_recording:
                prefs.putBoolean2(AppSettings.replayInRecordingKey, isChecked);
                if (isChecked) {
                    // The preference is already written before this dialog shows, and the dialog
                    // appears only when the switch is turned on.
                    DialogHelper.showDialog(this, R.string.title_confirm,
                            R.string.dialog_replay_in_recording, null);
                }
                break;
            case R.id.toggle_max_brightness:
                prefs.putBoolean2(AppSettings.maxBrightnessKey, isChecked);
                break;
            case R.id.toggle_countdown_sound:
                prefs.putBoolean2(AppSettings.countDownSoundKey, isChecked);
                break;
            case R.id.toggle_square_camera:
                prefs.setSquareCamera(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvStoragePath:
                Intent intent = new Intent(this, FilePickerActivity.class);
                intent.putExtra("nononsense.intent.MODE", 1);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                // Opens the picker at the current storage path, with folder creation allowed. The
                // chosen folder returns under pickFolderRequestCode.
                intent.putExtra("nononsense.intent.START_PATH", StorageHelper.getInstance().path);
                startActivityForResult(intent, pickFolderRequestCode);
                break;
            case R.id.tvMailUs:
                String appName = getString(R.string.app_name);
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
                mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi " + appName + " Developers,\n\nSend From Android");
                // When no app handles the send intent, a short toast shows instead of a crash.
                try {
                    startActivity(Intent.createChooser(mailIntent, "Send mail..."));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvRateUs:
                ActivityLauncher.rateApp(this);
                break;
            case R.id.tvUnlockAllFeatures:
                // A user who is already ads-free gets no purchase flow, so the click does nothing.
                if (!PurchaseManager.getInstance().hasAdsFree()) {
                    purchaseUnlock();
                }
                break;
            case R.id.tvRestorePurchase:
                restorePurchases();
                break;
        }
    }

    /**
     * Purchase state changes leave this screen unchanged.
     */
    @Override
    public final void onPurchaseStateChanged() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Ad views are built only when both checks pass. Otherwise adFetcher stays null and onStart
        // skips loading.
        if (PurchaseManager.getInstance().needsPurchase() && PurchaseManager.getInstance().isFlagSet()) {
            adHolder = new ContentAdHolder((NativeContentAdView) findViewById(R.id.contentAdSettings));
            adFetcher = new ContentAdFetcher("ca-app-pub-0000000000000000/0000000000");
        }
    }

    @Override
    public void onDestroy() {
        prefs = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The object is committed before leaving the screen, and the current auto-fix value is
        // then pushed into GlOutput through its static setter.
        prefs.commit();
        GlOutput.setAutoFixAspectRatio(prefs.isAutoFixAspectRatio());
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same object is kept across stop and start, and only a missing one is replaced.
        if (prefs == null)
            prefs = new AppSettings();
        // Every switch is refreshed from storage on each start.
        setSwitchChecked(R.id.toggle_square_camera, prefs.isSquareCamera());
        setSwitchChecked(R.id.toggle_auto_fix_aspect_ratio, prefs.isAutoFixAspectRatio());
        setSwitchChecked(R.id.toggle_lock_focus, prefs.isLockFocus());
        setSwitchChecked(R.id.toggle_lock_exposure, prefs.isLockExposure());
        setSwitchChecked(R.id.toggle_lock_white_balance, prefs.isLockWhiteBalance());
        setSwitchChecked(R.id.toggle_mirror_front_camera, prefs.isMirrorFrontCamera());
        setSwitchChecked(R.id.toggle_replay_in_recording, prefs.isReplayInRecording());
        setSwitchChecked(R.id.toggle_max_brightness, prefs.isMaxBrightness());
        setSwitchChecked(R.id.toggle_countdown_sound, prefs.isCountDownSound());

        findViewById(R.id.tvStoragePath).setOnClickListener(this);
        findViewById(R.id.tvMailUs).setOnClickListener(this);
        findViewById(R.id.tvRateUs).setOnClickListener(this);

        storagePathText = (TextView) findViewById(R.id.txtStoragePath);
        // Shows the path StorageHelper currently holds, which a successful folder pick also
        // updates.
        storagePathText.setText(StorageHelper.getInstance().path);

        if ("inapp".equals("paid")) {
            findViewById(R.id.tvCategoryUpgrade).setVisibility(View.GONE);
            findViewById(R.id.tvUnlockAllFeatures).setVisibility(View.GONE);
            findViewById(R.id.tvRestorePurchase).setVisibility(View.GONE);
        } else {
            // The unlock row goes to onClick, and the restore row is either hidden or wired the
            // same way.
            findViewById(R.id.tvUnlockAllFeatures).setOnClickListener(this);
            if ("inapp".equals("free"))
                findViewById(R.id.tvRestorePurchase).setVisibility(View.GONE);
            else
                findViewById(R.id.tvRestorePurchase).setOnClickListener(this);
        }

        // Runs on every start. BillingActivity builds its processor once but binds again on each
        // call.
        initBilling();
        // Null unless both of onCreate's purchase checks passed.
        if (adFetcher != null)
            adFetcher.load(this, adHolder);
    }
}
