/*
 * Callback run once a consumer has finished with a buffer it was handed.
 */
package com.ralsato.ghostlens.media;

public interface CompletionListener {
    void onComplete();
}
