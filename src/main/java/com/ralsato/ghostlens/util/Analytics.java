package com.ralsato.ghostlens.util;

import android.os.Bundle;
import android.util.Log;

/**
 * A local event log: events are written to logcat, nothing is sent anywhere.
 */
public final class Analytics {
    /** The event sink; callers skip logging while it is null. */
    public static Analytics analytics = new Analytics();
    /** Cleared by RecordActivity when it is destroyed; nothing else holds it. */
    public static Analytics instance = null;

    public final void logEvent(String name, Bundle params) {
        Log.i("Analytics", name + " " + params);
    }

    /**
     * A category event with its action and label, e.g. the source and path of a loaded image.
     */
    public static void logEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        if (analytics != null) analytics.logEvent(category, params);
    }
}
