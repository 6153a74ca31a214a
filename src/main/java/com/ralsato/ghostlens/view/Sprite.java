package com.ralsato.ghostlens.view;

import android.opengl.GLES20;

import com.ralsato.ghostlens.view.layer.FilterLayer;

import java.util.HashMap;
import java.util.Map;

/**
 * A ghost over the content. It shows from its start time (ms) on the video clock; an animated
 * ghost steps through its frames at 2^(speed / 4) times their pace, looping or holding the last.
 */
public final class Sprite implements Blendable {
    final FilterLayer layer;
    private final BaseEffectView view;
    private final int[] frames;
    private final int[] durations;
    private volatile int blendValue = 100;
    private volatile boolean loop = true;
    private volatile int speed;
    private volatile int startTime;

    Sprite(BaseEffectView view, FilterLayer layer, int[] frames, int[] durations, int startTime) {
        this.view = view;
        this.layer = layer;
        this.frames = frames;
        this.durations = durations;
        this.startTime = startTime;
    }

    @Override
    public int getBlendValue() {
        return blendValue;
    }

    @Override
    public void setBlendValue(int value) {
        blendValue = value;
        view.requestRender();
    }

    /**
     * The SpriteEvent parameters; only animated ghosts have a loop switch.
     */
    Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("SPRITE_ALPHA", this);
        if (frames.length > 1) {
            params.put("SPRITE_LOOP", loop);
        }
        params.put("SPRITE_SPEED", speed);
        params.put("SPRITE_START_TIME", startTime);
        return params;
    }

    void setParam(String key, Object value) {
        if ("SPRITE_LOOP".equals(key)) {
            loop = (Boolean) value;
        } else if ("SPRITE_SPEED".equals(key)) {
            speed = (Integer) value;
        } else if ("SPRITE_START_TIME".equals(key)) {
            startTime = (Integer) value;
        }
    }

    void draw(long timeUs) {
        long elapsed = timeUs / 1000 - startTime;
        if (elapsed < 0) {
            return;
        }
        elapsed = (long) (elapsed * Math.pow(2.0, speed / 4.0));
        long total = 0;
        for (int duration : durations) {
            total += duration;
        }
        if (loop) {
            elapsed %= Math.max(1, total);
        }
        int frame = 0;
        while (frame < frames.length - 1 && elapsed >= durations[frame]) {
            elapsed -= durations[frame++];
        }
        layer.texture = frames[frame];
        layer.draw(null, blendValue / 100f, 0);
    }

    /**
     * GL thread: frees the frames (the layer's texture is one of them).
     */
    void release() {
        GLES20.glDeleteTextures(frames.length, frames, 0);
    }
}
