package com.ralsato.ghostlens.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public final class AnimationLoader {
    /**
     * Inflates an anim resource; the returned type follows the root tag (a set gives an
     * AnimationSet).
     */
    public static Animation load(Context context, int animRes) {
        return AnimationUtils.loadAnimation(context, animRes);
    }
}
