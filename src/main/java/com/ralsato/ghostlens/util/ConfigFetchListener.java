/*
 * Handles the completion of a remote config fetch. On success it activates the fetched values and
 * applies the GL error reporting flag and the ads flags to GlOutput and PurchaseManager right
 * away. It then saves those two values and the rate prompt settings in preferences. A failed fetch
 * changes nothing, so earlier stored values stay in effect.
 */
package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.gl.GlOutput;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ConfigFetchListener implements OnCompleteListener<Void> {
    final FirebaseConfig config;

    public ConfigFetchListener(FirebaseConfig config) {
        this.config = config;
    }

    @Override
    public final void onComplete(Task<Void> result) {
        if (result.isSuccessful()) {
            // Activation must come first so that the reads below return the fetched values rather
            // than the previous ones.
            config.remoteConfig.activateFetched();
            final boolean reportGlError = config.remoteConfig.getBoolean("report_gl_error", "configns:firebase");
            final long adsFlags = config.remoteConfig.getLong("ads_flags", "configns:firebase");
            GlOutput.setGlErrorReporting(reportGlError);

            PurchaseManager purchaseManager = PurchaseManager.getInstance();
            purchaseManager.flags = adsFlags;

            AppSettings preference = new AppSettings()
                    .putLong2(AppSettings.adsFlagsKey, adsFlags)
                    .putBoolean2(AppSettings.reportGlErrorKey, reportGlError);

            // Rate app settings
            final boolean rateByForce = config.remoteConfig.getBoolean("rate_by_force", "configns:firebase");
            final long ratePerLaunches = config.remoteConfig.getLong("rate_per_launches", "configns:firebase");
            final long ratePerDuration = config.remoteConfig.getLong("rate_per_duration", "configns:firebase");
            final String rateType = config.remoteConfig.getString("rate_type", "configns:firebase");

            preference.putBoolean2(AppSettings.rateByForceKey, rateByForce);
            preference.putLong2(AppSettings.ratePerLaunchesKey, ratePerLaunches);
            preference.putLong2(AppSettings.ratePerDurationKey, ratePerDuration);
            preference.putString2(AppSettings.rateTypeKey, rateType);
            // All six writes share one editor, so this single commit saves them together.
            preference.commit();
        }
    }
}
