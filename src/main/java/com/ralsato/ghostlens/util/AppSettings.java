/*
 * Wraps the application's default SharedPreferences. Getters read stored values and supply a
 * default for each setting. The put methods and setters queue writes on one editor per instance,
 * created on the first write and flushed by commit(). Queued writes are not seen by getters until
 * they are committed, and they are lost if the instance is dropped without commit(). Key names
 * live in static fields so callers can also read and write settings through the generic accessors.
 */
package com.ralsato.ghostlens.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsato.ghostlens.BaseApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AppSettings {
    /**
     * The keys are static but not final, so reassigning one changes the key used by every instance
     * from then on.
     */
    public static String launchCountKey = "launch_count",
            hasCameraKey = "HAS_CAMERA",
            hasFlashKey = "HAS_FLASH",
            backCameraIdKey = "BACK_CAMERA_ID",
            frontCameraIdKey = "FRONT_CAMERA_ID";
    private static String flashModePhotoKey = "FLASH_MODE_PHOTO";
    public static String lockFocusKey = "LOCK_FOCUS",
            lockExposureKey = "LOCK_EXPOSURE",
            lockWhiteBalanceKey = "LOCK_WHITE_BALANCE";
    private static String squareCameraKey = "SQUARE_CAMERA";
    public static String mirrorFrontCameraKey = "MIRROR_FRONT_CAMERA",
            maxBrightnessKey = "MAX_BRIGHTNESS",
            replayInRecordingKey = "REPLAY_IN_RECORDING",
            countDownSoundKey = "COUNT_DOWN_SOUND";
    /**
     * Package-private keys such as this one can only be reached from classes in this package.
     */
    static String hintFlagsKey = "HINT_FLAGS";
    public static String exportImageSizeKey = "EXPORT_IMAGE_SIZE",
            exportVideoSizeKey = "EXPORT_VIDEO_SIZE",
            storagePathKey = "STORAGE_PATH",
            showVideoTutorialKey = "SHOW_VIDEO_TUTORIAL",
            showRateAppKey = "SHOW_RATE_APP",
            showRateAppDateKey = "SHOW_RATE_APP_DATE",
            showRateAppLaunchesKey = "SHOW_RATE_APP_LAUNCHES";
    static String ratedVersionKey = "RATED_VERSION";
    public static String ratePerLaunchesKey = "RATE_PER_LAUNCHES",
            ratePerDurationKey = "RATE_PER_DURATION",
            rateByForceKey = "RATE_BY_FORCE",
            rateTypeKey = "RATE_TYPE",
            adsFlagsKey = "ADS_FLAGS",
            purchaseCodeKey = "PURCHASE_CODE";
    private static String purchaseListKey = "PURCHASE_LIST";
    public static String autoFixAspectRatioKey = "AUTO_FIX_ASPECT_RATIO";
    private static String autoAlignmentKey = "AUTO_ALIGNMENT",
            loadWithPhotoEditorKey = "LOAD_WITH_PHOTO_EDITIOR";
    static String reportGlErrorKey = "REPORT_GL_ERROR";

    /**
     * Bound when the instance is constructed, so BaseApplication.getContext() must already return
     * a context at that point.
     */
    private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext());

    /**
     * Stays null until the first write, and commit() does nothing while it is null.
     */
    private SharedPreferences.Editor editor;

    /**
     * Resolved by reflection for every instance; it is null when Editor has no apply method, which
     * makes commit() fall back to a synchronous commit.
     */
    private final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }

        return null;
    }

    /**
     * Created lazily so that read-only instances never open an editor, and shared by all puts so
     * that one commit() saves them together.
     */
    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = this.preferences.edit();
        }
        return editor;
    }

    public AppSettings() {
    }

    public final void commit() {
        if (editor != null) {
            // apply() updates memory at once and writes to disk in the background, while commit()
            // blocks until the write finishes; commit() is used when reflection is unavailable or
            // the invocation fails.
            if (applyMethod != null) {
                try {
                    // An exception thrown inside apply() arrives wrapped in
                    // InvocationTargetException and also leads to the commit() fallback.
                    applyMethod.invoke(editor); // use apply() if possible
                    return;
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                    // fall through
                }
            }
            editor.commit();
        }
    }

    public final int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public final long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns this so writes can be chained, as ConfigFetchListener does before its single
     * commit().
     */
    public final AppSettings putInt2(String key, int value) {
        editor().putInt(key, value);
        return this;
    }

    public final AppSettings putLong2(String key, long value) {
        editor().putLong(key, value);
        return this;
    }

    public final AppSettings putString2(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    public final AppSettings putBoolean2(String key, boolean value) {
        editor().putBoolean(key, value);
        return this;
    }

    public final long getLaunchCount() {
        // Zero when no launch count has been stored.
        return getLong(launchCountKey, 0);
    }

    public final AppSettings setShowRateAppLaunches(long value) {
        return putLong2(showRateAppLaunchesKey, value);
    }

    public final AppSettings setShowRateAppDate(long value) {
        return putLong2(showRateAppDateKey, value);
    }

    public final AppSettings setHintFlags(int value) {
        return putInt2(hintFlagsKey, value);
    }

    public final AppSettings setFlashModePhoto(String value) {
        return putString2(flashModePhotoKey, value);
    }

    public final AppSettings setSquareCamera(boolean value) {
        return putBoolean2(squareCameraKey, value);
    }

    public final AppSettings setPurchaseList(String value) {
        return putString2(purchaseListKey, value);
    }

    public final AppSettings setShowVideoTutorial(boolean value) {
        return putBoolean2(showVideoTutorialKey, value);
    }

    public final int getBackCameraId() {
        // -1 means no camera id is stored.
        return getInt(backCameraIdKey, -1);
    }

    public final int getFrontCameraId() {
        return getInt(frontCameraIdKey, -1);
    }

    public final String getFlashModePhoto() {
        // The photo flash mode defaults to the string auto.
        return getString(flashModePhotoKey, "auto");
    }

    public final boolean isLockFocus() {
        return getBoolean(lockFocusKey, false);
    }

    public final boolean isLockExposure() {
        return getBoolean(lockExposureKey, false);
    }

    public final boolean isLockWhiteBalance() {
        return getBoolean(lockWhiteBalanceKey, false);
    }

    public final boolean isSquareCamera() {
        return getBoolean(squareCameraKey, false);
    }

    public final boolean isMirrorFrontCamera() {
        // Mirroring, max brightness and countdown sound default to on; the other boolean settings
        // here default to off.
        return getBoolean(mirrorFrontCameraKey, true);
    }

    public final boolean isMaxBrightness() {
        return getBoolean(maxBrightnessKey, true);
    }

    public final boolean isReplayInRecording() {
        return getBoolean(replayInRecordingKey, false);
    }

    public final boolean isCountDownSound() {
        return getBoolean(countDownSoundKey, true);
    }

    public final String getPurchaseList() {
        // Empty string when no purchase list has been saved.
        return getString(purchaseListKey, "");
    }

    public final boolean isAutoFixAspectRatio() {
        return getBoolean(autoFixAspectRatioKey, false);
    }
}
