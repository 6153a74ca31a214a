/*
 * Handles the first button of a ButtonDialog: it closes the dialog, clears PremiumGate's active
 * flag, and then starts the unlock purchase on the BillingActivity it was built with.
 */
package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.activity.BillingActivity;
import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Purchase dialog, first option: buy the ads-free product.
 */
public final class FirstOptionListener implements ButtonDialog.ButtonListener {
    private final BillingActivity activity;

    public FirstOptionListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
        PremiumGate.getInstance().active = false;
        activity.purchaseUnlock();
    }
}
