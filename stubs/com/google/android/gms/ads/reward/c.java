// Stand-in for Google Mobile Ads' RewardedVideoAdListener under its obfuscated name (not served here).
package com.google.android.gms.ads.reward;

public interface c {

    /** onRewarded. */
    void a(a reward);

    /** onRewardedVideoAdFailedToLoad. */
    void c(int errorCode);

    // k, l, m, o: loaded, opened, started, left application (in an order the callers do not show).
    void k();

    void l();

    void m();

    /** onRewardedVideoAdClosed. */
    void n();

    void o();
}
