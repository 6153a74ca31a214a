package com.ralsato.ghostlens.media;

/**
 * Sets the mixer mode; unlike ModeChangeTask, it dispatches no message.
 */
public final class AudioModeChangeTask extends Task
{
    final MediaController mediaController;
    final int mode;

    public AudioModeChangeTask(MediaController mediaController, int i)
    {
        super();
        this.mediaController = mediaController;
        mode = i;
    }

    @Override
    public final int run(final MediaWorker dispatcher){
        mediaController.mixer.setMode(mode);
        return 0;
    }
}
