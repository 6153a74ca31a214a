/*
 * Checks the camera, audio and storage read and write permissions. The callback is called at once
 * for each permission already granted, and all missing ones are asked for in one system request.
 * Returns true only when none were missing. Otherwise the user's answer arrives later through the
 * activity's permission result callback, and the callback here is not called for those
 * permissions.
 */
package com.ralsato.ghostlens.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {
    public interface PermissionCallback {
        void onPermissionGranted(String permission);
    }

    public static boolean requestPermissions(Activity activity, PermissionCallback callback) {
        boolean granted = true;
        List<String> requestedPermissions = new ArrayList<>();

        String[] permissions = new String[] { Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, };
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(permission);
            } else {
                if (callback != null) {
                    callback.onPermissionGranted(permission);
                }
            }
        }

        if (!requestedPermissions.isEmpty()) {
            granted = false;
            String[] list = new String[requestedPermissions.size()];
            requestedPermissions.toArray(list);
            // Request code 100 identifies this request in the activity's result handler.
            ActivityCompat.requestPermissions(activity, list, 100);
        }

        return granted;
    }
}
