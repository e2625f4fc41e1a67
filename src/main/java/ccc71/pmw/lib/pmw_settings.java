package ccc71.pmw.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_app_version;
import java.util.List;

/**
 * Preference screen that also gives static access to every stored setting. Each accessor fills the
 * shared preferences on first use, so the accessors can run before this activity has been opened.
 */
public class pmw_settings extends PreferenceActivity {
	/**
	 * Filled from the application context, not from a caller's activity. Every accessor checks it
	 * for null first.
	 */
	static SharedPreferences sharedPrefs;
	private static pmw_settings current_settings = null;
	private static boolean boot_settings = false;
	private static int widget_id = -1;
	private List targets = null;
	public boolean cpuBootChanged = false;
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pmw_settings.this.isFinishing()) {}
		}
	};
	
	public static boolean needBootCompleted(Context ctx) {
		// True when any feature has to act once the device has booted. CPU-all, memory, SD and app
		// boost count only at "1", so "2" (run via boot script) does not need this. CPU boot
		// counts at any non-zero value.
		return getRecordBoot(ctx) ||
		getCpuAll(ctx) == 1 || getCpuBoot(ctx) != 0 ||
		getMemoryBoot(ctx) == 1 || getAppBoost(ctx) == 1 ||
		getSDBoot(ctx) == 1 ||
		pmw_widget.has_widgets(ctx) ||
		pmw_notif_scheduler.hasNotifications(ctx) ||
		!getCpuSleepGov(ctx).equals("") ||
		(getCpuNoCall(ctx) != 0) ||
		getAutoKillScreenOff(ctx) ||
		getAutoKillScreenOn(ctx) ||
		getBackupSchedule(ctx).isEnabled();
	}
	
	/**
	 * A subset of needBootCompleted without the record, boot-option and backup checks, so these
	 * features also have to react when the user unlocks the device.
	 */
	public static boolean needUserPresent(Context ctx) {
		return pmw_widget.has_widgets(ctx) ||
			pmw_notif_scheduler.hasNotifications(ctx) ||
			!getCpuSleepGov(ctx).equals("") ||
			(getCpuNoCall(ctx) != 0) ||
			getAutoKillScreenOff(ctx) ||
			getAutoKillScreenOn(ctx);
	}

	public static pmw_backup_schedule getBackupSchedule(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// When no schedule is stored, null is passed to the pmw_backup_schedule constructor.
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_BACKUP_SCHEDULE), null);
		pmw_backup_schedule result = new pmw_backup_schedule(rr_str);
		return result;
	}
    
	public static void setBackupSchedule(Context ctx, pmw_backup_schedule schedule) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_BACKUP_SCHEDULE), schedule.toString());
		ccc71_levels.newInstance().commitEditorChanges(editor);
		// The scheduler is restarted only after the new schedule has been committed.
		pmw_backup_scheduler.restartScheduler(ctx);
	}

	/**
	 * The Lite version always gets 10 and ignores the stored value. Otherwise a stored value that
	 * is not numeric makes parseInt throw NumberFormatException.
	 */
	public static int getRefreshRate(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return 10;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_REFRESH_RATE), ctx.getResources().getString(R.string.prefs_refresh_rate_default));
		int result = Integer.parseInt(rr_str);
		return result;
	}

	/**
	 * Capped at 20, so the 25 and 30 choices from getFontSize both give 20 here.
	 */
	public static float getUsageFontSize(Context ctx) {
		float result = getFontSize(ctx);
		if (result > 20)
			result = 20;
		return result;
	}

	public static float getFontSize(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_FONT_SIZE), ctx.getResources().getString(R.string.prefs_font_size_default));
		// 16 is kept for index 2 and for any index not listed, for example 7. The same mapping is
		// repeated in getTMFontSize and getMainFontSize.
		float result = 16.0f;
		switch(Integer.parseInt(rr_str)) {
			case 0: result = 12.0f; break;
			case 1: result = 14.0f; break;
			case 3: result = 18.0f; break;
			case 4: result = 20.0f; break;
			case 5: result = 25.0f; break;
			case 6: result = 30.0f; break;
		}
		return result;
	}

	public static float getTMFontSize(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// The default "-1" makes this size follow getFontSize until a separate size is chosen.
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_TM_FONT_SIZE), "-1");
		float result = 16.0f;
		switch (Integer.parseInt(rr_str)) {
			case -1: result = getFontSize(ctx); break;
			case 0: result = 12.0f; break;
			case 1: result = 14.0f; break;
			case 3: result = 18.0f; break;
			case 4: result = 20.0f; break;
			case 5: result = 25.0f; break;
			case 6: result = 30.0f; break;
		}
		return result;
	}	
	
	/**
	 * The Lite version always backs up automatically, whatever is stored.
	 */
	public static boolean getAutoBackup(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return true;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTO_BACKUP), true);
	}

	/**
	 * The Lite version never shows the restore popup.
	 */
	public static boolean getRestorePopup(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RESTORE_POPUP), false);
	}

	public static boolean getMainPopup(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_MAIN_POPUP), false);
	}

	public static boolean getAutoClose(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTO_CLOSE), false);
	}

	public static boolean getAutoCloseMain(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTO_CLOSE_MAIN), false);
	}
	
	public static boolean getMainTM(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_MAIN_TM), false);
	}
	
	public static int getMainButtonType(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// The default button type is 8. A stored value that is not numeric throws
		// NumberFormatException.
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_MAIN_BUTTONS), "8"));		
	}
	
	public static float getMainFontSize(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_MAIN_FONT), ctx.getResources().getString(R.string.prefs_font_size_default));
		float result = 16.0f;
		switch(Integer.parseInt(rr_str)) {
			case 0: result = 12.0f; break;
			case 1: result = 14.0f; break;
			case 3: result = 18.0f; break;
			case 4: result = 20.0f; break;
			case 5: result = 25.0f; break;
			case 6: result = 30.0f; break;
		}
		return result;
	}

	public static int getRecordRate(Context ctx) {
		// The Lite version is fixed at 600. getMaximumRecording then maps that to 43200.
		int result = 600; // for Lite version
		if (ccc71_app_version.isLiteVersion(ctx))
			return result;
		
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_RECORD_RATE), ctx.getResources().getString(R.string.prefs_record_rate_default));
		result = Integer.parseInt(rr_str);
		return result;
	}
	static void setGraphZoom(Context ctx, float zoom) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putFloat(ctx.getResources().getString(R.string.PREFSKEY_GRAPH_ZOOM), zoom);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	static float getGraphZoom(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// The zoom defaults to 1 when it has never been set.
		return sharedPrefs.getFloat(ctx.getResources().getString(R.string.PREFSKEY_GRAPH_ZOOM), 1.0f);
	}
	/**
	 * The limit depends only on the record rate. Because of integer division, 86400/4*3 is 21600*3
	 * = 64800, which is exact since 86400 divides by 4. Any rate not listed, for example 60, gets
	 * 86400/24 = 3600.
	 */
	public static int getMaximumRecording(Context ctx) {
		int result;
		switch (getRecordRate(ctx)) {
			case 300: result = 86400/4; break;
			case 600: result = 86400/2; break;
			case 900: result = 86400/4*3; break;
			case 1200:
			case 1800:result = 86400; break;
			default:result = 86400/24; break;
		}
		return result;
	}
		
	public static String getRecordLocation(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_RECORD_LOCATION), ctx.getResources().getString(R.string.prefs_record_location_default));
	}

	public static String getLogLocation(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_LOG_LOCATION), ctx.getResources().getString(R.string.prefs_log_location_default));
	}

	public static String getBackupLocation(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	
		return sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_BACKUP_LOCATION),
				ctx.getResources().getString(R.string.prefs_backup_location_default));
	}

	/**
	 * The Lite version is fixed at 60, the same as the default for the full version.
	 */
	static int getWidgetRefreshRate(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return 60;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_WIDGET_REFRESH_RATE), "60");
		int result = Integer.parseInt(rr_str);
		return result;
	}
    
	/**
	 * The Lite version is fixed at 10, while the full version defaults to 5.
	 */
	static int getNotificationRefreshRate(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return 10;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_NOTIFICATION_REFRESH_RATE), "5");
		int result = Integer.parseInt(rr_str);
		return result;
	}
	
	static pmw_boot_control_data getBootSettings(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// An empty string is passed on when no boot settings have been saved yet.
		pmw_boot_control_data result = new pmw_boot_control_data(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_SET), ""));
		return result;
	}
	
	static void setBootSettings(Context ctx, pmw_boot_control_data pccd) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_CPU_SET), pccd.toString());	
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	static int getCpuInCall(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		// 0 is used when no value is stored. Non-numeric values are not caught here.
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_MIN_CALL), "0"));
	}
	
	static int getCpuNoCall(Context ctx) {	
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_MIN_FREQ), "0"));
	}
	static String getCpuSleepGov(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// "0" is treated like an unset value and becomes "". needBootCompleted and needUserPresent
		// read "" as no sleep governor.
		String res = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_SLEEP_GOV), "");
		if (res.compareTo("0") == 0)
			res = "";
		return res;
	}
	/**
	 * Unlike the other int getters, a missing or non-numeric value gives 0 here instead of a
	 * NumberFormatException. The other five governor getters behave the same way.
	 */
	public static int getGovSampling(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_GOV_SAMPLING), "0"));
		} catch (Exception ex) {return 0;}
	}
	public static int getGovDemandUp(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_GOV_ONDEMAND_UP), "0"));
		} catch (Exception ex) {return 0;}
	}
	public static int getGovDemandSave(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_GOV_ONDEMAND_SAVE), "0"));
		} catch (Exception ex) {return 0;}
	}
	public static int getGovConservativeUp(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_GOV_CONSERVATIVE_UP), "0"));
		} catch (Exception ex) {return 0;}
	}
	public static int getGovConservativeDown(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_GOV_CONSERVATIVE_DOWN), "0"));
		} catch (Exception ex) {return 0;}
	}
	public static int getGovInteractiveMax(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_GOV_INTERACTIVE_MAX), "0"));
		} catch (Exception ex) {return 0;}
	}
	
	static int getCpuMax(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		// Stored with putInt, not as a string like most other numeric settings, so it has to be
		// read with getInt.
		return sharedPrefs.getInt(ctx.getResources().getString(R.string.PREFSKEY_CPU_MAX), 0);
	}
	static void setCpuMax(Context ctx, int max) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putInt(ctx.getResources().getString(R.string.PREFSKEY_CPU_MAX), max);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	static String getCpuGov(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		// Returns null when no governor has been saved.
		return sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_GOV), null);
	}
	static void setCpuGov(Context ctx, String gov) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_CPU_GOV), gov);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	static boolean getRecordNotif(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_NOTIF), true);
	}				
	static boolean getShowButtons(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_BUTTONS), true);	
	}

	static boolean getRecordBoot(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_BOOT), false);
	}				

	/**
	 * Continuous recording is always off in the Lite version.
	 */
	static boolean getRecordContinuous(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_CONTINUOUS), false);
	}
	
	/**
	 * Converts the five boot options from the old boolean form to strings "0" (off), "1" (on) or
	 * "2" (on, via boot script). The old "bootScript" flag decides between "1" and "2" for every
	 * option that was on. All five keys are rewritten and committed in one editor so they change
	 * together.
	 */
	private static void migrateSettings(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Resources rsc = ctx.getResources();
		
		//migrate boolean settings to "0" (off), "1" (on) or "2" (on, via boot script)
		boolean bootScript = sharedPrefs.getBoolean("bootScript", false);
		boolean cpuAll = sharedPrefs.getBoolean(rsc.getString(R.string.PREFSKEY_CPU_ALL_ONLINE), false);
		boolean cpu = sharedPrefs.getBoolean(rsc.getString(R.string.PREFSKEY_CPU_BOOT), false);
		boolean sd = sharedPrefs.getBoolean(rsc.getString(R.string.PREFSKEY_SD_BOOT), false);
		boolean mem = sharedPrefs.getBoolean(rsc.getString(R.string.PREFSKEY_MEMORY_BOOT), false);
		boolean app = sharedPrefs.getBoolean(rsc.getString(R.string.PREFSKEY_APP_BOOST), false);

		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putString(rsc.getString(R.string.PREFSKEY_CPU_ALL_ONLINE), cpuAll ? (bootScript ? "2" : "1") : "0");
		editor.putString(rsc.getString(R.string.PREFSKEY_CPU_BOOT), cpu ? (bootScript ? "2" : "1") : "0");
		editor.putString(rsc.getString(R.string.PREFSKEY_SD_BOOT), sd ? (bootScript ? "2" : "1") : "0");
		editor.putString(rsc.getString(R.string.PREFSKEY_MEMORY_BOOT), mem ? (bootScript ? "2" : "1") : "0");
		editor.putString(rsc.getString(R.string.PREFSKEY_APP_BOOST), app ? (bootScript ? "2" : "1") : "0");
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	public static int getCpuAll(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		
		// If this key still holds an old boolean, getString throws ClassCastException. The catch
		// then migrates all boot options to strings and reads the key once more. The second parse
		// is not guarded, so a value that is still not numeric throws to the caller.
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_ALL_ONLINE), "0"));
		}
		catch (Exception ex) {
			//migrate settings
			migrateSettings(ctx);
			
			//get settings again
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_ALL_ONLINE), "0"));
		}
	}	
}
