/*
 * Parses the platform API level from Build.VERSION.SDK on first use, caches it, and answers
 * at-least or below comparisons against it.
 */
package ccc71.utils;

import android.os.Build;

public class ccc71_sdk {
    /**
     * -1 means not yet read; if SDK is null it stays -1 and each call tries again.
     */
    private static int sdk_version = -1;

    public static int getSDKVersion() {
        if (sdk_version != -1)
            return sdk_version;

        if (Build.VERSION.SDK != null)
            sdk_version = Integer.parseInt(Build.VERSION.SDK);

        return sdk_version;
    }

    public static boolean isMinSDKVersion(int version) {
        return getSDKVersion() >= version;
    }

    public static boolean isUnderSDKVersion(int version) {
        return !isMinSDKVersion(version);
    }
}
