package com.ralsato.ghostlens.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.ralsato.ghostlens.camera2.LayoutTemplate;
import com.ralsato.ghostlens.gl.GlRenderer;

/**
 * The shape layouts: a background photo, and a second one seen through the template's shape (its
 * icon, as an alpha mask) in a centred square of 80 % of the content's shorter side.
 */
public class PhotoCaptureController extends BaseEffectView {
    /** Mask size: a power of two, so that it can be mipmapped. */
    private static final int MASK_SIZE = 256;

    public PhotoCaptureController(Context context, String templateName) {
        super(context, templateName, 5);
        ControllerGestures.attach(this);
    }

    @Override
    public boolean applyTemplate(final LayoutTemplate layoutTemplate) {
        Object templateId = layoutTemplate == null ? null : findTemplateId(layoutTemplate.templateName);
        if (templateId == null) {
            return false;
        }
        tier = (Integer) templateId;
        slots.clear();
        slots.add(new SnapshotItem(new RectF(0f, 0f, 1f, 1f)));
        final SnapshotItem shape = new SnapshotItem(new RectF(0f, 0f, 1f, 1f));
        slots.add(shape);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = toBitmap(ContextCompat.getDrawable(getContext(), layoutTemplate.drawableRes),
                        MASK_SIZE, MASK_SIZE);
                shape.mask = GlRenderer.createTexture(bitmap, true);
                bitmap.recycle();
            }
        });
        return true;
    }

    @Override
    protected RectF frameOf(SnapshotItem item) {
        if (item != slots.get(1)) {
            return item.frame;
        }
        float ratio = contentRatio();
        float halfWidth = ratio < 1f ? 0.4f : 0.4f / ratio;
        float halfHeight = ratio < 1f ? 0.4f * ratio : 0.4f;
        return new RectF(0.5f - halfWidth, 0.5f - halfHeight, 0.5f + halfWidth, 0.5f + halfHeight);
    }

    // Slot count of each shape layout: the background and the shape.
    private int createShape01() { return 2; }
    private int createShape02() { return 2; }
    private int createShape03() { return 2; }
    private int createShape04() { return 2; }
    private int createShape05() { return 2; }
    private int createShape06() { return 2; }
    private int createShape07() { return 2; }
    private int createShape08() { return 2; }
    private int createShape09() { return 2; }
    private int createShape10() { return 2; }
}
