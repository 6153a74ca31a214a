package com.ralsato.ghostlens.camera2;

/**
 * Template categories (OVERLAP, SPLIT, SHAPE) and the media view each one gets in RecordActivity:
 * overlap templates run on the effect view, split templates record videos, shape templates take
 * photos.
 */
public final class TemplateCategory {
    public static final int OVERLAP = 1, SPLIT = 2, SHAPE = 3;
    public static final int EFFECT = OVERLAP, VIDEO = SPLIT, PHOTO = SHAPE;
}
