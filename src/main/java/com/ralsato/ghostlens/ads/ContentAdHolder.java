/*
 * Holds a NativeContentAdView and fills it from a NativeContentAd. The constructor registers the
 * layout's child views with the ad view once. bind then copies the ad's texts and images into
 * those views, attaches the ad and makes the view visible. bind can run again on the same holder
 * with another ad.
 */
package com.ralsato.ghostlens.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsato.splitlens.R;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

final public class ContentAdHolder {

    public NativeContentAdView adView;

    /**
     * The ids must exist in the inflated layout. The headline, body, call-to-action and advertiser
     * views must be TextViews, and the image and logo views must be ImageViews, because bind casts
     * them.
     */
    public ContentAdHolder(NativeContentAdView adView) {
        this.adView = adView;
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
    }

    public final void bind(NativeContentAd nativeContentAd) {
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.b());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.d());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.f());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.g());
        // Only the first image is shown. With no images, or no logo, a reused view is cleared so it
        // shows nothing of the previous ad.
        List<com.google.android.gms.ads.formats.c.b> images = nativeContentAd.c();
        if (images != null && images.size() > 0)
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).a());
        else
            ((ImageView) adView.getImageView()).setImageDrawable(null);
        com.google.android.gms.ads.formats.c.b logo = nativeContentAd.e();
        if (logo != null)
            ((ImageView) adView.getLogoView()).setImageDrawable(logo.a());
        else
            ((ImageView) adView.getLogoView()).setImageDrawable(null);
        // Attaching the ad links the registered views to it. Visibility is set last, which also
        // undoes the GONE that a failed load sets.
        adView.setNativeAd(nativeContentAd);
        adView.setVisibility(View.VISIBLE);
    }

}
