/*
 * Reads live data from system services: private dirty memory per process from ActivityManager,
 * screen state from PowerManager.isScreenOn, and service flags taken directly from
 * RunningServiceInfo.flags. Both managers are fetched from the first Context passed in and are
 * cached in static fields.
 */
package ccc71.utils.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.PowerManager;

public class ccc71_level5_eclair extends ccc71_level4_froyo {

	private static ActivityManager activity_manager;
	private static PowerManager powerManager;

	public int getProcessMemoryInfo(Context ctx, int pid) {
		if (activity_manager == null) 
			activity_manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] mems = activity_manager.getProcessMemoryInfo(new int[] {pid});
		// One pid should give exactly one MemoryInfo, and its total private dirty value is
		// returned. Any other result gives 0.
		if (mems != null && mems.length == 1)
			return mems[0].getTotalPrivateDirty();
		return 0;
	}

	public int[] getProcessMemoryInfo(Context ctx, int[] pids) {
		if (activity_manager == null) 
			activity_manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] mems = activity_manager.getProcessMemoryInfo(pids);
		if (mems != null && mems.length == 0) {
		}
		return null;
	}

	public boolean isScreenOn(Context ctx) {
		if (powerManager == null) powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	public int get_flags(ActivityManager.RunningServiceInfo info) {
		return info.flags;
	}

}
