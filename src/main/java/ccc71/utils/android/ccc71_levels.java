/*
 * Abstract set of platform-dependent helpers with one shared implementation chosen by SDK level.
 * newInstance tests levels 11, 9, 7, 5 and 4 in that order with ccc71_sdk.isMinSDKVersion. It
 * builds the class for the first level that passes and falls back to ccc71_level3_froyo. Each
 * class in the chain extends the one below it and overrides only what its level adds.
 */
package ccc71.utils.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import ccc71.utils.ccc71_sdk;

import java.io.File;

public abstract class ccc71_levels {
	/**
	 * Stays null until the first newInstance call, then is returned to every caller.
	 */
	private static ccc71_levels info_instance = null;
	
	public static ccc71_levels newInstance() {
		if (info_instance != null) return info_instance;

		// The highest level is tested first, so the most capable subclass whose check passes is
		// chosen.
		if (ccc71_sdk.isMinSDKVersion(11)) 
			info_instance = new ccc71_level11_honeycomb();
		else if (ccc71_sdk.isMinSDKVersion(9))
			info_instance = new ccc71_level9_gingerbread();
		else if (ccc71_sdk.isMinSDKVersion(7))
			info_instance = new ccc71_level7();
		else if (ccc71_sdk.isMinSDKVersion(5)) 
			info_instance = new ccc71_level5_eclair(); 
		else if (ccc71_sdk.isMinSDKVersion(4))
			info_instance = new ccc71_level4_froyo();
		else 
			info_instance = new ccc71_level3_froyo();
		return info_instance;
	}

	public abstract boolean canExecute(File executable);
	public abstract <T,U,V> void executeMulti(AsyncTask<? super T, ? super U, ? super V> task);
	public abstract int get_flags(ActivityManager.RunningServiceInfo info);
	public abstract int[] getProcessMemoryInfo(Context ctx, int[] pids);
	public abstract int getProcessMemoryInfo(Context ctx, int pid);
	public abstract boolean isScreenOn(Context ctx);
	public abstract boolean isXlargeScreen(Context ctx);
	public abstract void commitEditorChanges(SharedPreferences.Editor edt);
	public abstract int screenSize(Context ctx);
	public abstract String getDataDir(Context ctx);
	public abstract void removeAllViews(RemoteViews rvs, int id_to_clean);
	public abstract void addView(RemoteViews rvs, int id_destination, RemoteViews id_source);
	public abstract void invalidateOptionsMenu(Activity activity);
}
