/*
 * Base dialog that animates its content view in when started and out on dismiss. dismiss only
 * starts the hide animation. When that animation ends, the content is hidden and the real
 * dismissal is posted to the view's queue. If the window or content view is unavailable, dismissal
 * happens at once.
 */
package com.ralsato.ghostlens.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.util.AnimationLoader;
import com.ralsato.splitlens.R;

class ModalDialog extends Dialog {

    private AnimationSet showAnimation, hideAnimation;

    /**
     * Returns null if the window is missing, and logs the exception to Crashlytics.
     */
    private View getContentView() {
        try { return getWindow().getDecorView().findViewById(android.R.id.content); }
        catch(NullPointerException e) { Crashlytics.logException(e); return null; }
    }

    ModalDialog(Context context) {
        super(context, R.style.simple_dialog_style);
        setCancelable(true);
        showAnimation = (AnimationSet) AnimationLoader.load(getContext(), R.anim.modal_in);
        hideAnimation = (AnimationSet) AnimationLoader.load(getContext(), R.anim.modal_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            // The content is set to GONE first so that nothing flashes between the end of the
            // animation and the posted dismissal. The isShowing check skips dismissal if the
            // dialog has already closed by then.
            @Override public void onAnimationEnd(Animation animation) {
                final View content = getContentView();
                if(content == null) return;
                content.setVisibility(View.GONE);
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        try { if(isShowing()) ModalDialog.super.dismiss(); }
                        catch(Exception e) { Crashlytics.logException(e); }
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        final View content = getContentView();
        // The hide animation left the content GONE when this dialog was shown before.
        if(content != null) { content.setVisibility(View.VISIBLE); content.startAnimation(showAnimation); }
    }

    @Override
    public void dismiss() {
        final View content = getContentView();
        // With no content to animate, or when the dialog is not showing, the dialog is dismissed
        // directly so the call still takes effect.
        if(content == null || !isShowing()) {
            super.dismiss();
        }
        else {
            content.startAnimation(hideAnimation);
        }
    }

}
