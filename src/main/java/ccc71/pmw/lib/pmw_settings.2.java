package ccc71.pmw.lib;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_sdk;

/**
 * Settings screen plus static accessors for the app's default shared preferences. Keys come from
 * string resources, so renaming a resource changes which stored value is read. The annotation
 * covers the deprecated PreferenceActivity and PreferenceManager APIs.
 */
@SuppressWarnings("deprecation")
public class pmw_settings extends PreferenceActivity {
	
	/**
	 * Shared by every accessor below and filled on first use from the application context, so the
	 * cached instance does not keep the calling activity alive. Once set it is never reset.
	 */
	static SharedPreferences sharedPrefs = null;

	public static boolean getDisableOCDeamon(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_DISABLE_OCDEAMON), false);
	}
	
	static int getSysCtlBoot(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Stored as a string and parsed here. Unlike the CPU, SD, memory and boost getters, a
		// value that does not parse is not followed by migrateSettings, and NumberFormatException
		// reaches the caller.
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_SYSCTL_BOOT), "0"));
	}
	
	static int getCpuBoot(Context ctx) {
		// While the oc daemon is enabled, this reports 0 whatever the stored value is, and the
		// preferences are not read.
		if (pmw_cpu_control.ocDeamonEnabled)
			return 0;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_BOOT), "0"));
		}
		catch (Exception ex) {
			// Any failure to read the value as an integer string, whether from a value stored as
			// another type or from text that does not parse, leads to migrateSettings(ctx) and one
			// more read. That second read is not guarded, so a repeat failure reaches the caller.
			migrateSettings(ctx);
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_BOOT), "0"));
		}
	}
	
	static int getSDBoot(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_SD_BOOT), "0"));
		}
		catch (Exception ex) {
			migrateSettings(ctx);
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_SD_BOOT), "0"));
		}
	}
	
	static int getMemoryBoot(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_MEMORY_BOOT), "0"));
		}
		catch (Exception ex) {
			migrateSettings(ctx);
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_MEMORY_BOOT), "0"));
		}
	}
	
	static int getAppBoost(Context ctx) {
		// Lite builds always report 0, and the stored value is ignored.
		if (ccc71_app_version.isLiteVersion(ctx))
			return 0;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_APP_BOOST), "0"));
		}
		catch (Exception ex) {
			migrateSettings(ctx);
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_APP_BOOST), "0"));
		}
	}

	static boolean getAutoKillWidget(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTOKILL_WIDGET), false);
	}
	
	static boolean getAutoKillNotif(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTOKILL_NOTIF), false);
	}
	
	static boolean getAutoKillScreenOff(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTOKILL_SCREENOFF), false);
	}
	
	static boolean getAutoKillScreenOn(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTOKILL_SCREENON), false);
	}
	
	static boolean getAutoKillLowMemory(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTOKILL_LOWMEMORY), false);
	}	

	public static String getNotificationPackages(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

		// An empty string means no package has been stored.
		return sharedPrefs.getString(ctx.getString(R.string.PREFSKEY_NOTIF_PACKAGE), "");
	}

	/**
	 * Overwrites any earlier value under the same key. The write is committed through ccc71_levels
	 * rather than directly on the editor.
	 */
	public static void setNotificationPackage(Context ctx, String pkg) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getString(R.string.PREFSKEY_NOTIF_PACKAGE), pkg);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	static int setSortBy(Context ctx, int sort_by) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Values above 6 wrap to 0 (7 becomes 0), so repeated increments cycle through 0..6.
		// Negative values are stored unchanged. The stored value is returned so the caller can
		// keep its own copy in step.
		if (sort_by > 6)
			sort_by = 0;
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_SORTBY), String.valueOf(sort_by));
		ccc71_levels.newInstance().commitEditorChanges(editor);
		
		return sort_by;
	}

	static int getSortBy(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// With no stored value, the default comes from a string resource. That resource must hold
		// integer text or parseInt throws.
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_SORTBY),
				ctx.getResources().getString(R.string.prefs_sort_by_default));
		return Integer.parseInt(rr_str);
	}
	
	static void setShowExcluded(Context ctx, boolean excluded) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_EXCLUDED), excluded);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	public static boolean getShowExcluded(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_EXCLUDED), false);
	}
	
	static void setShowKernel(Context ctx, boolean excluded) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_KERNEL), excluded);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	public static boolean getShowKernel(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_KERNEL), false);
	}

	public static boolean getShowLiveGraphs(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_GRAPH), false);
	}

	public static boolean getRecordFrequency(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_FREQ), false);
	}

	public static boolean getRecordTemp(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_TEMP), false);
	}
	
	static boolean getRecordMem(Context ctx) {
		// This check comes before the preference read, so a value saved earlier has no effect in
		// lite builds. The same order is used by the other lite-gated getters.
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_MEM), false);
	}

	public static boolean getRecordAll(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_ALL), false);
	}

	public static boolean getRecordScreen(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Defaults to true when never set, unlike most record flags, which default to false.
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_SCREEN), true);
	}

	public static boolean getRecordWIFI(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_WIFI), false);
	}

	public static boolean getRecordData(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_DATA), false);
	}

	public static boolean getImportBMW(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Defaults to true when never set, but is still forced to false in lite builds.
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_IMPORT_BMW), true);
	}

	public static boolean getRecordBT(Context ctx) {
		// Also false when ccc71_sdk.isMinSDKVersion(5) is false, even outside lite builds.
		if (ccc71_app_version.isLiteVersion(ctx) || !ccc71_sdk.isMinSDKVersion(5))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_BT), false);
	}

	public static boolean getRecordGPS(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_GPS), false);
	}

	public static boolean getRecordPhone(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_PHONE), false);
	}
	public static boolean getRecordCalls(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_CALLS), false);
	}
	public static boolean getGraphAutoMax(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_GRAPH_MAX), true);
	}
	
	static void setGraphAutoMax(Context ctx, boolean auto_max) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(ctx.getResources().getString(R.string.PREFSKEY_GRAPH_MAX), auto_max);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	static void setExcludeSystem(Context ctx, boolean excluded) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(ctx.getResources().getString(R.string.PREFSKEY_EXCLUDE_SYSTEM), excluded);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	public static boolean getExcludeSystem(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Defaults to true, so system entries are excluded until the user turns this off.
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_EXCLUDE_SYSTEM), true);
	}

	static boolean getShowMemoryUsage(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_MEMORY), true);
	}

	static boolean getShowCPUFreq(Context ctx) {
		// Reads the same default preferences through ctx directly and leaves the sharedPrefs cache
		// untouched, so it does not depend on another getter having run first.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_CPU_FREQ), false);
	}
	
	static boolean getShowCPUUsage(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_CPU), true);
	}

	static boolean getShowSDUsage(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_SD), true);
	}

	static boolean getShowInternalUsage(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_INTERNAL), false);
	}

	static void setUserColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		// %X writes the int as unsigned uppercase hex with no zero padding. 0xFF00FF00 becomes
		// "#FF00FF00", but 0x0000FF becomes "#FF", so readers of this key must accept strings
		// shorter than eight digits.
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_USER_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	static void setWidgetTextColor(Context ctx, int widget_id, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		// Each widget gets its own key, made by appending widget_id to the base key. Widget 12
		// uses the base key followed by "12", so one setting per widget can coexist.
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_WIDGET_TEXT_COLOR)+widget_id, String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	static void setSystemColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_SYSTEM_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}	
	
	static void setKernelColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_KERNEL_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	static void setBackColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_BACK_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	static void setUsageColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_USAGE_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	static void setLogInfoColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_LOG_INFO_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	static void setLogWarnColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_LOG_WARN_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	static void setLogDebugColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_LOG_DEBUG_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	static void setLogErrorColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_LOG_ERROR_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}	
	
}
