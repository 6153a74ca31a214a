package com.ralsato.ghostlens.event;

import com.ralsato.ghostlens.texture.EtcTexture;

/**
 * One ImageLoader job: filled in while the image loads, then posted back on the EventBus. type is
 * 1 camera, 2 gallery, 3 square background, 4 ghost. image stays null when loading failed.
 */
public final class ImageRequest {
    public final int type;
    public boolean isFront;
    public String path;
    public int orientation;
    public EtcTexture.Image image;

    public ImageRequest(int type) {
        this.type = type;
    }
}
