package com.ralsato.ghostlens;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.RandomAccessFile;

/**
 * The host's recorder: prepare opens the output file as MediaRecorder does (an IOException when it
 * cannot), and a finished recording leaves its clip there, as long as the recording ran, with the
 * tracks it holds (video, and sound when an audio source was set) registered for MediaExtractor.
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (Exception e) {
            HostRecorder.<RuntimeException>rethrow(e);
        }
        super.prepare();
    }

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

    /** Throws e (an IOException) from a method that declares none, as the framework's does. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void rethrow(Exception e) throws E {
        throw (E) e;
    }
}
