package com.ralsato.ghostlens.event;

/**
 * A media controller state change (0 video ready, 1 background audio ready, 2 background audio failed).
 */
public final class MediaEvent {
    private final int type;
    private final Object data;

    public MediaEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public final int getType() {
        return type;
    }

    public final Object getData() {
        return data;
    }
}
