package com.ralsato.ghostlens.view;

/**
 * Single-method contract for handing a Runnable to a queue to be executed.
 */
interface RunnableQueue {
    void queueEvent(Runnable runnable);
}
