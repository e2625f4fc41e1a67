/*
 * Treats any package name not ending in ".pro" as lite.
 */
package ccc71.utils;

import android.content.Context;

public class ccc71_app_version {
	public static boolean isLiteVersion(Context activity) {
		return ! activity.getPackageName().endsWith(".pro");
	}
}
