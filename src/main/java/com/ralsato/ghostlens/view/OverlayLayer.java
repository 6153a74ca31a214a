package com.ralsato.ghostlens.view;

import com.ralsato.ghostlens.controllers.BaseController;

/**
 * One capture of the overlap layout; it covers the whole content. The caller sets the blending.
 */
final class OverlayLayer extends TouchTarget {
    void draw(float alpha, BaseController controller) {
        if (layer != null) {
            layer.draw(null, alpha, 0);
        }
    }
}
