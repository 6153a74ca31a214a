package com.ralsato.ghostlens.event;

/**
 * An app-wide message for RecordActivity: a toast, a picker result, an export step and so on; the type says which.
 */
public final class GenericEvent {
    private final int type;
    private final Object data;

    public GenericEvent(int type, Object data) {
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
