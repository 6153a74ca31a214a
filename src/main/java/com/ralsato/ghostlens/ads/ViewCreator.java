/*
 * Contract for producing a row view from an optional recycled view and its parent.
 */
package com.ralsato.ghostlens.ads;

import android.view.View;
import android.view.ViewGroup;

public interface ViewCreator {

    View createView(View convertView, ViewGroup parent);
}
