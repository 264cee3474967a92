/*
 * Device checks based on Build: an API level test, and a substring match of the trimmed model name
 * against a list (for example, model "SM-G960F" matches entry "SM-G96").
 */
package unnamed;

import android.os.Build;

public class DeviceUtils {

    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    public static boolean isModelIn(String[] models) {
        String deviceModel = getDeviceModel();
        if (models != null && deviceModel != null) {
            for (String targetModel : models) {
                if (deviceModel.indexOf(targetModel) != -1) {
                    return true;
                }
            }
        }
        return false;
    }
    public static String getDeviceModel() {
        return StringUtil.trimToEmpty(Build.MODEL);
    }

}
