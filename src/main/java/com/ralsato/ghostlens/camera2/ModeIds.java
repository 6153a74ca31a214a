package com.ralsato.ghostlens.camera2;

/**
 * The three steps of RecordActivity, one controller each. CAPTURE and EXPORT name the same steps
 * as RECORD and FILTER.
 */
public final class ModeIds {
    public static final int RECORD = 0, PROCESS = 1, FILTER = 2;
    public static final int CAPTURE = RECORD, EXPORT = FILTER;
}
