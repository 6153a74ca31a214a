/*
 * Sets the owner's source position when the worker reaches it. It always returns 0, so it runs
 * only once.
 */
package com.ralsato.ghostlens.media;

public final class SetPositionJob extends Task {
    final DecoderThread owner;
    final long position;

    public SetPositionJob(DecoderThread owner, long position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final int run(MediaWorker worker) {
        owner.source.setPosition(position);
        return 0;
    }
}
