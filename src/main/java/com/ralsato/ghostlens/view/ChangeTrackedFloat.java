/*
 * Holds a float and reports whether an assignment actually changed it. The nested comparator
 * orders floats but treats values within 200 of each other as equal.
 */
package com.ralsato.ghostlens.view;

import java.util.Comparator;

public abstract class ChangeTrackedFloat {
    protected float value = 0.0f;

    /**
     * Equality is tested with ==, so assigning NaN always counts as a change and returns true.
     */
    public boolean setValueChanged(float newValue) {
        if (this.value == newValue) {
            return false;
        }
        this.value = newValue;
        return true;
    }

    /** Values within 200 of each other compare as equal. */
    public static final class FloatToleranceComparator implements Comparator {
        /**
         * Example: 100 vs 250 gives 0, and 100 vs 301 gives -1. Because of the tolerance the
         * ordering is not transitive: 0~150 and 150~300, yet 0 < 300.
         */
        @Override
        public final int compare(Object first, Object second) {
            if (((Float) first).floatValue() + 200.0f < ((Float) second).floatValue()) {
                return -1;
            }
            if (((Float) first).floatValue() > ((Float) second).floatValue() + 200.0f) {
                return 1;
            }
            return 0;
        }
    }
}
