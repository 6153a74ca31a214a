/*
 * Shows a help screen with a two-page pager above a row of image buttons. The page titles come
 * from CHOICES and the page fragments from PageFragmentFactory. onCreate inflates the layout,
 * finds the pager and the buttons, makes the activity the click listener of each button and
 * attaches the inner HelpPagerAdapter. onClick sends each button id to one of these: an external
 * link, a feedback mail chooser, the app rating flow, or a confirm dialog. That dialog clears the
 * hint flags held by AdHelper and writes them through AppSettings. CHOICES alone sets the page
 * count and the titles.
 */
package com.ralsato.ghostlens.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralsato.ghostlens.fragment.PageFragmentFactory;
import com.ralsato.ghostlens.indicator.PageTitleProvider;
import com.ralsato.ghostlens.util.ActivityLauncher;
import com.ralsato.ghostlens.util.AdHelper;
import com.ralsato.ghostlens.util.AppSettings;
import com.ralsato.ghostlens.util.DialogHelper;
import com.ralsato.splitlens.R;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Its length fixes the page count, each page title and the offscreen page limit, so titles and
     * pages always match in number.
     */
    private static final String[] CHOICES = {"Clone Video", "Clone Photo"};
    ViewPager pager;
    HelpPagerAdapter pagerAdapter;
    ImageButton btnFollowFacebook;
    ImageButton btnFollowInstagram;
    ImageButton btnSendFeedback;
    ImageButton btnWriteReview;
    ImageButton btnResetHints;
    ImageButton btnMoreApps;

    @Override
    public void onClick(View v) {
        // Each handled id returns at once. The two link buttons pass a fixed address to
        // ActivityLauncher.openUrl with the activity as context.
        switch (v.getId()) {
            case R.id.btnFollowFacebook:
                ActivityLauncher.openUrl(this, "https://www.facebook.com/demostudio");
                return;
            case R.id.btnFollowInstagram:
                ActivityLauncher.openUrl(this, "https://instagram.com/demostudio");
                return;
            case R.id.btnSendFeedback:
                sendFeedback();
                return;
            case R.id.btnWriteReview:
                // The application context is passed here, while the link and feedback actions use
                // the activity itself.
                ActivityLauncher.rateApp(getApplicationContext());
                return;
            case R.id.btnResetHints:
                resetHints();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The adapter is built on the support fragment manager, so the pager pages are support
        // fragments owned by this activity.
        this.pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.btnFollowFacebook = (ImageButton) findViewById(R.id.btnFollowFacebook);
        this.btnFollowInstagram = (ImageButton) findViewById(R.id.btnFollowInstagram);
        this.btnSendFeedback = (ImageButton) findViewById(R.id.btnSendFeedback);
        this.btnWriteReview = (ImageButton) findViewById(R.id.btnWriteReview);
        this.btnResetHints = (ImageButton) findViewById(R.id.btnResetHints);
        this.btnMoreApps = (ImageButton) findViewById(R.id.btnMoreApps);
        this.btnFollowFacebook.setOnClickListener(this);
        this.btnFollowInstagram.setOnClickListener(this);
        this.btnSendFeedback.setOnClickListener(this);
        this.btnWriteReview.setOnClickListener(this);
        this.btnResetHints.setOnClickListener(this);
        this.btnMoreApps.setOnClickListener(this);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setCurrentItem(0);
        // With two entries in CHOICES, the limit of 2 keeps every page alive once created, so
        // swiping back and forth does not rebuild them.
        this.pager.setOffscreenPageLimit(CHOICES.length);
    }

    /**
     * Asks for confirmation first. The dialog callback updates both the in-memory flags on the
     * AdHelper singleton and the stored copy.
     */
    private void resetHints() {
        DialogHelper.showConfirmDialog(this, R.string.title_info, R.string.msg_info_reset_hint, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the negative button clears the hint flags;
                // any other choice just dismisses.
                if (DialogInterface.BUTTON_NEGATIVE == which) {
                    AdHelper helper = AdHelper.getInstance();
                    // Zero clears every hint bit in memory. The same value is then written through
                    // AppSettings and committed, so the stored flags match the singleton.
                    helper.hintFlags = 0;
                    new AppSettings().setHintFlags(helper.hintFlags).commit();
                }
            }
        });
    }

    /**
     * Builds an email send intent with the app name in the subject and the body. For example, an
     * app name X gives the subject "X Feedback".
     */
    private void sendFeedback() {
        Intent feedback = new Intent(Intent.ACTION_SEND);
        String appName = getResources().getString(R.string.app_name);
        // The message/rfc822 type limits the chooser to apps that can handle email messages.
        feedback.setType("message/rfc822");
        feedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@demostudio.example"});
        feedback.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
        feedback.putExtra(Intent.EXTRA_TEXT, "Hi " + appName + " Developers,\n\nSend From Android");
        // If startActivity throws ActivityNotFoundException, a short toast is shown instead.
        try {
            // The chooser lets the user pick a mail app each time instead of using a default.
            startActivity(Intent.createChooser(feedback, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_err_no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FragmentPagerAdapter keeps one fragment per position. This adapter also implements
     * PageTitleProvider, so code that reads titles through that interface gets the same CHOICES
     * strings as the pager.
     */
    final class HelpPagerAdapter extends FragmentPagerAdapter implements PageTitleProvider {
        HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Called only when FragmentPagerAdapter has no fragment stored for this position yet.
            return PageFragmentFactory.newInstance(position);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // position must lie in 0..CHOICES.length-1. Any other value throws
            // ArrayIndexOutOfBoundsException.
            return HelpActivity.CHOICES[position];
        }

        @Override
        public final int getCount() {
            return HelpActivity.CHOICES.length;
        }

        @Override
        public final String getTitleText(int position) {
            // Returns the same string as getPageTitle for the same position.
            return HelpActivity.CHOICES[position];
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE reports every item as changed, so a notifyDataSetChanged call makes
            // the pager drop and rebuild its current pages.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
