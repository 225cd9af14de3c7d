package com.wa.sdk.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File and storage helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * @return true if the shared external storage is mounted for reading and writing
     */
    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's cache directory on external storage. When that storage is not available, the
     * internal cache directory is returned instead.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = null;
        if (hasExternalStorage()) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @return true if nothing is left at that path
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            clearDir(file);
        }
        return file.delete();
    }

    /**
     * Deletes everything inside a directory and keeps the directory itself.
     *
     * @return true if every entry was deleted
     */
    public static boolean clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean cleared = true;
        for (File file : files) {
            if (!deleteFile(file)) {
                cleared = false;
            }
        }
        return cleared;
    }
}
