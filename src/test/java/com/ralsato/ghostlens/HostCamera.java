package com.ralsato.ghostlens;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The host's camera: the flash and focus modes a phone's back camera (with a torch) and front
 * camera (no flash) list, and a takePicture that hands the JPEG callback a real picture of the
 * picture size, with the EXIF orientation of the "rotation" parameter, after the shutter, as a
 * camera does on its looper.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private boolean phoneModes;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!phoneModes) {
            phoneModes = true;
            boolean back = Camera.CameraInfo.CAMERA_FACING_BACK == cameraInfo().facing;
            parameters.set("focus-mode-values", "auto,continuous-video,continuous-picture");
            parameters.set("flash-mode-values", back ? "auto,on,off,torch" : "off");
        }
        return parameters;
    }

    private Camera.CameraInfo cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ReflectionHelpers.<Integer>getField(this, "id"), info);
        return info;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        stopPreview();
        final byte[] data = jpeg == null ? null : picture();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(data, camera);
        });
    }

    /** A plain picture of the picture size as a JPEG file's bytes. */
    private byte[] picture() {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        String rotation = getParameters().get("rotation");
        int degrees = rotation == null ? 0 : Integer.parseInt(rotation);
        try {
            File file = File.createTempFile("picture", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(degrees == 90
                    ? ExifInterface.ORIENTATION_ROTATE_90 : degrees == 180 ? ExifInterface.ORIENTATION_ROTATE_180
                    : degrees == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            return bytes;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
