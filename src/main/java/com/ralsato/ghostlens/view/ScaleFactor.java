package com.ralsato.ghostlens.view;

/**
 * The scale new layers start at, and go back to on reset.
 */
public final class ScaleFactor extends ChangeTrackedFloat {
    public ScaleFactor(float value) {
        this.value = value;
    }
}
