/*
 * Holds a lazily created singleton that wraps FirebaseRemoteConfig. Constructing it applies the GL
 * error reporting flag stored by an earlier fetch, default false, so reporting is set before any
 * new fetch completes.
 */
package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.gl.GlOutput;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class FirebaseConfig {
    public FirebaseRemoteConfig remoteConfig;

    private static FirebaseConfig instance = null;

    public static FirebaseConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseConfig();
        }
        return instance;
    }

    private FirebaseConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.a("configns:firebase");
        AppSettings settings = new AppSettings();
        GlOutput.setGlErrorReporting(settings.getBoolean(AppSettings.reportGlErrorKey, false));
    }
}
