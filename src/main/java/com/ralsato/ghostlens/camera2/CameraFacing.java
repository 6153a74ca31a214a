package com.ralsato.ghostlens.camera2;

import com.ralsato.ghostlens.util.AppSettings;

/**
 * Stores camera facing, i.e., the direction that the sensor faces. Typically, the back of a device
 * contains a sensor that faces away from the screen while the front of a device contains a sensor
 * that faces in the same direction as the screen.
 */
public enum CameraFacing {
    BACK(false), FRONT(true);

    private CameraFacing(boolean isFront) {
        this.isFront = isFront;
    }

    public boolean isFront;

    /**
     * Read from settings on every call, so a changed id applies without touching the enum.
     */
    public final int getCameraId() {
        AppSettings settings = new AppSettings();
        return isFront ? settings.getFrontCameraId()
                : settings.getBackCameraId();
    }

    @Override
    public final String toString() {
        // For example, a front id of 1 gives "front, id 1".
        StringBuilder builder = new StringBuilder();
        builder.append(isFront ? "front" : "back");
        builder.append(", id ");
        builder.append(getCameraId());
        return builder.toString();
    }
}
