/*
 * Handles the first button of the tutorial offer: it closes the dialog, then starts the help
 * screen, using the main activity it was built with as the launch context.
 */
package com.ralsato.ghostlens.util;

import android.content.Intent;

import com.ralsato.ghostlens.activity.HelpActivity;
import com.ralsato.ghostlens.activity.MainActivity;
import com.ralsato.ghostlens.widget.ButtonDialog;

/**
 * Tutorial offer, first option: open the help pages.
 */
public final class TutorialFirstOptionListener implements ButtonDialog.ButtonListener {
    private final MainActivity activity;

    public TutorialFirstOptionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onButtonClick(ButtonDialog dialog) {
        dialog.dismiss();
        // The dialog is dismissed first, so it is already gone when the user comes back from the
        // help screen.
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }
}
