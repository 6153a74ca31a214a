/*
 * Dialog with an unlock-all option and an unlock-once option. A tap passes the view's tag to the
 * listener, 0 for unlock-all and 2 for unlock-once, and then starts ModalDialog's animated
 * dismiss.
 */
package com.ralsato.ghostlens.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ralsato.splitlens.R;

public final class UnlockDialog extends ModalDialog {

    private boolean showUnlockAll;
    private UnlockListener unlockListener;

    public UnlockDialog(Context context, UnlockListener listener, boolean showUnlockAll) {
        super(context);
        this.unlockListener = listener;
        this.showUnlockAll = showUnlockAll;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_unlock);

        // The tag is an Integer and is unboxed here, so every view given this listener must carry
        // an int tag.
        View.OnClickListener compoundListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int COMPOUND_ID = (int)v.getTag();
                if(unlockListener != null) unlockListener.onOptionSelected(COMPOUND_ID);
                // The dialog closes after the listener runs, whether or not a listener is set.
                dismiss();
            }
        };

        View unlockAllView = findViewById(R.id.tvUnlockAll);
        unlockAllView.setOnClickListener(compoundListener);
        unlockAllView.setTag(0);

        View unlockOnceView = findViewById(R.id.tvUnlockOnce);
        unlockOnceView.setOnClickListener(compoundListener);
        unlockOnceView.setTag(2);
    }

    public interface UnlockListener {
        void onOptionSelected(int which);
    }
}
