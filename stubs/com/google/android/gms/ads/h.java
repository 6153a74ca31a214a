// Stand-in for Google Mobile Ads' InterstitialAd (obfuscated name; not served here): never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class h {
    /** The ad slot; a.a() tells whether an ad is ready to show. */
    public final Slot a = new Slot();
    private com.google.android.gms.ads.a listener;

    public h(Context context) {
    }

    /** setAdUnitId. */
    public void a(String adUnitId) {
    }

    /** setAdListener. */
    public void a(com.google.android.gms.ads.a listener) {
        this.listener = listener;
    }

    /** loadAd: there is no network, so the listener hears of a network error (2) on the main thread. */
    public void a(c request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(2);
            }
        });
    }

    /** show: nothing was loaded, so nothing shows. */
    public void a() {
    }

    public static final class Slot {
        /** isLoaded. */
        public boolean a() {
            return false;
        }
    }
}
