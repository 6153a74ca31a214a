/*
 * Writes encoded samples into an MPEG-4 file on a worker thread. addTrack and writeBuffer only
 * post tasks. TrackAdder registers each format with MediaMuxer; once the second track is in, it
 * starts the muxer and replays the samples queued in pendingTasks. SampleWriter writes one sample
 * or ends its track. signalEnd freezes the muxer against new tracks and data, then blocks until
 * every added track has ended or the wait times out.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

final public class TrackMuxer extends MediaWorker implements Muxer {

    private MediaMuxer muxer;
    private int[] trackIds;
    private int trackCount;
    private int addedTracks;
    /**
     * Only signalEnd sets this, and it is never reset. It is read both on caller threads and on
     * the worker, hence volatile.
     */
    private volatile boolean frozen = false;
    /**
     * Fixed at 2. The muxer starts only when this many tracks have been added, so samples wait
     * until then.
     */
    private final int maxTracks;

    public TrackMuxer(String path) throws IOException {
        this(path, (byte) 0);
    }

    private TrackMuxer(String path, byte b) throws IOException {
        super("MuxerThread");
        maxTracks = 2;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        trackIds = new int[maxTracks];
        trackCount = 0;
        addedTracks = 0;
    }

    @Override
    public final synchronized int addTrack(MediaFormat format) {
        if (frozen) {
            Crashlytics.log(Log.INFO, "MuxerThread", "Muxer freezed!");
            return -1;
        }
        if (trackCount >= maxTracks || muxer == null) {
            Crashlytics.log(Log.INFO, "MuxerThread", "Already have maximum tracks!");
            return -1;
        }
        // The index is reserved at once, before the worker adds the track, and callers pass it as
        // trackIndex to writeBuffer. For example, the first call returns 0, the second returns 1
        // and a third returns -1.
        if (postJob(new TrackAdder(trackCount, format))) {
            status = 0;
        }
        return trackCount++;
    }

    /**
     * A null buffer marks the end of that track's stream and is still accepted after signalEnd, so
     * tracks can be closed while frozen. Returns false until addTrack has been called.
     */
    @Override
    public final boolean writeBuffer(int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags, CompletionListener completionListener) {
        if (muxer == null || trackCount == 0)
            return false;

        if (frozen && byteBuf != null) {
            return false;
        }
        else
            return postJob(new SampleWriter(trackIndex, byteBuf, offset, size, presentationTimeUs, flags, completionListener));
    }

    @Override
    public final boolean writeBytes(byte[] data, int offset, int size, long timestamp, int flags) {
        // Raw byte arrays are not accepted by this muxer, so callers always get false.
        return false;
    }

    @Override
    public final void signalEnd() {
        // Freezing comes first, so new tracks and data are refused before the end-wait task is
        // posted.
        frozen = true;
        DoneWaiter waiter = new DoneWaiter();
        if (postJob(waiter))
            waiter.await();
    }

    public final void release() {
        // MediaMuxer.stop throws IllegalStateException when the muxer never started, for example
        // when only one track was added. The exception is ignored so that release still runs.
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
            }
            muxer.release();
        }
    }

    @Override
    public final synchronized void start() {
        if (!running) {
            if (muxer == null)
                throw new RuntimeException("MediaMuxer is not ready!");
            super.start();
        }
    }

    private final class SampleWriter extends Task {
        int trackIndex;
        ByteBuffer buffer;
        MediaCodec.BufferInfo bufferInfo;
        CompletionListener callback;

        SampleWriter(int trackIndex, ByteBuffer buf, int offset, int size, long presentationTimeUs, int flags, CompletionListener completionListener) {
            this.trackIndex = trackIndex;
            buffer = buf;
            bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.set(offset, size, presentationTimeUs, flags);
            callback = completionListener;
            // A null buffer is an end-of-stream marker, so the flag is forced on even if the
            // caller did not pass it.
            if (buf == null)
                bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }

        @Override
        public final int run(MediaWorker thread) {
            if (thread.status >= id)
                return 0;
            // the muxer starts only after all tracks are added, so keep samples until then
            if (addedTracks < maxTracks) {
                // Once the muxer starts, TrackAdder reruns the queued tasks in order on the same
                // worker thread.
                pendingTasks.add(this);
                return 0;
            }
            if (-1 == trackIds[trackIndex])
                return 0;
            else if (buffer != null) {
                try {
                    muxer.writeSampleData(trackIds[trackIndex], buffer, bufferInfo);
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "MuxerThread", "writeSampleData failed!");
                    Crashlytics.logException(e);
                }
                if (callback != null)
                    callback.onComplete();
            }
            // After the end flag, the slot becomes -1. Later samples for that track are dropped,
            // and DoneWaiter counts it as closed.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Crashlytics.log(Log.INFO, "MuxerThread", "trackDeleted " + trackIndex + ", trackId " + trackIds[trackIndex]);
                trackIds[trackIndex] = -1;
            }
            return 0;
        }
    }

    private final LinkedList<Task> pendingTasks = new LinkedList<>();

    private final class TrackAdder extends Task {

        private int trackIndex;
        private MediaFormat format;

        TrackAdder(int index, MediaFormat fmt) {
            trackIndex = index;
            format = fmt;
        }

        @Override
        public final int run(MediaWorker thread) {
            // If an add was posted before signalEnd but runs after it, the track gets -1 and is
            // not counted in addedTracks.
            if (frozen) {
                trackIds[trackIndex] = -1;
                Crashlytics.log(Log.ERROR, "MuxerThread", "Muxer freezed when trying to add a track!");
            } else {
                trackIds[trackIndex] = muxer.addTrack(format);
                ++addedTracks;
                Crashlytics.log(Log.INFO, "MuxerThread", "trackAdded " + addedTracks + ", trackId " + trackIndex);
                if (addedTracks == maxTracks) {
                    // Starting has to wait until every track is registered, because MediaMuxer
                    // rejects addTrack after start. The pending samples then run in arrival order.
                    muxer.start();
                    while (!pendingTasks.isEmpty())
                        pendingTasks.removeFirst().run(thread);
                }
            }

            return 0;
        }
    }

    private final class DoneWaiter extends Task {
        /**
         * With 200 attempts and a 10 ms sleep each, a track that never ends holds the wait for
         * about 2 s of sleeping before the timeout path.
         */
        private int attemptsLeft = 200;
        private boolean done = false;

        /**
         * Each run uses one of 200 attempts, 10 ms apart, and returns -2 while any added track is
         * still open. Once all are ended or the attempts are spent, it marks the worker stopped,
         * wakes await() and returns -1.
         */
        @Override
        public final synchronized int run(MediaWorker thread) {
            --attemptsLeft;
            if (attemptsLeft >= 0) {
                // Only indexes the worker has added are checked. For example, with 2 added and
                // trackIds [5, -1], track 0 keeps the wait going.
                for (int i = 0; i < addedTracks; ++i) {
                    if (-1 != trackIds[i]) {
                        // Gives the encoders time to deliver their last samples before the next try.
                        try { Thread.sleep(10); } catch (InterruptedException ignore) {}
                        return -2;
                    }
                }
            } else
                Crashlytics.log(Log.ERROR, "MuxerThread", "waitDone timeout! tracks: [" + trackIds[0] + "][" + trackIds[1] + "]");

            // Clearing the worker's running flag and setting done before notifyAll lets await
            // return.
            thread.running = false;
            done = true;
            this.notifyAll();
            return -1;
        }

        final synchronized void await() {
            while (!done) {
                try {
                    wait();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
