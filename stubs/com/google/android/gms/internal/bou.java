// Stand-in for Google Mobile Ads' MobileAds singleton under its obfuscated name (not served here).
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.reward.b;

public final class bou {
    private static final bou instance = new bou();

    public static bou a() {
        return instance;
    }

    /** getRewardedVideoAdInstance. */
    public b a(Context context) {
        return new b();
    }
}
