// Stand-in for Google Mobile Ads' AdListener (obfuscated name; not served here), holding PublisherAdRequest c.
package com.google.android.gms.ads;

public abstract class a extends AdListener {

    /** The full-screen ad was closed (onAdClosed). */
    public void a() {
    }

    /** PublisherAdRequest: `a` is the request that the builder made, as AdLoader.a takes it. */
    public static final class c {
        public final com.google.android.gms.ads.c a;

        public c(a_2 builder, byte unused) {
            // The builder carries no targeting here, so the request is a plain one.
            a = new com.google.android.gms.ads.c();
        }

        /** PublisherAdRequest.Builder. */
        public static final class a_2 {
        }
    }
}
