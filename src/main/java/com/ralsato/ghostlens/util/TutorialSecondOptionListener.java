package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Tutorial offer, second option: close for now. Nothing is saved, so the offer comes back on the
 * next launch.
 */
public final class TutorialSecondOptionListener implements ButtonDialog.ButtonListener {
    public TutorialSecondOptionListener(AppSettings settings) {
    }

    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
    }
}
