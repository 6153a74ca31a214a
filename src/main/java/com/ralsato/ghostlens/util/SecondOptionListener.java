package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.activity.BillingActivity;
import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Purchase dialog, second option: rate the app to unlock. After a successful launch of the store
 * the purchase state is refreshed when the activity resumes.
 */
public final class SecondOptionListener implements ButtonDialog.ButtonListener {
    private final BillingActivity activity;

    public SecondOptionListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
        PremiumGate.getInstance().active = false;
        if (ActivityLauncher.rateApp(activity)) {
            BillingActivity.setRestorePending();
        }
    }
}
