/*
 * Opens pmw_settings in Robolectric through the intents that the toolbox, the CPU tab and a widget
 * send. It checks each header's preference screen, what picking a value writes and what the static
 * getters of pmw_settings read back. The helpers act as the user would: show clicks a header and
 * finds its fragment, choose runs a preference's change listener and stores the value only when
 * the listener accepts it, and click taps a row in a fragment's list. waitFor idles the main
 * looper while background work, such as writing init.d scripts, finishes. setUp resets shared
 * state through pmw_background_test and sets pmw_settings.widget_id to -1, so no widget id carries
 * over from an earlier test.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.newpmw.R;
import ccc71.pmw.pmw_import_ads;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Settings, on the device stand-in: opened from the toolbox's settings button (the
 * options menu's settings item sends the same intent), one header screen after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_settings_test {
	/**
	 * Prefix of the nested fragment classes' binary names, for example this prefix plus PrefsMain;
	 * headers hold such names in their fragment field.
	 */
	static final String LIB = "ccc71.pmw.lib.pmw_settings$";
	Context ctx;

	@Before
	public void setUp() {
		pmw_background_test.reset();
		// Puts the static widget_id back to -1, the id that also means no widget in the intents
		// the tools screens send.
		pmw_background_test.set(pmw_settings.class, "widget_id", -1);
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs every task posted to the main looper so far, including fragment transactions and
	 * results posted back from worker threads.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls cond for up to 20 s, idling the looper between 20 ms sleeps so work posted back from
	 * background threads can run. The last idle and assertion make a timeout fail with the
	 * condition still false.
	 */
	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
		idle();
		assertTrue(cond.getAsBoolean());
	}

	/** The intent the toolbox's settings button sends. */
	static Intent fromToolbox() {
		// Builds a fresh main screen and clicks its settings button; pmw_main_test.next returns
		// the intent the click started.
		Activity toolbox = Robolectric.buildActivity(ccc71.newpmw.pmw_main.class).setup().get();
		toolbox.findViewById(R.id.button_settings).performClick();
		return pmw_main_test.next();
	}

	static ActivityController<pmw_settings> start(Intent intent) {
		ActivityController<pmw_settings> c = Robolectric.buildActivity(pmw_settings.class, intent).setup();
		// Waits on pmw_main_test.waitForInit so tests do not race with work the activity started
		// during setup.
		pmw_main_test.waitForInit();
		return c;
	}

	static pmw_settings open(Intent intent) {
		return start(intent).get();
	}

	/** Clicks the header of fragment and returns the screen it shows. */
	static PreferenceFragment show(pmw_settings s, String fragment) {
		// Every header whose fragment matches is clicked, not only the first; if none matches,
		// nothing is clicked and shown fails.
		for (PreferenceActivity.Header h : s.getHeaders())
			if (fragment.equals(h.fragment))
				s.onHeaderClick(h, 0);
		return shown(s, fragment);
	}

	/** The screen of fragment that s shows. */
	static PreferenceFragment shown(pmw_settings s, String fragment) {
		// Idles first so the fragment transaction the header click committed has run.
		idle();
		for (Fragment f : s.getFragmentManager().getFragments())
			if (f.getClass().getName().equals(fragment))
				return (PreferenceFragment) f;
		// fail throws, so null is never returned.
		fail(fragment);
		return null;
	}

	Preference find(PreferenceScreen ps, int key) {
		return ps.findPreference(ctx.getString(key));
	}

	/** What a list's dialog or a check box does with the value the user picks. */
	static void choose(Preference p, Object value) {
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
		// A listener that returns false vetoes the change, as the platform's dialog would, and the
		// stored value stays. Any preference that is not a list is cast to a check box, so value
		// must then be a Boolean.
		if (l == null || l.onPreferenceChange(p, value)) {
			if (p instanceof ListPreference)
				((ListPreference) p).setValue((String) value);
			else
				((CheckBoxPreference) p).setChecked((Boolean) value);
		}
		idle();
	}

	/** Taps the row of p in the fragment's list. */
	static void click(PreferenceFragment f, Preference p) {
		// Finds the row by identity in the root adapter, whose positions include category rows and
		// so match the list's rows. performItemClick makes the preference screen handle the tap as
		// a user's.
		ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter a = f.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p) {
				lv.performItemClick(null, i, a.getItemId(i));
				idle();
				return;
			}
		fail(p.getKey());
	}

	@Test
	public void settings_open_with_their_headers_and_screens_and_a_value_set_there_is_read() {
		ActivityController<pmw_settings> c = start(fromToolbox());
		pmw_settings s = c.get();
		List<PreferenceActivity.Header> headers = s.getHeaders();
		// 17 headers; the one at index 14 carries the no-widget title, since this intent names no
		// widget.
		assertEquals(17, headers.size());
		assertEquals(R.string.prefs_title_no_widget, headers.get(14).titleRes);
		// Each pair names a header's fragment and one key its screen must hold.
		Object[][] screens = {
			{ "PrefsMain", R.string.PREFSKEY_MAIN_TM }, { "PrefsActiveTweaks", R.string.PREFSKEY_CPU_BOOT },
			{ "PrefsTweaksGovs", R.string.PREFSKEY_GOV_SAMPLING }, { "PrefsTweaksScreenOff", R.string.PREFSKEY_CPU_SLEEP_GOV },
			{ "PrefsAutoKill", R.string.PREFSKEY_AUTOKILL_SCREENOFF }, { "PrefsNotifications", R.string.PREFSKEY_NOTIF_PACKAGE },
			{ "PrefsMonitor", R.string.PREFSKEY_SHOW_BUTTONS }, { "PrefsMonitorUsage", R.string.PREFSKEY_SHOW_CPU },
			{ "PrefsMonitorColors", R.string.PREFSKEY_USER_COLOR }, { "PrefsGeneral", R.string.PREFSKEY_TEMPERATURE },
			{ "PrefsLogcat", R.string.PREFSKEY_LOG_ERROR_COLOR }, { "PrefsRecording", R.string.PREFSKEY_IMPORT_BMW },
			{ "PrefsRecordingItems", R.string.PREFSKEY_RECORD_SCREEN }, { "PrefsMonitorListView", R.string.PREFSKEY_SORTBY },
		};
		PreferenceFragment f = null;
		for (Object[] screen : screens) {
			// After the loop f is the last screen shown, PrefsMonitorListView, which holds the
			// sort key chosen next.
			f = show(s, LIB + screen[0]);
			assertNotNull((String) screen[0], find(f.getPreferenceScreen(), (Integer) screen[1]));
		}
		choose(find(f.getPreferenceScreen(), R.string.PREFSKEY_SORTBY), "4");
		// The string "4" stored by the list is read back as the int 4.
		assertEquals(4, pmw_settings.getSortBy(ctx));
		ListPreference tm = (ListPreference) find(show(s, LIB + "PrefsMonitor").getPreferenceScreen(), R.string.PREFSKEY_TM_FONT_SIZE);
		// With nothing set, the task manager font size shows the entry that follows the general
		// size.
		assertEquals("Same as general", tm.getEntry());
		// turned with a header's screen open, settings come back on that screen
		shown(c.recreate().get(), LIB + "PrefsMonitor");

		// the single screen of devices without headers holds every one of these
		pmw_settings legacy = open(new Intent(ctx, pmw_settings.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
		for (Object[] screen : screens)
			assertNotNull((String) screen[0], find(legacy.getPreferenceScreen(), (Integer) screen[1]));
		assertNotNull(find(legacy.getPreferenceScreen(), R.string.PREFSKEY_HELP));
		assertNull(find(legacy.getPreferenceScreen(), R.string.PREFSKEY_DISABLE_OCDEAMON)); // no OC daemon here
	}

	@Test
	public void boot_settings_from_the_cpu_tab_show_active_tweaks_where_2_writes_an_init_d_script_and_0_removes_it() {
		// the CPU tab's boot settings button opens the tweaks screen as a panel of its own
		pmw_tweaks_test.open(pmw_cpu.class).get().findViewById(R.id.button_boot_settings).performClick();
		// The activity built from the CPU tab's intent finishes at once and starts another
		// settings intent, which is opened next and shows PrefsActiveTweaks.
		pmw_settings boot = open(pmw_main_test.next());
		assertTrue(boot.isFinishing());
		PreferenceScreen tweaks = shown(open(pmw_main_test.next()), LIB + "PrefsActiveTweaks").getPreferenceScreen();
		// The CPU and sysctl boot settings each have their own script under /system/etc/init.d.
		Object[][] settings = { { R.string.PREFSKEY_CPU_BOOT, "/system/etc/init.d/99pmwcpu" },
			{ R.string.PREFSKEY_SYSCTL_BOOT, "/system/etc/init.d/99pmwsysctl" } };
		for (Object[] setting : settings) {
			Preference p = find(tweaks, (Integer) setting[0]);
			File script = new File((String) setting[1]);
			// Value 2 writes the script and the summary reads On (boot script); value 0 deletes
			// it. Both happen off the main thread, hence waitFor.
			choose(p, "2");
			waitFor(() -> script.exists());
			assertEquals("On (boot script)", p.getSummary());
			choose(p, "0");
			waitFor(() -> !script.exists());
		}
		// The last choice stored 0 for the CPU boot setting.
		assertEquals(0, pmw_settings.getCpuBoot(ctx));
	}

	@Test
	public void oc_daemon_toggles_and_the_screen_off_profile_is_stored() throws Exception {
		// Creating /system/etc/virtuous_oc and the binary in /system/xbin makes the daemon
		// preference appear; the first test shows it absent without them.
		File daemon = new File("/system/etc/virtuous_oc"), bin = new File("/system/xbin/virtuous_oc");
		File disabled = new File("/system/xbin/virtuous_oc_disabled");
		daemon.mkdirs();
		bin.createNewFile();
		try {
			pmw_settings s = open(fromToolbox());
			Preference oc = find(show(s, LIB + "PrefsActiveTweaks").getPreferenceScreen(), R.string.PREFSKEY_DISABLE_OCDEAMON);
			// Checking renames the binary to virtuous_oc_disabled; unchecking renames it back.
			choose(oc, true);
			waitFor(() -> disabled.exists() && !bin.exists());
			choose(oc, false);
			waitFor(() -> bin.exists() && !disabled.exists());
		} finally {
			bin.delete();
			daemon.delete();
		}
		String cpu0 = "/sys/devices/system/cpu/cpu0/cpufreq/";
		// Reads cpu0's governor and max frequency from sysfs before the screen-off values change,
		// so the getters can be compared with them afterwards.
		String gov = pmw_background_test.read(cpu0 + "scaling_governor"), max = pmw_background_test.read(cpu0 + "scaling_max_freq");
		PreferenceScreen off = show(open(fromToolbox()), LIB + "PrefsTweaksScreenOff").getPreferenceScreen();
		ListPreference freq = (ListPreference) find(off, R.string.PREFSKEY_CPU_MIN_FREQ);
		// The minimum frequency list offers 13 values.
		assertEquals(13, freq.getEntryValues().length);
		choose(freq, "384000");
		choose(find(off, R.string.PREFSKEY_CPU_SLEEP_GOV), "powersave");
		// Only the screen-off minimum and governor were chosen; getCpuMax and getCpuGov still
		// return what cpu0 reports.
		assertEquals(384000, pmw_settings.getCpuNoCall(ctx));
		assertEquals(Integer.parseInt(max), pmw_settings.getCpuMax(ctx));
		assertEquals("powersave", pmw_settings.getCpuSleepGov(ctx));
		assertEquals(gov, pmw_settings.getCpuGov(ctx));
	}

	@Test
	public void the_colour_dialog_returns_the_colour_picked_on_the_wheel() {
		PreferenceFragment colors = show(open(fromToolbox()), LIB + "PrefsMonitorColors");
		click(colors, find(colors.getPreferenceScreen(), R.string.PREFSKEY_USER_COLOR));
		Dialog d = ShadowDialog.getLatestDialog();
		View wheel = d.findViewById(R.id.color_wheel);
		touch(wheel, MotionEvent.ACTION_DOWN, 184, 100); // on the ring, at red
		touch(wheel, MotionEvent.ACTION_UP, 184, 100);
		touch(wheel, MotionEvent.ACTION_DOWN, 100, 100); // the centre confirms
		touch(wheel, MotionEvent.ACTION_UP, 100, 100);
		assertFalse(d.isShowing());
		// The colour stored is opaque red.
		assertEquals(0xFFFF0000, pmw_settings.getUserColor(ctx));
	}

	/**
	 * Gives the event the same down and event time, now, so it looks like a fresh touch with no
	 * delay.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void a_widgets_settings_are_kept_for_that_widget_and_closing_redraws_the_widgets() {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(ctx, pmw_widget.class);
		info.initialLayout = R.layout.pmw_widget;
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		// Two placed widgets share one provider; widget 7 gets its own values and widget 8 keeps
		// the defaults.
		shadowOf(awm).addBoundWidget(7, info);
		shadowOf(awm).addBoundWidget(8, info);
		// placed: the system sends the provider its first update
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7, 8 }));
		idle();
		// the intent of the widget's "settings" click action
		Intent i = new Intent(ctx, pmw_settings.class).putExtra("ccc71.pmw.current_widget_id", 7);
		ActivityController<pmw_settings> c = start(i);
		PreferenceScreen w = show(c.get(), LIB + "PrefsWidget").getPreferenceScreen();
		choose(find(w, R.string.PREFSKEY_WIDGET_TOP), "5");
		choose(find(w, R.string.PREFSKEY_WIDGET_BG), "2");
		choose(find(w, R.string.PREFSKEY_WIDGET_PERCENT), true);
		// Values are stored per widget id: widget 8 still reads the default top of 2.
		assertEquals(5, pmw_settings.getWidgetTop(ctx, 7));
		assertEquals(2, pmw_settings.getWidgetBg(ctx, 7));
		assertTrue(pmw_settings.getWidgetShowPercent(ctx, 7));
		assertEquals(2, pmw_settings.getWidgetTop(ctx, 8));
		choose(find(show(c.get(), LIB + "PrefsActiveTweaks").getPreferenceScreen(), R.string.PREFSKEY_CPU_BOOT), "1");
		// closing settings redraws both widgets and, with a boot setting on, enables the boot receiver
		c.pause().stop().destroy();
		// Widget 7 shows a percentage because its percent option is on; widget 8 shows megabytes.
		assertTrue(text(awm, 7, R.id.process_memory).endsWith("%"));
		assertTrue(text(awm, 8, R.id.process_memory).endsWith("MB"));
		ComponentName booter = new ComponentName(ctx, pmw_booter.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(booter));
		// the single screen (no headers) shows that widget's values too
		pmw_settings legacy = open(new Intent(i).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
		assertEquals("5", ((ListPreference) find(legacy.getPreferenceScreen(), R.string.PREFSKEY_WIDGET_TOP)).getValue());
	}

	@Test
	public void the_single_screen_opens_for_a_widget_no_longer_placed() {
		// the settings click action of widget 9, which has since been removed from the home screen
		Intent i = new Intent(ctx, pmw_settings.class).putExtra("ccc71.pmw.current_widget_id", 9);
		pmw_settings legacy = open(i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
		// Widget 9 is not bound in the AppWidgetManager, so the single screen leaves out the
		// widget preferences but still shows the rest.
		assertNull(find(legacy.getPreferenceScreen(), R.string.PREFSKEY_WIDGET_TOP));
		assertNotNull(find(legacy.getPreferenceScreen(), R.string.PREFSKEY_CPU_BOOT));
	}

	/**
	 * Reads a view's text from the layout Robolectric built for widget id's RemoteViews.
	 */
	static String text(AppWidgetManager awm, int id, int view) {
		return ((TextView) shadowOf(awm).getViewFor(id).findViewById(view)).getText().toString();
	}

	@Test
	public void help_opens_the_help_page_and_support_prepares_the_mail() {
		pmw_settings s = open(fromToolbox());
		List<PreferenceActivity.Header> headers = s.getHeaders();
		// Header 15 is help: clicking it starts an ACTION_VIEW intent.
		s.onHeaderClick(headers.get(15), 15);
		assertEquals(Intent.ACTION_VIEW, pmw_main_test.next().getAction());
		// Header 16 is support: it finishes settings and starts its intent later from background
		// work, hence the polling below.
		s.onHeaderClick(headers.get(16), 16);
		idle();
		assertTrue(s.isFinishing());
		List<Intent> started = new ArrayList<Intent>();
		// pmw_main_test.next returns null until an intent has been started, so the loop keeps only
		// a non-null one and stops once it has it.
		waitFor(() -> { Intent n = pmw_main_test.next(); if (n != null) started.add(n); return !started.isEmpty(); });
		// The intent started carries the mail as its EXTRA_INTENT extra.
		Intent mail = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Support Request - " + Build.MODEL, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Four files are attached; the first must not be empty.
		assertEquals(4, files.size());
		assertTrue(new File(files.get(0).getPath()).length() > 0);
	}

	@Test
	public void the_lite_import_preference_opens_pmw_import_ads_which_leads_to_the_pro_version() {
		PreferenceFragment rec = show(open(fromToolbox()), LIB + "PrefsRecording");
		CheckBoxPreference imp = (CheckBoxPreference) find(rec.getPreferenceScreen(), R.string.PREFSKEY_IMPORT_BMW);
		assertFalse(imp.isChecked());
		// In this build the check box refuses the change: it stays unchecked, the setting stays
		// false, and pmw_import_ads opens instead.
		click(rec, imp);
		assertFalse(imp.isChecked());
		assertFalse(pmw_settings.getImportBMW(ctx));
		Intent ads = pmw_main_test.next();
		assertEquals("ccc71.pmw.pmw_import_ads", ads.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(pmw_import_ads.class, ads).setup().get();
		// The ad's click opens the store page of the pro package and closes the ad screen.
		a.findViewById(R.id.bmw_pmw_ad).performClick();
		assertEquals("market://details?id=ccc71.pmw.pro", pmw_main_test.next().getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void old_boolean_boot_options_are_migrated_on_first_read() {
		// Stores the boot options in their old boolean form, along with the old bootScript key.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("bootScript", true)
			.putBoolean(ctx.getString(R.string.PREFSKEY_CPU_ALL_ONLINE), true).putBoolean(ctx.getString(R.string.PREFSKEY_CPU_BOOT), false)
			.putBoolean(ctx.getString(R.string.PREFSKEY_SD_BOOT), true).commit();
		// true migrates to 2 and false to 0; getMemoryBoot, with no key stored for it, reads 0.
		assertEquals(2, pmw_settings.getCpuAll(ctx));
		assertEquals(0, pmw_settings.getCpuBoot(ctx));
		assertEquals(2, pmw_settings.getSDBoot(ctx));
		assertEquals(0, pmw_settings.getMemoryBoot(ctx));
		// The migrated value is written back as the string "2", so later reads find the new form.
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.PREFSKEY_SD_BOOT), null));
	}

	@Test
	public void list_values_map_to_what_the_getters_return() {
		String[] sizes = ctx.getResources().getStringArray(R.array.settings_font_size_values);
		// The expected size in sp for each entry of settings_font_size_values, in the same order
		// and number.
		float[] sp = { 12, 14, 16, 18, 20, 25, 30 };
		for (int i = 0; i < sizes.length; i++) {
			prefs(R.string.PREFSKEY_FONT_SIZE, sizes[i]);
			assertEquals(sp[i], pmw_settings.getTMFontSize(ctx), 0); // "-1" by default: follows the general size
			// The usage font size is capped at 20, so the entries for 25 and 30 read back as 20.
			assertEquals(Math.min(sp[i], 20), pmw_settings.getUsageFontSize(ctx), 0);
		}
		prefs(R.string.PREFSKEY_HIDE_LEVEL, ctx.getResources().getStringArray(R.array.settings_widget_hide_level_values)[9]);
		// Entry 9 of the hide levels reads as 20.
		assertEquals(20f, pmw_settings.getRecordingHideLevel(ctx), 0);
		prefs(R.string.PREFSKEY_TEMPERATURE, ctx.getResources().getStringArray(R.array.settings_temperature_values)[1]);
		// Entry 1 of the temperature values selects Fahrenheit, with one decimal and a degree
		// sign.
		assertEquals("97.8\u00baF", pmw_settings.getTemperatureString(ctx, 36.66f));
		// a widget never set falls back to its old boolean label flag
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.PREFSKEY_WIDGET_LABEL_OLD) + 3, true).commit();
		// Widget 3, with the old flag set to true, reads 0; widget 4, with nothing stored, reads
		// 1.
		assertEquals(0, pmw_settings.getWidgetShowLabel(ctx, 3));
		assertEquals(1, pmw_settings.getWidgetShowLabel(ctx, 4));
	}

	/**
	 * Stores value as a string under the resource's key, as a list preference does.
	 */
	void prefs(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(key), value).commit();
	}
}
