// Stand-in for Google Mobile Ads' AdListener (not served here): callbacks of an ad request.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad arrived (onAdLoaded); never called here, since no ad loads. */
    public void b() {
    }

    /** The request failed with errorCode (2 = network error). */
    public void onAdFailedToLoad(int errorCode) {
    }
}
