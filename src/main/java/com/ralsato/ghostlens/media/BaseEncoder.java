/*
 * Wraps a MediaCodec encoder whose output goes to a Muxer. Callers feed raw chunks through
 * queueInput and then call drain to pull encoded buffers and hand them to the muxer. The first
 * output format change registers the muxer track, and every later sample is written against that
 * track index. Each written buffer goes back to the codec either through a callback once the muxer
 * has finished with it, or at once when the muxer refuses it. signalEndOfStream forwards an
 * end-of-stream write to the muxer, and stop releases the codec.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.controllers.CameraConfigHelper;
import com.ralsato.ghostlens.util.DebugLog;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.splitlens.R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class BaseEncoder {
    /**
     * Muxer track for this encoder's output. It stays -1 until drain sees the output format
     * change, and drain refuses samples while it is negative.
     */
    int trackIndex;
    /**
     * Wait limit, in microseconds, for each dequeue of an input or output buffer.
     */
    private final int timeoutUs = 10000;
    MediaCodec codec;
    MediaCodec.BufferInfo bufferInfo;
    boolean eosQueued = false;
    Muxer muxer;
    String tag;

    /**
     * Handed to the muxer with each sample, so the output buffer at index goes back to the codec
     * only when the muxer reports it is done. A failed release is logged, not thrown.
     */
    private final class ReleaseCallback implements CompletionListener {
        private int index;

        ReleaseCallback(int index) {
            this.index = index;
        }

        @Override
        public final void onComplete() {
            try {
                BaseEncoder.this.codec.releaseOutputBuffer(this.index, false);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, BaseEncoder.this.tag, "Release sample failed!");
                Crashlytics.logException(e);
            }
        }
    }

    BaseEncoder(String tag, Muxer muxer, MediaFormat format, String mime) throws IOException {
        this.tag = tag;
        this.muxer = muxer;
        // If creating or configuring the encoder fails, the format and record settings are logged,
        // and a video mime also shows an error message. The exception is then rethrown, so no
        // half-built encoder is returned.
        try {
            this.codec = MediaCodec.createEncoderByType(mime);
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, this.tag, "Create encoder failed! Format: " + format + ", " + CameraConfigHelper.recordConfig);
            if (mime.startsWith("video")) {
                MessageDispatcher.show(Integer.valueOf(R.string.msg_err_open_image));
            }
            throw e;
        }
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.trackIndex = -1;
    }

    /**
     * The codec is released even if codec.stop throws, and the field is then nulled so a second
     * call does nothing.
     */
    public final void stop() {
        if (this.codec != null) {
            try {
                this.codec.stop();
            } finally {
                this.codec.release();
                this.codec = null;
            }
        }
    }

    /**
     * Pulls ready output buffers until the codec would make it wait, and returns whether any
     * sample was handed to the muxer. With endOfStream false it returns as soon as nothing is
     * ready. With endOfStream true it keeps polling until the codec flags end of stream, and on
     * the fourth empty poll in this call it calls signalEndOfStream itself. At 10000 us per poll
     * that is about 40 ms of waiting. Any exception inside the loop is logged and ends the call
     * with the result so far.
     */
    public final boolean drain(boolean endOfStream) {
        boolean written = false;
        int emptyPollCount = 0;
        ByteBuffer[] outputBuffers;
        try {
            outputBuffers = this.codec.getOutputBuffers();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, this.tag, "getOutputBuffers failed!");
            return false;
        }
        while (true) {
            int id = -1;
            try {
                try {
                    // A failed dequeue leaves id at -1, which is the value of
                    // INFO_TRY_AGAIN_LATER, so it is handled like an empty poll.
                    id = this.codec.dequeueOutputBuffer(this.bufferInfo, this.timeoutUs);
                } catch (IllegalStateException e) {
                    Crashlytics.log(Log.ERROR, this.tag, "dequeueOutputBuffer failed!");
                }
                // Without endOfStream the caller drains again later.
                if (id == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return false;
                    }
                    // bufferInfo still holds the last dequeued buffer's flags, so an end of stream
                    // already seen stops the polling.
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return false;
                    }
                    int pollCount = emptyPollCount + 1;
                    if (pollCount > 3) {
                        DebugLog.log(this.tag, "Force out.");
                        signalEndOfStream();
                        return false;
                    }
                    emptyPollCount = pollCount;
                } else if (id == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The codec can replace its output buffer array, and indexes must then be
                    // looked up in the new array.
                    outputBuffers = this.codec.getOutputBuffers();
                } else if (id == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added only once. A second format change throws, the catch below
                    // logs it, and the drain ends.
                    if (this.trackIndex >= 0) {
                        throw new RuntimeException("format changed twice");
                    }
                    this.trackIndex = this.muxer.addTrack(this.codec.getOutputFormat());
                } else if (id < 0) {
                    DebugLog.log(this.tag, "unexpected result from encoder.dequeueOutputBuffer: " + id);
                } else {
                    ByteBuffer outputBuffer = outputBuffers[id];
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + id + " was null");
                    } else if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        try {
                            this.codec.releaseOutputBuffer(id, false);
                        } catch (Exception e) {
                            Crashlytics.log(Log.ERROR, this.tag, "releaseOutputBuffer failed!");
                        }
                    } else {
                        if (this.trackIndex < 0) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        ((Buffer) outputBuffer).position(this.bufferInfo.offset);
                        ((Buffer) outputBuffer).limit(this.bufferInfo.offset + this.bufferInfo.size);
                        CompletionListener releaseCallback = new ReleaseCallback(id);
                        // When writeBuffer returns false, the buffer is released here rather than
                        // through the callback. written is still set to true.
                        if (!this.muxer.writeBuffer(this.trackIndex, outputBuffer, this.bufferInfo.offset, this.bufferInfo.size, this.bufferInfo.presentationTimeUs, this.bufferInfo.flags, releaseCallback)) {
                            try {
                                this.codec.releaseOutputBuffer(id, false);
                            } catch (Exception e) {
                                Crashlytics.log(Log.ERROR, this.tag, "releaseOutputBuffer failed!");
                            }
                        }
                        written = true;
                    }
                    // An end-of-stream buffer ends the drain. If the caller did not ask for the
                    // end, signalEndOfStream forwards it to the muxer.
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            signalEndOfStream();
                            DebugLog.log(this.tag, "reached end of stream unexpectedly");
                        }
                        return written;
                    }
                }
            } catch (Exception e2) {
                Crashlytics.log(Log.ERROR, this.tag, "encodeFrame failed!");
                Crashlytics.logException(e2);
                return written;
            }
        }
    }

    /**
     * Copies one chunk into a codec input buffer, and returns 0 for null data, len <= 0 or no free
     * input buffer. len is capped at the buffer capacity: with capacity 4096 and len 10000, 4096
     * bytes are copied and 4096 is returned.
     */
    public int queueInput(byte[] data, int offset, int len, long pts, int flags) {
        if (!(data == null || len <= 0)) {
            try {
                ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
                // Waits up to timeoutUs for a free input buffer. A negative index means none came
                // free, and 0 is returned.
                int index = this.codec.dequeueInputBuffer(this.timeoutUs);
                if (index >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[index];
                    ((Buffer) inputBuffer).clear();
                    if (len > inputBuffer.capacity()) {
                        len = inputBuffer.capacity();
                    }
                    try {
                        inputBuffer.put(data, offset, len);
                        // The data always starts at byte 0 of the input buffer, because clear()
                        // reset its position.
                        this.codec.queueInputBuffer(index, 0, len, pts, flags);
                        return len;
                    } catch (Exception e) {
                        try {
                            Crashlytics.log(Log.ERROR, this.tag, "queueInputBuffer failed!");
                            Crashlytics.logException(e);
                            return len;
                        } catch (Exception e2) {
                            return len;
                        }
                    }
                }
                return 0;
            } catch (Exception e3) {
                return len;
            }
        }
        return 0;
    }

    /**
     * Writes an empty end-of-stream buffer with no callback on this encoder's track. The track is
     * still -1 if no format change was seen.
     */
    public final void signalEndOfStream() {
        this.eosQueued = true;
        this.muxer.writeBuffer(this.trackIndex, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
    }
}
