package ccc71.utils;

import android.app.ActivityManager;

/**
 * Uses the deprecated restartPackage on older platforms; any exception becomes a false result.
 */
public class ccc71_killer_old extends ccc71_killer {
	public ccc71_killer_old(ActivityManager am) {
		super(am);
	}
	
	@SuppressWarnings("deprecation")
	public boolean kill_process(String package_name) {
		try {
			activity_manager.restartPackage(package_name);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
