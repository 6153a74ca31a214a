package com.ralsato.ghostlens;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The host's media files: a registered track's samples spread evenly over its duration, as a
 * clip's frames are, and seeking moves the read position to the sample at that time. (The plain
 * shadow gives every sample time 0 and ignores seeks, so a clip could be read only once.)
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

    private long duration() {
        return this.<MediaFormat>info("format").getLong(MediaFormat.KEY_DURATION);
    }

    @Implementation
    protected long getSampleTime() {
        int length = this.<byte[]>info("sampleData").length;
        int position = positions()[track()];
        return position >= length ? -1 : duration() * position / length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (track() < 0) return;
        int length = this.<byte[]>info("sampleData").length;
        int size = Math.max(1, ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track()]);
        long position = Math.min(length, length * Math.max(0, timeUs) / duration());
        positions()[track()] = (int) (position - position % size);
    }
}
