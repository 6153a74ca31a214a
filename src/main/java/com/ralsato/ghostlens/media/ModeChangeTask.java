/*
 * A worker task that switches the video source's mode and then posts a MediaEvent of type 0, with
 * no data, on the EventBus.
 */
package com.ralsato.ghostlens.media;

import com.ralsato.ghostlens.util.MessageDispatcher;

/**
 * Sets the video pool mode, then dispatches message 0.
 */
public final class ModeChangeTask extends Task
{
    final MediaController mediaController;
    final int mode;

    public ModeChangeTask(MediaController mediaController, int mode)
    {
        super();
        this.mediaController = mediaController;
        this.mode = mode;
    }

    @Override
    public final int run(final MediaWorker dispatcher){
        mediaController.videoSource.setMode(mode);
        // Posted only after setMode returns, so subscribers that react to the event already see
        // the new mode.
        MessageDispatcher.dispatch(0, null);
        return 0;
    }
}
