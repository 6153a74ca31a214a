package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Purchase dialog, third option: not now.
 */
public final class ThirdOptionListener implements ButtonDialog.ButtonListener {
    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
        PremiumGate.getInstance().active = false;
    }
}
