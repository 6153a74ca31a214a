/*
 * Builds ad rows for a list. It reuses a recycled FrameLayout whose tag holds a ContentAdHolder,
 * or else inflates a new ad view into a fresh frame. Either way it then asks the shared
 * ContentAdFetcher to fill the row.
 */
package com.ralsato.ghostlens.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsato.splitlens.R;
import com.google.android.gms.ads.formats.NativeContentAdView;

final public class ContentAdViewFactory implements ViewCreator {
    private ContentAdFetcher fetcher;

    public ContentAdViewFactory(ContentAdFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final View createView(View convertView, ViewGroup parent) {
        FrameLayout view = (FrameLayout) convertView;
        // A recycled view must be a FrameLayout. A view with no holder in its tag is treated as if
        // there were none.
        ContentAdHolder holder = view == null ? null : (ContentAdHolder) view.getTag();
        if (holder == null) {
            // no reusable view: inflate a new ad view and keep its holder in the tag
            view = new FrameLayout(parent.getContext());

            // The ad view is inflated with attachToRoot false and then added by hand, so it takes
            // the frame's layout params.
            NativeContentAdView adView = (NativeContentAdView) ((LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_content_ad, view, false);
            view.addView(adView);

            holder = new ContentAdHolder(adView);
            view.setTag(holder);
        }
        fetcher.load(view.getContext(), holder);
        return view;
    }
}
