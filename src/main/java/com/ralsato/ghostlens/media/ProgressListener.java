/*
 * Receives a decoder's current position together with a signed time delta.
 */
package com.ralsato.ghostlens.media;

public interface ProgressListener {
    void onProgress(long position, long delta);
}
