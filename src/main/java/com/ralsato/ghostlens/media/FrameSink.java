/*
 * Receives media data either as a buffer with a release callback or as a byte array.
 */
package com.ralsato.ghostlens.media;

import java.nio.ByteBuffer;

public interface FrameSink {
    boolean writeBuffer(int track, ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags, CompletionListener completionListener);

    boolean writeBytes(byte[] data, int offset, int size, long presentationTimeUs, int flags);
}
