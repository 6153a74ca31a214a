/*
 * Decodes a MediaSource on its own MediaWorker thread, and every public command becomes a job
 * queued on that worker, so commands apply in order. SetStateJob installs a decode controller, and
 * a ControlJob drives it. The ControlJob returns -2 to be re-queued, so each pass fills one buffer
 * and the controller decides whether to go on. Controllers report progress through their listener
 * and finish by changing state, which drops the controller. seek puts a status job at the head of
 * the queue, and SeekJob runs only when the worker status is below its own id.
 */
package com.ralsato.ghostlens.media;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class DecoderThread {
    /**
     * Controller driven by ControlJob. While it is null, ControlJob returns 0 and leaves the
     * queue.
     */
    DecodeCtrl ctrl = null;
    MediaSource source;
    /**
     * Passed to the source on each change. 3 is the value isPlaying tests, and it is the only
     * state that keeps a controller installed.
     */
    int state = 1;
    public String tag;
    public MediaWorker worker;
    /**
     * When true, DecodeAllFramesCtrl keeps decoding from 0 after end of stream instead of
     * stopping.
     */
    boolean looping = false;

    /**
     * Decodes continuously and reports each buffer's time delta. At end of stream it seeks to 0,
     * reports a negative delta, and stops in state 1 unless looping is set.
     */
    public final class DecodeAllFramesCtrl extends DecodeCtrl {
        public DecodeAllFramesCtrl(ProgressListener listener) {
            super(false, listener);
        }

        @Override
        final int step(boolean dataAvailable) {
            if (DecoderThread.this.source.isEndOfStream()) {
                DecoderThread.this.source.seek(0);
                reportPosition(-DecoderThread.this.source.getTimeDelta());
                if (!DecoderThread.this.looping) {
                    DecoderThread.this.changeState(1);
                    return 0;
                }
            } else if (dataAvailable) {
                reportPosition(DecoderThread.this.source.getTimeDelta());
            }
            return -2;
        }

        @Override
        final String name() {
            return "DecodeAllFramesCtrl";
        }

        /**
         * Counts as complete in any state but 3, so execute ends it at once and moves to state 2.
         */
        @Override
        final boolean isComplete() {
            if (3 != DecoderThread.this.state) {
                return true;
            }
            return false;
        }
    }

    /**
     * Decodes until one buffer is ready or the stream ends, reports it, and moves to state 2.
     * isComplete is always false, so a fill is always attempted first.
     */
    private final class DecodeFrameCtrl extends DecodeCtrl {
        DecodeFrameCtrl() {
            super(true, null);
        }

        @Override
        final int step(boolean dataAvailable) {
            if (dataAvailable || DecoderThread.this.source.isEndOfStream()) {
                // The negative delta is reported before seeking back to 0, so the listener gets
                // the end position.
                if (DecoderThread.this.source.isEndOfStream()) {
                    reportPosition(-DecoderThread.this.source.getTimeDelta());
                    DecoderThread.this.source.seek(0);
                } else {
                    reportPosition(DecoderThread.this.source.getTimeDelta());
                }
                DecoderThread.this.changeState(2);
                return 0;
            }
            return -2;
        }

        @Override
        final String name() {
            return "DecodeFrameCtrl";
        }

        @Override
        final boolean isComplete() {
            return false;
        }
    }

    /**
     * Decodes until the source position reaches target or the stream ends, then moves to state 1.
     */
    private final class DecodeToFrameCtrl extends DecodeCtrl {
        private long target;

        DecodeToFrameCtrl(boolean fill, long target) {
            super(fill, null);
            this.target = target;
        }

        @Override
        final int step(boolean dataAvailable) {
            // Goes on while no buffer came out or the position is short of target, unless the
            // stream ended. With target 5000, a buffer at 4000 returns -2 and one at 5200 ends the
            // run.
            if ((!dataAvailable || DecoderThread.this.source.getPosition() < this.target) && !DecoderThread.this.source.isEndOfStream()) {
                return -2;
            }
            if (DecoderThread.this.source.isEndOfStream()) {
                reportPosition(-DecoderThread.this.source.getTimeDelta());
            } else {
                reportPosition(DecoderThread.this.source.getTimeDelta());
            }
            DecoderThread.this.changeState(1);
            return 0;
        }

        @Override
        final String name() {
            return "DecodeToFrameCtrl";
        }

        @Override
        final boolean isComplete() {
            // At or past target in state 3, execute finishes without another fill and moves to
            // state 2, not the state 1 that step uses.
            if (3 == DecoderThread.this.state) {
                return DecoderThread.this.source.getPosition() >= this.target;
            } else {
                return true;
            }
        }
    }

    /**
     * Base for controllers run by ControlJob. execute returns 0 to end the control job, or -2 to
     * have the worker re-queue it.
     */
    public abstract class DecodeCtrl {
        private boolean fill;
        private ProgressListener listener;

        abstract String name();

        DecodeCtrl(boolean fill, ProgressListener listener) {
            this.fill = fill;
            this.listener = listener;
        }

        /**
         * A complete controller reports a zero delta and moves to state 2 before any fill. A fill
         * that throws is logged with the source, state and queued jobs, and step then runs as if
         * no data came out.
         */
        final int execute(MediaWorker worker) {
            if (isComplete()) {
                reportPosition(0);
                DecoderThread.this.changeState(2);
                return 0;
            }
            boolean dataAvailable = false;
            try {
                dataAvailable = DecoderThread.this.source.fillBuffer(this.fill);
            } catch (Exception e) {
                StringBuilder message = new StringBuilder("Decoder: ").append(DecoderThread.this.source.describe()).append(", Format: ").append(DecoderThread.this.source.getFormat()).append(", State: ").append(DecoderThread.this.state).append(", Jobs: ").append(worker.describeJobs()).append(", Ctrl: ");
                String ctrlName = DecoderThread.this.ctrl == null ? "null" : DecoderThread.this.ctrl.name();
                Crashlytics.log(Log.ERROR, DecoderThread.this.tag, message.append(ctrlName).toString());
                Crashlytics.logException(e);
            }
            return step(dataAvailable);
        }

        abstract boolean isComplete();

        abstract int step(boolean dataAvailable);

        /**
         * Sends the source's current position with the given delta. A controller without a
         * listener reports nothing.
         */
        final void reportPosition(long delta) {
            if (this.listener != null) {
                this.listener.onProgress(DecoderThread.this.source.getPosition(), delta);
            }
        }
    }

    private final class ControlJob extends Task {
        @Override
        public final int run(MediaWorker w) {
            return DecoderThread.this.ctrl == null ? 0 : DecoderThread.this.ctrl.execute(w);
        }
    }

    /**
     * Holds its own source reference. Once the seek is made, it reports (0, 0) to the listener.
     */
    private static final class SeekJob extends Task {
        private MediaSource source;
        private long target;
        ProgressListener listener;

        SeekJob(String tag, long target, MediaSource source, ProgressListener listener) {
            this.target = target;
            this.source = source;
            this.listener = listener;
            Crashlytics.log(Log.INFO, tag, "SeekJob");
        }

        @Override
        public final int run(MediaWorker w) {
            // Skipped when a newer status stamp was set on the worker after this job was queued.
            if (w.status < this.id) {
                this.source.seek(this.target);
                if (this.listener != null) {
                    this.listener.onProgress(0L, 0L);
                }
            }
            return 0;
        }
    }

    public final class SetStateJob extends Task {
        private DecodeCtrl ctrl;
        private int state;

        public SetStateJob(String tag, int state, DecodeCtrl ctrl) {
            this.state = state;
            this.ctrl = ctrl;
            Crashlytics.log(Log.INFO, tag, "SetMediaState " + state);
        }

        @Override
        public final int run(MediaWorker w) {
            // Every path that makes a controller return 0 changes state away from 3 and clears
            // ctrl. A non-null ctrl therefore means a ControlJob is already queued, so a new one
            // is added only when there is none.
            if (this.ctrl != null && DecoderThread.this.ctrl == null) {
                w.postJob(new ControlJob());
            }
            // State 0 leaves the state as it is. The state changes before ctrl is assigned,
            // because any state other than 3 clears ctrl and would drop the new controller.
            if (this.state != 0) {
                DecoderThread.this.changeState(this.state);
            }
            DecoderThread.this.ctrl = this.ctrl;
            return 0;
        }
    }

    public DecoderThread(String tag, MediaSource source) {
        this.tag = tag;
        this.source = source;
        this.worker = new MediaWorker(tag);
        this.worker.start();
    }

    // Any state other than 3 drops the active decode controller.
    private void changeState(int newState) {
        Crashlytics.log(Log.INFO, this.tag, "StateChanged: " + newState);
        this.state = newState;
        if (3 != newState) {
            this.ctrl = null;
        }
        this.source.onStateChanged(newState);
    }

    /**
     * Blocks the caller until no other job is queued, which includes waiting for an active
     * controller to finish. It then queues the source's stop signal. The worker thread is not quit
     * here.
     */
    public final void stop() {
        this.worker.waitIdle();
        post(new Task() {
            @Override
            public final int run(MediaWorker w) {
                DecoderThread.this.source.signalStop();
                return 0;
            }
        });
    }

    /**
     * The status job runs before everything already queued, and the seek runs after it.
     */
    public final void seek(long target, ProgressListener listener) {
        this.worker.injectJob(new MediaWorker.StatusJob());
        this.worker.postJob(new SeekJob(this.tag, target, this.source, listener));
    }

    /**
     * Queued, so the sink changes between worker jobs rather than during a fill.
     */
    final void setSink(final FrameSink sink) {
        post(new Task() {
            @Override
            public final int run(MediaWorker w) {
                DecoderThread.this.source.setSink(sink);
                return 0;
            }
        });
    }

    /**
     * State 3 with the new controller starts decoding toward target, and fill is passed to each
     * fillBuffer call.
     */
    public final void decodeTo(boolean fill, long target) {
        this.worker.postJob(new SetStateJob(this.tag, 3, new DecodeToFrameCtrl(fill, target)));
    }

    /**
     * State 0 installs a single-frame controller without changing the current state.
     */
    public final void decodeFrame() {
        this.worker.postJob(new SetStateJob(this.tag, 0, new DecodeFrameCtrl()));
    }

    /**
     * Clears the controller, so the control job ends on its next run.
     */
    public final void pause() {
        this.worker.postJob(new SetStateJob(this.tag, 2, null));
    }

    /**
     * Sets the source's position offset in order with the queued jobs (the background track start).
     */
    public final void seekTo(long position) {
        post(new SetPositionJob(this, position));
    }

    public final boolean isPlaying() {
        return 3 == this.state;
    }

    public final void post(Task task) {
        this.worker.postJob(task);
    }
}
