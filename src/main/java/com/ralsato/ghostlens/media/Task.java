package com.ralsato.ghostlens.media;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One unit of queued work; run receives the MediaWorker that runs it.
 */
public abstract class Task {
    private static AtomicInteger idCounter = new AtomicInteger(1);
    public abstract int run(final MediaWorker dispatcher);
    int id;

    public Task() {
        // Ids are unique across all tasks and increase from 1.
        id = idCounter.getAndIncrement();
    }
}
