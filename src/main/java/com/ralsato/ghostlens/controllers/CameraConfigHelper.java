package com.ralsato.ghostlens.controllers;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.List;
import java.util.Locale;

/**
 * Chooses camera preview, picture and recording settings among those the device supports.
 */
public final class CameraConfigHelper {
    /** Ratios closer than this count as the same aspect ratio. */
    private static final double RATIO_TOLERANCE = 0.01;
    /** Recording qualities in order of preference: 720p is enough for the composited clips. */
    private static final int[] QUALITIES = {CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_HIGH};

    /** Description of the recording profile, appended to crash logs of recorder and encoder. */
    public static String recordConfig;

    private static CameraConfigHelper instance;

    private CameraConfigHelper() {
    }

    public static synchronized CameraConfigHelper getInstance() {
        if (instance == null) {
            instance = new CameraConfigHelper();
        }
        return instance;
    }

    /**
     * Sizes are landscape, ratio is long side over short side. Among the sizes with the closest
     * aspect ratio, returns the one whose height is closest to targetShortSide.
     */
    public Camera.Size getOptimalPreviewSize(int targetShortSide, List<Camera.Size> sizes, double ratio) {
        double minDiff = minRatioDiff(sizes, ratio);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (ratioDiff(size, ratio) <= minDiff + RATIO_TOLERANCE && (best == null
                    || Math.abs(size.height - targetShortSide) < Math.abs(best.height - targetShortSide))) {
                best = size;
            }
        }
        return best;
    }

    /** The largest size among those with the aspect ratio closest to ratio. */
    public Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double ratio) {
        double minDiff = minRatioDiff(sizes, ratio);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (ratioDiff(size, ratio) <= minDiff + RATIO_TOLERANCE
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    /** The recording profile of the camera, or null when it has none. */
    public CamcorderProfile getCamcorderProfile(int cameraId) {
        for (int quality : QUALITIES) {
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                return CamcorderProfile.get(cameraId, quality);
            }
        }
        return null;
    }

    public static String toRecordConfig(CamcorderProfile p) {
        return String.format(Locale.ROOT, "profile %d: video %d %dx%d@%d %d bps, audio %d %d Hz x%d %d bps",
                p.quality, p.videoCodec, p.videoFrameWidth, p.videoFrameHeight, p.videoFrameRate,
                p.videoBitRate, p.audioCodec, p.audioSampleRate, p.audioChannels, p.audioBitRate);
    }

    private static double ratioDiff(Camera.Size size, double ratio) {
        return Math.abs((double) size.width / size.height - ratio);
    }

    private static double minRatioDiff(List<Camera.Size> sizes, double ratio) {
        double min = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            min = Math.min(min, ratioDiff(size, ratio));
        }
        return min;
    }
}
