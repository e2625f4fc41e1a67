/*
 * Kills a package's processes through ActivityManager using the call that fits the platform
 * version. newInstance builds one subclass on its first call and returns that same object
 * afterwards, ignoring any manager passed later.
 */
package ccc71.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;

@SuppressLint("NewApi")
public abstract class ccc71_killer {
	protected ActivityManager activity_manager = null;
	
	private static ccc71_killer killer_instance = null;
	
	public ccc71_killer(ActivityManager am) {
		activity_manager = am;
	}
	
	@SuppressWarnings("deprecation")
	public static ccc71_killer newInstance(ActivityManager am) {
		if (killer_instance != null)
			return killer_instance;
		if (ccc71_sdk.isMinSDKVersion(8))
			killer_instance = new ccc71_killer_froyo(am);
		else
			killer_instance = new ccc71_killer_old(am);
		return killer_instance;
	}
	
	public abstract boolean kill_process(String package_name);
}
