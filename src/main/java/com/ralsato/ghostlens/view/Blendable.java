/*
 * Contract for objects that expose a readable and settable integer blend amount.
 */
package com.ralsato.ghostlens.view;

public interface Blendable {
    int getBlendValue();

    void setBlendValue(int value);
}
