package com.ralsato.ghostlens.adapter;

/**
 * Called once when a timed action is due.
 */
public interface ActionListener {
    void onAction();
}
