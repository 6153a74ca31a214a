/*
 * Runs queued jobs one at a time on a single background thread. postJob adds a job at the tail and
 * injectJob at the head, and both refuse jobs once the worker is not running. The thread sleeps
 * while the queue is empty. A job that returns -2 can poll for a condition without blocking the
 * jobs behind it. waitIdle and sendSignal block the caller on a job that wakes them when the
 * worker reaches it.
 */
package com.ralsato.ghostlens.media;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Iterator;
import java.util.LinkedList;

public class MediaWorker extends Thread {
    /**
     * Gives each tag a numbered suffix: the first worker named "dec" gets the tag "dec_0", and the
     * next worker gets "_1" whatever its name.
     */
    private static int threadCount = 0;
    private final LinkedList<Task> jobs;
    int status = 0;
    boolean running;
    protected final String tag;

    // Stores this job's id as the worker status, which SeekJob compares against.
    static final class StatusJob extends Task {
        StatusJob() {
        }

        @Override
        public final int run(MediaWorker w) {
            w.status = this.id;
            return 0;
        }
    }

    /**
     * Lets a caller wait until this job is the only one left. It re-queues itself with -2 while
     * others remain, so jobs posted in the meantime also finish first.
     */
    private static final class WaitJob extends Task {
        private boolean idle = false;

        private WaitJob() {
        }

        @Override
        public final synchronized int run(MediaWorker w) {
            this.idle = w.isIdle();
            if (!this.idle) {
                return -2;
            }
            // run and await both lock this job, so idle is set before the waiting caller wakes.
            notifyAll();
            return 0;
        }

        final synchronized void await() {
            while (!this.idle) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Its code becomes the run result, so -1 stops the worker after all earlier jobs. A stop marks
     * the worker stopped before the waiter wakes, so posts after it are refused.
     */
    private static final class SignalJob extends Task {
        private int code;
        private boolean done;

        SignalJob(int code) {
            this.code = code;
            this.done = false;
        }

        @Override
        public final synchronized int run(MediaWorker w) {
            if (-1 == this.code)
                w.running = false;
            this.done = true;
            notifyAll();
            return this.code;
        }

        final synchronized void await() {
            while (!this.done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    continue;
                }
                break;
            }
        }
    }

    private boolean isIdle() {
        synchronized (this.jobs) {
            return this.jobs.isEmpty();
        }
    }

    /**
     * Lists the queued jobs by toString for error logs. An empty queue gives an empty string.
     */
    final String describeJobs() {
        String jobsInfo = "";
        Iterator it = this.jobs.iterator();
        while (it.hasNext()) {
            jobsInfo = jobsInfo + ((Task) it.next()).toString() + ", ";
        }
        return jobsInfo;
    }

    /**
     * Returns false without waiting if the worker is not running. Otherwise it blocks until the
     * signal job has run.
     */
    final boolean sendSignal(int signal) {
        SignalJob signalJob = new SignalJob(signal);
        if (!postJob(signalJob)) {
            return false;
        }
        signalJob.await();
        return true;
    }

    /**
     * Only a change from empty needs a wake-up, because the thread waits only while the queue is
     * empty.
     */
    final boolean injectJob(Task task) {
        if (!this.running) {
            Crashlytics.log(Log.ERROR, this.tag, "inject job " + task.toString() + " in stop state");
            return false;
        }
        synchronized (this.jobs) {
            boolean isEmpty = this.jobs.isEmpty();
            this.jobs.addFirst(task);
            if (isEmpty) {
                this.jobs.notifyAll();
            }
        }
        return true;
    }

    /**
     * Queues the stop behind every job already queued and blocks until the worker reaches it.
     */
    public void quit() {
        if (this.running) {
            sendSignal(-1);
        }
    }

    public final boolean postJob(Task task) {
        if (!this.running) {
            Crashlytics.log(Log.ERROR, this.tag, "Post job " + task.toString() + " in stop state");
            return false;
        }
        synchronized (this.jobs) {
            boolean isEmpty = this.jobs.isEmpty();
            this.jobs.addLast(task);
            if (isEmpty) {
                this.jobs.notifyAll();
            }
        }
        return true;
    }

    public final void waitIdle() {
        WaitJob waitJob = new WaitJob();
        if (postJob(waitJob)) {
            waitJob.await();
        }
    }

    /**
     * running stays false until start, so jobs posted before then are refused.
     */
    public MediaWorker(String name) {
        super(name);
        this.tag = name + "_" + threadCount;
        threadCount++;
        this.jobs = new LinkedList();
        this.running = false;
    }

    @Override
    public void run() {
        while (true) {
            Task job;
            synchronized (this.jobs) {
                // Waits under the queue lock, and the loop checks the queue again after any
                // wake-up or interrupt.
                if (this.jobs.isEmpty()) {
                    try {
                        this.jobs.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                job = this.jobs.removeFirst();
            }
            // -1 stops the worker, -2 puts the job back at the end of the queue.
            int result = job.run(this);
            if (-1 == result) {
                break;
            } else if (-2 == result) {
                // Goes behind jobs that arrived meanwhile. No notify is needed, since the only
                // thread that waits is the one adding it.
                synchronized (this.jobs) {
                    this.jobs.addLast(job);
                }
            }
        }
        Crashlytics.log(Log.INFO, getName(), "Got stop signal.");
        Crashlytics.log(Log.INFO, getName(), "Exited.");
        // Cleared here too, so a worker stopped by any job that returns -1 refuses new jobs.
        this.running = false;
    }

    @Override
    public synchronized void start() {
        if (!this.running) {
            this.running = true;
            super.start();
        }
    }
}
