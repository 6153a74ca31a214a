/*
 * Frame sink that can also register output tracks and be told the input has ended.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaFormat;

public interface Muxer extends FrameSink {
    int addTrack(MediaFormat mediaFormat);

    void signalEnd();
}
