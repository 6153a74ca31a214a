/*
 * Tracks the app's storage directory, its path string and a .trash subfolder in a lazily created
 * singleton, and saves bitmaps as JPEG files. The directory is resolved once, from the stored
 * preference path or a chain of fallbacks, and can be switched later with changeStoragePath().
 * Each time the directory is settled this way, the trash folder is created or emptied. The public
 * fields are shared by every caller of the singleton.
 */
package com.ralsato.ghostlens.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.BaseApplication;
import com.ralsato.splitlens.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StorageHelper {
    private static StorageHelper instance = null;

    public static StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    private StorageHelper() {
    }

    public String path = null;

    public File directory = null;
    public File trashDirectory = null;

    // Save bitmap to file. Support jpeg only.
    public static void saveImage(String path, Bitmap bitmap, int rotation) {
        Crashlytics.log(Log.INFO, "StorageHelper", "Save image to " + path + ", rotation " + rotation);
        File file = new File(path);
        FileOutputStream fileOutputStream = null;
        try {
            // A path without a parent makes getParentFile() return null, and the resulting
            // exception is caught below like any write error.
            file.getParentFile().mkdirs();
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            // The finally block still closes the stream before this return, and no EXIF tag is
            // written for a failed save.
            return;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Only 90 and -90 map to an EXIF orientation. A rotation of 0 adds no tag, and any other
        // value leaves the saved JPEG without one.
        if (rotation != 0) {
            int orientation;
            if (90 == rotation) {
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
            } else if (-90 == rotation) {
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
            } else {
                // Rotation value is invalid.
                Crashlytics.log(Log.ERROR, "StorageHelper", "Invalid rotation " + rotation);
                return;
            }
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();
            } catch (IOException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    private boolean setDirectory(File dir) {
        if (dir != null) {
            // Path and directory are recorded before creation is tried, so a failed attempt still
            // leaves them pointing at that folder.
            directory = dir;
            path = directory.getPath();
            return directory.exists() || directory.mkdirs();
        }
        return false;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void prepareTrashDirectory() {
        trashDirectory = new File(directory + File.separator + ".trash");
        if (!trashDirectory.exists()) {
            // Only direct children are deleted; a non-empty subfolder survives because File.delete
            // fails on it.
            trashDirectory.mkdirs();
        } else {
            File[] files = trashDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    public final boolean changeStoragePath(Activity activity, String newPath) {
        boolean success = false;
        File dir = new File(newPath);
        if (!dir.isDirectory()) {
            Toast.makeText(activity, R.string.msg_err_path_invalid, Toast.LENGTH_LONG).show();
        } else {
            try {
                // This is a writability probe: a temp file is created and then deleted. If
                // creation fails, the current path is kept and false is returned.
                File.createTempFile("check_writable", "tmp", dir).delete();
            } catch (Exception ex) {
                Crashlytics.log(Log.ERROR, "StorageHelper", dir + "is not writable!");
                Crashlytics.logException(ex);
                Toast.makeText(activity, R.string.msg_err_path_readonly, Toast.LENGTH_LONG).show();
                return false;
            }

            path = newPath;
            directory = dir;
            prepareTrashDirectory();

            success = true;
        }
        return success;
    }

    public final void initStoragePath() {
        if (directory == null) {
            AppSettings settings = new AppSettings();
            // Read storage path from preference
            path = settings.getString(AppSettings.storagePathKey, "");
            directory = new File(path);

            if (!directory.isDirectory()) {
                // The folders are tried in order, stopping at the first that exists or can be
                // created: a SplitLens folder at the external storage root, then the app's
                // external pictures folder, both only when storage is mounted, then the internal
                // files folder.
                if (isExternalStorageMounted() && (setDirectory(new File(Environment.getExternalStorageDirectory(), "SplitLens")) ||
                        setDirectory(BaseApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES))) ||
                        setDirectory(BaseApplication.getContext().getFilesDir())) {
                    Crashlytics.log(Log.INFO, "StorageHelper", "Set storage path " + path);
                } else {
                    Crashlytics.logException(new RuntimeException("Cannot set storage path!"));
                }
            }

            // Even when every attempt fails, the trash folder is still prepared under whichever
            // directory was set last.
            prepareTrashDirectory();
        }
    }

    public final File getDirectory() {
        // Resolves the directory on first use, so callers need not call initStoragePath()
        // themselves.
        if (directory == null) {
            initStoragePath();
        }
        return directory;
    }
}
