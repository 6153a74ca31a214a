/*
 * Fetches one native content ad and shows it through a ContentAdHolder. load records the holder,
 * then does one of three things: returns while a request is pending, rebinds the ad it already
 * received, or sends a request through a loader that is built once on first use. The loaded ad is
 * kept, so later calls bind the same ad without a new request. A failed load hides the holder's ad
 * view. A private lock serializes load calls.
 */
package com.ralsato.ghostlens.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAd;

public final class ContentAdFetcher {
    private AdLoader contentAdLoader;
    private String adUnitId;
    /**
     * Once the load callback sets this, every later load rebinds it instead of sending a request.
     */
    NativeContentAd nativeAd;
    ContentAdHolder contentAdHolder;

    public ContentAdFetcher(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private final Object lock = new Object();

    public final void load(Context context, ContentAdHolder holder) {
        synchronized (lock) {
            // The holder is recorded before the early returns, so a pending request's callback
            // binds to the most recent holder passed in.
            contentAdHolder = holder;
            if (contentAdLoader != null && contentAdLoader.a()) {
                Log.d("ContentAdFetcher", "ContentAdFetcher is already loading an ad.");
                return;
            }
            if (nativeAd != null) {
                contentAdHolder.bind(nativeAd);
                return;
            }
            NativeContentAd.OnContentAdLoadedListener contentAdListener = new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public final void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    nativeAd = nativeContentAd;
                    contentAdHolder.bind(nativeAd);
                }
            };
            if (contentAdLoader == null) {
                contentAdLoader = new AdLoader.Builder(context, adUnitId).forContentAd(contentAdListener).withAdListener(new AdListener() {
                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        contentAdHolder.adView.setVisibility(View.GONE);
                        Log.e("ContentAdFetcher", "Content Ad Failed to load: " + errorCode);
                    }
                }).a();
            }
            com.google.android.gms.ads.a.c.a_2 requestBuilder = new com.google.android.gms.ads.a.c.a_2();
            contentAdLoader.a(new com.google.android.gms.ads.a.c(requestBuilder, (byte) 0).a);
        }
    }
}
