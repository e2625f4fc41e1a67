package ccc71.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;

@SuppressLint("NewApi")
public class ccc71_killer_froyo extends ccc71_killer {
	public ccc71_killer_froyo(ActivityManager am) {
		super(am);
	}
	
	/**
	 * True only means killBackgroundProcesses did not throw; it does not confirm a process ended.
	 */
	public boolean kill_process(String package_name) {
		try {
			activity_manager.killBackgroundProcesses(package_name);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
