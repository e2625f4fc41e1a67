/*
 * Chooses, once, an SDK-specific extra-large screen test and serves it through a static helper.
 * API 11 and up read the screen layout; older versions answer false.
 */
package ccc71.admob;

import android.content.Context;

public abstract class ccc71_configuration {
	/**
	 * Set on the first newInstance call and returned by every later one.
	 */
	private static ccc71_configuration prefs_instance = null;
	
	public static boolean xlargeScreen(Context ctx) {
		return newInstance().isXlargeScreen(ctx);
	}
	
	/**
	 * @return Singleton Instance of the configuration wrapper class
	 * according to the SDK version
	 */
	public static ccc71_configuration newInstance() {
		if (prefs_instance != null) {
			return prefs_instance;
		}

		if (ccc71_sdk.isMinSDKVersion(11)) {
			prefs_instance = new ccc71_configuration_honeycomb();
		} else {
			prefs_instance = new ccc71_configuration_old();
		}

		return prefs_instance;
	}

	abstract public boolean isXlargeScreen(Context ctx);
}
