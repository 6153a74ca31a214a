/*
 * Input that DecoderThread drives: it fills buffers, reports position and time deltas, seeks, and
 * is told of state changes.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaFormat;

public interface MediaSource {
    boolean fillBuffer(boolean forceRender);

    String describe();

    MediaFormat getFormat();

    long getPosition();

    long getTimeDelta();

    boolean isEndOfStream();

    void onStateChanged(int state);

    void setPosition(long position);

    void setSink(FrameSink sink);

    void signalStop();

    boolean seek(long target);
}
