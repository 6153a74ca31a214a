/*
 * Starts activities and external views through one helper that adds the new-task flag for
 * non-activity contexts and turns any launch exception into a logged false result. Rating opens
 * the store page and, only if that launch succeeds, records the time, the current launch count and
 * the version code in preferences, then sets the PremiumGate unlocked flag.
 */
package com.ralsato.ghostlens.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.activity.RecordActivity;

public final class ActivityLauncher {
    public static void openRecordActivity(Context context, int frameId, boolean isPrimaryFrame) {
        Intent intent = new Intent(context, RecordActivity.class);
        intent.putExtra("EXTRA_FRAME_ID", frameId);
        // The frame type extra is 0 for a primary frame and 1 otherwise.
        intent.putExtra("EXTRA_FRAME_TYPE", isPrimaryFrame ? 0 : 1);
        startActivitySafely(context, intent);
    }

    public static boolean rateApp(Context context) {
        final boolean opened = openUrl(context, "market://details?id=" + context.getPackageName());
        if (opened) {
            AppSettings settings = new AppSettings();
            settings.setShowRateAppDate(System.currentTimeMillis());
            settings.setShowRateAppLaunches(settings.getLaunchCount());
            int versionCode = BaseApplication.getVersionCode();
            settings.putInt2(AppSettings.ratedVersionKey, versionCode);
            settings.commit();
            PremiumGate.getInstance().unlocked = true;
        }

        return opened;
    }

    /** If context is not an activity, add FLAG_ACTIVITY_NEW_TASK to intent before starting activity */
    public static boolean startActivitySafely(Context context, Intent intent) {
        // On Android, starting an activity from a non-activity context without this flag throws.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            // Any failure, such as no app handling the intent, is logged and reported as false.
            Crashlytics.logException(ex);
        }
        return false;
    }

    public static boolean openUrl(Context context, String url) {
        return startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

}
