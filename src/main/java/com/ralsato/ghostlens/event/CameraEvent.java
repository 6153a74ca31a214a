package com.ralsato.ghostlens.event;

/**
 * A camera recording event (1 limit reached, 2/3 back/front recording finished with the file path).
 */
public final class CameraEvent {
    private final int type;
    private final Object data;

    public CameraEvent(int type, Object data) {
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
