/*
 * Keeps the app's settings in the default SharedPreferences and shows them as a preference screen.
 * Every static accessor fills the shared sharedPrefs cache on first use. Keys come from string
 * resources, and per-widget keys add the widget id to the end. List values are stored as strings
 * and parsed on read, and most getters fall back to a fixed value for lite builds. The activity
 * builds either one single-pane screen in onCreate or a set of header fragments. Each fragment
 * reaches back through the static current_settings field to call one create* method, which wires
 * listeners, summaries and enabled states. onPause pushes governor tunables to the CPU, and
 * onDestroy refreshes the schedulers and services.
 */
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
import android.content.SharedPreferences.Editor;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.utils.ccc71_sdk;
import android.graphics.Color;
import java.util.ArrayList;
import android.appwidget.AppWidgetProviderInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import ccc71.utils.ccc71_color_dialog;
import android.preference.CheckBoxPreference;
import android.widget.Toast;
import ccc71.newpmw.control.pmw_app_booster;
import ccc71.newpmw.control.pmw_cache_cleaner;
import ccc71.newpmw.control.pmw_io_control;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.newpmw.control.pmw_sd_control;
import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.ccc71_utils;
import java.io.File;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import ccc71.pmw.data.pmw_process_list;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import ccc71.utils.android.ccc71_activity;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceFragment;
import ccc71.pmw.data.pmw_mount_details;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.ccc71_email;
import java.io.BufferedWriter;
import java.util.Date;

/**
 * Preference screen that also gives static access to every stored setting. Each accessor fills the
 * shared preferences on first use, so the accessors can run before this activity has been opened.
 * <p>
 * Settings screen plus static accessors for the app's default shared preferences. Keys come from
 * string resources, so renaming a resource changes which stored value is read. The annotation
 * covers the deprecated PreferenceActivity and PreferenceManager APIs.
 * <p>
 * Settings screen that also serves as the static store for colour and per-widget preferences, all
 * read and written through the one cached default SharedPreferences instance.
 * <p>
 * Settings activity; each create* method wires the listeners, summaries and enabled states of one
 * preference screen.
 *
 * @brief This class provides methods to obtain and set various widget
 * attributes from the shared preferences.
 */
@SuppressWarnings("deprecation")
public class pmw_settings extends PreferenceActivity {
	/**
	 * Shared cache of the default preferences, filled lazily by whichever accessor runs first.
	 * Most accessors fill it from the application context; the widget-label and temperature-unit
	 * accessors pass the given context as is. getShowCPUFreq never reads or fills it.
	 */
	static SharedPreferences sharedPrefs;
	/**
	 * Most recently created settings activity. The nested fragments call its create* methods
	 * through this field; while it is null they show only their XML, with no listeners or
	 * summaries.
	 */
	private static pmw_settings current_settings = null;
	/**
	 * Read from the launch intent. When true, onCreate shows only the boot tweak screens instead
	 * of the full settings.
	 */
	private static boolean boot_settings = false;
	/**
	 * Widget whose settings are edited, or -1 for none. It is static, so it outlives one activity
	 * instance and the widget fragment reads it directly. onCreate and onBuildHeaders replace it
	 * from the intent extra, using the current value as the default, so a missing extra keeps the
	 * previous id.
	 */
	private static int widget_id = -1;
	/**
	 * Header list received in onBuildHeaders. The boot branch of onCreate passes it to
	 * switchToHeader.
	 */
	private List targets = null;
	/**
	 * Set by the governor list listeners that setListPrefAuto installs. onPause applies the
	 * governor tunables only while it is true, then clears it.
	 */
	public boolean cpuBootChanged = false;
	/**
	 * Passed to pmw_init.initAll at the start of onCreate. Any message it receives goes to the
	 * base handler and is otherwise ignored.
	 */
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pmw_settings.this.isFinishing()) {}
		}
	};
	
	/**
	 * True when at least one setting needs work after boot: recording at boot, a boot tweak,
	 * widgets, notifications, a sleep governor, a sleep minimum frequency, screen-based auto-kill,
	 * or an enabled backup schedule. The cpu-all, memory, app-boost and SD flags count only at
	 * value 1, so their script mode 2 does not make this true. The CPU boot flag counts at any
	 * non-zero value.
	 */
	public static boolean needBootCompleted(Context ctx) {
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
	 * Narrower than needBootCompleted: only widgets, notifications, a sleep governor, a sleep
	 * minimum frequency and screen auto-kill count. Recording, boot-flag and backup checks are
	 * left out.
	 */
	public static boolean needUserPresent(Context ctx) {
		return pmw_widget.has_widgets(ctx) ||
			pmw_notif_scheduler.hasNotifications(ctx) ||
			!getCpuSleepGov(ctx).equals("") ||
			(getCpuNoCall(ctx) != 0) ||
			getAutoKillScreenOff(ctx) ||
			getAutoKillScreenOn(ctx);
	}

	/**
	 * Builds a new schedule object from the stored string on every call. When nothing is stored
	 * the constructor receives null. Edits to the returned object persist only through
	 * setBackupSchedule.
	 */
	public static pmw_backup_schedule getBackupSchedule(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_BACKUP_SCHEDULE), null);
		pmw_backup_schedule result = new pmw_backup_schedule(rr_str);
		return result;
	}
    
	/**
	 * Stores the schedule's toString text under the key that getBackupSchedule reads. It commits
	 * through ccc71_levels and only then restarts the backup scheduler.
	 */
	public static void setBackupSchedule(Context ctx, pmw_backup_schedule schedule) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_BACKUP_SCHEDULE), schedule.toString());
		ccc71_levels.newInstance().commitEditorChanges(editor);
		pmw_backup_scheduler.restartScheduler(ctx);
	}

	/**
	 * Lite builds always get 10. Other builds parse the stored list string, whose default comes
	 * from a string resource. There is no catch here, so a non-numeric stored value throws
	 * NumberFormatException to the caller.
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
	 * Caps getFontSize at 20. A stored choice of "6" maps to 30 and comes back as 20, while "1"
	 * stays at 14.
	 */
	public static float getUsageFontSize(Context ctx) {
		float result = getFontSize(ctx);
		if (result > 20)
			result = 20;
		return result;
	}

	/**
	 * Maps the stored list index to a point size: 0 to 12, 1 to 14, 3 to 18, 4 to 20, 5 to 25, 6
	 * to 30. Index 2 and any other number fall through to 16, so "4" gives 20.0f and "9" gives
	 * 16.0f.
	 */
	public static float getFontSize(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_FONT_SIZE), ctx.getResources().getString(R.string.prefs_font_size_default));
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

	/**
	 * Uses the same index-to-size table as getFontSize. Its own default "-1" means follow the
	 * general font size, so an untouched setting changes whenever getFontSize does.
	 */
	public static float getTMFontSize(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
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
	 * Lite builds always back up. In other builds auto backup defaults to on.
	 */
	public static boolean getAutoBackup(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return true;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_AUTO_BACKUP), true);
	}

	/**
	 * Lite builds never show the restore popup. In other builds it defaults to off.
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
	
	/**
	 * The button layout type is stored as a list string and parsed. "8" is used when nothing is
	 * stored.
	 */
	public static int getMainButtonType(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_MAIN_BUTTONS), "8"));		
	}
	
	/**
	 * Same size table as getFontSize, but under the main-screen key. Its default still comes from
	 * the general font-size default resource.
	 */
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

	/**
	 * Lite builds are fixed at 600. Other builds parse the stored string, with a default taken
	 * from a resource. getMaximumRecording switches on this result.
	 */
	public static int getRecordRate(Context ctx) {
		int result = 600; // for Lite version
		if (ccc71_app_version.isLiteVersion(ctx))
			return result;
		
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_RECORD_RATE), ctx.getResources().getString(R.string.prefs_record_rate_default));
		result = Integer.parseInt(rr_str);
		return result;
	}
	/**
	 * The zoom is stored as a float, not as a list string. getGraphZoom reads it back with 1.0 as
	 * the default.
	 */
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
		return sharedPrefs.getFloat(ctx.getResources().getString(R.string.PREFSKEY_GRAPH_ZOOM), 1.0f);
	}
	/**
	 * Derives a recording limit from the record rate. 300 gives 86400/4 = 21600, 600 gives 43200,
	 * and 900 gives 86400/4*3 = 64800. 1200 and 1800 both give 86400, and any other rate gives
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
		
	/**
	 * The record, log and backup folder getters return the stored path or a default string
	 * resource. They do not check whether the folder exists.
	 */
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
	 * Lite builds get 60. Other builds parse the stored list value, default "60".
	 * updateWidgetRefreshRatePref marks values below 30 in red.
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
	 * Lite builds get 10. Other builds parse the stored value, default "5".
	 * updateNotificationRefreshRatePref marks values below 5 in red.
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
	
	/**
	 * Rebuilds boot control data from the string under the CPU set key, or from "" when unset. A
	 * round trip through setBootSettings depends on pmw_boot_control_data reading back what its
	 * toString writes.
	 */
	static pmw_boot_control_data getBootSettings(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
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
	
	/**
	 * The in-call frequency is a list string where "0" means no change. It has no catch, so an
	 * unparsable value throws.
	 */
	static int getCpuInCall(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_MIN_CALL), "0"));
	}
	
	/**
	 * Reads the CPU minimum-frequency key; "0" means off. needBootCompleted and needUserPresent
	 * treat any other value as needing their triggers.
	 */
	static int getCpuNoCall(Context ctx) {	
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_MIN_FREQ), "0"));
	}
	/**
	 * A stored "0" is turned into "", so callers test for the empty string to mean no sleep
	 * governor. The screen-off governor list also uses "" as the value of its no-change entry.
	 */
	static String getCpuSleepGov(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String res = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_SLEEP_GOV), "");
		if (res.compareTo("0") == 0)
			res = "";
		return res;
	}
	/**
	 * The governor tunable getters here and below parse a list string. They return 0 both when the
	 * key is unset and when the value is not a number, so 0 means not set. onPause reads them to
	 * apply tunables for the running governor.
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
	
	/**
	 * The CPU maximum is stored as an int with default 0. The screen-off minimum-frequency
	 * listener writes it from the CPU's current maximum.
	 */
	static int getCpuMax(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		return sharedPrefs.getInt(ctx.getResources().getString(R.string.PREFSKEY_CPU_MAX), 0);
	}
	static void setCpuMax(Context ctx, int max) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putInt(ctx.getResources().getString(R.string.PREFSKEY_CPU_MAX), max);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	/**
	 * Returns null when no governor has been stored. The sleep-governor listener writes the
	 * running governor here before applying a new one.
	 */
	static String getCpuGov(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		return sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_GOV), null);
	}
	static void setCpuGov(Context ctx, String gov) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());	
		SharedPreferences.Editor editor = sharedPrefs.edit(); 
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_CPU_GOV), gov);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	/**
	 * Recording notification defaults to on and has no lite override.
	 */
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

	/**
	 * Read by needBootCompleted: recording at boot alone makes the boot trigger necessary.
	 */
	static boolean getRecordBoot(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_BOOT), false);
	}				

	/**
	 * Lite builds never record continuously. Other builds default to off.
	 */
	static boolean getRecordContinuous(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_RECORD_CONTINUOUS), false);
	}
	
	/**
	 * Rewrites the five boot flags from booleans to strings. Off becomes "0" and on becomes "1",
	 * or "2" when the legacy bootScript flag is set; for example cpu=true with bootScript=true
	 * stores "2". All flags are read before any write, because putString replaces the boolean
	 * under the same key. getBoolean on a string value throws ClassCastException, so this expects
	 * the five keys to be booleans or absent. The old bootScript key is left in place.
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
	
	/**
	 * While the key still holds a boolean from older settings, getString throws
	 * ClassCastException. The catch then migrates all five flags and reads again, so only the
	 * first call after an upgrade pays for the migration.
	 */
	public static int getCpuAll(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		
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

	/**
	 * Stored by the tweaks screen checkbox, whose listener also renames the daemon binary.
	 * Defaults to false.
	 */
	public static boolean getDisableOCDeamon(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_DISABLE_OCDEAMON), false);
	}
	
	/**
	 * Not part of migrateSettings, so it parses directly with no retry; "0" is the default.
	 */
	static int getSysCtlBoot(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_SYSCTL_BOOT), "0"));
	}
	
	/**
	 * Returns 0 whenever pmw_cpu_control.ocDeamonEnabled is set, without reading or migrating the
	 * stored value. Otherwise it uses the same migrate-and-retry pattern as getCpuAll.
	 */
	static int getCpuBoot(Context ctx) {
		if (pmw_cpu_control.ocDeamonEnabled)
			return 0;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		try {
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_BOOT), "0"));
		}
		catch (Exception ex) {
			migrateSettings(ctx);
			return Integer.parseInt(sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_CPU_BOOT), "0"));
		}
	}
	
	/**
	 * Same migrate-and-retry pattern. needBootCompleted counts only the value 1.
	 */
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
	
	/**
	 * Same migrate-and-retry pattern. needBootCompleted counts only the value 1.
	 */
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
	
	/**
	 * Lite builds always report 0. Other builds use the migrate-and-retry pattern.
	 */
	static int getAppBoost(Context ctx) {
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

	/**
	 * The auto-kill flags all default to off. The screen-off and screen-on flags also feed
	 * needBootCompleted and needUserPresent.
	 */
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

	/**
	 * Holds the package chosen for the notification icon, or "" when none is set. Called from
	 * outside; the settings screen only opens the picker activity.
	 */
	public static String getNotificationPackages(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

		return sharedPrefs.getString(ctx.getString(R.string.PREFSKEY_NOTIF_PACKAGE), "");
	}

	public static void setNotificationPackage(Context ctx, String pkg) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getString(R.string.PREFSKEY_NOTIF_PACKAGE), pkg);
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}

	/**
	 * Values above 6 wrap to 0, so a caller that steps through sort orders cycles back: 7 is
	 * stored and returned as 0. The value is stored as a string because getSortBy parses a string.
	 */
	static int setSortBy(Context ctx, int sort_by) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		if (sort_by > 6)
			sort_by = 0;
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_SORTBY), String.valueOf(sort_by));
		ccc71_levels.newInstance().commitEditorChanges(editor);
		
		return sort_by;
	}

	/**
	 * Parses the stored sort index, with the default taken from a resource.
	 */
	static int getSortBy(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String rr_str = sharedPrefs.getString(ctx.getResources().getString(R.string.PREFSKEY_SORTBY),
				ctx.getResources().getString(R.string.prefs_sort_by_default));
		return Integer.parseInt(rr_str);
	}
	
	/**
	 * The excluded and kernel visibility flags are plain booleans, both defaulting to false.
	 */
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

	/**
	 * Reads the boolean under PREFSKEY_RECORD_GRAPH, defaulting to false.
	 */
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
	
	/**
	 * Lite builds never record memory. This and the getters below that check isLiteVersion return
	 * false before touching preferences.
	 */
	static boolean getRecordMem(Context ctx) {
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

	/**
	 * Screen recording defaults to on and has no lite override.
	 */
	public static boolean getRecordScreen(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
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

	/**
	 * Lite builds return false, though the stored default is true. The recording screen wires this
	 * checkbox differently for lite and full builds.
	 */
	public static boolean getImportBMW(Context ctx) {
		if (ccc71_app_version.isLiteVersion(ctx))
			return false;
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_IMPORT_BMW), true);
	}

	/**
	 * Also false below SDK 5. createRecordingItemsPreferences removes the Bluetooth checkbox under
	 * the same condition.
	 */
	public static boolean getRecordBT(Context ctx) {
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
	/**
	 * Auto maximum defaults to on. setGraphAutoMax below writes the same key.
	 */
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
	
	/**
	 * Hiding system processes is stored as a boolean. getExcludeSystem defaults it to true.
	 */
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
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_EXCLUDE_SYSTEM), true);
	}

	static boolean getShowMemoryUsage(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		return sharedPrefs.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_MEMORY), true);
	}

	/**
	 * Reads a fresh default preferences instance from the given context and leaves the sharedPrefs
	 * cache unchanged.
	 */
	static boolean getShowCPUFreq(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean(ctx.getResources().getString(R.string.PREFSKEY_SHOW_CPU_FREQ), false);
	}
	
	/**
	 * The CPU, memory and SD usage flags default to on; internal storage usage defaults to off.
	 */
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

	/**
	 * Colours are stored as text made by String.format("#%X"), for example 0xFF33B5E5 becomes
	 * "#FF33B5E5". The matching getters parse them back with Color.parseColor.
	 */
	static void setUserColor(Context ctx, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
		editor.putString(ctx.getResources().getString(R.string.PREFSKEY_USER_COLOR), String.format("#%X",color));
		ccc71_levels.newInstance().commitEditorChanges(editor);
	}
	
	/**
	 * The key is the text-colour key with the widget id added, so widget 12 uses key+"12". Each
	 * widget keeps its own colour.
	 */
	static void setWidgetTextColor(Context ctx, int widget_id, int color) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Editor editor = sharedPrefs.edit();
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


	/**
	 * Unlike the other colour getters it has no catch. A stored string that Color.parseColor
	 * rejects throws IllegalArgumentException.
	 */
	static int getUserColor(Context context) {
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_USER_COLOR), "#FFAAAAFF"));
	}

	/**
	 * Reads the per-widget text colour. It returns 0 both when the key is unset, because
	 * "#00000000" parses to 0, and when the stored text cannot be parsed.
	 */
	public static int getWidgetTextColor(Context context, int id) {
		int res = 0;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			String widget_text_color = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TEXT_COLOR) + id, "#00000000");
			res = Color.parseColor(widget_text_color);
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * The int in res is returned only when the stored or default string fails to parse. Otherwise
	 * the parsed string wins, so changing the string default alone changes the normal result. The
	 * kernel, back, usage and log colour getters below follow the same pattern.
	 */
	static int getSystemColor(Context context) {
		int res = -12128;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_SYSTEM_COLOR), "#FFFFD0A0"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getKernelColor(Context context) {
		int res = -24416;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_KERNEL_COLOR), "#FFFFA0A0"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getBackColor(Context context) {
		int res = -14671840;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_BACK_COLOR), "#FF202020"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getUsageColor(Context context) {
		int res = -5177424;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_USAGE_COLOR), "#FF33B5E5"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogInfoColor(Context context) {
		int res = -10460929;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_INFO_COLOR), "#FF6060FF"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogDebugColor(Context context) {
		int res = -10420384;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_DEBUG_COLOR), "#FF60FF60"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogWarnColor(Context context) {
		int res = -16288;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_WARN_COLOR), "#FFFFC060"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogErrorColor(Context context) {
		int res =  -40864;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_ERROR_COLOR), "#FFFF6060"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}
	
	/**
	 * Per-widget actions are stored as ints under the action key plus the widget id.
	 * prepareWidgetPreferences copies them as strings into the plain key for the list preference.
	 */
	static void setWidgetAction(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ACTION) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Same int storage as setWidgetAction, under the label-action key.
	 */
	static void setWidgetLabelAction(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABEL_ACTION) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * The scale theme is stored as a list string per widget, with default "0". It is parsed on
	 * every read.
	 */
	public static int getWidgetScaleTheme(Context context, int widgetID) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		String rr_str = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_SCALE) + widgetID, "0");

		return Integer.parseInt(rr_str);
	}
	
	public static void setWidgetScaleTheme(Context context, int widgetID, String str) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_SCALE) + widgetID, str);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Default 9 when the widget has no stored action.
	 */
	public static int getWidgetAction(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ACTION) + iAppWidgetId, 9);
	}
	
	/**
	 * Default -1. This file never writes this key.
	 */
	public static int getWidgetActionRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ACTION_RIGHT) + iAppWidgetId, -1);
	}
	
	/**
	 * Default 6 when the widget has no stored label action.
	 */
	public static int getWidgetLabelAction(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABEL_ACTION) + iAppWidgetId, 6);
	}
	
	/**
	 * Stores the icon index as an int. In createWidgetPreferences, -1 means no dialog icon, and
	 * any other value indexes pmw_widget.icon_rsc.
	 */
	static void setWidgetIcon(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Default icon index 8.
	 */
	public static int getWidgetIcon(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON) + iAppWidgetId, 8);
	}
	
	/**
	 * Top icon for the wide widget layout, stored as an int.
	 */
	static void setWidgetIconTop(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON_TOP) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	/**
	 * Default top icon index 3.
	 */
	public static int getWidgetIconTop(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON_TOP) + iAppWidgetId, 3);
	}
	
	
	/**
	 * The stored index selects a drawable from pmw_widget.backgrounds_1x1 in
	 * createWidgetPreferences.
	 */
	static void setWidgetBg(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_BG) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Default background index 6.
	 */
	public static int getWidgetBg(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_BG) + iAppWidgetId, 6);
	}
	
	/**
	 * The slot getters here and below read list strings per widget and parse them. Defaults: top
	 * "2", bottom "1", top right "0", bottom right "5", center "0", right "1", left "0". The
	 * matching setters store the list string exactly as received.
	 */
	public static int getWidgetTop(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP) + iAppWidgetId, "2");
		return Integer.parseInt(res);
	}

	static void setWidgetTop(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}


	public static int getWidgetBottom(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM) + iAppWidgetId, "1");
		return Integer.parseInt(res);
	}
	
	static void setWidgetBottom(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}


	public static int getWidgetTopRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT) + iAppWidgetId, "0");
		return Integer.parseInt(res);
	}
	
	static void setWidgetTopRight(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);

	}

	public static int getWidgetBottomRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT) + iAppWidgetId, "5");
		return Integer.parseInt(res);
	}

	static void setWidgetBottomRight(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	public static int getWidgetCenter(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_CENTER) + iAppWidgetId, "0");
		return Integer.parseInt(res);
	}
	
	static void setWidgetCenter(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_CENTER) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static int getWidgetRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_RIGHT) + iAppWidgetId, "1");
		return Integer.parseInt(res);
	}
	
	static void setWidgetRight(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_RIGHT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static int getWidgetLeft(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_LEFT) + iAppWidgetId, "0");
		return Integer.parseInt(res);
	}
	
	static void setWidgetLeft(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_LEFT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Stores the label mode as a string, so the list preference in the widget screen can show it.
	 * It fills the cache from the given context, not the application context.
	 */
	static void setWidgetShowLabel(Context context, int iAppWidgetId, int iShow)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getString(R.string.PREFSKEY_WIDGET_LABEL) + iAppWidgetId, String.valueOf(iShow));
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * A stored -1, which is also the default, means no list value was saved. The legacy boolean
	 * key then decides: true maps to 0 and false, or no value, maps to 1. createWidgetPreferences
	 * shows the label-on summary for 0 and the label-off summary otherwise.
	 */
	public static int getWidgetShowLabel(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String str = sharedPrefs.getString(context.getString(R.string.PREFSKEY_WIDGET_LABEL) + iAppWidgetId, "-1");
		int result = Integer.parseInt(str);
		if (result == -1) {
			boolean old_value = sharedPrefs.getBoolean(context.getString(R.string.PREFSKEY_WIDGET_LABEL_OLD) + iAppWidgetId, false);
			if (old_value) result = 0;
			else result = 1;
		}
		
		return result;
	}

	/**
	 * The label background flag per widget defaults to false.
	 */
	static void setWidgetShowLabelBg(Context context, int iAppWidgetId, boolean iShow) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABELBG) + iAppWidgetId, iShow);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static boolean getWidgetShowLabelBg(Context context, int iAppWidgetId) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABELBG) + iAppWidgetId, false );
	}
	/**
	 * The percent flag per widget defaults to false.
	 */
	static void setWidgetShowPercent(Context context, int iAppWidgetId, boolean iShow)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_PERCENT) + iAppWidgetId, iShow);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static boolean getWidgetShowPercent(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_PERCENT) + iAppWidgetId, false );
	}
	
	/**
	 * The write runs on a new thread, so the caller returns before the list is stored. The
	 * synchronized run method locks only its own thread object, so separate calls are not ordered
	 * against each other.
	 */
	public static void setExcludedList(final Context context, final ArrayList<String> exc_list) {
		new Thread() {
			public synchronized void run() {
				super.run();
				innerSetExcludedList(context, exc_list);
			}
		}.start();
	}
	
	/**
	 * Returns 0 when hiding low values is switched off. Otherwise the stored index maps to a
	 * threshold: 0 to 0.001, 1 to 0.005, 2 (the default) to 0.01, 3 to 0.05, 4 to 0.1, 5 to 0.5, 6
	 * to 1, 7 to 5, 8 to 10, 9 to 20. An index outside 0 to 9 also gives 0.
	 */
	static float getRecordingHideLevel(Context context) {
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		boolean active = sharedPrefs.getBoolean(context.getResources().getString(R.string.PREFSKEY_HIDE_LOW), true);
		if (!active) {
			return 0.0f;
		}
		String level_str = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_HIDE_LEVEL), "2");
		switch (Integer.parseInt(level_str)) {
			case 0:
				return 0.001f;
			case 1:
				return 0.005f;
			case 2:
				return 0.01f;
			case 3:
				return 0.05f;
			case 4:
				return 0.1f;
			case 5:
				return 0.5f;
			case 6:
				return 1.0f;
			case 7:
				return 5.0f;
			case 8:
				return 10.0f;
			case 9:
				return 20.0f;
		}
		return 0;
	}

    //! Stores the list of excluded processes for a given context;
    //! process names are separated by a ';'.
    private static void innerSetExcludedList(Context ctx, ArrayList<String> list) {
        // Joins names with a trailing ";" after each one. For ["a","b"] this builds "a;b;".
        String list_string = "";
        int N = list.size();
        for(int i=0; i<N; i++) {
            list_string+=list.get(i)+";";
        }
        // Removes the last separator, so ["a","b"] is stored as "a;b". An empty list stays "".
        if (list.size()!=0)
            list_string = list_string.substring(0,list_string.length()-1);
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(ctx.getResources().getString(
                    R.string.PREFSKEY_EXCLUDED), list_string);
        ccc71_levels.newInstance().commitEditorChanges(ed);
    }

    //! Returns the list of excluded processes for a given context. 
    public static ArrayList<String> getExcludedList(Context ctx) {
        // Splits the stored string on ";". An empty store splits into one empty string, which the
        // loop drops, so the result is an empty list. Empty names from doubled separators are
        // dropped the same way.
        String result[] = null;
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String excluded = sharedPrefs.getString(
                ctx.getResources().getString(
                    R.string.PREFSKEY_EXCLUDED), "");
        result = excluded.split(";");
        ArrayList<String> output = new ArrayList<String>();
        int N = result.length;
        for (int i=0; i<N; i++) {
            if(!result[i].equals(""))
                output.add(result[i]);
        }
        return output;
    }

    //! Sets the list of known processes for a given context, in a
    //! background thread.
    public static void setKnownList(final Context ctx, final ArrayList<String> list) {
        // Same threading as setExcludedList: the caller returns before the known list is written.
        new Thread() {
            @Override
            public synchronized void run() {
                super.run();
                innerSetKnownList(ctx,list);
            }
        }.start();
    }

    //! Stores the list of known processes for a given context;
    //! process names are separated by a ';'.
    private static void innerSetKnownList(Context ctx, ArrayList<String> list) {
        // Uses the same ";" joined format as innerSetExcludedList, under the known-list key.
        String list_string = "";
        int N = list.size();
        for(int i=0; i<N; i++) {
            list_string+=list.get(i)+";";
        }
        if (list.size()!=0)
            list_string = list_string.substring(0,list_string.length()-1);
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(ctx.getResources().getString(
                    R.string.PREFSKEY_KNOWN), list_string);
        ccc71_levels.newInstance().commitEditorChanges(ed);
    }

    //! Returns the list of known processes for a given context. 
    public static ArrayList<String> getKnownList(Context ctx) {
        // Same splitting and empty-entry filtering as getExcludedList, for the known-list key.
        String result[] = null;
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String excluded = sharedPrefs.getString(
                ctx.getString(
                    R.string.PREFSKEY_KNOWN), "");
        result = excluded.split(";");
        ArrayList<String> output = new ArrayList<String>();
        int N = result.length;
        for (int i=0; i<N; i++) {
            if((result[i]!=null) && (!result[i].equals("")))
                output.add(result[i]);
        }
        return output;    
    }

    //! Returns the current user's selection for the default display temperature
    //! unit.
    public static int getTemperatureUnit(Context ctx) {
        // The unit is a list string: 1 for Fahrenheit, 2 for Kelvin, and 0 or anything else for
        // Celsius. It parses without a catch.
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return Integer.parseInt(sharedPrefs.getString(ctx.getString(
                R.string.PREFSKEY_TEMPERATURE), "0"));
    }

    //! Returns the temperature unit string depending on the user's settings.
    public static String getTemperatureUnitString(Context ctx) {
        // Only 1 and 2 get their own suffix; every other unit code falls back to the Celsius
        // suffix.
        int tmp = getTemperatureUnit(ctx);
        String tmp_value = "";
        switch (tmp) {
            case 1:
                tmp_value = "\u00baF";
                break;
            case 2:
                tmp_value = "\u00baK";
                break;
            default:
                tmp_value = "\u00baC";
                break;
        }
        return tmp_value;  
    }

    //! Returns the actual temperature string from a temperature
    //! expressed in Celsius, formatting it for a user's settings.
    public static String getTemperatureString(Context ctx, float value) {
        // Works in tenths of a degree with integer math. For Fahrenheit, 36.6 becomes (int)366,
        // then 366*9/5 = 658, then +320 = 978, shown as 97.8. For Kelvin, 366+2731 = 3097, shown
        // as 309.7. The cast truncates toward zero, so further digits of the input are lost.
        // Celsius prints the float unchanged.
        int tmp = getTemperatureUnit(ctx);
        String tmp_value = "";
        
        switch (tmp) {
            case 1:
                int tmp_val = (int)(value*10);
                tmp_val = (tmp_val*9/5+320);
                tmp_value = String.valueOf(tmp_val/10.0f)+"\u00baF";
                break;
            case 2:
                int tmp_val2 = (int)(value*10);
                tmp_val2 = (tmp_val2+2731);
                tmp_value = String.valueOf(tmp_val2/10.0f)+"\u00baK";
                break;
            default:
                tmp_value = String.valueOf(value)+"\u00baC";
                break;
        }
        return tmp_value;  
    }

    //! Returns the actual temperature string from a temperature
    //! expressed in Celsius, formatting it for the given unit.
    public static String getTemperatureString(int preferences, float value) {
        String tmp_value = "";
        
        switch (preferences) {
            case 1:
                int tmp_val = (int)(value*10);
                tmp_val = (tmp_val*9/5+320);
                tmp_value = String.valueOf(tmp_val/10.0f)+"\u00baF";
                break;
            case 2:
                int tmp_val2 = (int)(value*10);
                tmp_val2 = (tmp_val2+2731);
                tmp_value = String.valueOf(tmp_val2/10.0f)+"\u00baK";
                break;
            default:
                tmp_value = String.valueOf(value)+"\u00baC";
                break;
        }
        return tmp_value;  
    }

    //! Returns a temperature expressed in Celsius converted to the given unit.
    public static float getActualTemperature(int preferences, float value) {
        
        // Returns the converted number without a suffix, using the same tenths-based integer math.
        // For example 20.0 Celsius with unit 1 gives (200*9/5+320)/10 = 68.0. Any unit code other
        // than 1 or 2 returns the value unchanged.
        switch (preferences) {
            case 1:
                int tmp_val = (int)(value*10);
                value = (tmp_val*9/5+320)/10.0f;
                break;
            case 2:
                int tmp_val2 = (int)(value*10);
                value = (tmp_val2+2731)/10.0f;
                break;
            default:
                break;
        }
        return value;
    }

    //! Copies the current widget's settings into the given preferences.
    private void prepareWidgetPreferences(SharedPreferences sp) {
        // Copies the edited widget's per-widget values, stored under key plus id, into the plain
        // keys that the widget XML list preferences are bound to. Both callers run it before
        // adding the widget XML, so the lists open showing this widget's values.
        if(sp==null) {
            return;
        }
        if(sp!=null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor==null) {
                return;
            }
            if(null!=editor) {
                Resources r = this.getResources();
                if (r==null) {
                    return;
                }
                if(r!=null) {
                    // Action, label action, icon and background are stored per widget as ints but
                    // written here as strings, because the list preferences hold string values.
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_ACTION), String.valueOf(pmw_settings.getWidgetAction(this, widget_id)));
                    editor.putBoolean(r.getString(R.string.PREFSKEY_WIDGET_PERCENT),pmw_settings.getWidgetShowPercent(this, widget_id));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_LABEL_ACTION), String.valueOf(pmw_settings.getWidgetLabelAction(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_ICON), String.valueOf(pmw_settings.getWidgetIcon(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_BG), String.valueOf(pmw_settings.getWidgetBg(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_TOP), String.valueOf(pmw_settings.getWidgetTop(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_BOTTOM), String.valueOf(pmw_settings.getWidgetBottom(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT), String.valueOf(pmw_settings.getWidgetTopRight(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT), String.valueOf(pmw_settings.getWidgetBottomRight(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_LEFT), String.valueOf(pmw_settings.getWidgetLeft(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_RIGHT), String.valueOf(pmw_settings.getWidgetRight(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_CENTER), String.valueOf(pmw_settings.getWidgetCenter(this, widget_id)));
                    // Goes through getWidgetShowLabel, so a widget that has only the legacy
                    // boolean label key still gets "0" or "1" here.
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_LABEL), String.valueOf(pmw_settings.getWidgetShowLabel(this, widget_id)));
                    editor.putBoolean(r.getString(R.string.PREFSKEY_WIDGET_LABELBG),pmw_settings.getWidgetShowLabelBg(this, widget_id));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_SCALE), String.valueOf(pmw_settings.getWidgetScaleTheme(this, widget_id)));
                    ccc71_levels.newInstance().commitEditorChanges(editor);
                }
            }
        }
    }

    //! Removes the temperature entry from a list preference.
    private void removeTemperatureValue(ListPreference lp) {
        // Removes one entry from the list preference. When the first entry value is negative, the
        // entry with value "7" is removed; otherwise the entry with value "8" is removed. The new
        // arrays are one entry shorter, so the list must hold exactly one matching entry.
        boolean sevenNotHeigh = false;

        CharSequence[] entries = lp.getEntries();
        CharSequence[] values = lp.getEntryValues();
        String value = lp.getValue();

        // The entry values are parsed as integers, so the first value must be numeric text.
        if (Integer.parseInt((String) values[0])<0)
            sevenNotHeigh = true;

        // remove the "7" or "8" entry
        CharSequence[] new_entries = new CharSequence[entries.length-1];
        CharSequence[] new_values = new CharSequence[values.length-1];
        int idx = 0;
        if (sevenNotHeigh) {
            for(int i=0; i<entries.length; i++) {
                if(!values[i].equals("7")) {
                    new_entries[idx] = entries[i];
                    new_values[idx] = values[i];
                    idx++;
                }
            }
        }
        else {
            for(int i=0; i<entries.length; i++) {
                if(!values[i].equals("8")) {
                    new_entries[idx] = entries[i];
                    new_values[idx] = values[i];
                    idx++;
                }
            }
        }
        lp.setEntries(new_entries);
        lp.setEntryValues(new_values);
        // If the current value was the entry just removed, it is reset to "0", so the list never
        // keeps a value it cannot show.
        if (lp.findIndexOfValue(value)==-1)
            lp.setValue("0");
    }

    //! Sets up the UI for widget preferences.
    private void createWidgetPreferences(PreferenceScreen pref, AppWidgetProviderInfo awpi) {
        
        // Wires the widget screen for the current widget_id. The right-side slots and the top icon
        // are handled only for the wide 2x1 layout. Every listener writes through the per-widget
        // setters, so each change is stored under key plus widget id rather than only under the
        // plain key.
        if(pref==null)
            return;
        if (awpi != null) {
            // Only the wide layout's XML contains the right-side and top-icon preferences, so this
            // block is skipped for other layouts and when awpi is null.
            if(awpi.initialLayout == R.layout.pmw_widget_2x1) {
                Preference widgetTopRight = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_TOP_RIGHT));
                widgetTopRight.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String type = (String) newValue;              
                        pmw_settings.setWidgetTopRight(pmw_settings.this, widget_id, type);
                        return true;
                    }
                });

                Preference widgetBottomRight = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT));
                widgetBottomRight.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String type = (String) newValue;              
                        pmw_settings.setWidgetBottomRight(pmw_settings.this, widget_id, type);
                        return true;
                    }
                });

                // hide the temperature entries when no temperature is available
                if (!pmw_cpu_control.isTemperatureAvailable()) {
                    // Run after the listeners are set; removing an entry may also reset the list
                    // value to "0".
                    removeTemperatureValue((ListPreference)widgetBottomRight);
                    removeTemperatureValue((ListPreference)widgetTopRight);
                }

                Preference widgetIconTop = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_ICON_TOP));
                // Shows the chosen icon in the list dialog. -1 means no icon, and icon_rsc is not
                // indexed then.
                int icon_type = getWidgetIconTop(this, widget_id);
                if (icon_type != -1) {
                    ((ListPreference)widgetIconTop).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[icon_type]));
                }

                widgetIconTop.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int type = Integer.parseInt((String) newValue);              
                        Log.i("process_monitor_widget","New widget icon top: "+type);
                        pmw_settings.setWidgetIconTop(pmw_settings.this, widget_id, type);
                        if (type!=-1) {
                            ((ListPreference)widgetIconTop).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[type]));
                        }
                        return true;
                    }
                });
            }
        }

        // Without a text colour preference the method returns here, and none of the icon,
        // background, label, scale and slot wiring below happens.
        final Preference widgetTextColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_TEXT_COLOR));
        if (widgetTextColor == null)
            return;
        Spannable widgetTextSummary = new SpannableString(getResources().getString(R.string.prefs_widget_text_color_summary));
        // The summary text is tinted with the widget's stored colour to give a preview. A stored 0
        // gives a fully transparent tint.
        widgetTextSummary.setSpan(new ForegroundColorSpan(getWidgetTextColor(this, widget_id)), 0, widgetTextSummary.length(), 0);
        widgetTextColor.setSummary(widgetTextSummary);

        // Stores the picked colour for this widget and repaints the summary with it.
        final ccc71_color_dialog.OnColorChangedListener widget_text_color_changed = new ccc71_color_dialog.OnColorChangedListener () {                    
                public void colorChanged(int color) {
                    pmw_settings.setWidgetTextColor(pmw_settings.this, widget_id, color);
                    Spannable summary = new SpannableString(getResources().getString(R.string.prefs_widget_text_color_summary));
                    summary.setSpan(new ForegroundColorSpan(color), 0, summary.length(), 0);
                    widgetTextColor.setSummary(summary);
                }
            };

        widgetTextColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    // Each click opens the dialog starting from the currently stored colour rather
                    // than the one shown when the screen was built.
                    ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, widget_text_color_changed, getWidgetTextColor(pmw_settings.this, widget_id));
                    cd.show();
                    return true;
                }
            });
        
        Preference widgetIcon = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_ICON));
        if (widgetIcon != null) {
            int icon_type = getWidgetIcon(this, widget_id);
            if (icon_type != -1) {
                ((ListPreference)widgetIcon).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[icon_type]));
            }

            widgetIcon.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int type = Integer.parseInt((String) newValue);              
                        Log.i("process_monitor_widget","New widget icon: "+type);
                        pmw_settings.setWidgetIcon(pmw_settings.this, widget_id, type);
                        if (type!=-1) {
                            ((ListPreference)widgetIcon).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[type]));
                        }
                        return true;
                    }
                });
        }


        // The dialog icon previews the stored background, taken from row 3 of the background
        // table.
        Preference widgetBg = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_BG));
        ((ListPreference)widgetBg).setDialogIcon(getResources().getDrawable(pmw_widget.backgrounds_1x1[3][getWidgetBg(this, widget_id)]));
        widgetBg.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int type = Integer.parseInt((String) newValue);              
                    Log.i("process_monitor_widget","New widget bg: "+type);
                    pmw_settings.setWidgetBg(pmw_settings.this, widget_id, type);
                    ((ListPreference)widgetBg).setDialogIcon(getResources().getDrawable(pmw_widget.backgrounds_1x1[3][type]));
                    return true;
                }
            });
        
        
        // The list value is set from getWidgetShowLabel, so the legacy boolean key is turned into
        // the list's "0" or "1" form before display.
        final ListPreference widgetLabel = (ListPreference)pref.findPreference(getString(R.string.PREFSKEY_WIDGET_LABEL));
        widgetLabel.setValue(String.valueOf(getWidgetShowLabel(this, widget_id)));
        if (getWidgetShowLabel(this, widget_id)==0)
            widgetLabel.setSummary(R.string.prefs_widget_label_on);
        else
            widgetLabel.setSummary(R.string.prefs_widget_label_off);
        widgetLabel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String show = (String) newValue;              
                    Log.i("process_monitor_widget","New widget label: "+show);
                    pmw_settings.setWidgetShowLabel(pmw_settings.this, widget_id, Integer.parseInt(show));
                    if(Integer.parseInt(show) == 0)
                        widgetLabel.setSummary(R.string.prefs_widget_label_on);
                    else
                        widgetLabel.setSummary(R.string.prefs_widget_label_off);
                    return true;
                }
            });
        
        Preference widgetLabelBg = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_LABELBG));
        widgetLabelBg.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean show = (Boolean) newValue;              
                    pmw_settings.setWidgetShowLabelBg(pmw_settings.this, widget_id, show);
                    return true;
                }
            });

        // Scale themes are kept only on SDK 7 and up; on older versions the preference is disabled
        // and removed.
        Preference widgetScale = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_SCALE));
        if (ccc71_sdk.isMinSDKVersion(7)) {
            widgetScale.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String theme = (String) newValue;              
                        pmw_settings.setWidgetScaleTheme(pmw_settings.this, widget_id, theme);
                        return true;
                    }
                });
        }
        else {
            widgetScale.setEnabled(false);
            pref.removePreference(widgetScale);
        }
        
        Preference widgetPercent = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_PERCENT));
        widgetPercent.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean show = (Boolean) newValue;              
                    pmw_settings.setWidgetShowPercent(pmw_settings.this, widget_id, show);
                    return true;
                }
            });
        
        // Action and label action are parsed to ints because their setters store ints. The slot
        // listeners below pass the raw string, matching setters that store strings.
        Preference widgetAction = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_ACTION));
        widgetAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int type = Integer.parseInt((String) newValue);              
                    pmw_settings.setWidgetAction(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        Preference widgetLabelAction = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_LABEL_ACTION));
        widgetLabelAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int type = Integer.parseInt((String) newValue);              
                    pmw_settings.setWidgetLabelAction(pmw_settings.this, widget_id, type);
                    return true;
                }
            });
        
        Preference widgetTop = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_TOP));
        widgetTop.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetTop(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        Preference widgetBottom = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_BOTTOM));
        widgetBottom.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetBottom(pmw_settings.this, widget_id, type);
                    return true;
                }
            });
        
        Preference widgetCenter = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_CENTER));
        widgetCenter.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetCenter(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        // hide the temperature entries when no temperature is available
        if (!pmw_cpu_control.isTemperatureAvailable()) {
            removeTemperatureValue((ListPreference)widgetBottom);
            removeTemperatureValue((ListPreference)widgetTop);
            removeTemperatureValue((ListPreference)widgetCenter);
        }
        
        Preference widgetLeft = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_LEFT));
        widgetLeft.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetLeft(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        Preference widgetRight = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_RIGHT));
        widgetRight.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetRight(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

    }

	
	/**
	 * PREFERENCES SCREENS
	 * 
	 */
	private void createTweaksPreferences(PreferenceScreen pref) {
		// Builds the boot tweak screen. One CPU control and one sysctl control are created here
		// and shared by the listeners below, which both store the new flag and immediately apply
		// or remove the matching boot script. Flags use 0 for off, 1 for applied by the app, and 2
		// for applied by a boot script, and every list's entry index equals its value.
		final pmw_cpu_control pcc = new pmw_cpu_control(this, true); //CPU control
		final pmw_sysctl_control pscc = new pmw_sysctl_control(this); //SysCtl control
		
		boolean ocDeamonEnabled = pmw_cpu_control.ocDeamonEnabled;
		
		
		// Slot 0 of each array is the no-change entry, with value "0" for frequencies and "" for
		// governors. The found frequencies and governors follow in order.
		int[] frequencies = pcc.getFrequencies(); //get possible frequencies
		String[] entries = new String[frequencies.length + 1]; //frequencies + no frequency change
		String[] values = new String[frequencies.length + 1];
		entries[0] = "No frequency changes";
		values[0] = "0";
		int i = 0;
		for (int freq : frequencies) {
			i++;
			entries[i] = ccc71_utils.getMhz(freq);
			values[i] = String.valueOf(freq);
		}
		
		String[] governors = pcc.getGovernors(); //get possible governors
		String[] gov_entries = new String[governors.length + 1]; //governors + no governor change
		String[] gov_values = new String[governors.length + 1];
		gov_entries[0] = "No governor changes";
		gov_values[0] = "";
		i = 0;
		for (String gov : governors) {
			i++;
			gov_entries[i] = gov;
			gov_values[i] = gov;
		}
		
		// Any boolean-era boot flags get migrated to strings before the list preferences below are
		// used. This does not happen when ocDeamonEnabled is set, because getCpuBoot then returns
		// early.
		getCpuBoot(this);
		
		final ListPreference cpuBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_BOOT)); 
		
		final ListPreference appBoost = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_APP_BOOST)); 
		
		final ListPreference cpuAllOnline = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_ALL_ONLINE));
		
		final ListPreference sdBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_SD_BOOT));
		
		final ListPreference akBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_MEMORY_BOOT));
		
		final ListPreference clearCache = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CLEAR_CACHE));
		
		final ListPreference sysctlBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_SYSCTL_BOOT));
		
		// The deamon checkbox exists only in some layouts, hence the null check.
		final CheckBoxPreference disableOCDeamon = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_DISABLE_OCDEAMON));
		if (disableOCDeamon != null) {
			// When no OC deamon is present, the checkbox is disabled, unchecked and removed from
			// the screen. Its listener below is still attached.
			if (pmw_cpu_control.ocDeamonAvailable == false) {
				disableOCDeamon.setEnabled(false);
				disableOCDeamon.setChecked(false);
				disableOCDeamon.setSummaryOn(R.string.prefs_oc_deamon_not_present);
				disableOCDeamon.setSummaryOff(R.string.prefs_oc_deamon_not_present);
				pref.removePreference(disableOCDeamon);
			}
			
			disableOCDeamon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					boolean deamon_disabled = ((Boolean) newValue).booleanValue();
					Log.i("process_monitor_widget", "New disable OC flag: " + deamon_disabled);
					// Disabling the deamon gives control back to the CPU boot list. If that list
					// is set to script mode "2", the boot script is written again.
					if (deamon_disabled == true) {						
						cpuBoot.setSummary(R.string.prefs_cpu_set_boot_summary);
						cpuBoot.setEnabled(true);
						cpuBoot.setSummary(cpuBoot.getEntry());
						if (cpuBoot.getValue().equals("2")) {
							pcc.setAtBoot(pmw_settings.this);
						}
						
						// Remounts /system read-write, renames the binary in /system/xbin so it no
						// longer runs under its own name, then remounts read-only. It runs as a
						// root command on a low-priority thread so the UI thread does not wait.
						Thread t = new Thread() {
							public void run() {
								super.run();
								String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
								cmd += "mv /system/xbin/virtuous_oc /system/xbin/virtuous_oc_disabled\n";
								cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
								new pmw_command_runner(cmd, null, true);
							}
						};
						
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
						
						
					}
					else {						
						// Re-enabling the deamon puts the CPU boot list in deamon mode. Without
						// voltage support the list is disabled and forced to "0". A script-mode
						// boot script is removed, and the binary is renamed back on a background
						// thread.
						cpuBoot.setSummary(R.string.text_using_oc_deamon_except);
						if (pmw_cpu_control.isVoltageAvailable() == false) {
							cpuBoot.setEnabled(false);
							cpuBoot.setValue("0");
						}
						if (cpuBoot.getValue().equals("2")) {
							pcc.resetAtBoot(pmw_settings.this);
						}
						
						Thread t = new Thread() {
							public void run() {
								super.run();
								String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
								cmd += "mv /system/xbin/virtuous_oc_disabled /system/xbin/virtuous_oc\n";
								cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
								new pmw_command_runner(cmd, null, true);
							}
						};
						
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
					return true;
				}
				
			});
		}
		
		// Sets the starting state to match the deamon flag read at the top, the same state the
		// listener above produces.
		if (ocDeamonEnabled == true) {
			cpuBoot.setSummary(R.string.text_using_oc_deamon_except);
			if (pmw_cpu_control.isVoltageAvailable() == false) {
				cpuBoot.setEnabled(false);
				cpuBoot.setValue("0");
			}
		}
		else {
			cpuBoot.setSummary(R.string.prefs_cpu_set_boot_summary);
			cpuBoot.setEnabled(true);
		}
		
		// Without /system/etc/init.d every boot list gets the no-script entries; otherwise they
		// get the full entries. Because listeners index entries by value, a list without a script
		// entry cannot produce flag 2.
		File init_d = new File("/system/etc/init.d");
		if (!init_d.exists()) {
			sysctlBoot.setEntries(R.array.settings_boot_noscript_entries);
			sysctlBoot.setEntryValues(R.array.settings_boot_noscript_values);	
			
			cpuBoot.setEntries(R.array.settings_boot_noscript_entries);
			cpuBoot.setEntryValues(R.array.settings_boot_noscript_values);
			
			cpuAllOnline.setEntries(R.array.settings_boot_noscript_entries);
			cpuAllOnline.setEntryValues(R.array.settings_boot_noscript_values);
			
			sdBoot.setEntries(R.array.settings_boot_noscript_entries);
			sdBoot.setEntryValues(R.array.settings_boot_noscript_values);
			
			appBoost.setEntries(R.array.settings_boot_noscript_entries);
			appBoost.setEntryValues(R.array.settings_boot_noscript_values);
			
			akBoot.setEntries(R.array.settings_boot_noscript_entries);
			akBoot.setEntryValues(R.array.settings_boot_noscript_values);
			
			clearCache.setEntries(R.array.settings_boot_noscript_entries);
			clearCache.setEntryValues(R.array.settings_boot_noscript_values);
		} else {
			sysctlBoot.setEntries(R.array.settings_boot_entries);
			sysctlBoot.setEntryValues(R.array.settings_boot_values);
			
			cpuBoot.setEntries(R.array.settings_boot_entries);
			cpuBoot.setEntryValues(R.array.settings_boot_values);
			
			cpuAllOnline.setEntries(R.array.settings_boot_entries);
			cpuAllOnline.setEntryValues(R.array.settings_boot_values);
			
			sdBoot.setEntries(R.array.settings_boot_entries);
			sdBoot.setEntryValues(R.array.settings_boot_values);
			
			appBoost.setEntries(R.array.settings_boot_entries);
			appBoost.setEntryValues(R.array.settings_boot_values);
			
			akBoot.setEntries(R.array.settings_boot_entries);
			akBoot.setEntryValues(R.array.settings_boot_values);
			
			clearCache.setEntries(R.array.settings_boot_entries);
			clearCache.setEntryValues(R.array.settings_boot_values);					
		}
		
		
		// Summaries show the current entry text, which depends on the entry arrays chosen just
		// above.
		sysctlBoot.setSummary(sysctlBoot.getEntry());
		cpuBoot.setSummary(cpuBoot.getEntry());
		sdBoot.setSummary(sdBoot.getEntry());
		cpuAllOnline.setSummary(cpuAllOnline.getEntry());
		akBoot.setSummary(akBoot.getEntry());
		clearCache.setSummary(clearCache.getEntry());
		// Lite builds keep the XML summary for app boost.
		if (ccc71_app_version.isLiteVersion(this) == false) {
			appBoost.setSummary(appBoost.getEntry());
		}
		
		// Value 1 turns all CPUs online now and removes any boot script. Value 2 turns them online
		// and writes the boot script. Value 0 stops forcing them online and removes the script.
		cpuAllOnline.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int allCPUBootFlag = Integer.parseInt((String) newValue);
						if (allCPUBootFlag == 1) {
							Log.i("process_monitor_widget", "ALL CPU boot flag ON (no script)");
							pcc.resetAllCPUAtBoot(pmw_settings.this);
							pcc.setAllCPUOnline(true);
							
						}
						else if (allCPUBootFlag == 2 ) {
							Log.i("process_monitor_widget", "ALL CPU boot flag ON (script)");
							pcc.setAllCPUOnline(true);
							pcc.setAllCPUAtBoot(pmw_settings.this);
						}
						else {
							Log.i("process_monitor_widget", "ALL CPU boot flag OFF");
							pcc.resetAllCPUOnline();
							pcc.resetAllCPUAtBoot(pmw_settings.this);
						}
						
						// Uses the flag as an index into the entries, for example flag 2 shows the
						// third entry. This relies on entry index matching the value.
						cpuAllOnline.setSummary(cpuAllOnline.getEntries()[allCPUBootFlag]);						
						
						return true;
					}
					
		});
		
		// Only script mode 2 writes a CPU boot script; 0 and 1 both remove it. The app-applied
		// mode is then handled elsewhere through getCpuBoot.
		cpuBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int cpuBootFlag = Integer.parseInt((String) newValue);
						if (cpuBootFlag == 2) {
							Log.i("process_monitor_widget", "New CPU boot flag ON (script)");
							pcc.setAtBoot(pmw_settings.this);
						}
						else {
							Log.i("process_monitor_widget", "New CPU boot flag (no script): " + cpuBootFlag);
							pcc.resetAtBoot(pmw_settings.this);
						}
						cpuBoot.setSummary(cpuBoot.getEntries()[cpuBootFlag]);
						return true;
					}
		});
		
		// Shared by the sysctl, SD, IO, app-boost and cache listeners as their completion handler.
		// A message whose what field is not 0 shows a failure toast.
		final Handler settingsCompleted = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 0) {
					//failed to update
					Toast toast = Toast.makeText(pmw_settings.this, pmw_settings.this.getString(R.string.text_failed), Toast.LENGTH_SHORT);
					toast.show();
				}
				
				super.handleMessage(msg);
			}
		};
		
		// Script mode writes the sysctl boot script; any other flag removes it. Both report back
		// through settingsCompleted.
		sysctlBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int sysctlBootFlag = Integer.parseInt((String) newValue);
						if (sysctlBootFlag == 2) {
							Log.i("process_monitor_widget", "New SysCtl boot flag ON (script)");
							pscc.setAtBoot(pmw_settings.this, settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New SysCtl boot flag (no script): " + sysctlBootFlag);
							pscc.resetAtBoot(settingsCompleted);
						}
						sysctlBoot.setSummary(sysctlBoot.getEntries()[sysctlBootFlag]);
						return true;
					}
		});
		
		// Script mode writes both the current SD cache size and the current IO scheduler into boot
		// scripts. Other flags remove both scripts.
		sdBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int sdBootFlag = Integer.parseInt((String) newValue);
						pmw_sd_control psc = new pmw_sd_control();
						pmw_io_control ioc = new pmw_io_control();
						if (sdBootFlag == 2) {
							Log.i("process_monitor_widget", "New SD boot flag ON (script)");
							psc.setAtBoot(pmw_settings.this, psc.getCacheSize(), settingsCompleted);
							ioc.setAtBoot(pmw_settings.this, ioc.getIOScheduler(), settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New SD boot flag (no script): " + sdBootFlag);
							psc.resetAtBoot(settingsCompleted);
							ioc.resetAtBoot(settingsCompleted);
						}
						sdBoot.setSummary(sdBoot.getEntries()[sdBootFlag]);
						return true;
					}
		});
		
		// Any non-zero flag enables the booster now. Only flag 2 adds a boot script, and flags 0
		// and 1 remove it.
		appBoost.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int appBoostFlag = Integer.parseInt((String) newValue);
						pmw_app_booster pab = new pmw_app_booster();
						if (appBoostFlag == 0) {
							Log.i("process_monitor_widget", "New app boost flag OFF");
							pab.resetAtBoot(settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New app boost flag: " + appBoostFlag);
							pab.enable(settingsCompleted);
							if (appBoostFlag == 2) {
								pab.setAtBoot(pmw_settings.this, settingsCompleted);
							}
							else {
								pab.resetAtBoot(settingsCompleted);
							}
							
						}
						appBoost.setSummary(appBoost.getEntries()[appBoostFlag]);
						return true;
					}
		});
		
		// The local pcc here is a cache cleaner and hides the CPU control of the same name for the
		// length of this listener. Its flags follow the same pattern as app boost.
		clearCache.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int clearCacheFlag = Integer.parseInt((String) newValue);
						pmw_cache_cleaner pcc = new pmw_cache_cleaner();
						if (clearCacheFlag == 0) {
							Log.i("process_monitor_widget", "New cache cleaner flag OFF");
							pcc.resetAtBoot(settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New cache cleaner flag: " + clearCacheFlag);
							pcc.enable(settingsCompleted);
							if (clearCacheFlag == 2) {
								pcc.setAtBoot(pmw_settings.this, settingsCompleted);
							}
							else {
								pcc.resetAtBoot(settingsCompleted);
							}
							
						}
						clearCache.setSummary(clearCache.getEntries()[clearCacheFlag]);
						return true;
					}
		});

		// Script mode writes the auto-kill settings currently held by the memory control into the
		// boot script; other flags remove it.
		akBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int akBootFlag = Integer.parseInt((String) newValue);
						pmw_memory_control pmc = new pmw_memory_control(pmw_settings.this);
						if (akBootFlag == 2) {
							Log.i("process_monitor_widget", "New AutoKill boot flag ON (script)");
							pmc.setAtBoot(pmc.getAutoKillSettings());
						}
						else {
							Log.i("process_monitor_widget", "New AutoKill boot flag (no script): " + akBootFlag);
							pmc.resetAtBoot();
						}
						akBoot.setSummary(akBoot.getEntries()[akBootFlag]);
						return true;
					}
		});
		
		// Without root, every boot list is disabled and shows the root-required text. This runs
		// last, so it replaces the summaries set above.
		if (!pmw_command_runner.root_available) {
			cpuBoot.setEnabled(false);
			cpuBoot.setSummary(getResources().getText(R.string.prefs_root_required));
			appBoost.setEnabled(false);
			appBoost.setSummary(getResources().getText(R.string.prefs_root_required));
			cpuAllOnline.setEnabled(false);
			cpuAllOnline.setSummary(getResources().getText(R.string.prefs_root_required));
			sdBoot.setEnabled(false);	
			sdBoot.setSummary(getResources().getText(R.string.prefs_root_required));
			akBoot.setEnabled(false);
			akBoot.setSummary(getResources().getText(R.string.prefs_root_required));
			clearCache.setEnabled(false);
			clearCache.setSummary(getResources().getText(R.string.prefs_root_required));
			sysctlBoot.setEnabled(false);
			sysctlBoot.setSummary(getResources().getText(R.string.prefs_root_required));
		}
	}
	
	/**
	 * Prepares a governor tunable list. A value of "0" is replaced with the first entry. Changes
	 * mark cpuBootChanged so onPause applies the tunables.
	 */
	private void setListPrefAuto(final ListPreference lp) {
		if (lp.getValue().equals("0")) { //not set yet: select first entry
			lp.setValueIndex(0);
		}
		lp.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						boolean result = true;
						String value = (String) arg1;
						// A numeric value is accepted. A non-numeric one resets the list to "0"
						// and is rejected, but cpuBootChanged is still set, so onPause runs either
						// way.
						try {
							Integer.parseInt(value);
							cpuBootChanged = true;
						} catch (Exception e) {
							lp.setValue("0");
							result = false;
							cpuBootChanged = true;
						}
						
						return result;						
					}
		});
	}
	
	/**
	 * Wires the governor tunable lists. With root, five of them get setListPrefAuto handling;
	 * without root, all six are disabled and show the root-required text.
	 */
	private void createTweaksGovsPreferences(PreferenceScreen pref) {

		final ListPreference sampleRate = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_SAMPLING));
		
		final ListPreference consDown = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_CONSERVATIVE_DOWN));		
		
		final ListPreference consUp = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_CONSERVATIVE_UP));
		
		final ListPreference interMax = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_INTERACTIVE_MAX));
		
		final ListPreference demandUp = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_ONDEMAND_UP));
		
		final ListPreference demandPSB = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_ONDEMAND_SAVE));
		
		if (pmw_command_runner.root_available) {
			setListPrefAuto(sampleRate);
			setListPrefAuto(consDown);
			setListPrefAuto(consUp);
			setListPrefAuto(interMax);
			setListPrefAuto(demandUp);
		}
		else {
			sampleRate.setEnabled(false);
			sampleRate.setSummary(R.string.text_root_required);
			consDown.setEnabled(false);
			consDown.setSummary(R.string.text_root_required);
			consUp.setEnabled(false);
			consUp.setSummary(R.string.text_root_required);
			interMax.setEnabled(false);
			interMax.setSummary(R.string.text_root_required);
			demandUp.setEnabled(false);
			demandUp.setSummary(R.string.text_root_required);
			demandPSB.setEnabled(false);			
			demandPSB.setSummary(R.string.text_root_required);
		}
	}


	/**
	 * Builds the screen-off screen from the CPU's frequencies and governors. The ocDeamon flag and
	 * the presence of a phone decide which controls stay enabled and what their listeners apply.
	 */
	private void createTweaksScreenOffPreferences(PreferenceScreen pref) {
		pmw_cpu_control pcc = new pmw_cpu_control(this, true);
		final boolean ocDeamonEnabled = pmw_cpu_control.ocDeamonEnabled;
		TelephonyManager phoneMgr = (TelephonyManager) pref.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A phone exists only when a telephony service is returned and its type is not
		// PHONE_TYPE_NONE. The in-call frequency can be enabled only then.
		final boolean phoneExists = phoneMgr != null && phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 

		// Index 0 is the no-change entry ("0" for frequencies, "" for governors), and the hardware
		// values follow. The same two arrays back both the minimum-frequency list and the in-call
		// list.
		int freqs[] = pcc.getFrequencies();
		String[] entries = new String[freqs.length + 1];
		String[] values = new String[freqs.length + 1];

		int idx = 0;
		entries[idx] = "No frequency changes";
		values[idx] = "0";
		idx++;
		for (int freq: freqs) {
			entries[idx] = ccc71_utils.getMhz(freq);
			values[idx] = String.valueOf(freq);
			idx++;
		}

		String[] govs = pcc.getGovernors();
		String[] gentries = new String[govs.length + 1];
		String[] gvalues = new String[govs.length + 1];

		idx = 0;
		gentries[idx] = "No governor changes";
		gvalues[idx] = "";
		idx++;
		for (String gov: govs) {
			gentries[idx] = gov;
			gvalues[idx] = gov;
			idx++;
		}

		final ListPreference cpuSleepGov = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_SLEEP_GOV));
		cpuSleepGov.setEntries(gentries);
		cpuSleepGov.setEntryValues(gvalues);
		// A stored "0" reads back as "" through getCpuSleepGov. Setting the list to "" selects the
		// no-change entry.
		if (pmw_settings.getCpuSleepGov(this).equals(""))
			cpuSleepGov.setValue("");

		cpuSleepGov.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {

				String newGov = (String) newValue;
				String currentGov = pcc.getGovernor();
				// The running governor is saved before anything else changes, so it can be
				// restored later. The sleep governor is sent to the deamon only when
				// ocDeamonEnabled is set; otherwise only the stored value changes.
				pmw_settings.setCpuGov(pmw_settings.this, currentGov);

				if (newGov == null) {
					if (ocDeamonEnabled)
						pcc.setSleepGovernor(currentGov);
				}
				else {
					if (ocDeamonEnabled)
						pcc.setSleepGovernor(newGov);
				}

				return true;
			}
		});

		final ListPreference cpuMinCallFreq = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_MIN_CALL));
		cpuMinCallFreq.setEntries(entries);
		cpuMinCallFreq.setEntryValues(values);

		final ListPreference cpuMinFreq = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_MIN_FREQ));
		cpuMinFreq.setEntries(entries);
		cpuMinFreq.setEntryValues(values);

		// The in-call frequency is enabled only when a sleep minimum frequency is set, no deamon
		// is in use and the device has a phone.
		if (pmw_settings.getCpuNoCall(this) != 0) {
			if (ocDeamonEnabled || !phoneExists)
				cpuMinCallFreq.setEnabled(false);
			else
				cpuMinCallFreq.setEnabled(true);
		} else
			cpuMinCallFreq.setEnabled(false);

		// A non-zero choice with the deamon is sent to it as the sleep maximum. Without the
		// deamon, the CPU's current maximum is stored with setCpuMax, and the in-call list is
		// enabled when a phone exists. Choosing "0" always disables the in-call list.
		cpuMinFreq.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {

				String newFreq = (String) newValue;

				if (!newFreq.equals("0")) {
					if (ocDeamonEnabled)
						pcc.setSleepMaxFreq(Integer.parseInt(newFreq));
					else {
						int cpu_max = pcc.getMaxFrequency();
						pmw_settings.setCpuMax(pmw_settings.this, cpu_max);
						Log.i("process_monitor_widget", "Stored CPU max: " + cpu_max);
						if (phoneExists)
						cpuMinCallFreq.setEnabled(true);
					}
				} else
					cpuMinCallFreq.setEnabled(false);

				return true;
			}
		});

		if (ocDeamonEnabled)
			cpuMinFreq.setSummary(R.string.text_using_oc_deamon);
		else
			cpuMinFreq.setSummary(R.string.prefs_cpu_min_freq_on);

		// Without root all three controls are disabled and their summaries replaced; this runs
		// after the summaries above.
		if (!pmw_command_runner.root_available) {
			cpuMinCallFreq.setEnabled(false);
			cpuMinCallFreq.setSummary(getResources().getText(R.string.prefs_root_required));

			cpuMinFreq.setEnabled(false);
			cpuMinFreq.setSummary(getResources().getText(R.string.prefs_root_required));

			cpuSleepGov.setEnabled(false);
			cpuSleepGov.setSummary(getResources().getText(R.string.prefs_root_required));
		}
	}

	/**
	 * Lite builds always reject the import checkbox change and open the ads import activity on
	 * click. Full builds accept the change only when one of two companion packages is installed.
	 * Clicking without either one offers a search for it and finishes this activity when accepted.
	 */
	private void createRecordingPreferences(PreferenceScreen pref) {
		if (ccc71_app_version.isLiteVersion( this)) {
			final CheckBoxPreference importBMW = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_IMPORT_BMW));
			if (importBMW != null) {
				importBMW.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						// Returning false also keeps the preference from storing the new value, so
						// the checkbox stays off.
						importBMW.setChecked(false);
						return false;
					}
				});
				importBMW.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent();
						intent.setClassName(pmw_settings.this, "ccc71.pmw.pmw_import_ads");
						startActivity(intent);
						return true;
					}
				});
			}
		} else {
			final CheckBoxPreference importBMW = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_IMPORT_BMW));
			if (importBMW != null) {
				importBMW.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						// Checks the first package name, then the second. Only when both lookups
						// throw NameNotFoundException is the box unchecked and the change
						// rejected.
						boolean okayOK = true;
						PackageManager pm = pmw_settings.this.getPackageManager();
						try {
							pm.getPackageInfo("ccc71.bmw.pro", 0);
						} catch (PackageManager.NameNotFoundException e) {
							try {
								pm.getPackageInfo("ccc71.bmw.pro.tf", 0);
							} catch (PackageManager.NameNotFoundException e2) {
								importBMW.setChecked(false);
								okayOK = false;
							}
						}
						return okayOK ;
					}
				});

				importBMW.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						PackageManager pm = pmw_settings.this.getPackageManager();
						try {
							pm.getPackageInfo("ccc71.bmw.pro", 0);
						} catch (PackageManager.NameNotFoundException e) {
							try {
								pm.getPackageInfo("ccc71.bmw.pro.tf", 0);
							} catch (PackageManager.NameNotFoundException e2) {
								// A view intent searches for the companion package; settings
								// finish after it starts. Choosing no just closes the dialog.
								new AlertDialog.Builder(pmw_settings.this)
								.setMessage(R.string.text_require_bmw_pro)
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("market://search?q=ccc71.bmw.pro"));
												pmw_settings.this.startActivity(i);
												pmw_settings.this.finish();
											}
										})
										.setNegativeButton(android.R.string.no, null)
										.show();
							}
						}

						return true;
					}
				});
			}
		}
	}

	/**
	 * Removes the recording checkboxes for data the device cannot supply: frequency, temperature,
	 * Bluetooth below SDK 5, and phone, calls and data without telephony. The last three are
	 * removed only in full builds, since lite builds lack them.
	 */
	private void createRecordingItemsPreferences(PreferenceScreen pref) {
		if (!pmw_cpu_control.isFrequencyAvailable()) {
			final CheckBoxPreference recordFreq = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_FREQ));
			if (recordFreq != null) {
				recordFreq.setEnabled(false);
				pref.removePreference(recordFreq);
				recordFreq.setSummaryOff(R.string.prefs_record_na);
			}
		}
		if (!pmw_cpu_control.isTemperatureAvailable()) {
			final CheckBoxPreference recordTemp = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_TEMP));
			if (recordTemp != null) {
				recordTemp.setEnabled(false);
				pref.removePreference(recordTemp);
				recordTemp.setSummaryOff(R.string.prefs_record_na);
			}
		}

		//not present for lite version
		if (!ccc71_app_version.isLiteVersion(this)) {
			if (!ccc71_sdk.isMinSDKVersion(5)) {
				Log.w("process_monitor_widget", "SDK Version < 5: No Bluetooth");
				final CheckBoxPreference recordBT = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_BT));
				if (recordBT != null) {
					recordBT.setEnabled(false);
					pref.removePreference(recordBT);
					recordBT.setSummaryOff(R.string.prefs_record_na);
				}
			}

			// Same telephony test as the screen-off screen: no service or PHONE_TYPE_NONE counts
			// as no phone.
			TelephonyManager phoneMgr = (TelephonyManager) pref.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (phoneMgr == null || phoneMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				final CheckBoxPreference recordPhone = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_PHONE));
				if (recordPhone != null) {
					recordPhone.setEnabled(false);
					pref.removePreference(recordPhone);
					recordPhone.setSummaryOff(R.string.prefs_record_na);
				}
				final CheckBoxPreference recordPhone1 = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_CALLS));
				if (recordPhone1 != null) {
					recordPhone1.setEnabled(false);
					pref.removePreference(recordPhone1);
					recordPhone1.setSummaryOff(R.string.prefs_record_na);
				}
				final CheckBoxPreference recordPhone2 = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_DATA));
				if (recordPhone2 != null) {
					recordPhone2.setEnabled(false);
					pref.removePreference(recordPhone2);
					recordPhone2.setSummaryOff(R.string.prefs_record_na);
				}
			}
		}
	}

	/**
	 * Shows the usage and back colours as tinted summaries and opens a colour dialog on click.
	 * Without root, the restore popup and auto backup checkboxes are disabled.
	 */
	private void createGeneralPreferences(PreferenceScreen pref) {
		final Preference usageColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_USAGE_COLOR));
		Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_summary_usage_color));
		preference_summary.setSpan(new ForegroundColorSpan(getUsageColor(this)), 0, preference_summary.length(), 0);
		usageColor.setSummary(preference_summary);

		ccc71_color_dialog.OnColorChangedListener usage_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setUsageColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_summary_usage_color));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				usageColor.setSummary(preference_summary);
			}
		};  

		usageColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, usage_color_changed, pmw_settings.getUsageColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference backColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_BACK_COLOR));
		Spannable preference_summary1 = new SpannableString(getResources().getString(R.string.prefs_summary_back_color));
		preference_summary1.setSpan(new ForegroundColorSpan(getBackColor(this)), 0, preference_summary1.length(), 0);
		backColor.setSummary(preference_summary1);

		final ccc71_color_dialog.OnColorChangedListener back_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setBackColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_summary_back_color));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				backColor.setSummary(preference_summary);
			}
		};

		backColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Log.i("process_monitor_widget", "Open system dialog now!");
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, back_color_changed, pmw_settings.getBackColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		// Both summary texts are replaced, so the root-required text shows whether the box is
		// checked or not.
		if (!pmw_command_runner.root_available) {
			CheckBoxPreference cbPref = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RESTORE_POPUP));
			cbPref.setEnabled(false);
			cbPref.setSummaryOff(R.string.text_root_required);
			cbPref.setSummaryOn(R.string.text_root_required);
			
			CheckBoxPreference cbPref1 = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_BACKUP));
			cbPref1.setEnabled(false);
			cbPref1.setSummaryOff(R.string.text_root_required);
			cbPref1.setSummaryOn(R.string.text_root_required);
		}
	}

	/**
	 * Each log level gets a summary tinted with its stored colour, and a click opens a colour
	 * dialog seeded with that colour. Each picked colour is stored and the summary repainted.
	 */
	private void createLogcatPreferences(PreferenceScreen pref) {
		final Preference infoColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_INFO_COLOR));
		Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_info_summary));
		preference_summary.setSpan(new ForegroundColorSpan(getLogInfoColor(this)), 0, preference_summary.length(), 0);
		infoColor.setSummary(preference_summary);

		ccc71_color_dialog.OnColorChangedListener info_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogInfoColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_info_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				infoColor.setSummary(preference_summary);
			}
		};  

		infoColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, info_color_changed, pmw_settings.getLogInfoColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference debugColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_DEBUG_COLOR));
		Spannable preference_summary1 = new SpannableString(getResources().getString(R.string.prefs_log_color_debug_summary));
		preference_summary1.setSpan(new ForegroundColorSpan(getLogDebugColor(this)), 0, preference_summary1.length(), 0);
		debugColor.setSummary(preference_summary1);

		ccc71_color_dialog.OnColorChangedListener debug_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogDebugColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_debug_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				debugColor.setSummary(preference_summary);
			}
		};  

		debugColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, debug_color_changed, pmw_settings.getLogDebugColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference warnColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_WARN_COLOR));
		Spannable preference_summary2 = new SpannableString(getResources().getString(R.string.prefs_log_color_warn_summary));
		preference_summary2.setSpan(new ForegroundColorSpan(getLogWarnColor(this)), 0, preference_summary2.length(), 0);
		warnColor.setSummary(preference_summary2);

		ccc71_color_dialog.OnColorChangedListener warn_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogWarnColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_warn_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				warnColor.setSummary(preference_summary);
			}
		};  

		warnColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, warn_color_changed, pmw_settings.getLogWarnColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference errorColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_ERROR_COLOR));
		Spannable preference_summary3 = new SpannableString(getResources().getString(R.string.prefs_log_color_error_summary));
		preference_summary3.setSpan(new ForegroundColorSpan(getLogErrorColor(this)), 0, preference_summary3.length(), 0);
		errorColor.setSummary(preference_summary3);

		ccc71_color_dialog.OnColorChangedListener error_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogErrorColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_error_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				errorColor.setSummary(preference_summary);
			}
		};  

		errorColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, error_color_changed, pmw_settings.getLogErrorColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});
	}

	/**
	 * Full builds only: the refresh-rate summary is set from the stored rate and updated on every
	 * change. Values below 10 get the yellow warning.
	 */
	private void createMonitoringPreferences(PreferenceScreen pref) {
		if (!ccc71_app_version.isLiteVersion( this)) {
			final Preference refreshRate = pref.findPreference(getResources().getText(R.string.PREFSKEY_REFRESH_RATE));
			if (refreshRate != null) {
				updateRefreshRatePref(refreshRate, pmw_settings.getRefreshRate(this));
				refreshRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference p, Object newValue) {
						int id = Integer.parseInt((String) newValue);
						Log.i("process_monitor_widget", "New activity refresh rate: " + id);
						updateRefreshRatePref(p,id);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Resetting runs on a low-priority thread. Both the excluded and the known lists become just
	 * this app's package, and pmw_process_list is then told to reload its preferences.
	 */
	private void createMonitoringListViewPreferences(PreferenceScreen pref) {
		final Preference resetExclusion = pref.findPreference(getResources().getText(R.string.PREFSKEY_RESET_EXCLUSION));
		resetExclusion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						Log.i("process_monitor_widget", "Resetting exclusion list!");
						ArrayList<String> newList = new ArrayList<String>();
						newList.add(pmw_settings.this.getPackageName());
						// Calls the inner setters directly instead of the threaded public ones, so
						// both writes finish on this thread before refreshPreferences runs.
						pmw_settings.innerSetExcludedList(pmw_settings.this, newList);
						pmw_settings.innerSetKnownList(pmw_settings.this, newList);
						pmw_process_list.refreshPreferences(pmw_settings.this);
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
				return true;
			}
		});
	}

	private void createMonitoringUsagePreferences(PreferenceScreen pref) {

	}

    
    /**
     * User, system and kernel process colours each get a tinted summary and a dialog. Each click
     * seeds the dialog from the stored colour, not from the summary.
     */
    private void createMonitoringColorPreferences(PreferenceScreen pref) {
        Preference userColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_USER_COLOR));
        Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_user_color));
        str.setSpan(new ForegroundColorSpan(getUserColor(this)), 0, str.length(), 0);
        userColor.setSummary(str);
        ccc71_color_dialog.OnColorChangedListener user_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setUserColor(pmw_settings.this, color);
                Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_user_color));
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), 0);
                userColor.setSummary(str);
            }
        };
        userColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, user_color_changed, getUserColor(pmw_settings.this));
                cd.show();
                return true;
            }});
        
        Preference systemColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_SYSTEM_COLOR));
        str = new SpannableString(getResources().getString(R.string.prefs_summary_system_color));
        str.setSpan(new ForegroundColorSpan(getSystemColor(this)), 0, str.length(), 0);
        systemColor.setSummary(str);
        ccc71_color_dialog.OnColorChangedListener system_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setSystemColor(pmw_settings.this, color);
                Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_system_color));
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), 0);
                systemColor.setSummary(str);
            }
        };
        systemColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, system_color_changed, getSystemColor(pmw_settings.this));
                cd.show();
                return true;
            }});
        
        Preference kernelColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_KERNEL_COLOR));
        str = new SpannableString(getResources().getString(R.string.prefs_summary_kernel_color));
        str.setSpan(new ForegroundColorSpan(getKernelColor(this)), 0, str.length(), 0);
        kernelColor.setSummary(str);
        ccc71_color_dialog.OnColorChangedListener kernel_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setKernelColor(pmw_settings.this, color);
                Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_kernel_color));
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), 0);
                kernelColor.setSummary(str);
            }
        };
        kernelColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, kernel_color_changed, getKernelColor(pmw_settings.this));
                cd.show();
                return true;
            }});
    }    
    
    /**
     * Clicking the package preference opens the icon package list activity inside this app. The
     * refresh-rate summaries are wired only in full builds.
     */
    private void createNotificationSettings(PreferenceScreen pref) {
        Preference setPackagePreference = pref.findPreference(getString(R.string.PREFSKEY_NOTIF_PACKAGE));
        setPackagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                // The target class name is this app's package name followed by
                // ".pmw_icon_package_list".
                intent.setClassName(getPackageName(), getPackageName()+".pmw_icon_package_list");
                startActivity(intent);
                return true;
            }});
        
        // set refresh rate properly
        if (!ccc71_app_version.isLiteVersion(this)) {
	        // Lite builds skip this block, keeping the XML summaries while the getters return the
	        // fixed lite rates.
	        Preference notifRefreshRate = pref.findPreference(getString(R.string.PREFSKEY_NOTIFICATION_REFRESH_RATE));
	        updateNotificationRefreshRatePref(notifRefreshRate, getNotificationRefreshRate(this));
	        notifRefreshRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                int type = Integer.parseInt(((String)newValue));
	                Log.i("process_monitor_widget", "New notification refresh rate: " + type);
	                updateNotificationRefreshRatePref(preference, type);
	                return true;
	            }});
	        
	        Preference widgetsRefreshRate = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_REFRESH_RATE));
	        updateWidgetRefreshRatePref(widgetsRefreshRate, getWidgetRefreshRate(this));
	        widgetsRefreshRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                int type = Integer.parseInt(((String)newValue));
	                Log.i("process_monitor_widget", "New widget refresh rate: " + type);
	                updateWidgetRefreshRatePref(preference, type);
	                return true;
	            }});
        }	            
    }
    
    /**
     * While the main-TM box is checked, the popup, buttons, font and auto-close preferences are
     * disabled. The listener changes all four together when the box changes.
     */
    private void createMainSettings(PreferenceScreen pref) {
        CheckBoxPreference mainScreen = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_TM));
        if (mainScreen != null) {

            	if (mainScreen.isChecked()) {
                    Preference popup = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_POPUP));
                    popup.setEnabled(false);
                    Preference buttons = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_BUTTONS));
                    buttons.setEnabled(false);
                    Preference fonts = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_FONT));
                    fonts.setEnabled(false);
                    Preference autoClose = pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_CLOSE_MAIN));
                    autoClose.setEnabled(false);
                }
                Preference.OnPreferenceChangeListener opc = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean mainTM = (Boolean)newValue;
                        Log.i("process_monitor_widget", "New main screen flag: " + mainTM);
                        if (mainTM) {
                            Preference popup = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_POPUP));
                            popup.setEnabled(false);
                            Preference buttons = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_BUTTONS));
                            buttons.setEnabled(false);
                            Preference fonts = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_FONT));
                            fonts.setEnabled(false);
                            Preference autoClose = pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_CLOSE_MAIN));
                            autoClose.setEnabled(false);
                        } else {
                            Preference popup = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_POPUP));
                            popup.setEnabled(true);
                            Preference buttons = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_BUTTONS));
                            buttons.setEnabled(true);
                            Preference fonts = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_FONT));
                            fonts.setEnabled(true);
                            Preference autoClose = pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_CLOSE_MAIN));
                            autoClose.setEnabled(true);
                            
                        }
                        return true;
                    }
                };
                mainScreen.setOnPreferenceChangeListener(opc);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialisation is started before the intent is read and before super.onCreate, using
        // initHandler for its messages.
        pmw_init.initAll(this, initHandler);
                
        Intent intent = getIntent();
        widget_id = intent.getIntExtra("ccc71.pmw.current_widget_id", widget_id);            
        boot_settings = intent.getBooleanExtra("ccc71.pmw.boot_settings", false);
        
        Log.d("process_monitor_widget", "Loading preference for Widget ID " + widget_id);

        // With no widget id in the intent, a device with exactly one widget edits that widget;
        // with zero or several, the id stays -1.
        if (widget_id == -1) {
            ArrayList<Integer> widget_ids = pmw_widget.getWidgetIds();
            if (widget_ids.size() == 1)
                widget_id = widget_ids.get(0);
        }
        
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. From then on the header fragments can reach this instance's
        // create* methods.
        current_settings = this;

        // In single-pane mode without headers, the boot path loads the combined tweak XML and
        // wires its three parts on one screen. With headers it switches to the PrefsActiveTweaks
        // fragment, using the header list from onBuildHeaders.
        if (boot_settings) {
            if (!ccc71_activity.isMultiPane(this) && !ccc71_activity.hasHeader(this)) {
                Log.v("process_monitor_widget", "Loading boot settings preference");
                addPreferencesFromResource(R.xml.pmw_hcs_all_tweaks);
                PreferenceScreen pf = getPreferenceScreen();
                createTweaksPreferences(pf);
                createTweaksGovsPreferences(pf);
                createTweaksScreenOffPreferences(pf);
            } else if (ccc71_activity.hasHeader(this)) {
                Log.v("process_monitor_widget", "Trying to switch to boot settings fragment");
                ccc71_activity.switchToHeader(this, targets, "ccc71.pmw.lib.pmw_settings$PrefsActiveTweaks");
            }
        } else if (!ccc71_activity.isMultiPane(this) && !ccc71_activity.hasHeader(this)) {
            // Any boolean-era boot flags get migrated to strings before the XML list preferences
            // are loaded, unless ocDeamonEnabled skips it.
            getCpuBoot(this);
            addPreferencesFromResource(R.xml.pmw_settings);
            PreferenceScreen prefScreen = getPreferenceScreen();
            if (widget_id != -1) {
                // The copy must come before the widget XML is added, so the widget lists read this
                // widget's values from the plain keys.
                current_settings.prepareWidgetPreferences(PreferenceManager.getDefaultSharedPreferences(current_settings));
                AppWidgetManager awm = AppWidgetManager.getInstance(this);
                AppWidgetProviderInfo awpi = awm.getAppWidgetInfo(widget_id);
                if (awpi != null)
                    if (awpi.initialLayout == R.layout.pmw_widget) {
                        Log.i("process_monitor_widget", "Preparing prefs for standard widgetID:" + widget_id);
                        addPreferencesFromResource(R.xml.pmw_settings_widget);
                    } else if (awpi.initialLayout == R.layout.pmw_widget_2x1) {
                        Log.i("process_monitor_widget", "Preparing prefs for wide widgetID:" + widget_id);
                        addPreferencesFromResource(R.xml.pmw_settings_widget_2x1);
                    }
                // awpi may be null here. No widget XML is added then, and createWidgetPreferences
                // skips its wide-layout block.
                createWidgetPreferences(prefScreen, awpi);
            }
            // All screens share one PreferenceScreen in this mode. Each create* method finds its
            // own keys in it.
            createTweaksPreferences(prefScreen);
            createTweaksGovsPreferences(prefScreen);
            createTweaksScreenOffPreferences(prefScreen);
            createNotificationSettings(prefScreen);
            createMonitoringColorPreferences(prefScreen);
            createMonitoringUsagePreferences(prefScreen);
            
            createMonitoringListViewPreferences(prefScreen);
            
            createGeneralPreferences(prefScreen);
            createMonitoringPreferences(prefScreen);
            
            createRecordingPreferences(prefScreen);
            createRecordingItemsPreferences(prefScreen);
            
            createLogcatPreferences(getPreferenceScreen());
            
            // Help is appended last. Its click opens the help page in a browser and finishes
            // settings.
            addPreferencesFromResource(R.xml.pmw_settings_help);
            Preference helpPage = findPreference(getResources().getText(R.string.PREFSKEY_HELP));
            helpPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i("process_monitor_widget", "Open help page now!");
                    String url = "http://www.pmw-help.example/android/?q=node/21#main-content-area";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    finish();
                    return true;
                }
            });
            // The support entry is optional in the XML. Its click sends the support mail and
            // finishes this activity.
            Preference supportmA = findPreference(getString(R.string.PREFSKEY_SUPPORT));
            if (supportmA != null)
                supportmA.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sendEMailSupport(pmw_settings.this);
                        finish();
                        return true;
                    }
                });
        }
    }

    @Override
    public void onBuildHeaders(List target) {
        Intent intent = getIntent();
        
        widget_id = intent.getIntExtra("ccc71.pmw.current_widget_id", widget_id);            
        Log.d("process_monitor_widget", "Loading headers for Widget ID " + widget_id);

        if (widget_id == -1) {
            ArrayList<Integer> widget_ids = pmw_widget.getWidgetIds();
            if (widget_ids.size() == 1)
                widget_id = widget_ids.get(0);
        }
        
        targets = target;
        ccc71_activity.loadHeadersFromResource(this, R.xml.pmw_hcs_headers, target);
        if (widget_id != -1)
            ccc71_activity.addHeader(target, R.string.prefs_screen_widget, R.string.prefs_screen_widget_summary, "ccc71.pmw.lib.pmw_settings$PrefsWidget", null);
        else ccc71_activity.addHeader(target, R.string.prefs_title_no_widget, R.string.prefs_summary_no_widget, null, null);
        // The help header carries a view intent instead of a fragment, so choosing it opens the
        // help page in a browser.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.pmw-help.example/android/?q=node/21#main-content-area"));
        ccc71_activity.addHeader(target, R.string.prefs_title_help, R.string.prefs_summary_help, null, i);
        ccc71_activity.addHeader(target, R.string.prefs_title_support, R.string.prefs_summary_support, "ccc71.pmw.lib.pmw_settings$PrefsSupport", null);
    }
    
    /**
     * Rates below 30 get the warning text in red; other rates get the normal widget summary.
     */
    private void updateWidgetRefreshRatePref(Preference preference, int rate) {
        if (rate < 30) {
            Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_refresh_rate_warning));
            str.setSpan(new ForegroundColorSpan(Color.RED), 0, str.length(), 0);
            preference.setSummary(str);
        } else preference.setSummary(getResources().getString(R.string.prefs_summary_widget_refresh_rate));
    }
    
    /**
     * Rates below 5 get the red warning; other rates get the normal notification summary.
     */
    private void updateNotificationRefreshRatePref(Preference preference, int rate) {
        if (rate < 5) {
            Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_refresh_rate_warning));
            str.setSpan(new ForegroundColorSpan(Color.RED), 0, str.length(), 0);
            preference.setSummary(str);
        } else preference.setSummary(getResources().getString(R.string.prefs_summary_notif_refresh_rate));
    }
    
    /**
     * Rates below 10 get the warning in yellow rather than red.
     */
    private void updateRefreshRatePref(Preference preference, int rate) {
        if (rate < 10) {
            Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_refresh_rate_warning));
            str.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, str.length(), 0);
            preference.setSummary(str);
        } else preference.setSummary(getResources().getString(R.string.prefs_summary_refresh_rate));
    }
    
    @Override
    protected void onPause() {
        // Runs only after a governor tunable list changed. The running governor and the sampling
        // rate are read on the UI thread; the matching tunables are applied on a background
        // thread.
        if (cpuBootChanged) {
            final pmw_cpu_control pcc = new pmw_cpu_control();
            final String actual_governor = pcc.getGovernor();
            final int sampling = getGovSampling(this);
            
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Only ondemand, interactive and conservative get tunables. For any other
                    // governor, only the boot script step below runs.
                    if (actual_governor.equals("ondemand")) {
                        final int up_threshold = pmw_settings.getGovDemandUp(pmw_settings.this);
                        final int power_save = pmw_settings.getGovDemandSave(pmw_settings.this);
                        pcc.setOnDemand(sampling, up_threshold, power_save);                    
                    } else if (actual_governor.equals("interactive")) {
                        final int max_load = pmw_settings.getGovInteractiveMax(pmw_settings.this);
                        pcc.setInteractive(sampling, max_load);                                            
                    } else if (actual_governor.equals("conservative")) {                   
                        final int up_threshold = pmw_settings.getGovConservativeUp(pmw_settings.this);
                        final int down_threshold = pmw_settings.getGovConservativeDown(pmw_settings.this);
                        pcc.setConservative(sampling, up_threshold, down_threshold);
                    }
                    
                    // In CPU boot script mode, the script is written again so it holds the new
                    // tunables.
                    if (pmw_settings.getCpuBoot(pmw_settings.this) == 2) {
                        pcc.setAtBoot(pmw_settings.this);
                    }
                }
            }.start();
            
            // Cleared right away on the UI thread, before the background thread finishes, so a
            // later pause does not apply the same tunables again.
            cpuBootChanged = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pushes the changed settings to the widget, the widget and notification schedulers, the
        // watcher, and the boot and user-present services. The widget update runs only when a
        // widget was being edited.
        if (widget_id != -1) {
            pmw_widget.updateSettings(this, true);
        }
        pmw_widget_scheduler.updateScheduler(this);
        pmw_notif_scheduler.updateScheduler(this);
        pmw_watcher.updateSettings(this);
        pmw_booter_service.updateServiceEnableState(this, false);
        pmw_user_present_service.updateServiceEnableState(this, false);
        super.onDestroy();
    }

	// Collects device, app, process and mount information into attachments, then opens a support e-mail
	void sendEMailSupport(Context ctx) {
		// The controls are created on the calling thread and then read in the background task
		// below.
		ccc71_email ce = new ccc71_email(this);
		pmw_cpu_control pcc = new pmw_cpu_control(ctx, true);
		pmw_memory_control pmc = new pmw_memory_control(ctx);
		pmw_sd_control psc = new pmw_sd_control();
		pmw_io_control ioc = new pmw_io_control();
		pmw_system_details psd = new pmw_system_details();
		// doInBackground writes four text attachments into the app data folder. onPostExecute then
		// sets the subject and recipient and sends on the UI thread, after all files are closed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BufferedWriter cpuOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/cpu_info.txt");
				BufferedWriter appOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/app_info.txt");
				BufferedWriter procOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/process_info.txt");
				BufferedWriter mountOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/mount_info.txt");
				String pkg_name = pmw_settings.this.getPackageName();
				PackageManager pm = pmw_settings.this.getPackageManager();

				try {
					PackageInfo pi = pm.getPackageInfo(pkg_name, 0);
					ce.print(appOut, "App Package: " + pkg_name + ", version: " + pi.versionName + "\r\n\r\n");
				} catch (Exception ex) {
					ce.print(appOut, "App Package: " + pkg_name + ", version: unknown\r\n\r\n");
				}
				// This text goes into the mail body, not an attachment.
				ce.mailContent.append("Could you please help me with the following issue(s) (" + pkg_name + "):\r\n\r\n Thanks.\r\n\r\n");
				ce.print(appOut, "\r\n");

				ce.print(appOut, "Rooted Phone: " + pmw_command_runner.root_available + "\r\n");
				ce.print(appOut, "\r\n");
				// The uptime and start-time getters return milliseconds; the uptimes are divided
				// by 1000 to give seconds for getDuration.
				ce.print(appOut, "Up-time: " + ccc71_utils.getDuration(psd.getArchUpTime() / 1000L) + " / " + ccc71_utils.getDuration(psd.getUpTime() / 1000L) + "\r\n");
				ce.print(appOut, "Start-time: " + (new Date(psd.getArchStartTime())).toLocaleString() + " / " + (new Date(psd.getStartTime())).toLocaleString() + "\r\n");

				ce.print(cpuOut, "CPU information (" + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.DEVICE + ")\r\n\r\n");
				ce.print(cpuOut, "Number of CPUs:" + pmw_cpu_control.max_cpu_count + " (online:" + pcc.cpu_count + ")\r\n");

				ce.print(cpuOut, "Frequency supported: " + pcc.frequencyAvailable() + "\r\n");

				ce.print(cpuOut, "Temperature supported: " + pcc.temperatureAvailable() + "\r\n");
				ce.print(cpuOut, "TimeInStates supported: " + pmw_cpu_control.isTimeInStateAvailable() + "\r\n");
				ce.print(cpuOut, "Voltage supported: " + pcc.voltageAvailable() + "\r\n");

				ce.print(cpuOut, "\r\nOC Deamon:\r\n");
				ce.print(cpuOut, "Available:" + pmw_cpu_control.ocDeamonAvailable + "\r\n");
				ce.print(cpuOut, "Enabled:" + pmw_cpu_control.ocDeamonEnabled + "\r\n");

				ce.print(cpuOut, "\r\nBoot Settings:\r\n");
				// Each line shows the stored flag and adds "(boot-script)" when the matching
				// control reports that its boot script is in place.
				ce.print(cpuOut, "All CPU online: " + getCpuAll(ctx) + (pcc.isSetAllAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "CPU settings: " + getCpuBoot(ctx) + (pcc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "Memory-tweaks: " + getMemoryBoot(ctx) + (pmc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "SD-tweaks: " + getSDBoot(ctx) + (psc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "IO-tweaks: " + getSDBoot(ctx) + (ioc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");

				ce.print(cpuOut, "\r\n");
				// Dumps cpufreq stats and the cpu0 and cpu1 folders, plus a /system/etc folder,
				// into the CPU file.
				ce.printFiles(cpuOut, "/sys/devices/system/cpu/cpu0/cpufreq/stats", true);
				ce.print(cpuOut, "\r\n");
				ce.printFiles(cpuOut, "/sys/devices/system/cpu/cpu0", false);
				ce.print(cpuOut, "\r\n");
				ce.printFiles(cpuOut, "/sys/devices/system/cpu/cpu1", false);
				ce.print(cpuOut, "\r\n");

				ce.printFiles(cpuOut, "/system/etc/virtuous_oc", true);

				ce.print(cpuOut, "\r\n");

				// Refreshes the full process list before listing each entry as pid, friendly name
				// and name.
				pmw_process_list ppl = new pmw_process_list(ctx);
				ppl.updateAllProcessInfo(false, true);
				int N = ppl.size();
				int i;
				for (i = 0; i < N; i++) {
					pmw_process_details ppd = ppl.get(i);
					ce.print(procOut, ppd.pid + ":" + ppd.friendly_name + " (" + ppd.name + ")\r\n");
				}

				String[] mntPoints = new pmw_mount_details().getMountPoints();
				int M = mntPoints.length;
				for (i = 0; i < M; i++) {
					ce.print(mountOut, "mnt: " + mntPoints[i] + "\r\n");
				}

				ce.close(cpuOut);
				ce.close(appOut);
				ce.close(procOut);
				ce.close(mountOut);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				ce.subject = "Support Request - " + Build.MODEL;
				ce.recipients = "support@mail.example";
				ce.send();
			}
		}.execute();
	}

    /**
     * Like most fragments below, it inflates its own XML and then lets current_settings add
     * listeners and summaries. Without a current activity, the plain XML is shown.
     */
    public static class PrefsMain extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_main);
			if (current_settings != null)
		    	current_settings.createMainSettings(getPreferenceScreen());
		}
    }

    public static class PrefsActiveTweaks extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_tweaks);
			if (current_settings != null)
		    	current_settings.createTweaksPreferences(getPreferenceScreen());
		}    	
    }

    public static class PrefsTweaksGovs extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_tweaks_govs);
			if (current_settings != null)
		    	current_settings.createTweaksGovsPreferences(getPreferenceScreen());
		}    	
    }

    public static class PrefsTweaksScreenOff extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_tweaks_screen_off);
			if (current_settings != null)
		    	current_settings.createTweaksScreenOffPreferences(getPreferenceScreen());
		}    	
    }

    public static class PrefsNotifications extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_notification);
			if (current_settings != null)
		    	current_settings.createNotificationSettings(getPreferenceScreen());
		}    	
    }
    
    /**
     * Only inflates its XML. The auto-kill preferences need no listeners and are read through the
     * getters above.
     */
    public static class PrefsAutoKill extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_autokill);
		}
    	
    }

    public static class PrefsMonitor extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring);
			if (current_settings != null)
		    	current_settings.createMonitoringPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsMonitorListView extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring_listview);
			if (current_settings != null)
		    	current_settings.createMonitoringListViewPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsMonitorUsage extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring_usage);
			if (current_settings != null)
		    	current_settings.createMonitoringUsagePreferences(getPreferenceScreen());
		}
    }

    public static class PrefsMonitorColors extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring_colors);
			if (current_settings != null)
		    	current_settings.createMonitoringColorPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsGeneral extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_general);
			if (current_settings != null)
		    	current_settings.createGeneralPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsLogcat extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_logcat);
			if (current_settings != null)
		    	current_settings.createLogcatPreferences(getPreferenceScreen());
		}
    }

    /**
     * Has no XML. Opening this header sends the support mail at once and finishes the settings
     * activity.
     */
    public static class PrefsSupport extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (current_settings != null) {
	           	current_settings.sendEMailSupport(current_settings);
	           	current_settings.finish();
	        }
		}
    }

    public static class PrefsRecordingItems extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_recording_items);
			if (current_settings != null)
		    	current_settings.createRecordingItemsPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsRecording extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_recording);
			if (current_settings != null)
		    	current_settings.createRecordingPreferences(getPreferenceScreen());
		}
    }

    /**
     * Copies the widget's values to the plain keys, then inflates the XML that matches the
     * widget's layout. It uses the static widget_id from the activity. With no provider info, no
     * XML is added and only the wiring call runs.
     */
    public static class PrefsWidget extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (current_settings != null) {
				current_settings.prepareWidgetPreferences(PreferenceManager.getDefaultSharedPreferences(current_settings));
				AppWidgetProviderInfo awpi = AppWidgetManager.getInstance(current_settings).getAppWidgetInfo(widget_id);
				if (awpi != null) {
					if (awpi.initialLayout == R.layout.pmw_widget) {
						Log.i("process_monitor_widget", "Preparing prefs for standard widgetID:" + widget_id);
						addPreferencesFromResource(R.xml.pmw_hcs_widget);
						
					} else if (awpi.initialLayout == R.layout.pmw_widget_2x1) {
						Log.i("process_monitor_widget", "Preparing prefs for wide widgetID:" + widget_id);
						addPreferencesFromResource(R.xml.pmw_hcs_widget_2x1);
					}
				} 
		    	current_settings.createWidgetPreferences(getPreferenceScreen(), awpi);
			}
		}
    }
}
