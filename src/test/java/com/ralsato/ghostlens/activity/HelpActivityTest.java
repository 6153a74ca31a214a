/*
 * Tests for the help screen, each reached the way a user gets there: openHelp starts MainActivity,
 * clicks its help button, and builds HelpActivity from the intent that click started. They check
 * the two pager pages and their texts, and the intents the follow, feedback and review buttons
 * start. They also check what the review saves to AppSettings, what happens when no app can handle
 * these intents, and how the reset-hints dialog changes the hint flags in memory and in saved
 * settings. Every controller a test opens goes into one list, which tearDown closes from the last
 * entry back.
 */
package com.ralsato.ghostlens.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.indicator.PageTitleProvider;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.AppSettings;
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

import java.util.ArrayList;
import java.util.List;

/** The help screen, opened from the start screen's help button. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Controllers in the order they were opened. Closing from the end lets the help and record
     * screens go before the start screen beneath them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept by openHelp so the reset-hints test can go back to the start screen's template list
     * after finishing the help screen.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        AdHelper.getInstance().hintFlags = 0; // as the next test's fresh settings hold
    }

    private HelpActivity openHelp() {
        Host.setUp();
        // setup runs the whole start sequence up to resume. Host.idle then lets the work it posted
        // finish before the help button is clicked.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        main = c.get();
        Host.idle(main);
        main.findViewById(R.id.imgHelp).performClick();
        // Takes the intent the click started off the activity's queue, so the same intent is not
        // seen again. Building HelpActivity from it carries over any extras MainActivity put
        // there.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        opened.add(help);
        Host.idle(help.get());
        return help.get();
    }

    /**
     * Looks the page fragment up by the tag a FragmentPagerAdapter gives it, "android:switcher:" +
     * pager id + ":" + position. findFragmentByTag returns null for a page the pager has not
     * created, and the chained getView call then throws.
     */
    private String pageText(HelpActivity help, int position) {
        return ((TextView) help.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
                + position).getView().findViewById(R.id.txtHelp)).getText().toString();
    }

    @Test
    public void pagerShowsTwoTitledPagesEachWithItsHelpText() {
        HelpActivity help = openHelp();
        ViewPager pager = help.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        List<String> texts = Host.texts(help);
        assertTrue(texts.toString(), texts.contains("Clone Video") && texts.contains("Clone Photo"));
        // The title is read through PageTitleProvider, the interface the adapter also offers the
        // page indicator.
        assertEquals("Clone Photo", ((PageTitleProvider) pager.getAdapter()).getTitleText(1));
        assertEquals(help.getString(R.string.help_text_video), pageText(help, 0));
        pager.setCurrentItem(1);
        // Idling after setCurrentItem lets the page change and any fragment work it posted run
        // before the page's text is read.
        Host.idle(help);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(help.getString(R.string.help_text_photo), pageText(help, 1));
    }

    @Test
    public void linkFeedbackAndReviewButtonsStartTheirIntents() {
        HelpActivity help = openHelp();
        help.findViewById(R.id.btnFollowFacebook).performClick();
        // Each getNextStartedActivity call takes the oldest recorded intent, so the reads must
        // follow the clicks one for one.
        Intent facebook = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/demostudio", facebook.getDataString());
        help.findViewById(R.id.btnFollowInstagram).performClick();
        assertEquals("https://instagram.com/demostudio", shadowOf(app).getNextStartedActivity().getDataString());

        help.findViewById(R.id.btnSendFeedback).performClick();
        // Feedback goes through a chooser, and the mail intent itself travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("feedback@demostudio.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Ghost Lens Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Ghost Lens Developers,"));

        help.findViewById(R.id.btnWriteReview).performClick();
        // The review button opens the store page for the app's own package name.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // After a review start, settings hold the current version code as RATED_VERSION, a
        // positive rate-app date, and the current launch count as the rate-app launch baseline.
        AppSettings settings = new AppSettings();
        assertEquals(BaseApplication.getVersionCode(), settings.getInt("RATED_VERSION", -1));
        assertTrue(settings.getLong(AppSettings.showRateAppDateKey, 0) > 0);
        assertEquals(settings.getLaunchCount(), settings.getLong(AppSettings.showRateAppLaunchesKey, -1));
    }

    @Test
    public void withNoAppToHandleThemFeedbackToastsAndReviewSavesNothing() {
        HelpActivity help = openHelp();
        // With checkActivities(true), startActivity throws ActivityNotFoundException for an intent
        // no activity resolves. The feedback button answers this with a toast.
        shadowOf(app).checkActivities(true);
        help.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals(help.getString(R.string.msg_err_no_email_client), ShadowToast.getTextOfLatestToast());
        help.findViewById(R.id.btnWriteReview).performClick();
        // Nothing was started, and neither RATED_VERSION nor the date was written, so a failed
        // store start leaves the rating settings untouched.
        assertNull(shadowOf(app).getNextStartedActivity());
        AppSettings settings = new AppSettings();
        assertEquals(-1, settings.getInt("RATED_VERSION", -1));
        assertEquals(0, settings.getLong(AppSettings.showRateAppDateKey, 0));
    }

    /**
     * One dialog round for either answer: opens the reset dialog, checks its message is on screen,
     * clicks the given button, idles, and checks that the dialog has closed.
     */
    private void answerResetHints(HelpActivity help, int button) {
        help.findViewById(R.id.btnResetHints).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(help).contains(help.getString(R.string.msg_info_reset_hint)));
        dialog.getButton(button).performClick();
        Host.idle(help);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void resetHintsClearsTheFlagsOnlyOnYesAndTheHintsShowAgain() {
        HelpActivity help = openHelp();
        // Every hint was seen before.
        AdHelper.getInstance().hintFlags = 0x7e;
        new AppSettings().setHintFlags(0x7e).commit();

        answerResetHints(help, DialogInterface.BUTTON_POSITIVE);
        // BUTTON_POSITIVE leaves both at 0x7e, so in this dialog the positive button is the one
        // that declines.
        assertEquals(0x7e, AdHelper.getInstance().hintFlags);
        assertEquals(0x7e, new AppSettings().getInt("HINT_FLAGS", -1));

        answerResetHints(help, DialogInterface.BUTTON_NEGATIVE);
        // BUTTON_NEGATIVE clears both the singleton's flags and the saved HINT_FLAGS to 0.
        assertEquals(0, AdHelper.getInstance().hintFlags);
        assertEquals(0, new AppSettings().getInt("HINT_FLAGS", -1));

        // The record screen's capture hint shows again, and is recorded as seen.
        help.finish();
        ((RecyclerView) main.findViewById(R.id.rvFrameTypes)).getChildAt(0).performClick();
        // The start screen is still alive, because only tearDown destroys it, so its first row can
        // still be clicked. The record screen is built from the intent that click started.
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        opened.add(record);
        Host.idle(record.get());
        // The hint dialog shows because the reset left no flags set.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(record.get()).contains(record.get().getString(R.string.hint_capture_effect)));
        // After the capture hint shows, only 1 << 3 is set in memory and in settings, since the
        // reset cleared every other bit.
        assertEquals(1 << 3, AdHelper.getInstance().hintFlags);
        assertEquals(1 << 3, new AppSettings().getInt("HINT_FLAGS", -1));
    }
}
