/*
 * Fixed delay choices, each storing its length in seconds, with OFF storing zero.
 */
package com.ralsato.ghostlens.camera2;

public enum TimerDelay {
    OFF(0), SECOND_5(5), SECOND_10(10), SECOND_15(15), SECOND_30(30);

    TimerDelay(int seconds) {
        this.seconds = seconds;
    }

    public int seconds;
}
