package com.ralsato.ghostlens;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The host's media files: a registered track's samples carry their times, and seeking moves the
 * read position to the sample at that time (the plain shadow gives every sample time 0 and ignores
 * seeks, so a clip could be read only once). Video data spreads over the track's duration; sound
 * data is taken as the 16-bit PCM the decoder hands through. A read sets the buffer's position and
 * limit around the sample, as Android does (the plain shadow leaves the position after it).
 */
@Implements(MediaExtractor.class)
public class HostExtractor extends ShadowMediaExtractor {
    private int track() {
        return ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
    }

    private <T> T info(String field) {
        Object info = ReflectionHelpers.<List<?>>getField(this, "tracks").get(track());
        return ReflectionHelpers.getField(info, field);
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private double bytesPerUs() {
        MediaFormat format = info("format");
        if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
            return format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2 / 1e6;
        }
        return this.<byte[]>info("sampleData").length / (double) format.getLong(MediaFormat.KEY_DURATION);
    }

    @Implementation
    protected long getSampleTime() {
        int position = positions()[track()];
        return position >= this.<byte[]>info("sampleData").length ? -1 : (long) (position / bytesPerUs());
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.limit(buffer.capacity()).position(offset);
        int size = super.readSampleData(buffer, offset);
        if (size >= 0) buffer.limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (track() < 0) return;
        int size = Math.max(1, ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track()]);
        int position = (int) Math.min(this.<byte[]>info("sampleData").length, Math.max(0, timeUs) * bytesPerUs());
        positions()[track()] = position - position % size;
    }
}
