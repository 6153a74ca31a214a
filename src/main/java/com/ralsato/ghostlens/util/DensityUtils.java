package com.ralsato.ghostlens.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.view.BaseEffectView;

/**
 * Screen metrics and a coarse device class, read from the application context.
 */
public final class DensityUtils {
    private static DisplayMetrics metrics() {
        return BaseApplication.getContext().getResources().getDisplayMetrics();
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) BaseApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Pixels, in the current orientation. */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static float dpToPx(int dp) {
        return dp * metrics().density;
    }

    /** Below hdpi (240 dpi). */
    public static boolean isLowDensity() {
        return metrics().densityDpi < DisplayMetrics.DENSITY_HIGH;
    }

    /** A low-RAM device, or fewer than four cores. */
    public static boolean isLowEndDevice() {
        return activityManager().isLowRamDevice() || Runtime.getRuntime().availableProcessors() < 4;
    }

    /** Eight cores or more and at least 3 GB of RAM. */
    public static boolean isHighEndDevice() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager().getMemoryInfo(info);
        return !isLowEndDevice() && Runtime.getRuntime().availableProcessors() >= 8 && info.totalMem >= (3L << 30);
    }

    /**
     * A task for the media view's queue that starts playback of the live view (replay while
     * recording).
     */
    public static Runnable createPlayEffect() {
        return new Runnable() {
            @Override
            public void run() {
                BaseEffectView.current.startPlayback(true);
            }
        };
    }
}
