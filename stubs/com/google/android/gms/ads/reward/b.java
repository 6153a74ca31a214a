// Stand-in for Google Mobile Ads' RewardedVideoAd (obfuscated name; not served here): never loads an ad.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class b {
    private c listener;

    /** isLoaded. */
    public boolean a() {
        return false;
    }

    /** loadAd: there is no network, so the listener hears of a network error (2) on the main thread. */
    public void a(String adUnitId, com.google.android.gms.ads.c request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.c(2);
            }
        });
    }

    /** setRewardedVideoAdListener. */
    public void a(c listener) {
        this.listener = listener;
    }

    /** pause. */
    public void a(Context context) {
    }

    /** resume. */
    public void b(Context context) {
    }

    /** destroy: no callback follows. */
    public void c(Context context) {
        listener = null;
    }

    /** show: nothing was loaded, so nothing shows. */
    public void b() {
    }
}
