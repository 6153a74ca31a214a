package com.ralsato.ghostlens.adapter;

/**
 * Called with the adapter position of a tapped gallery item.
 */
public interface ItemSelectedListener {
    void onItemSelected(int position);
}
