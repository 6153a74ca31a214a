package com.ralsato.ghostlens.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Debug-level trace lines, kept with the crash log so they show up next to a later report.
 */
public final class DebugLog {
    public static void log(String tag, String msg) {
        Crashlytics.log(Log.DEBUG, tag, msg);
    }
}
