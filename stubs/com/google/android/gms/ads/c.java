// Stand-in for Google Mobile Ads' AdRequest under its obfuscated name (not served here).
package com.google.android.gms.ads;

public final class c {

    c() {
    }

    /** AdRequest.Builder: a() builds the request. */
    public static final class a {
        public c a() {
            return new c();
        }
    }
}
