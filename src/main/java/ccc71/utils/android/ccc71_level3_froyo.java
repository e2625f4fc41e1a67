/*
 * Base of the ccc71_levels chain, where most methods return fixed results. It reports no xlarge
 * screen, a small screen size, no executable check and zero memory figures, and its remote-view
 * and menu calls do nothing. Preference edits are committed synchronously. Each later level class
 * overrides single methods, so whatever is not overridden above falls back to these results.
 */
package ccc71.utils.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ccc71_level3_froyo extends ccc71_levels {

	/**
	 * Fetched on the first isScreenOn call and reused afterwards.
	 */
	private static PowerManager powerManager;

	public void commitEditorChanges(SharedPreferences.Editor edt) {
		edt.commit();
	}

	public boolean isXlargeScreen(Context ctx) {
		return false;
	}

	public int screenSize(Context ctx) {
		return Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public String getDataDir(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String dir = null;
		try {
			dir = pm.getApplicationInfo(ctx.getPackageName(), 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the path is built from the package name under
			// /data/data.
			dir = "/data/data/" + ctx.getPackageName();
		}
		return dir;
	}

	public boolean canExecute(File executable) {
		return false;
	}

	public int getProcessMemoryInfo(Context context, int pid) {
		return 0;
	}

	public int[] getProcessMemoryInfo(Context context, int[] pids) {
		// Zero-filled, with one entry per pid.
		return new int[pids.length];
	}

	public boolean isScreenOn(Context ctx) {
		if (powerManager == null) powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    	try {
    		// ask the hidden power service for the screen-on time
    		Field f = PowerManager.class.getDeclaredField("mService");
    		f.setAccessible(true);
    		Object o = f.get(powerManager);
    		Method m = o.getClass().getMethod("getScreenOnTime");
    		long value = (Long)(m.invoke(o));
    		return value > 0;
    	} catch (Exception e) {
    	}
    	return true;
	}

	public int get_flags(ActivityManager.RunningServiceInfo info) {
		int flags = 0;
		// For example, a started foreground service gives FLAG_FOREGROUND | FLAG_STARTED.
		if (info.foreground) {
			flags |= ActivityManager.RunningServiceInfo.FLAG_FOREGROUND;
		}
		if (info.started) {
			flags |= ActivityManager.RunningServiceInfo.FLAG_STARTED;
		}
		return flags;
	}

	public void removeAllViews(RemoteViews rvs, int id_to_clean) {
	}

	public void addView(RemoteViews rvs, int id_destination, RemoteViews id_source) {
	}

	@SuppressWarnings("deprecation")
	public <T,U,V> void executeMulti(AsyncTask<? super T, ? super U, ? super V> task) {
		((AsyncTask) task).execute((Object[]) null);
	}

	public void invalidateOptionsMenu(Activity activity) {
	}

}
