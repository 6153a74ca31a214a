/*
 * Drives the settings screen under Robolectric along the path a user takes: each test opens the
 * main screen once, clicks its settings button, and builds the SettingActivity from the intent
 * that click started. Every controller is kept in a shared list, so tearDown can take the screens
 * down in reverse order and then reset the singleton state that outlives one test. The tests check
 * four areas. Switches must show and save their preferences, and the record screen must read two
 * of them. The storage picker must accept only writable folders. The mail and rate links must
 * start intents or show a toast, and the purchase and ad paths must behave when nothing is owned.
 */
package com.ralsato.ghostlens.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.gl.GlOutput;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.splitlens.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, opened from the start screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The nine toggle ids, in the order that the tests' boolean arrays use. checked(), the
     * expected defaults and the saved values all index by this order, so reordering one means
     * reordering all of them.
     */
    private static final int[] SWITCHES = {R.id.toggle_square_camera, R.id.toggle_auto_fix_aspect_ratio,
            R.id.toggle_lock_focus, R.id.toggle_lock_exposure, R.id.toggle_lock_white_balance,
            R.id.toggle_mirror_front_camera, R.id.toggle_replay_in_recording, R.id.toggle_max_brightness,
            R.id.toggle_countdown_sound};
    /**
     * Every controller created during a test, in creation order. A test that destroys a controller
     * itself removes it here, so tearDown does not run its lifecycle a second time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first openSettings call of a test and reused by later calls, so each settings
     * screen is opened from the same start screen.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Walks the list backwards, so settings, picker and record screens close before the main
        // screen that launched them.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        // Process-wide state that a test here changed: the next test's app starts afresh.
        StorageHelper.getInstance().directory = null;
        // With purchasedSkus null, PurchaseManager must rebuild its owned list. The last test
        // relies on this after it writes a purchase list.
        PurchaseManager.getInstance().purchasedSkus = null;
        PurchaseManager.getInstance().flags = 0xf;
        AdHelper.getInstance().hintFlags = 0;
    }

    /**
     * Host.setUp runs only before the first main screen. main is then idled, so its startup work
     * settles before its settings button is clicked.
     */
    private ActivityController<SettingActivity> openSettings() {
        if (main == null) {
            Host.setUp();
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            opened.add(c);
            main = c.get();
            Host.idle(main);
        }
        main.findViewById(R.id.imgSetting).performClick();
        // getNextStartedActivity consumes the intent, so each call here must follow exactly one
        // click.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the settings screen receives whatever the main screen
        // put on it.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        opened.add(settings);
        Host.idle(settings.get());
        return settings;
    }

    /**
     * Reads each switch's checked state in SWITCHES order. For example, a fresh install gives
     * false five times, then true, false, true, true.
     */
    private static boolean[] checked(Activity screen) {
        boolean[] values = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) values[i] = ((SwitchCompat) screen.findViewById(SWITCHES[i])).isChecked();
        return values;
    }

    private static String shownPath(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtStoragePath)).getText().toString();
    }

    @Test
    public void switchesShowTheSavedValuesAndSaveTogglesWhenTheScreenPauses() {
        ActivityController<SettingActivity> first = openSettings();
        boolean[] defaults = {false, false, false, false, false, true, false, true, true};
        assertEquals(Arrays.toString(defaults), Arrays.toString(checked(first.get())));
        // Each switch flips once. Turning replay in recording on raises a dialog, which the next
        // two asserts check.
        for (int id : SWITCHES) first.get().findViewById(id).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(first.get()).contains(first.get().getString(R.string.dialog_replay_in_recording)));
        // Toggling alone writes nothing: lock focus stays absent from the preferences until the
        // screen pauses.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(AppSettings.lockFocusKey));

        first.get().onBackPressed();
        // The lifecycle commits the toggles. The controller is then removed from opened, so
        // tearDown does not destroy it again.
        first.pause().stop().destroy();
        opened.remove(first);
        // A fresh AppSettings reads the stored preferences, so each saved value must be the
        // inverse of its default.
        AppSettings s = new AppSettings();
        boolean[] saved = {s.isSquareCamera(), s.isAutoFixAspectRatio(), s.isLockFocus(), s.isLockExposure(),
                s.isLockWhiteBalance(), s.isMirrorFrontCamera(), s.isReplayInRecording(), s.isMaxBrightness(),
                s.isCountDownSound()};
        for (int i = 0; i < defaults.length; i++) assertEquals("switch " + i, !defaults[i], saved[i]);
        // The gl output snaps a 0.6 frame to the standard 9:16.
        GlOutput.setViewSize(300, 500, 0.6f, false);
        assertEquals(9f / 16f, GlOutput.getAspectRatio(), 1e-6);
        // Turns the static setting back off, since tearDown does not reset GlOutput.
        GlOutput.setAutoFixAspectRatio(false);

        // Clears the earlier replay dialog, so getLatestDialog is null unless the reopened screen
        // shows a new one.
        ShadowDialog.reset();
        SettingActivity again = openSettings().get();
        assertEquals(Arrays.toString(saved), Arrays.toString(checked(again)));
        again.findViewById(R.id.toggle_replay_in_recording).performClick(); // turned off: no dialog
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRecordScreenReadsSquareCameraAndMaxBrightness() {
        ActivityController<SettingActivity> settings = openSettings();
        settings.get().findViewById(R.id.toggle_square_camera).performClick();
        settings.get().findViewById(R.id.toggle_max_brightness).performClick();
        // Pausing and destroying the screen saves both toggles before the record screen reads
        // them.
        settings.pause().stop().destroy();
        opened.remove(settings);

        ((RecyclerView) main.findViewById(R.id.rvFrameTypes)).getChildAt(0).performClick();
        // Clicking the first frame type on the main screen starts the record screen, which is
        // built from that intent.
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        opened.add(record);
        Host.idle(record.get());
        // Square camera is off by default and was clicked on, so the square toggle is selected.
        assertTrue(record.get().findViewById(R.id.btnSquareToggle).isSelected());
        // Max brightness is on by default and was clicked off, so the window keeps -1, the
        // platform value for no brightness override.
        assertEquals(-1f, record.get().getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aPickedWritableFolderBecomesTheStorageFolderAndBadOnesAreRefused() throws Exception {
        ActivityController<SettingActivity> controller = openSettings();
        SettingActivity settings = controller.get();
        // The screen shows StorageHelper's current path and passes it to the picker as the start
        // path.
        String start = StorageHelper.getInstance().path;
        assertEquals(start, shownPath(settings));

        settings.findViewById(R.id.tvStoragePath).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(start, pick.getStringExtra("nononsense.intent.START_PATH"));
        ActivityController<FilePickerActivity> picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup();
        opened.add(picker);
        // Makes a folder called "New folder" inside the start path, then selects it.
        click(picker.get().getWindow().getDecorView(), "New folder");
        click(picker.get().getWindow().getDecorView(), "Select");
        // Hands the picker's result back to the settings screen under the same request intent, as
        // if the picker had returned.
        shadowOf(settings).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        String chosen = new File(start, "New folder").getPath();
        assertEquals(chosen, shownPath(settings));
        assertEquals(chosen, StorageHelper.getInstance().path);
        // Accepting a folder also creates a .trash directory inside it.
        assertTrue(new File(chosen, ".trash").isDirectory());

        // A cancelled pick, a file and a folder nobody may write to keep the chosen folder.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
        File file = new File(start, "note.txt");
        assertTrue(file.createNewFile());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(settings.getString(R.string.msg_err_path_invalid), ShadowToast.getTextOfLatestToast());
        // /proc exists but cannot be written to, so it gives the read-only message rather than the
        // invalid-path one.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/proc"))));
        assertEquals(settings.getString(R.string.msg_err_path_readonly), ShadowToast.getTextOfLatestToast());
        assertEquals(chosen, shownPath(settings));
        assertEquals(chosen, StorageHelper.getInstance().path);
        // Only pausing writes the chosen path into the preferences under storagePathKey.
        controller.pause();
        assertEquals(chosen, new AppSettings().getString(AppSettings.storagePathKey, null));
    }

    /**
     * Depth-first search over the view tree. Every TextView whose text equals text is clicked, not
     * only the first match.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void mailUsAndRateUsStartTheirIntentsOrToast() {
        SettingActivity settings = openSettings().get();
        settings.findViewById(R.id.tvMailUs).performClick();
        // The chooser is read from the application's shadow, not the activity's.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Ghost Lens Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
        settings.findViewById(R.id.tvRateUs).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which drives the mail link into its toast.
        shadowOf(app).checkActivities(true);
        settings.findViewById(R.id.tvMailUs).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockAndRestoreFindNothingOwnedAndTheScreenStays() {
        SettingActivity settings = openSettings().get();
        // A snapshot of every text on screen, compared after both clicks to show that the screen
        // did not change.
        List<String> before = Host.texts(settings);
        settings.findViewById(R.id.tvUnlockAllFeatures).performClick();
        Host.idle(settings);
        settings.findViewById(R.id.tvRestorePurchase).performClick();
        Host.idle(settings);
        // With nothing owned, neither path shows a toast, grants ads-free or records a purchase.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(PurchaseManager.getInstance().hasAdsFree());
        assertEquals("", new AppSettings().getPurchaseList());
        assertEquals(before, Host.texts(settings));
    }

    /**
     * Counts the ContentAdFetcher log lines that report a failed load. Each one marks an ad
     * request that was made and failed.
     */
    private int adFailures() {
        int failures = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ContentAdFetcher")) {
            if (item.msg.startsWith("Content Ad Failed to load")) failures++;
        }
        return failures;
    }

    @Test
    public void theContentAdLoadsOnlyWhileUnpaidAndFlaggedAndHidesWhenItFails() {
        SettingActivity settings = openSettings().get();
        // The first open makes exactly one content ad request, which fails, and the ad view is
        // then hidden.
        assertEquals(1, adFailures());
        assertEquals(View.GONE, settings.findViewById(R.id.contentAdSettings).getVisibility());

        PurchaseManager.getInstance().flags = 0xb; // the settings ad switched off remotely
        openSettings();
        // The count is still 1, so the second open made no request.
        assertEquals(1, adFailures());

        PurchaseManager.getInstance().flags = 0xf;
        // Stores ads_free as purchased and drops the cached SKUs, so PurchaseManager rereads them.
        // The third open then counts as paid and makes no request.
        new AppSettings().setPurchaseList("ads_free;").commit();
        PurchaseManager.getInstance().purchasedSkus = null;
        openSettings();
        assertEquals(1, adFailures());
    }
}
