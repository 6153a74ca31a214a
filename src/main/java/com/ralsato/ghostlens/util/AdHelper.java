package com.ralsato.ghostlens.util;

import android.content.DialogInterface;

import com.ralsato.ghostlens.activity.RecordActivity;
import com.ralsato.ghostlens.widget.ButtonDialog;
import com.ralsato.splitlens.R;

/**
 * One-time hints for the editing steps. Hint id n is shown once and then recorded as bit n of
 * hintFlags, which is saved; Help's "reset hints" clears the flags so they show again.
 */
public final class AdHelper {
    private static AdHelper instance = null;

    /** Hint text per id: 1 video, 2 photo, 3 effect capture; 4 process, 5 filter, 6 process video. */
    private static final int[] HINTS = {0, R.string.hint_capture_video, R.string.hint_capture_photo,
            R.string.hint_capture_effect, R.string.hint_process, R.string.hint_filter, R.string.hint_process_video};

    public int hintFlags = new AppSettings().getInt(AppSettings.hintFlagsKey, 0);

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    private AdHelper() {
    }

    /**
     * Shows hint id unless it was shown before, then runs onDone (nullable) once the hint is
     * closed, or at once. The flag (video mode, or replay mode for a capture) does not change the
     * hint: each case has its own id.
     */
    public final void show(RecordActivity activity, int id, boolean flag, final Runnable onDone) {
        if ((hintFlags & (1 << id)) != 0 || activity.isFinishing()) {
            if (onDone != null) onDone.run();
            return;
        }
        hintFlags |= 1 << id;
        new AppSettings().setHintFlags(hintFlags).commit();
        ButtonDialog dialog = new ButtonDialog(activity).setTitleText(activity.getString(R.string.title_info))
                .setMessage(activity.getString(HINTS[id]))
                .setFirstButton(activity.getString(android.R.string.ok), null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDone != null) onDone.run();
            }
        });
        dialog.show();
    }

    /**
     * The hint of a capture mode (1 video, 2 photo, 3 effect); the same path as show.
     */
    public final void showInterstitial(RecordActivity activity, int mode, boolean isReplayMode, Runnable onDone) {
        show(activity, mode, isReplayMode, onDone);
    }
}
