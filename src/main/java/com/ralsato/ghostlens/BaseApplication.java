package com.ralsato.ghostlens;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.util.ConfigFetchListener;
import com.ralsato.ghostlens.util.FirebaseConfig;

/**
 * Holds the application context for code without one, and starts the remote config fetch.
 */
public class BaseApplication extends Application {
    private static Context context = null;

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * The installed versionCode, or 0 if the package cannot be read.
     */
    public static int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            return 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first: AppSettings, which FirebaseConfig reads, needs it.
        context = getApplicationContext();
        FirebaseConfig config = FirebaseConfig.getInstance();
        config.remoteConfig.fetch().addOnCompleteListener(new ConfigFetchListener(config));
    }
}
