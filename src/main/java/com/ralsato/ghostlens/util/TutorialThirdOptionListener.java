/*
 * Handles the third button of the tutorial offer: it closes the dialog and stores the video
 * tutorial flag as false in the given settings.
 */
package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Tutorial offer, third option: never show it again.
 */
public final class TutorialThirdOptionListener implements ButtonDialog.ButtonListener {
    private final AppSettings settings;

    public TutorialThirdOptionListener(AppSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
        // The flag is written only through commit().
        settings.setShowVideoTutorial(false).commit();
    }
}
