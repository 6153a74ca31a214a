// Stand-in for Google Mobile Ads' RewardItem under its obfuscated name (not served here).
package com.google.android.gms.ads.reward;

public interface a {
}
