/*
 * Lists the TimerDelay values as text labels in item_frame rows. No listener is passed, so a tap
 * only moves the highlight, and the chosen delay is read back through getSelectedDuration.
 */
package com.ralsato.ghostlens.adapter;

import android.content.res.Resources;

import com.ralsato.ghostlens.camera2.TimerDelay;
import com.ralsato.splitlens.R;

/**
 * The capture countdowns of TimerDelay; keeps its own selection (OFF at first).
 */
public final class TimerAdapter extends GalleryAdapter {
    private static final TimerDelay[] DELAYS = TimerDelay.values();
    private final Resources resources;

    public TimerAdapter(Resources resources) {
        super(null, R.layout.item_frame);
        this.resources = resources;
        // Starts on the first delay so getSelectedDuration never indexes the base class's -1.
        selected = 0;
    }

    /** The selected countdown in ms, 0 for none. */
    public final int getSelectedDuration() {
        // Seconds to ms, e.g. a 3-second delay gives 3000.
        return DELAYS[selected].seconds * 1000;
    }

    @Override
    int getIcon(int position) {
        return 0;
    }

    @Override
    CharSequence getLabel(int position) {
        int seconds = DELAYS[position].seconds;
        // Zero reads OFF; other values use the configuration locale, e.g. 5 gives "5s".
        return seconds == 0 ? "OFF" : String.format(resources.getConfiguration().locale, "%ds", seconds);
    }

    @Override
    public int getItemCount() {
        return DELAYS.length;
    }
}
