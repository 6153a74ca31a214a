package com.ralsato.ghostlens.util;

import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.ghostlens.PurchaseManager;
import com.ralsato.ghostlens.activity.MainActivity;

/**
 * Which premium frames are locked. Variant 0 is free; variant 1 opens once the ads-free product
 * is owned or the app was rated (for this version); variant 2 only with the ads-free product.
 */
public final class PremiumGate {
    private static PremiumGate instance = null;

    /** True while the purchase dialog opened by requestUnlock shows; its options clear it. */
    public boolean active = false;
    /** A rating was launched, now or for the current version code in an earlier run. */
    public boolean unlocked;

    public static PremiumGate getInstance() {
        if (instance == null) {
            instance = new PremiumGate();
        }
        return instance;
    }

    private PremiumGate() {
        unlocked = new AppSettings().getInt(AppSettings.ratedVersionKey, -1) == BaseApplication.getVersionCode();
    }

    public final boolean isLocked(int variant) {
        if (variant == 0 || PurchaseManager.getInstance().hasAdsFree()) return false;
        return variant != 1 || !unlocked;
    }

    /**
     * Offers the purchase for a locked frame of the given variant.
     */
    public static void requestUnlock(int variant, MainActivity activity) {
        getInstance().active = true;
        activity.showPurchaseDialog();
    }
}
