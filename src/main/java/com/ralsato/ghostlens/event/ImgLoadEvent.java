package com.ralsato.ghostlens.event;

import android.graphics.Bitmap;

/**
 * A decoded bitmap (null on failure) and the tag it was requested with.
 */
public final class ImgLoadEvent {
    public final Bitmap bitmap;
    public final Object tag;

    public ImgLoadEvent(Bitmap bitmap, Object tag) {
        this.bitmap = bitmap;
        this.tag = tag;
    }
}
