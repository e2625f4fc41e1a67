/*
 * Drives the process-monitor home-screen widgets: it gathers CPU load and frequency, memory,
 * process count and internal/SD free space, then draws each widget as text values, an icon and up
 * to two level scales. All state is static and shared by every widget instance: the active id
 * list, a per-widget settings cache, the get_* collection flags and the last measured values. A
 * refresh runs updateAllWidgets, which first calls initialize for every id (loading settings and
 * raising flags through setData), then collects only the flagged metrics, then renders each id
 * through the provider object stored in its pmw_widget_data, so a subclass can supply its own
 * layout. updateSettings drops the cache and clears the flags, so the next refresh re-reads every
 * widget's settings before anything is measured.
 */
package ccc71.pmw.lib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_memory_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;
import java.util.HashMap;

public class pmw_widget extends AppWidgetProvider {
	private static final String TAG="process_monitor_widget";
	
	/**
	 * Collection flags raised by setData while widgets are initialized; only updateSettings lowers
	 * them, so a metric keeps being collected until settings are reset, even if the widget that
	 * wanted it is gone.
	 */
	private static boolean get_memory, get_internal, get_sd, get_proc, get_cpu, get_freq;

	/**
	 * Last measured values, shared by all widgets and read later by updateValue and updateScale; a
	 * widget shows whatever the most recent collection pass left here.
	 */
	private static String process_count, freq_info, cpu_info;
	private static int free_percent, internal_free_percent, sd_free_percent, process_percent, freq_load, cpu_load;
	/**
	 * Set from onUpdate or rebuilt in widget_ok; while it is null the static state is taken as
	 * lost and widget_ok re-enumerates the widgets from the system.
	 */
	private static AppWidgetManager overallAppWidgetManager = null;
	private static ArrayList<Integer> overallAppWidgetIds = new ArrayList<Integer>(); 
	/**
	 * Ids reported deleted; onUpdate and recover_widgets check this list so a late update
	 * broadcast cannot bring a deleted widget back, and nothing in this class removes entries from
	 * it.
	 */
	private static ArrayList<Integer> deletedAppWidgetIds = new ArrayList<Integer>();
	/**
	 * Settings cache keyed by widget id, filled lazily by the static initialize and replaced with
	 * an empty map by updateSettings.
	 */
	private static HashMap<Integer, pmw_widget_data> overallWidgetData = new HashMap<Integer, pmw_widget_data>();
	private static pmw_storage_details internal_sd_details = null;
	private static pmw_memory_details memory_details = null;
	private static pmw_process_list process_list = null;
	private static pmw_cpu_control cpu_control = null;
	private static int tempUnit = 0;

	/**
	 * Indexed by the scale_type computed in updateAppWidget (0 none, 1 right, 2 left, 3 both); the
	 * _s3 set replaces it when bg_type is 6 or more.
	 */
	private static int [] layouts_1x1 = {
		R.layout.pmw_widget, R.layout.pmw_widget_right, R.layout.pmw_widget_left, R.layout.pmw_widget_full
	};
	private static int [] layouts_1x1_s3 = {
		R.layout.pmw_widget_s3, R.layout.pmw_widget_right_s3, R.layout.pmw_widget_left_s3, R.layout.pmw_widget_full_s3
	};

	/**
	 * Indexed as [scale_type][bg_type]; each row has 13 entries, so bg_type must stay within 0..12
	 * to avoid an out-of-bounds read.
	 */
	protected static int [][] backgrounds_1x1 = {
		{
			R.drawable.widget_bbg, R.drawable.widget_wbg, R.drawable.widget_tbbg, R.drawable.widget_twbg, R.drawable.widget_nbg, R.drawable.widget_nbg, R.drawable.widget_bbg3, R.drawable.widget_tbbg3, R.drawable.widget_nbg, R.drawable.widget_gbg, R.drawable.widget_ics3, R.drawable.widget_gbg2, R.drawable.widget_tics3
		},
		{
			R.drawable.widget_rbbg, R.drawable.widget_rwbg, R.drawable.widget_rtbbg, R.drawable.widget_rtwbg, R.drawable.widget_nrbbg, R.drawable.widget_nrwbg, R.drawable.widget_rbbg3, R.drawable.widget_rtbbg3, R.drawable.widget_nrbbg3, R.drawable.widget_gbg, R.drawable.widget_rics3, R.drawable.widget_gbg2, R.drawable.widget_rtics3
		},
		{
			R.drawable.widget_lbbg, R.drawable.widget_lwbg, R.drawable.widget_ltbbg, R.drawable.widget_ltwbg, R.drawable.widget_nlbbg, R.drawable.widget_nlwbg, R.drawable.widget_lbbg3, R.drawable.widget_ltbbg3, R.drawable.widget_nlbbg3, R.drawable.widget_gbg, R.drawable.widget_lics3, R.drawable.widget_gbg2, R.drawable.widget_ltics3
		},
		{
			R.drawable.widget_dbbg, R.drawable.widget_dwbg, R.drawable.widget_dtbbg, R.drawable.widget_dtwbg, R.drawable.widget_ndbbg, R.drawable.widget_ndwbg, R.drawable.widget_dbbg3, R.drawable.widget_dtbbg3, R.drawable.widget_ndbbg3, R.drawable.widget_gbg, R.drawable.widget_dics3, R.drawable.widget_gbg2, R.drawable.widget_dtics3
		}
	};
	/**
	 * 101 view ids indexed directly by a level of 0..100, used only by the older-SDK path of
	 * updateScale, which hides them all and shows one.
	 */
	protected static int [] right_levels = {
		R.id.right_level_00, R.id.right_level_01, R.id.right_level_02, R.id.right_level_03, R.id.right_level_04, R.id.right_level_05, R.id.right_level_06,
		R.id.right_level_07, R.id.right_level_08, R.id.right_level_09, R.id.right_level_10, R.id.right_level_11, R.id.right_level_12, R.id.right_level_13,
		R.id.right_level_14, R.id.right_level_15, R.id.right_level_16, R.id.right_level_17, R.id.right_level_18, R.id.right_level_19, R.id.right_level_20,
		R.id.right_level_21, R.id.right_level_22, R.id.right_level_23, R.id.right_level_24, R.id.right_level_25, R.id.right_level_26, R.id.right_level_27,
		R.id.right_level_28, R.id.right_level_29, R.id.right_level_30, R.id.right_level_31, R.id.right_level_32, R.id.right_level_33, R.id.right_level_34,
		R.id.right_level_35, R.id.right_level_36, R.id.right_level_37, R.id.right_level_38, R.id.right_level_39, R.id.right_level_40, R.id.right_level_41,
		R.id.right_level_42, R.id.right_level_43, R.id.right_level_44, R.id.right_level_45, R.id.right_level_46, R.id.right_level_47, R.id.right_level_48,
		R.id.right_level_49, R.id.right_level_50, R.id.right_level_51, R.id.right_level_52, R.id.right_level_53, R.id.right_level_54, R.id.right_level_55,
		R.id.right_level_56, R.id.right_level_57, R.id.right_level_58, R.id.right_level_59, R.id.right_level_60, R.id.right_level_61, R.id.right_level_62,
		R.id.right_level_63, R.id.right_level_64, R.id.right_level_65, R.id.right_level_66, R.id.right_level_67, R.id.right_level_68, R.id.right_level_69,
		R.id.right_level_70, R.id.right_level_71, R.id.right_level_72, R.id.right_level_73, R.id.right_level_74, R.id.right_level_75, R.id.right_level_76,
		R.id.right_level_77, R.id.right_level_78, R.id.right_level_79, R.id.right_level_80, R.id.right_level_81, R.id.right_level_82, R.id.right_level_83,
		R.id.right_level_84, R.id.right_level_85, R.id.right_level_86, R.id.right_level_87, R.id.right_level_88, R.id.right_level_89, R.id.right_level_90,
		R.id.right_level_91, R.id.right_level_92, R.id.right_level_93, R.id.right_level_94, R.id.right_level_95, R.id.right_level_96, R.id.right_level_97,
		R.id.right_level_98, R.id.right_level_99, R.id.right_level_100
	};
	protected static int [] left_levels = {
		R.id.left_level_00, R.id.left_level_01, R.id.left_level_02, R.id.left_level_03, R.id.left_level_04, R.id.left_level_05, R.id.left_level_06,
		R.id.left_level_07, R.id.left_level_08, R.id.left_level_09, R.id.left_level_10, R.id.left_level_11, R.id.left_level_12, R.id.left_level_13,
		R.id.left_level_14, R.id.left_level_15, R.id.left_level_16, R.id.left_level_17, R.id.left_level_18, R.id.left_level_19, R.id.left_level_20,
		R.id.left_level_21, R.id.left_level_22, R.id.left_level_23, R.id.left_level_24, R.id.left_level_25, R.id.left_level_26, R.id.left_level_27,
		R.id.left_level_28, R.id.left_level_29, R.id.left_level_30, R.id.left_level_31, R.id.left_level_32, R.id.left_level_33, R.id.left_level_34,
		R.id.left_level_35, R.id.left_level_36, R.id.left_level_37, R.id.left_level_38, R.id.left_level_39, R.id.left_level_40, R.id.left_level_41,
		R.id.left_level_42, R.id.left_level_43, R.id.left_level_44, R.id.left_level_45, R.id.left_level_46, R.id.left_level_47, R.id.left_level_48,
		R.id.left_level_49, R.id.left_level_50, R.id.left_level_51, R.id.left_level_52, R.id.left_level_53, R.id.left_level_54, R.id.left_level_55,
		R.id.left_level_56, R.id.left_level_57, R.id.left_level_58, R.id.left_level_59, R.id.left_level_60, R.id.left_level_61, R.id.left_level_62,
		R.id.left_level_63, R.id.left_level_64, R.id.left_level_65, R.id.left_level_66, R.id.left_level_67, R.id.left_level_68, R.id.left_level_69,
		R.id.left_level_70, R.id.left_level_71, R.id.left_level_72, R.id.left_level_73, R.id.left_level_74, R.id.left_level_75, R.id.left_level_76,
		R.id.left_level_77, R.id.left_level_78, R.id.left_level_79, R.id.left_level_80, R.id.left_level_81, R.id.left_level_82, R.id.left_level_83,
		R.id.left_level_84, R.id.left_level_85, R.id.left_level_86, R.id.left_level_87, R.id.left_level_88, R.id.left_level_89, R.id.left_level_90,
		R.id.left_level_91, R.id.left_level_92, R.id.left_level_93, R.id.left_level_94, R.id.left_level_95, R.id.left_level_96, R.id.left_level_97,
		R.id.left_level_98, R.id.left_level_99, R.id.left_level_100
	};
	
	/**
	 * Fill drawable per scale theme; the static initialize resets any theme outside this array's
	 * range to 0.
	 */
	protected static int [] battery_level_colors = {
		R.drawable.scale, R.drawable.scale_ics, R.drawable.scale_moto 
	};
	
	/**
	 * Level layout per percentage 0..100; updateScale indexes it only for levels 1..99 and names
	 * level_00 and level_100 directly at the ends.
	 */
	protected static int [] battery_level_layouts = {
		R.layout.level_00, R.layout.level_01, R.layout.level_02, R.layout.level_03, R.layout.level_04, R.layout.level_05, R.layout.level_06, R.layout.level_07, R.layout.level_08, R.layout.level_09, R.layout.level_10,
		R.layout.level_11, R.layout.level_12, R.layout.level_13, R.layout.level_14, R.layout.level_15, R.layout.level_16, R.layout.level_17, R.layout.level_18, R.layout.level_19, R.layout.level_20,
		R.layout.level_21, R.layout.level_22, R.layout.level_23, R.layout.level_24, R.layout.level_25, R.layout.level_26, R.layout.level_27, R.layout.level_28, R.layout.level_29, R.layout.level_30,
		R.layout.level_31, R.layout.level_32, R.layout.level_33, R.layout.level_34, R.layout.level_35, R.layout.level_36, R.layout.level_37, R.layout.level_38, R.layout.level_39, R.layout.level_40,
		R.layout.level_41, R.layout.level_42, R.layout.level_43, R.layout.level_44, R.layout.level_45, R.layout.level_46, R.layout.level_47, R.layout.level_48, R.layout.level_49, R.layout.level_50,
		R.layout.level_51, R.layout.level_52, R.layout.level_53, R.layout.level_54, R.layout.level_55, R.layout.level_56, R.layout.level_57, R.layout.level_58, R.layout.level_59, R.layout.level_60,
		R.layout.level_61, R.layout.level_62, R.layout.level_63, R.layout.level_64, R.layout.level_65, R.layout.level_66, R.layout.level_67, R.layout.level_68, R.layout.level_69, R.layout.level_70,
		R.layout.level_71, R.layout.level_72, R.layout.level_73, R.layout.level_74, R.layout.level_75, R.layout.level_76, R.layout.level_77, R.layout.level_78, R.layout.level_79, R.layout.level_80,
		R.layout.level_81, R.layout.level_82, R.layout.level_83, R.layout.level_84, R.layout.level_85, R.layout.level_86, R.layout.level_87, R.layout.level_88, R.layout.level_89, R.layout.level_90,
		R.layout.level_91, R.layout.level_92, R.layout.level_93, R.layout.level_94, R.layout.level_95, R.layout.level_96, R.layout.level_97, R.layout.level_98, R.layout.level_99, R.layout.level_100
	};
	
	/**
	 * Indexed by the widget's icon setting in setIcon; an icon value of -1 hides the image
	 * instead.
	 */
	public static int[] icon_rsc = {
		R.drawable.processes1,
		R.drawable.processes2,
		R.drawable.processes3,
		R.drawable.cpu,
		R.drawable.android_microsd,
		R.drawable.blue_microsd,
		R.drawable.blue_sd,
		R.drawable.green_sd,
		R.drawable.system_active,
		R.drawable.kernel_active,
		R.drawable.android_blue,
		R.drawable.android_red,
		R.drawable.android_gold,
		R.drawable.mem,
		R.drawable.mem_inactive,
		R.drawable.multi_on,
		R.drawable.multi_off,
		R.drawable.voltage,
		R.drawable.voltage_inactive,
		R.drawable.freeze,
		R.drawable.unfreeze,
		R.drawable.task_manager,
		R.drawable.task_manager_inactive
	};

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Each id goes into deletedAppWidgetIds before it leaves the active list, so a later
		// onUpdate or recover_widgets will not re-add it.
		Log.d(TAG, "onDeleted");
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			deletedAppWidgetIds.add(appWidgetIds[i]);
			// The position is looked up first and removed by index; calling remove with an int id
			// directly would remove by position instead of by value.
			int idx = overallAppWidgetIds.indexOf(appWidgetIds[i]);
			if (idx != -1)
				overallAppWidgetIds.remove(idx);
			Log.d(TAG, "onDeleted Widget " + appWidgetIds[i]);
		}
		
		Log.w(TAG, "total active Widgets:" + overallAppWidgetIds.size());

		// Once the last active widget is gone the background service is stopped; onEnabled and
		// onUpdate start it again when needed.
		if (overallAppWidgetIds.size() == 0) {
			Log.d(TAG, "no more widgets... stopping service");
			pmw_service.StopService(context);
		}
		
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled");
		super.onEnabled(context);
		// The service is started only if service_ok reports it is not running, so repeated enable
		// broadcasts do not start it twice.
		if (!pmw_service.service_ok(context)) {
			pmw_service.StartService(context);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive:"+ intent);
		String action = intent.getAction();
		// Delete broadcasts are turned into onDeleted here with their single id; an id of 0 is
		// treated as missing and ignored. Every other action goes to the base class, which
		// dispatches onUpdate, onEnabled and the rest.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final Bundle extras = intent.getExtras();
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appWidgetId != 0)
					this.onDeleted(context, new int [] { appWidgetId });
		}
		else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The manager is kept statically so later refreshes started outside a broadcast, such as
		// by the service, can push views.
		overallAppWidgetManager = appWidgetManager;
		
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			// New ids are added once; ids already deleted or already tracked are skipped, so
			// repeated updates keep the list free of duplicates.
			if (!deletedAppWidgetIds.contains(appWidgetIds[i]) && !overallAppWidgetIds.contains(appWidgetIds[i]))
				overallAppWidgetIds.add(appWidgetIds[i]);
		}
		
		Log.w(TAG, "total active Widgets:" + overallAppWidgetIds.size());
		
		if (!pmw_service.service_ok(context)) {
			pmw_service.StartService(context);
		}
		
		// All tracked widgets are refreshed, not only the ids in this broadcast, because the
		// collected metrics are shared.
		updateAllWidgets(context);
	}

	/**
	 * Same filter as onUpdate: an id is added only if it was neither deleted nor already known.
	 */
	public static void recover_widgets(int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			if (!deletedAppWidgetIds.contains(appWidgetIds[i]) && !overallAppWidgetIds.contains(appWidgetIds[i])) {
				Log.d(TAG, "Found widget " + appWidgetIds[i]);
				overallAppWidgetIds.add(appWidgetIds[i]);
			}
		}
	}

	/**
	 * Returns false only when the static state is missing and no context is given to rebuild it.
	 * With a context, ids are re-read for this provider and for the 2x1 provider class, and
	 * updateSettings(ctx, false) clears the cache and flags so the next refresh re-initializes
	 * every widget.
	 */
	public static boolean widget_ok(Context ctx) {
		if (overallAppWidgetManager == null || overallAppWidgetIds == null) {
			if (ctx != null) 
			{
				Log.d(TAG, "Enumerating existing widgets...");
				overallAppWidgetManager = AppWidgetManager.getInstance(ctx);

				int[] appWidgetIds = overallAppWidgetManager.getAppWidgetIds(new ComponentName(ctx, pmw_widget.class));
				if (appWidgetIds.length != 0)
					recover_widgets(appWidgetIds);
				
				appWidgetIds = overallAppWidgetManager.getAppWidgetIds(new ComponentName(ctx, "ccc71.pmw.pro.pmw_widget_2x1"));
				if (appWidgetIds.length != 0) {
					recover_widgets(appWidgetIds);
				}
				
				updateSettings(ctx, false);
			}
			else {
				Log.e(TAG, "Widget killed, cannot recover...");
				return false;
			}
		}
		
		return true;
	}

	/**
	 * True only when state could be ensured through widget_ok and at least one widget id is
	 * tracked.
	 */
	public static boolean has_widgets(Context ctx) {
		if (!widget_ok(ctx) || overallAppWidgetIds.size() == 0) {
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Returns the live static list itself, so changes made by the caller affect which widgets are
	 * refreshed.
	 */
	public static ArrayList<Integer> getWidgetIds() {
		return overallAppWidgetIds;
	}
	
	/**
	 * The Handler is created on the calling thread, so this must run on a thread with a Looper;
	 * the refresh then runs there after 1000 ms.
	 */
	public static void delayedUpdateAllWidgets(final Context ctx) {
		final Context context = ctx;
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				updateAllWidgets(context);
			}

		}, 1000);
	}

	/**
	 * Order matters: every widget is initialized first because initialize raises the get_* flags,
	 * then only the flagged metrics are gathered, and only then is each widget rendered from the
	 * shared values.
	 */
	public static void updateAllWidgets(Context ctx) {		
		if (widget_ok(ctx)) {
			final int N = overallAppWidgetIds.size();
			for (int i=0; i<N; i++) {
				initialize(ctx, overallAppWidgetIds.get(i));
			}

			// The CPU controller is created even when no CPU flag is set, since updateValue reads
			// the temperature through it for value type 7.
			if (cpu_control == null) {
				cpu_control = new pmw_cpu_control();
			}

			if (get_freq) {
				freq_info = ccc71_utils.getMhz(cpu_control.getFrequency(0));
				freq_load = cpu_control.getFrequencyPercent(0);
			}
			if (get_cpu) {
				cpu_load = cpu_control.getLoad();
				cpu_info = ccc71_utils.getPercentageInt(cpu_load);
			}
			if (get_proc) {
				if (process_list == null)
					process_list = new pmw_process_list(ctx);
				process_count = process_list.getUpdatedProcessCount();
				process_percent = process_list.getPercentLoad();
			}
			// The first pass constructs the memory details object; later passes call
			// updateMemoryInfo on the existing object.
			if (get_memory) {
				if (memory_details == null)
					memory_details = new pmw_memory_details(ctx);
				else
					memory_details.updateMemoryInfo();
				free_percent = memory_details.getPercentFree();
			}
			// One storage object serves both metrics; internal and SD info are each updated only
			// when their own flag is set.
			if (get_internal || get_sd) {
				if (internal_sd_details == null)
					internal_sd_details = new pmw_storage_details();
				if (get_internal) {
					internal_sd_details.updateInternalInfo();
					internal_free_percent = internal_sd_details.getInternalPercentFree();
				}
				if (get_sd) {
					internal_sd_details.updateSDInfo();
					sd_free_percent = internal_sd_details.getSDPercentFree();
				}
			}

			// Rendering reuses the cached settings from the first loop, so each widget's settings
			// are read once per cache lifetime.
			for (int i=0; i<N; i++)
				updateAppWidget(ctx, overallAppWidgetManager, overallAppWidgetIds.get(i));
		}
		else {
			Log.d(TAG, "cannot update monitoring widget");
		}
	}
	
	/**
	 * With reset, each widget is first cleared, then the cache and flags are dropped and all
	 * widgets are redrawn from freshly read settings. Without reset, only the cache, flags and
	 * temperature unit are reset and drawing waits for the next refresh.
	 */
	static void updateSettings(Context context, boolean reset) {
		if (reset) {
			final int N = overallAppWidgetIds.size();
			for (int i=0; i<N; i++) {
				// The platform takes null views, Robolectric's manager throws on them.
				try { overallAppWidgetManager.updateAppWidget(overallAppWidgetIds.get(i), null); } catch (NullPointerException e) {}
			}
		}
		
		overallWidgetData = new HashMap<Integer, pmw_widget_data>();
		
		// Clearing the flags here means nothing is collected on the next pass until initialize
		// re-raises them for the widgets still present.
		get_cpu = false;
		get_freq = false;
		get_memory = false;
		get_internal = false;
		get_proc = false;
		get_sd = false;
		
		tempUnit = pmw_settings.getTemperatureUnit(context);
		
		if (reset) {
			updateAllWidgets(context);
		}
	}
	
	/**
	 * Overridable hook that reads the settings for the top, bottom and center values; the static
	 * initialize calls it on the provider object chosen for the widget.
	 */
	protected void initialize(pmw_widget_data pwd, Context context, int appWidgetId) {
		tempUnit = pmw_settings.getTemperatureUnit(context);

			pwd.top = pmw_settings.getWidgetTop(context, appWidgetId);
			pwd.bottom = pmw_settings.getWidgetBottom(context, appWidgetId);
			pwd.center = pmw_settings.getWidgetCenter(context, appWidgetId);
	
			setData(pwd.top);
			setData(pwd.bottom);
			// A center of 0 means an icon rather than a value, so center - 1 gives -1, which
			// setData ignores; center 3 gives data type 2 and raises get_proc.
			setData(pwd.center -1);
	}

	/**
	 * Returns the cached settings for the widget or builds them once. The provider class named in
	 * the widget's AppWidgetProviderInfo is loaded and instantiated so its own initialize and
	 * updateAppWidget overrides run; any failure, including a null provider info, falls back to a
	 * plain pmw_widget.
	 */
	protected static pmw_widget_data initialize(Context context, int appWidgetId) {
		pmw_widget_data pwd;
		if (overallWidgetData.containsKey(appWidgetId)) {
			pwd = overallWidgetData.get(appWidgetId);
		}
		else {
			pwd = new pmw_widget_data();
			if (overallAppWidgetManager != null) {
				AppWidgetProviderInfo awip= overallAppWidgetManager.getAppWidgetInfo(appWidgetId);
				try {
					Class <?> c = context.getClassLoader().loadClass(awip.provider.getClassName());
					pwd.pw = (pmw_widget)c.newInstance();
				}
				catch(Exception e) {
					Log.e(TAG, "Couldn't find appWidgetProvider for widget " + appWidgetId + ": " + e.getMessage());
					pwd.pw = new pmw_widget();
				}
			}
			else {
				Log.e(TAG, "Null appWidgetManager for widget " + appWidgetId);
				pwd.pw = new pmw_widget();
			}
			
			pwd.pw.initialize(pwd, context,appWidgetId);

			pwd.bg_type = pmw_settings.getWidgetBg(context, appWidgetId);

			pwd.show_label = pmw_settings.getWidgetShowLabel(context, appWidgetId);
			pwd.show_label_bg = pmw_settings.getWidgetShowLabelBg(context, appWidgetId);
			pwd.show_percent = pmw_settings.getWidgetShowPercent(context, appWidgetId);
	
			pwd.icon = pmw_settings.getWidgetIcon(context, appWidgetId);
			pwd.action = pmw_settings.getWidgetAction(context, appWidgetId);
			pwd.action_label = pmw_settings.getWidgetLabelAction(context, appWidgetId);
			pwd.theme = pmw_settings.getWidgetScaleTheme(context, appWidgetId);
			if (pwd.theme < 0 || pwd.theme >= battery_level_colors.length)
				pwd.theme = 0;
			pwd.left = pmw_settings.getWidgetLeft(context, appWidgetId);
			pwd.right = pmw_settings.getWidgetRight(context, appWidgetId);
			pwd.text_color = pmw_settings.getWidgetTextColor(context, appWidgetId);

			// A text color of 0 means unset and takes a default from the background: even bg_type
			// values and any value of 6 or more get white, odd values below 6 get black. For
			// example bg_type 3 gives black and bg_type 7 gives white.
			if (pwd.text_color == 0) {
				if ((pwd.bg_type % 2) == 0 || pwd.bg_type >= 6)
					pwd.text_color = 0xFFFFFFFF;
				else
					pwd.text_color = 0xFF000000;
			}

			// Scale settings map to data types with an offset: the right scale's setting is its
			// data type and is drawn as scale type right + 1, while the left setting is drawn as
			// scale type left and needs data type left - 1. For example a left setting of 2 draws
			// scale type 2 (free memory) and raises data type 1 (memory).
			setData(pwd.right);
			setData(pwd.left - 1);

			overallWidgetData.put(appWidgetId, pwd);
		}
		return pwd;
	}

	protected void updateAppWidget(pmw_widget_data pwd, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Two bits pick the layout: 2 when a left scale is set (left != 0) plus 1 when a right
		// scale is set (right != -1). For example left 3 and right -1 give 2, the left-only
		// layout, and both set give 3, the full layout.
		final int scale_type = (pwd.left == 0 ? 0 : 2) + (pwd.right == -1 ? 0 : 1);
		RemoteViews views;
		if (pwd.bg_type >= 6) {
			views = new RemoteViews(context.getPackageName(), layouts_1x1_s3[scale_type]);
		}
		else {
			views = new RemoteViews(context.getPackageName(), layouts_1x1[scale_type]);
		}

		views.setImageViewResource(R.id.process_monitor, backgrounds_1x1[scale_type][pwd.bg_type]);
		
		views.setTextColor(R.id.process_memory, pwd.text_color);
		views.setTextColor(R.id.process_count, pwd.text_color);
		
		// update label and bg
		switch (pwd.show_label) {
		// Label text is shown; with a label background, the light backgrounds 1, 3 and 5 get the
		// white label image and all others the default one.
		case 0: // show label text
			views.setTextViewText(R.id.label, context.getString(R.string.text_widget_label));
			if (pwd.show_label_bg) {
				switch (pwd.bg_type) {
				case 1:
				case 3:
				case 5:
					views.setImageViewResource(R.id.label_bg, R.drawable.widget_label_white);
					break;
				default:
					views.setImageViewResource(R.id.label_bg, R.drawable.widget_label);
				}
			}
			else {
				views.setImageViewResource(R.id.label_bg, R.drawable.widget_label_clear);
			}
			break;
		default: // show nothing
			// Setting 2 on the s3 backgrounds removes the label view from the layout entirely; in
			// every other non-zero case the label stays in place with blank text and a clear
			// background.
			if (pwd.show_label == 2 && pwd.bg_type >= 6) {
				views.setViewVisibility(R.id.widget_label, View.GONE);
			}
			views.setTextViewText(R.id.label, " ");
			views.setImageViewResource(R.id.label_bg, R.drawable.widget_label_clear);
			break;
		}

		// update center value / bmp
		if (pwd.center == 0) { //show icon
			views.setViewVisibility(R.id.process_bmp, View.VISIBLE);
			views.setViewVisibility(R.id.center_value, View.GONE);
			
			setIcon(views, R.id.process_bmp, pwd.icon);
		}
		else {
			views.setViewVisibility(R.id.process_bmp, View.GONE);
			views.setViewVisibility(R.id.center_value, View.VISIBLE);
			
			// The center text color comes only from bg_type, black on backgrounds 1 and 3 and
			// white elsewhere, independent of the widget's text_color.
			switch (pwd.bg_type) {
			case 1:
			case 3:
				views.setTextColor(R.id.center_value, 0xFF000000);
				break;
			default:
				views.setTextColor(R.id.center_value, 0xFFFFFFFF);
			}

			// The center setting is offset by one from value types, since 0 selects the icon;
			// center 1 shows value type 0, the CPU load text.
			updateValue(views, R.id.center_value, pwd.center - 1, pwd.show_percent);
		}
		

		if (pmw_recorder.recorder_running())
			views.setViewVisibility(R.id.recording, View.VISIBLE);
		else
			views.setViewVisibility(R.id.recording, View.GONE);

		// The whole frame gets the main action; the label area gets its own action unless
		// action_label is -1, in which case it repeats the main one.
		setAction(context, views, appWidgetId,R.id.frame_layout, pwd.action);
		if (pwd.action_label != -1)
			setAction(context, views, appWidgetId,R.id.label_bg, pwd.action_label);
		else
			setAction(context, views, appWidgetId,R.id.label_bg, pwd.action);
		

		updateValue(views, R.id.process_memory, pwd.bottom, pwd.show_percent);
		updateValue(views, R.id.process_count, pwd.top, pwd.show_percent);

		// The right setting is shifted by one to a scale type, so the default of -1 becomes 0 and
		// draws no scale; the left setting is already a scale type.
		updateScale(context, views, true, pwd.right + 1, pwd.theme);
		updateScale(context, views, false, pwd.left, pwd.theme);
		
		// Views are built even with a null manager, but they are only pushed when a manager is
		// present.
		if (appWidgetManager != null)
			appWidgetManager.updateAppWidget(appWidgetId, views);
		else
			Log.d(TAG, "appWidgetManager is NULL!");
	}
	
	/**
	 * Settings are fetched or built first, then rendering is dispatched to the provider object
	 * stored with them, so subclass layouts are used.
	 */
	protected static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		pmw_widget_data pwd = initialize(context, appWidgetId);

		pwd.pw.updateAppWidget(pwd, context, appWidgetManager, appWidgetId);
	}

	protected static void setIcon(RemoteViews views, int viewId, int icon_type) {
		if (icon_type == -1) {
			views.setViewVisibility(viewId, View.GONE);
		}
		else {
			views.setViewVisibility(viewId, View.VISIBLE);
			views.setImageViewResource(viewId, icon_rsc[icon_type]);
		}
	}

	/**
	 * Each case builds a differently targeted intent carrying the widget id. The widget id is the
	 * request code, so every widget gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces
	 * the extras of a matching one. Types 0, 2, 3 and 4 broadcast an action to pmw_tweaker; the
	 * others open an activity, with type 1 and any unknown type falling to the monitor activity.
	 */
	protected static void setAction(Context context, RemoteViews views, int appWidgetId, int viewId, int type) {
		PendingIntent pi = null;
		Intent intent;
		switch (type) {
		case 0:
			intent = new Intent(context, pmw_tweaker.class);
			intent.setAction("ccc71.pmw.KILLALL");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		    break;
		case 2:
			intent = new Intent(context, pmw_tweaker.class);
			intent.setAction("ccc71.pmw.KILLORSTART");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		    break;
		case 3:
			intent = new Intent(context, pmw_tweaker.class);
			intent.setAction("ccc71.pmw.UPDATE_WIDGET");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		    break;
		case 4:
			intent = new Intent(context, pmw_tweaker.class);
			intent.setAction("ccc71.pmw.RECORDER");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 5:
			intent = new Intent();
			// Activities addressed by name are resolved inside the running package, so the same
			// code opens them in whichever package is installed.
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_analyzer");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 6:
			intent = new Intent(context, pmw_settings.class);
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 7:
			intent = new Intent();
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_apps");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 8:
			intent = new Intent();
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_tweaks");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 9:
			intent = new Intent();
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_main");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 10:
			intent = new Intent(context, pmw_main_popup.class);
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			intent.putExtra("ccc71.pmw.popup", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 11:
			intent = new Intent();
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_terminal");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case 12:
			intent = new Intent();
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_logcat");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		default:
			intent = new Intent();
			intent.setClassName(context.getPackageName(),context.getPackageName()+".pmw_monitor");
			intent.putExtra("ccc71.pmw.current_widget_id", appWidgetId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pi = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
			
		if (pi != null)
			views.setOnClickPendingIntent(viewId, pi);
  	}

	// flags which data must be collected for the given value type
	protected static void setData(int data_type) {
		// Several value types share a flag: used memory (8) needs the same data as free memory
		// (1), and the used-storage types 9 and 10 reuse the internal and SD flags. Governor (6)
		// and temperature (7) raise nothing because updateValue reads them directly when drawing.
		switch(data_type) {
			case 0:
				get_cpu = true;
				break;
			case 1:
			case 8:
				get_memory = true;
				break;
			case 2:
				get_proc = true;
				break;
			case 3:
			case 9:
				get_internal = true;
				break;
			case 4:
			case 10:
				get_sd = true;
				break;
			case 5:
				get_freq = true;
				break;
		}
	}

	protected static void updateScale(Context ctx, RemoteViews rvs, boolean right_level, int type, int theme) {
		// Types 9 to 11 draw the used share, for example 30% free memory drawn as a level of 70;
		// types 7, 8 and any unlisted value leave level at 0 and draw an empty scale.
		int level = 0;
		switch (type) {
			case 0:
				return;
			case 1:
				level = cpu_load;
				break;
			case 2:
				level = free_percent;
				break;
			case 3:
				level = process_percent;
				break;
			case 4:
				level = internal_free_percent;
				break;
			case 5:
				level = sd_free_percent;
				break;
			case 6:
				level = freq_load;
				break;
			case 9:
				level = 100 - free_percent;
				break;
			case 10:
				level = 100 - internal_free_percent;
				break;
			case 11:
				level = 100 - sd_free_percent;
				break;
		}
		int viewId, i, N;
		if (right_level)
			viewId =R.id.right_level;
		else
			viewId =R.id.left_level;
		
		// Before ECLAIR_MR1 the layout holds all 101 level views, so every one is hidden and only
		// the one for the clamped level is shown; the fill theme is not applied on this path.
		if (!ccc71_sdk.isMinSDKVersion(Build.VERSION_CODES.ECLAIR_MR1)) {
			if (right_level) {
				for (i = 0, N = right_levels.length; i < N; i++) {
					rvs.setViewVisibility(right_levels[i], View.GONE);
				}
				if (level <= 0)
					rvs.setViewVisibility(R.id.right_level_00, View.VISIBLE);
				else if (level >= 100)
					rvs.setViewVisibility(R.id.right_level_100, View.VISIBLE);
				else
					rvs.setViewVisibility(right_levels[level], View.VISIBLE);
			}
			else {
				for (i = 0, N = left_levels.length; i < N; i++) {
					rvs.setViewVisibility(left_levels[i], View.GONE);
				}
				if (level <= 0)
					rvs.setViewVisibility(R.id.left_level_00, View.VISIBLE);
				else if (level >= 100)
					rvs.setViewVisibility(R.id.left_level_100, View.VISIBLE);
				else
					rvs.setViewVisibility(left_levels[level], View.VISIBLE);
			}
			return;
		}
		
		// On newer SDKs the scale container is emptied through ccc71_levels and a single level
		// layout is added, clamped to level_00 at or below 0 and to level_100 at or above 100; a
		// level of 42 adds battery_level_layouts[42].
		ccc71_levels.newInstance().removeAllViews(rvs, viewId);
		
		RemoteViews sub_rvs;
		if (level <= 0) {
			sub_rvs = new RemoteViews(ctx.getPackageName(), R.layout.level_00);
			ccc71_levels.newInstance().addView(rvs, viewId, sub_rvs);
		}
		else if (level >= 100) {
			sub_rvs = new RemoteViews(ctx.getPackageName(), R.layout.level_100);
			ccc71_levels.newInstance().addView(rvs, viewId, sub_rvs);
		}
		else {
			sub_rvs = new RemoteViews(ctx.getPackageName(), battery_level_layouts[level]);
			ccc71_levels.newInstance().addView(rvs, viewId, sub_rvs);
		}

		// The fill drawable comes from the widget's theme, which the static initialize has already
		// clamped into this array's range.
		sub_rvs.setImageViewResource(R.id.battery_level_fill, battery_level_colors[theme]);
		return;
	}
	
	protected static void updateValue(RemoteViews rvs, int view_id, int type, boolean show_percent) {
		if (type < 0) { // -1 shows an empty text, anything lower hides the view
			if (type == -1) {
				rvs.setViewVisibility(view_id, View.VISIBLE);
				rvs.setTextViewText(view_id, "");
			}
			else
				rvs.setViewVisibility(view_id, View.GONE);
		}
		else {
			// Text comes from the values cached by the last collection pass; an unlisted type
			// leaves the text empty. Non-percent sizes are cast to int before getMb formats them.
			rvs.setViewVisibility(view_id, View.VISIBLE);
			String text_content = "";
			switch(type) {
				case 0:
					text_content = cpu_info;
					break;
				case 1:
					if (show_percent)
						text_content = ccc71_utils.getPercentageInt(free_percent);
					else
						text_content = ccc71_utils.getMb(memory_details.free);
					break;
				case 2:
					text_content = process_count;
					break;
				case 3:
					if (show_percent)
						text_content = ccc71_utils.getPercentageInt(internal_free_percent);
					else
						text_content = ccc71_utils.getMb((int)internal_sd_details.internal_free);
					break;
				case 4:
					if (show_percent)
						text_content = ccc71_utils.getPercentageInt(sd_free_percent);
					else
						text_content = ccc71_utils.getMb((int)pmw_storage_details.sd_free);
					break;
				case 5:
					text_content = freq_info;
					break;
				case 6:
					// The governor is read on every draw through a fresh controller, so it needs
					// no collection flag.
					pmw_cpu_control pcc = new pmw_cpu_control(null, false);
					text_content = pcc.getGovernor();
					break;
				case 7:
					// The temperature is read live through the shared controller, which
					// updateAllWidgets creates before any widget is drawn.
					text_content = pmw_settings.getTemperatureString(tempUnit, cpu_control.getTemperature());
					break;
				case 8:
					// Used values are derived from free ones: with show_percent and 35% free
					// memory this shows 65%, otherwise total minus free in megabytes.
					if (show_percent)
						text_content = ccc71_utils.getPercentageInt(100 - free_percent);
					else
						text_content = ccc71_utils.getMb(memory_details.total - memory_details.free);
					break;
				case 9:
					if (show_percent)
						text_content = ccc71_utils.getPercentageInt(100 - internal_free_percent);
					else
						text_content = ccc71_utils.getMb((int)(internal_sd_details.internal_total - internal_sd_details.internal_free));
					break;
				case 10:
					if (show_percent)
						text_content = ccc71_utils.getPercentageInt(100 - sd_free_percent);
					else
						text_content = ccc71_utils.getMb((int)(pmw_storage_details.sd_total - pmw_storage_details.sd_free));
					break;
			}

			rvs.setTextViewText(view_id, text_content);
		}
	}
}
