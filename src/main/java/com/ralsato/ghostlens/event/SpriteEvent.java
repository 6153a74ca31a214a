package com.ralsato.ghostlens.event;

import java.util.Map;

/**
 * A sprite was selected (type 1) or removed (type 2). params may be null; its keys are
 * SPRITE_ALPHA, SPRITE_LOOP, SPRITE_SPEED and SPRITE_START_TIME.
 */
public final class SpriteEvent {
    public final int type;
    public final Map<String, Object> params;

    public SpriteEvent(int type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    /**
     * Null when there are no params, or the value is absent or not an Integer.
     */
    public final Integer getInt(String key) {
        Object value = params == null ? null : params.get(key);
        return value instanceof Integer ? (Integer) value : null;
    }
}
