package com.ralsato.ghostlens.media;

/**
 * Sets the mixer mode; unlike MediaController$1, it dispatches no message.
 */
public final class MediaController$2 extends Task
{
    final MediaController mediaController;
    final int mode;

    public MediaController$2(MediaController mediaController, int i)
    {
        super();
        this.mediaController = mediaController;
        mode = i;
    }

    @Override
    public final int run2(final MediaWorker dispatcher){
        mediaController.mixer.setMode(mode);
        return 0;
    }
}
