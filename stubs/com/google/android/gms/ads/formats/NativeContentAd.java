// Stand-in for Google Mobile Ads' NativeContentAd (not served here): never made, as no ad loads.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends c {

    /** Headline. */
    public abstract CharSequence b();

    /** Images. */
    public abstract List<c.b> c();

    /** Body. */
    public abstract CharSequence d();

    /** Logo. */
    public abstract c.b e();

    /** Call to action. */
    public abstract CharSequence f();

    /** Advertiser. */
    public abstract CharSequence g();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd nativeContentAd);
    }
}
