/*
 * Resolves the app's storage folders and reports on external storage. getSaveDir reads the
 * "save_audio_file_path" preference, passing a ScreenRecord folder under external storage as the
 * fallback. The video, temp and screenshot getters build subfolders on top of that folder and
 * create each directory when it is missing. An empty save dir makes those three return null. The
 * class also formats byte counts, reads free and total space, and renames or deletes single files.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtil {
    public static boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the largest unit the size reaches and prints two decimals. Example: 1536 is at least
     * 1024 but below 1048576, so it becomes 1.5 and prints "1.50KB". 500 prints "500.00B", and 0
     * returns "0B" directly.
     */
    public static String formatSize(long size) {
        String suffix = "";
        double kiloByte = size;
        DecimalFormat formatter = new DecimalFormat("#.00");
        if (size != 0) {
            if (kiloByte < 1024.0d) {
                suffix = "B";
            } else if (kiloByte < 1048576.0d) {
                kiloByte /= 1024.0d;
                suffix = "KB";
            } else if (kiloByte < 1.073741824E9d) {
                kiloByte /= 1048576.0d;
                suffix = "MB";
            } else {
                kiloByte /= 1.073741824E9d;
                suffix = "GB";
            }
            return formatter.format(kiloByte) + suffix;
        }
        return "0B";
    }

    public static long getAvailableSize() {
        long size = -1;
        try {
            if (isSdCardMounted()) {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // Free bytes are available blocks times block size, both read as long. -1 stays
                // when storage is unmounted or StatFs fails.
                size = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static String getSaveDir(Context context) {
        // getScreenRecordDir supplies the fallback value; an empty result skips directory creation
        // and is returned unchanged.
        String saveDir = (String) PreferenceHelper.getPreference(context.getApplicationContext(), "save_audio_file_path", getScreenRecordDir());
        if (!TextUtils.isEmpty(saveDir)) {
            File dest = new File(saveDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
        }
        return saveDir;
    }

    public static String getVideoDir(Context context) {
        String videoDir = getSaveDir(context);
        if (TextUtils.isEmpty(videoDir)) {
            return null;
        }
        if (!videoDir.endsWith(File.separator)) {
            videoDir = videoDir + File.separator;
        }
        // Example: "/sdcard/ScreenRecord/" already ends with a separator, so the result is
        // "/sdcard/ScreenRecord/Video/".
        videoDir = videoDir + "Video" + File.separator;
        File dest = new File(videoDir);
        if (dest.exists()) {
            return videoDir;
        }
        dest.mkdirs();
        return videoDir;
    }

    public static String getTempDir(Context context) {
        String videoDir = getVideoDir(context);
        if (TextUtils.isEmpty(videoDir)) {
            return null;
        }
        if (!videoDir.endsWith(File.separator)) {
            videoDir = videoDir + File.separator;
        }
        videoDir = videoDir + ".temp" + File.separator;
        try {
            File file = new File(videoDir);
            if (!file.exists()) {
                file.mkdirs();
            } else {
                // An existing temp folder is emptied on every call, so callers must not rely on
                // files left there by an earlier call.
                String[] names = file.list();
                if (names != null && names.length > 0) {
                    for (int i = 0; i < names.length; i++) {
                        deleteFilePath(videoDir + names[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoDir;
    }

    public static String getScreenshotDir(Context context) {
        String screenshotDir = null;
        String saveDir = getSaveDir(context);
        if (!TextUtils.isEmpty(saveDir)) {
            if (!saveDir.endsWith(File.separator)) {
                saveDir = saveDir + File.separator;
            }
            screenshotDir = saveDir + "Screenshot" + File.separator;
            File screenshotFile = new File(screenshotDir);
            if (!screenshotFile.exists()) {
                screenshotFile.mkdirs();
            }
        }
        return screenshotDir;
    }

    /**
     * Returns "" when storage is not mounted, since getStorageRoot gives "" and the suffix is only
     * added to a non-empty root.
     */
    private static String getScreenRecordDir() {
        String root = getStorageRoot();
        if (!TextUtils.isEmpty(root)) {
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }
            root = root + "ScreenRecord" + File.separator;
        }
        return root;
    }

    public static long getTotalSize() {
        long size = -1;
        try {
            if (isSdCardMounted()) {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // Same as getAvailableSize but counts all blocks, giving the volume's capacity in
                // bytes, or -1.
                size = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns false when the source is missing, is not a regular file, renameTo refuses, or an
     * exception is thrown. The destination is not checked first.
     */
    public static boolean renameFile(File sourceFile, String destPath) {
        try {
            if (!sourceFile.exists() || !sourceFile.isFile()) {
                return false;
            }
            if (sourceFile.renameTo(new File(destPath))) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getStorageRoot() {
        if (isSdCardMounted()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return "";
    }

    /**
     * Failures are ignored: the result of delete() is not checked and exceptions are only printed.
     */
    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Path form of deleteFile, used by getTempDir to clear entries.
     */
    public static void deleteFilePath(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
