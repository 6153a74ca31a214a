package com.ralsato.ghostlens.util;

import android.content.DialogInterface;

import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Purchase dialog, third option: not now. Cancelling the dialog (back, a tap outside) means the same.
 */
public final class ThirdOptionListener implements ButtonDialog.ButtonListener, DialogInterface.OnCancelListener {
    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
        PremiumGate.getInstance().active = false;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        PremiumGate.getInstance().active = false;
    }
}
