package com.ralsato.ghostlens;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's recorder: a finished recording leaves its clip at the output path, as long as the
 * recording ran, with the tracks it holds (video, and sound when an audio source was set)
 * registered for MediaExtractor.
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            Host.addClip(getOutputPath(), (SystemClock.uptimeMillis() - startedAt) * 1000L,
                    getAudioSource() != MediaRecorder.AudioSource.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
