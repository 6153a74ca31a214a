package com.ralsato.ghostlens.camera2;

/**
 * Layout of the process step; NONE until one was applied.
 */
public final class ProcessMode {
    public static final int NONE = 0, NORMAL = 1, SQUARE = 2;
}
