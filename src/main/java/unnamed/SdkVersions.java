/*
 * Compares the device's API level against one version code per public check, through a shared
 * at-least test.
 */
package unnamed;

public final class SdkVersions {

    private static final boolean isAtLeastSdk(int sdkVersion) {
        int version = android.os.Build.VERSION.SDK_INT;
        return version >= sdkVersion;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return isAtLeastSdk(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isLollipopOrLater() {
        return isAtLeastSdk(android.os.Build.VERSION_CODES.LOLLIPOP);
    }
}
