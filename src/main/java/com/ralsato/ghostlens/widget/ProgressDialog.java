/*
 * Progress dialog that asks for confirmation before aborting. The first back press, or a tap on
 * the content, sends a prompt message. A second one within 1500 ms sends message 303. progressRing
 * and progressText are public so callers can update them, and they stay null until onCreate has
 * run.
 */
package com.ralsato.ghostlens.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.splitlens.R;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

public final class ProgressDialog extends Dialog implements View.OnClickListener {

    private long lastBackPressTime = 0;

    public TextView progressText;
    public ColorfulRingProgressView progressRing;

    public ProgressDialog(Context context) {
        super(context, R.style.simple_dialog_style);
        setCancelable(true);
    }

    /**
     * Example: a press at 10000 ms sends the prompt and records 10000. A press at 11000 ms fails
     * the test 11500 < 11000, so it sends 303. A press at 12000 ms prompts again. The time is not
     * updated after 303, so repeated quick presses each send 303.
     */
    private void handleAbortRequest() {
        final long CONFIRMATION_TIMEOUT = 1500;
        final long time = System.currentTimeMillis();
        if(lastBackPressTime + CONFIRMATION_TIMEOUT < time) {
            MessageDispatcher.send(1, R.string.dialog_abort_operation);
            lastBackPressTime = time;
        }
        else {
            MessageDispatcher.send(303);
        }
    }

    /**
     * Back presses are handled here, so they never cancel the dialog, even though it is
     * cancelable.
     */
    @Override
    public final void onBackPressed() {
        handleAbortRequest();
    }

    @Override
    public final void onClick(View v) {
        handleAbortRequest();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);

        try {
            progressRing = (ColorfulRingProgressView) findViewById(R.id.progressView);
            progressText = (TextView) findViewById(R.id.progressText);
            View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.setOnClickListener(this);
        }
        catch(NullPointerException e) {
            Crashlytics.logException(e);
        }

    }
}
