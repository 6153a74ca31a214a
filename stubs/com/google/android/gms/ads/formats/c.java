// Stand-in for Google Mobile Ads' NativeAd under its obfuscated name (not served here); b is its Image.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class c {

    /** NativeAd.Image: a() is its drawable. */
    public abstract static class b {
        public abstract Drawable a();
    }
}
