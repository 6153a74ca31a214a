package com.ralsato.ghostlens.adapter;

import com.ralsato.splitlens.R;

/**
 * Filters: 0 none, then one entry per FilterFactory filter (position n is filter n-1).
 */
public final class FilterAdapter extends GalleryAdapter {
    private static final String[] NAMES = {"None", "Lomo"};

    public FilterAdapter(ItemSelectedListener listener) {
        super(listener, R.layout.item_frame);
        selected = 0;
    }

    @Override
    int getIcon(int position) {
        return 0;
    }

    @Override
    CharSequence getLabel(int position) {
        return NAMES[position];
    }

    @Override
    public int getItemCount() {
        return NAMES.length;
    }
}
