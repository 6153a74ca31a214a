package com.ralsato.ghostlens.e.filter;

import android.content.Context;

/**
 * The filters of the filter gallery, by position after its "none" entry.
 */
public final class FilterFactory {
    public static GpuFilter create(int index, Context context) {
        switch (index) {
            case 0:
                return new LomoVignetteFilter(context);
            default:
                return null;
        }
    }
}
