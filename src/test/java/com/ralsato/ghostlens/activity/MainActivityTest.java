/*
 * Tests for the start screen, driven through Robolectric as a user would. They cover the template
 * list for the video and photo layouts, template locks and the purchase dialog, the tutorial
 * dialog, the help and settings buttons, the exit confirmation, camera permission results, and the
 * launch counting that moves the rate-app baseline. Before each test, Host.setUp runs and
 * newProcess clears the static instance of three singletons and BillingActivity.restorePending, so
 * no state carries over from an earlier run. restart destroys the current activity, clears that
 * state again and starts anew; tests use it to check what saved preferences alone bring back. The
 * row helpers scroll first because a RecyclerView only has holders for rows it has laid out.
 */
package com.ralsato.ghostlens.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.controllers.CameraConfigHelper;
import com.ralsato.ghostlens.util.PremiumGate;
import com.ralsato.ghostlens.util.StorageHelper;
import com.ralsato.ghostlens.widget.ButtonDialog;
import com.ralsato.splitlens.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

/** The start screen, driven from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Overlap03 (variant 1) and Shape05 (variant 2) in the photo list, which lists every template. */
    private static final int RATE_ROW = 2, BUY_ROW = 13;
    /**
     * The single live start screen. start replaces it, and restart and tearDown destroy it, so at
     * most one MainActivity is open at a time.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        newProcess();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A new run of the app: the singletons load again from the saved settings. */
    private static void newProcess() throws Exception {
        // Each listed class must declare a static field named "instance". getDeclaredField throws
        // NoSuchFieldException otherwise, which fails setUp. Setting the field to null drops the
        // object the earlier run held.
        for (Class<?> type : new Class<?>[] {PurchaseManager.class, PremiumGate.class, StorageHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A static flag also outlives any activity, so it is cleared with the singletons.
        BillingActivity.restorePending = false;
    }

    private MainActivity start() {
        // setup runs create, start, postCreate and resume, and makes the activity visible. The
        // idle lets the list, the dialogs and the work they posted settle before a test looks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(controller.get());
        return controller.get();
    }

    private MainActivity restart() throws Exception {
        // The old activity is destroyed before the singletons are cleared, so its teardown still
        // runs against the objects it used.
        controller.pause().stop().destroy();
        newProcess();
        return start();
    }

    private void resume() {
        // A pause followed by a resume, without re-creating the activity. The launch-count tests
        // use it to run the screen's resume logic once more.
        controller.pause().resume();
        Host.idle(controller.get());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvFrameTypes);
        // scrollToPosition followed by an idle makes the list lay out the row. Without that,
        // findViewHolderForAdapterPosition returns null and the itemView access throws.
        list.scrollToPosition(position);
        Host.idle(activity);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean lockShown(MainActivity activity, int position) {
        // getCompoundDrawables returns left, top, right and bottom in that order. Index 2 is the
        // right-hand drawable, which the name shows for a locked template.
        return ((TextView) row(activity, position).findViewById(R.id.txtName)).getCompoundDrawables()[2] != null;
    }

    private static Intent clickRow(MainActivity activity, int position) {
        row(activity, position).performClick();
        Host.idle(activity);
        // Returns the intent the click started, or null when the click opened a dialog instead, as
        // it does for a locked row.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void checkPhotoLayout(MainActivity activity) {
        activity.findViewById(R.id.btnPhotoLayout).performClick();
        Host.idle(activity);
    }

    private static Dialog dialog() {
        // This is the latest dialog shown in the test, even if it has since been dismissed. That
        // is why tests check isShowing on it separately.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest ButtonDialog (purchase or tutorial). */
    private static void answer(MainActivity activity, int buttonId) {
        dialog().findViewById(buttonId).performClick();
        Host.idle(activity);
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void layoutTypeSelectsTheTemplatesAndARowOpensTheRecordScreen() {
        MainActivity activity = start();
        RadioGroup type = activity.findViewById(R.id.radioLayout);
        RecyclerView list = activity.findViewById(R.id.rvFrameTypes);
        // A fresh start checks the video layout, and its list has exactly as many rows as
        // availableTemplates.
        assertEquals(R.id.btnVideoLayout, type.getCheckedRadioButtonId());
        assertEquals(LayoutTemplate.availableTemplates().count(), list.getAdapter().getItemCount());
        LayoutTemplate template = LayoutTemplate.availableTemplates().get(1);
        View item = row(activity, 1);
        assertEquals(template.templateName, ((TextView) item.findViewById(R.id.txtName)).getText().toString());
        // Matching constant states show that the row's icon was loaded from the template's own
        // drawable resource.
        assertSame(activity.getDrawable(template.drawableRes).getConstantState(),
                ((ImageView) item.findViewById(R.id.imgIcon)).getDrawable().getConstantState());
        Intent record = clickRow(activity, 1);
        assertOpens(RecordActivity.class, record);
        // The record intent carries the adapter position as the frame id, and type 0 for the video
        // layout or 1 for the photo layout, as row 5 shows below.
        assertEquals(1, record.getIntExtra("EXTRA_FRAME_ID", -1));
        assertEquals(0, record.getIntExtra("EXTRA_FRAME_TYPE", -1));

        checkPhotoLayout(activity);
        // The photo layout lists allTemplates. Position 5 there is Split03, and its intent carries
        // 5 and type 1.
        assertEquals(LayoutTemplate.allTemplates().count(), list.getAdapter().getItemCount());
        assertEquals("Split03", ((TextView) row(activity, 5).findViewById(R.id.txtName)).getText().toString());
        record = clickRow(activity, 5);
        assertEquals(5, record.getIntExtra("EXTRA_FRAME_ID", -1));
        assertEquals(1, record.getIntExtra("EXTRA_FRAME_TYPE", -1));

        // The checked type survives a re-creation (e.g. a rotation), and so does the list.
        controller.recreate();
        // recreate destroys the activity and builds a new one from its saved state.
        // controller.get() now returns that new instance, so every view must be looked up again.
        activity = controller.get();
        Host.idle(activity);
        assertEquals(R.id.btnPhotoLayout, ((RadioGroup) activity.findViewById(R.id.radioLayout)).getCheckedRadioButtonId());
        assertEquals(LayoutTemplate.allTemplates().count(),
                ((RecyclerView) activity.findViewById(R.id.rvFrameTypes)).getAdapter().getItemCount());
    }

    @Test
    public void lockedTemplatesAskForTheUnlockAndStayLockedUnpaid() throws Exception {
        MainActivity activity = start();
        checkPhotoLayout(activity);
        // On a fresh install, row 1 is free while RATE_ROW and BUY_ROW show the lock.
        assertFalse(lockShown(activity, 1));
        assertTrue(lockShown(activity, RATE_ROW));
        assertTrue(lockShown(activity, BUY_ROW));
        // The count is read before the click, so the single resume below can be shown to add
        // exactly one launch.
        long launches = prefs().getLong("launch_count", 0);
        // No rewarded ad ever loads here, so a locked row offers the purchase dialog.
        assertNull(clickRow(activity, RATE_ROW));
        assertTrue(dialog() instanceof ButtonDialog);
        assertTrue(dialog().isShowing());
        // The gate is active while the purchase dialog is shown.
        assertTrue(PremiumGate.getInstance().active);
        // Closing it with back ends the gate: later resumes count launches again.
        dialog().onBackPressed();
        Host.idle(activity);
        assertFalse(dialog().isShowing());
        assertFalse(PremiumGate.getInstance().active);
        resume();
        assertEquals(launches + 1, prefs().getLong("launch_count", 0));
        assertTrue(lockShown(activity, RATE_ROW));

        // Rated for this version in an earlier run: variant 1 opens, variant 2 still needs the purchase.
        prefs().edit().putInt("RATED_VERSION", activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionCode).commit();
        // restart is needed because the lock state is loaded when the screen starts, not read from
        // the preferences on each row.
        activity = restart();
        checkPhotoLayout(activity);
        assertFalse(lockShown(activity, RATE_ROW));
        assertTrue(lockShown(activity, BUY_ROW));
        assertEquals(RATE_ROW, clickRow(activity, RATE_ROW).getIntExtra("EXTRA_FRAME_ID", -1));
        // Rated for another version: locked again.
        prefs().edit().putInt("RATED_VERSION", 0).commit();
        activity = restart();
        checkPhotoLayout(activity);
        assertTrue(lockShown(activity, RATE_ROW));

        // Only owning ads-free (saved by a test, never by the billing stand-in) opens everything.
        PurchaseManager.getInstance().saveSkus(Collections.singletonList("ads_free"));
        activity = restart();
        checkPhotoLayout(activity);
        assertFalse(lockShown(activity, BUY_ROW));
        // The unlock button is hidden once ads-free is owned.
        assertEquals(View.GONE, activity.findViewById(R.id.btnUnlockPremium).getVisibility());
        assertEquals(BUY_ROW, clickRow(activity, BUY_ROW).getIntExtra("EXTRA_FRAME_ID", -1));
    }

    @Test
    public void purchaseDialogBuysUnpaidRatesToUnlockOrCloses() {
        MainActivity activity = start();
        checkPhotoLayout(activity);
        View premium = activity.findViewById(R.id.btnUnlockPremium);
        assertEquals(View.VISIBLE, premium.getVisibility());
        premium.performClick();
        Host.idle(activity);
        // The purchase dialog's title and its three buttons, read as texts from the screen.
        assertTrue(Host.texts(activity).containsAll(Arrays.asList(
                "Unlock everything", "Buy", "Rate the app to unlock", "Not now")));
        // Buy: the billing stand-in answers unpaid, so nothing is owned afterwards.
        answer(activity, R.id.dialog_button_firstButtonControl);
        assertFalse(dialog().isShowing());
        // Nothing was written to PURCHASE_LIST, so after a restart nothing would be owned either.
        assertEquals("", prefs().getString("PURCHASE_LIST", ""));
        assertFalse(PurchaseManager.getInstance().hasAdsFree());
        assertTrue(lockShown(activity, RATE_ROW));

        // Not now closes it.
        premium.performClick();
        Host.idle(activity);
        answer(activity, R.id.dialog_button_thirdButtonControl);
        assertFalse(dialog().isShowing());

        // Rate: with no store to open, nothing changes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        premium.performClick();
        Host.idle(activity);
        answer(activity, R.id.dialog_button_secondButtonControl);
        // A failed rate start saves no RATED_VERSION and leaves no restore pending, and the row
        // stays locked after a resume.
        assertFalse(prefs().contains("RATED_VERSION"));
        assertFalse(BillingActivity.restorePending);
        resume();
        assertTrue(lockShown(activity, RATE_ROW));

        // Rate with a store: its page opens, and on return the list shows variant 1 unlocked.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(false);
        premium.performClick();
        Host.idle(activity);
        answer(activity, R.id.dialog_button_secondButtonControl);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // The count is read after the store opened. The resume that follows stands for the return
        // from the store and must leave it unchanged.
        long launches = prefs().getLong("launch_count", 0);
        resume();
        assertFalse(BillingActivity.restorePending);
        assertEquals("a return from the store is no launch", launches, prefs().getLong("launch_count", 0));
        // The rating unlocks only the variant-1 row. The BUY_ROW stays locked and the premium
        // button stays visible, since ads-free is still not owned.
        assertFalse(lockShown(activity, RATE_ROW));
        assertTrue(lockShown(activity, BUY_ROW));
        assertEquals(View.VISIBLE, premium.getVisibility());
    }

    @Test
    public void tutorialOpensHelpClosesForNowOrTurnsOff() throws Exception {
        MainActivity activity = start();
        // The tutorial dialog shows on the first start. Its first button closes it and opens the
        // help screen.
        assertTrue(Host.texts(activity).contains("Video tutorial"));
        answer(activity, R.id.dialog_button_firstButtonControl);
        assertFalse(dialog().isShowing());
        assertOpens(HelpActivity.class, shadowOf(activity).getNextStartedActivity());

        activity = restart();
        // After a restart, dialog() returns the tutorial this new start showed, since it is the
        // latest one.
        Dialog tutorial = dialog();
        assertTrue(tutorial.isShowing());
        answer(activity, R.id.dialog_button_secondButtonControl);
        assertFalse(tutorial.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // show on a dismissed dialog must bring back its content view as visible.
        tutorial.show(); // shown again, the closed dialog has its content back
        assertEquals(View.VISIBLE, tutorial.findViewById(android.R.id.content).getVisibility());
        tutorial.dismiss();
        Host.idle(activity);

        activity = restart();
        tutorial = dialog();
        assertTrue(tutorial.isShowing());
        answer(activity, R.id.dialog_button_thirdButtonControl);
        // The third button saves SHOW_VIDEO_TUTORIAL as false.
        assertFalse(prefs().getBoolean("SHOW_VIDEO_TUTORIAL", true));
        restart();
        // The next start shows no dialog, so the latest dialog is still the one the earlier start
        // showed.
        assertSame("no new dialog", tutorial, dialog());
    }

    @Test
    public void helpAndSettingsOpenAndBackLeavesOnlyWhenConfirmed() {
        MainActivity activity = start();
        activity.findViewById(R.id.imgHelp).performClick();
        Host.idle(activity);
        assertOpens(HelpActivity.class, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.imgSetting).performClick();
        Host.idle(activity);
        assertOpens(SettingActivity.class, shadowOf(activity).getNextStartedActivity());

        // Back opens the exit dialog instead of leaving. Its positive button keeps the screen
        // open, and only the negative button finishes it.
        activity.onBackPressed();
        Host.idle(activity);
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.dialog_exit_program)));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(activity);
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        Host.idle(activity);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsSaveTheCameraFactsAndADenialCloses() throws Exception {
        start();
        // Facts saved from the camera setup Host prepares: a camera with flash, back id 0, front
        // id 1, a 1280x720@30 record config, and both storage folders created.
        assertTrue(prefs().getBoolean("HAS_CAMERA", false));
        assertTrue(prefs().getBoolean("HAS_FLASH", false));
        assertEquals(0, prefs().getInt("BACK_CAMERA_ID", -1));
        assertEquals(1, prefs().getInt("FRONT_CAMERA_ID", -1));
        assertTrue(CameraConfigHelper.recordConfig.contains("1280x720@30"));
        assertTrue(StorageHelper.getInstance().directory.isDirectory());
        assertTrue(StorageHelper.getInstance().trashDirectory.isDirectory());

        // A device without a camera: only its absence is saved.
        Application app = RuntimeEnvironment.getApplication();
        // Both camera features are turned off and the preferences cleared, so only what this start
        // writes is seen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        prefs().edit().clear().commit();
        restart();
        assertFalse(prefs().getBoolean("HAS_CAMERA", true));
        assertFalse(prefs().contains("BACK_CAMERA_ID"));

        // With the camera permission denied, the restarted screen asks for it. The denial is then
        // fed back through onRequestPermissionsResult.
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        MainActivity activity = restart();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.CAMERA"}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.idle(activity);
        // The denial shows an error dialog and does not finish the screen by itself. Only the
        // dialog's neutral button finishes it.
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.msg_err_no_permission)));
        assertFalse(activity.isFinishing());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumesCountLaunchesAndMoveTheRateBaselineOnlyPastBothThrottles() throws Exception {
        start();
        // The first start counts launch 1.
        assertEquals(1, prefs().getLong("launch_count", 0));
        resume();
        assertFalse("launch 2 < 0 + 3", prefs().contains("SHOW_RATE_APP_LAUNCHES"));
        resume();
        // Launch 3 reaches 0 + 3, so the baseline moves to 3 launches and a positive date is
        // saved.
        assertEquals(3, prefs().getLong("SHOW_RATE_APP_LAUNCHES", 0));
        long date = prefs().getLong("SHOW_RATE_APP_DATE", 0);
        assertTrue(date > 0);
        // Three more resumes bring the count to 6. That meets 3 + 3, yet baseline and date stay,
        // since the time throttle has not passed.
        for (int i = 0; i < 3; i++) resume();
        // Launch 6 passes the count, but not 3 hours since the baseline.
        assertEquals(6, prefs().getLong("launch_count", 0));
        assertEquals(3, prefs().getLong("SHOW_RATE_APP_LAUNCHES", 0));
        assertEquals(date, prefs().getLong("SHOW_RATE_APP_DATE", 0));

        // With ads-free owned, a longer interval is capped at 5 launches.
        prefs().edit().clear().putLong("launch_count", 4).putLong("RATE_PER_LAUNCHES", 10).commit();
        restart();
        assertFalse(prefs().contains("SHOW_RATE_APP_LAUNCHES"));
        // The count is set back to 4 with ads-free owned. Launch 5 now reaches 0 + 5 because the
        // interval is capped at 5, so the baseline becomes 5.
        prefs().edit().putLong("launch_count", 4).commit();
        PurchaseManager.getInstance().saveSkus(Collections.singletonList("ads_free"));
        restart();
        assertEquals(5, prefs().getLong("SHOW_RATE_APP_LAUNCHES", 0));
    }

    @Test
    public void withoutRemoteConfigOrAdsTheScreenWorksOnTheSavedFlags() {
        // A flags value saved before the start; the test only checks that it passes through
        // unchanged.
        long saved = 0x2 | 0x8 | 0x10000;
        prefs().edit().putLong("ADS_FLAGS", saved).commit();
        MainActivity activity = start();
        // The fetch BaseApplication started reached no server: nothing was saved or applied.
        assertFalse(prefs().contains("RATE_TYPE"));
        // The purchase manager's flags equal the saved value, and a resume leaves them the same.
        assertEquals(saved, PurchaseManager.getInstance().flags);
        resume();
        assertEquals("no interstitial loaded to show", saved, PurchaseManager.getInstance().flags);
        // No rewarded ad loaded: a locked row offers the purchase dialog.
        assertNull(clickRow(activity, RATE_ROW));
        assertTrue(dialog() instanceof ButtonDialog);
        assertTrue(Host.texts(activity).contains("Unlock everything"));
    }
}
