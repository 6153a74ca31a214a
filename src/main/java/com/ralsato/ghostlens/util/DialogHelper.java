package com.ralsato.ghostlens.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Simple alert dialogs. In a confirmation the affirmative answer is the NEGATIVE button (-2):
 * every caller's listener acts on -2 and only dismisses on the other button.
 */
public final class DialogHelper {
    public static void showConfirmDialog(Activity activity, int titleRes, int msgRes, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(msgRes)
                .setNegativeButton(android.R.string.yes, listener)
                .setPositiveButton(android.R.string.no, listener)
                .show();
    }

    /**
     * One button and no cancelling, so the listener always runs.
     */
    public static void showAlertDialog(Activity activity, int titleRes, int msgRes, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(msgRes).setCancelable(false)
                .setNeutralButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Information only; a null listener just closes the dialog.
     */
    public static void showDialog(Activity activity, int titleRes, int msgRes, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
