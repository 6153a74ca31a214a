/*
 * Puts a RecordActivity's video controls into the stopped state: it stops playback, then shows
 * play and audio delete and hides pause, writing the activity's package-private views directly.
 */
package com.ralsato.ghostlens.activity;

import android.view.View;

public final class ResetVideoControlsTask implements Runnable {
    final RecordActivity activity;

    public ResetVideoControlsTask(RecordActivity recordActivity) {
        this.activity = recordActivity;
    }

    @Override
    public final void run() {
        this.activity.effectView.stopPlayback();
        this.activity.btnVideoPlay.setVisibility(View.VISIBLE);
        this.activity.btnVideoPause.setVisibility(View.INVISIBLE);
        this.activity.btnAudioDelete.setVisibility(View.VISIBLE);
    }
}
