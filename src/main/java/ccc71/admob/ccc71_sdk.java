package ccc71.admob;

import android.os.Build;

/**
 * The SDK Wrapper.
 */
public class ccc71_sdk {
	
	/**
	 * -1 means not yet read. If Build.VERSION.SDK is null it stays -1, and every isMinSDKVersion
	 * check with a positive version fails.
	 */
	private static int sdk_version = -1;
	/**
	 * @return The SDK version if running on Android otherwise -1
	 */
	public static int getSDKVersion() {
		if (sdk_version != -1) {
			return sdk_version;
		}
		if (Build.VERSION.SDK != null) {
			sdk_version = Integer.parseInt(Build.VERSION.SDK);
		}
		return sdk_version;
	}


	/**
	 * @param version
	 * @return True if the SDK version is higher than or equal to the input parameter
	 */
	public static boolean isMinSDKVersion(int version) {
		return getSDKVersion() >= version;
	}

    /**
	 * @param version
	 * @return True if the SDK version is less than the input parameter
	 */
	public static boolean isUnderSDKVersion(int version) {
		return getSDKVersion() < version;
	}
}
