package com.ralsato.ghostlens;

import com.ralsato.ghostlens.util.AppSettings;

import java.util.Arrays;
import java.util.List;

/**
 * Purchase state and the remote ad switches.
 */
public final class PurchaseManager {
    private static PurchaseManager instance = null;

    /**
     * Ad bits: 0x1 filter banner, 0x2 interstitial, 0x4 settings native ad, 0x8 rewarded video;
     * 0x10000 asks MainActivity to show the interstitial on its next resume. Starts from the
     * saved remote value, all ads on when none was saved.
     */
    public long flags = new AppSettings().getLong(AppSettings.adsFlagsKey, 0x1 | 0x2 | 0x4 | 0x8);
    /** Loaded on each purchase; nothing reads it yet. */
    public long purchaseCode;
    /** Owned SKUs, each followed by ';'; null until loaded. */
    public String purchasedSkus = null;
    public String publicKey = "YOUR_PLAY_LICENSE_KEY";
    public String adsFreeSku = "ads_free";

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    private PurchaseManager() {
    }

    public final boolean hasAdsFree() {
        if (purchasedSkus == null) {
            purchasedSkus = new AppSettings().getPurchaseList();
        }
        return Arrays.asList(purchasedSkus.split(";")).contains(adsFreeSku);
    }

    public final boolean needsPurchase() {
        return !hasAdsFree();
    }

    /** Whether the native ad on the settings screen is enabled. */
    public final boolean isFlagSet() {
        return 0 != (flags & 0x4);
    }

    /** Replaces the owned SKUs (e.g. after a restore) and saves them. */
    public final void saveSkus(List<String> skus) {
        StringBuilder list = new StringBuilder();
        for (String sku : skus) {
            list.append(sku).append(';');
        }
        purchasedSkus = list.toString();
        new AppSettings().setPurchaseList(purchasedSkus).commit();
    }
}
