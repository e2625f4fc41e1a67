/*
 * Robolectric tests of the task manager, pmw_monitor, as the toolbox's button opens it. setUp
 * clears the shared statics, the monitor scheduler and pmw_monitor's static process list. It then
 * starts two real sleep processes, installs a user package and a system package for them, and
 * reports their pids to the shadow activity manager, one at background importance and one at
 * foreground. Rows in the process table use the pid as their view id, so row looks a process up by
 * pid. The list fills asynchronously, so await advances the looper's clock until the table shows
 * the expected state. The final test drives pmw_process_comparator directly, without any UI.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.R;
import ccc71.pmw.data.pmw_process_comparator;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.utils.ccc71_utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The process list, usage bars, sort and filters, kill all and the options menu, from
 * the toolbox's task manager button. Two sleeps stand for the running apps com.example.notes (a
 * user app in the background) and com.android.browser (a system app in the foreground).
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_monitor_test {
	Application app;
	/**
	 * Real processes, so the monitor reads real entries for them and kill all has something to
	 * end; tearDown destroys both.
	 */
	Process notes, browser;
	/**
	 * Kept so tearDown can take the open monitor through pause, stop and destroy.
	 */
	ActivityController<ccc71.newpmw.pmw_monitor> controller;

	@Before
	public void setUp() throws Exception {
		pmw_background_test.reset();
		// Called both here and in tearDown, so every test starts and ends with no monitor
		// scheduler registered.
		pmw_monitor_handler.unregisterScheduler();
		// The static list is nulled so that it is rebuilt from this test's processes.
		pmw_background_test.set(pmw_monitor.class, "process_list", null);
		app = RuntimeEnvironment.getApplication();
		// The list reloads its preferences from this test's application.
		pmw_process_list.refreshPreferences(app);
		notes = new ProcessBuilder("sleep", "300").start();
		// The gap gives notes the earlier start, which the start-time sort check relies on.
		Thread.sleep(50);
		browser = new ProcessBuilder("sleep", "300").start();
		install("com.example.notes", "Notes", 0, "/data/app/com.example.notes-1.apk");
		install("com.android.browser", "Browser", ApplicationInfo.FLAG_SYSTEM, "/system/app/Browser.apk");
		// The real pids are reported under the two package names, so each process maps to an
		// installed package and an importance.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				running("com.example.notes", notes, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND),
				running("com.android.browser", browser, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		pmw_monitor_handler.unregisterScheduler();
		notes.destroyForcibly();
		browser.destroyForcibly();
	}

	/** The stand-in's packages as the phone's package manager lists them. */
	static void install(String name, String label, int flags, String apk) {
		// nonLocalizedLabel gives the label without resources; both source dirs share one path,
		// and FLAG_SYSTEM marks the system app.
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = name;
		pi.applicationInfo.flags = flags;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	static ActivityManager.RunningAppProcessInfo running(String name, Process p, int importance) {
		// The pid is narrowed from long to int, and the package list holds only the process name.
		ActivityManager.RunningAppProcessInfo rapi = new ActivityManager.RunningAppProcessInfo(name, (int) p.pid(), new String[] { name });
		rapi.importance = importance;
		return rapi;
	}

	/** Runs the main looper (and its clock) until the condition holds, or 20 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			// idleFor moves the looper clock 250 ms, so delayed refreshes fire as well as
			// immediate ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(20);
		}
		// The final assertion turns a timeout into a test failure.
		assertTrue(condition.call());
	}

	/** The task manager as the toolbox's button opens it. */
	pmw_monitor open() throws Exception {
		Activity toolbox = Robolectric.buildActivity(ccc71.newpmw.pmw_main.class).setup().get();
		// Going through the toolbox uses exactly the intent its button sends.
		toolbox.findViewById(R.id.button_tm).performClick();
		Intent tm = pmw_main_test.next();
		controller = Robolectric.buildActivity(ccc71.newpmw.pmw_monitor.class, tm).setup();
		final pmw_monitor monitor = controller.get();
		// open returns only once the background notes process has a row.
		await(() -> row(monitor, notes) != null);
		return monitor;
	}

	static TableRow row(Activity monitor, Process p) {
		// Null when that process is not listed.
		return (TableRow) ((TableLayout) monitor.findViewById(R.id.process_table)).findViewById((int) p.pid());
	}

	static String text(View row, int column) {
		// Column 1 holds the name; column 2 holds the value for the current sort, such as a time
		// or a size.
		return ((TextView) ((ViewGroup) row).getChildAt(column)).getText().toString();
	}

	/** Opens the sort menu with its button and picks the item at position. */
	static void sort(Button sort, int position) {
		sort.performClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The menu must have exactly seven items, so each position matches the order listed in the
		// test below.
		assertEquals(7, menu.getAdapter().getCount());
		shadowOf(menu).performItemClick(position);
	}

	static ArrayList<Integer> pids(Activity monitor) {
		// Pids in display order, so that index comparisons check the sort.
		ArrayList<Integer> pids = new ArrayList<Integer>();
		TableLayout table = (TableLayout) monitor.findViewById(R.id.process_table);
		for (int i = 0; i < table.getChildCount(); i++)
			pids.add(table.getChildAt(i).getId());
		return pids;
	}

	@Test
	public void list_shows_running_processes_with_values_and_colours() throws Exception {
		pmw_monitor monitor = open();
		TableRow row = row(monitor, notes);
		assertEquals("Notes", text(row, 1));
		// The user app's name colour.
		assertEquals(0xFFAAAAFF, ((TextView) row.getChildAt(1)).getCurrentTextColor());
		assertTrue(text(row, 2).endsWith("s"));
		// the system app is excluded by default, the kernel processes are hidden
		assertNull(row(monitor, browser));
		// No row with id 1, because kernel processes are hidden by default.
		assertNull(((TableLayout) monitor.findViewById(R.id.process_table)).findViewById(1));
		assertEquals(10, pmw_monitor_handler.getRefreshRate());
	}

	@Test
	public void usage_bars_show_the_device_values_and_open_the_tweak_tabs() throws Exception {
		// These two preferences turn on the per-CPU frequency list and the internal-storage bar.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_cpu_freq", true).putBoolean("show_internal", true).commit();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 300 MB available is expected to show as "300MB".
		mi.availMem = 300L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		// The expected sizes below use the same ccc71_utils formatters as the app, so the test
		// doesn't hard-code their format.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 500, 500);
		pmw_monitor monitor = open();

		// cpu0 runs at 1026 MHz (past half its range), cpu2 at its 384 MHz minimum
		ViewGroup freqs = (ViewGroup) monitor.findViewById(R.id.cpu_freqs);
		// Four CPUs are listed.
		assertEquals(4, freqs.getChildCount());
		assertEquals(ccc71_utils.getMhz(1026000), text(freqs.getChildAt(0), 0));
		assertEquals(ccc71_utils.getMhz(384000), text(freqs.getChildAt(2), 1));
		assertTrue((((TextView) monitor.findViewById(R.id.used_cpu_gfx)).getText().toString()
				+ ((TextView) monitor.findViewById(R.id.free_cpu_gfx)).getText()).contains("%"));
		assertEquals("300MB", ((TextView) monitor.findViewById(R.id.free_memory_gfx)).getText().toString());
		assertEquals(ccc71_utils.getAdvancedMb(250 * 4), ((TextView) monitor.findViewById(R.id.free_sd_gfx)).getText().toString());
		assertEquals(ccc71_utils.getMb(500 * 4), ((TextView) monitor.findViewById(R.id.free_internal_gfx)).getText().toString());

		// Each entry pairs a bar's view id with the tweak tab it must open.
		int[][] bars = { { R.id.cpu_freq, 2 }, { R.id.cpu_usage, 2 }, { R.id.memory_usage, 6 }, { R.id.sd_usage, 5 }, { R.id.internal_usage, 6 } };
		for (int[] bar : bars) {
			monitor.findViewById(bar[0]).performClick();
			Intent tab = pmw_main_test.next();
			assertEquals("ccc71.newpmw.pmw_tweaks", tab.getComponent().getClassName());
			assertEquals(bar[1], tab.getIntExtra("ccc71.pmw.tweak_id", -1));
		}
	}

	@Test
	public void sort_menu_and_filters_change_the_list() throws Exception {
		final pmw_monitor monitor = open();
		Button sort = (Button) monitor.findViewById(R.id.button_sort);

		// system on + excluded on: the browser is listed, dimmed
		monitor.findViewById(R.id.button_exclude).performClick();
		assertNull(row(monitor, browser));
		monitor.findViewById(R.id.button_system).performClick();
		assertNotNull(row(monitor, browser));
		// Dimming subtracts 0x60000000 from the alpha, so 0xFFFFD0A0 becomes 0x9FFFD0A0.
		assertEquals(0xFFFFD0A0 - 0x60000000, ((TextView) row(monitor, browser).getChildAt(1)).getCurrentTextColor());

		// the sort menu's items in order: CPU time, total CPU time, consumption, start, memory, name, CPU %
		sort(sort, 5);
		assertEquals("By name", sort.getText().toString());
		// The chosen position is saved as a string under sortby.
		assertEquals("5", pmw_settings.sharedPrefs.getString("sortby", null));
		// By name, Browser comes before Notes.
		assertTrue(pids(monitor).indexOf((int) browser.pid()) < pids(monitor).indexOf((int) notes.pid()));
		sort(sort, 3);
		// By start time, notes comes first because it was started 50 ms earlier.
		assertTrue(pids(monitor).indexOf((int) notes.pid()) < pids(monitor).indexOf((int) browser.pid()));
		sort(sort, 4);
		// The memory sort switches column 2 to a size in MB.
		assertTrue(text(row(monitor, notes), 2).matches("[0-9.,]+MB"));

		// kernel on lists /proc's other processes (pid 1 is the stand-in's first process)
		monitor.findViewById(R.id.button_kernel).performClick();
		// The kernel rows arrive on a later refresh, hence the await.
		await(() -> ((TableLayout) monitor.findViewById(R.id.process_table)).findViewById(1) != null);
		// The kernel colour is dimmed the same way, to 0x9FFFA0A0.
		assertEquals(0xFFFFA0A0 - 0x60000000, ((TextView) ((TableRow) monitor.findViewById(R.id.process_table).findViewById(1)).getChildAt(1)).getCurrentTextColor());
		monitor.findViewById(R.id.button_kernel).performClick();
		assertNull(((TableLayout) monitor.findViewById(R.id.process_table)).findViewById(1));
		monitor.findViewById(R.id.button_exclude).performClick();
		assertNull(row(monitor, browser));
	}

	@Test
	public void a_second_task_manager_closing_leaves_the_first_one_sorting() throws Exception {
		final pmw_monitor monitor = open();
		controller.pause();
		// The second monitor gets a copy of the first one's intent and goes through its whole
		// lifecycle while the first is paused.
		Intent tm = new Intent(monitor.getIntent());
		Robolectric.buildActivity(ccc71.newpmw.pmw_monitor.class, tm).setup().pause().stop().destroy();
		controller.resume();
		sort((Button) monitor.findViewById(R.id.button_sort), 5);
		// After the first monitor resumes and sorts, its list must fill again, so destroying the
		// second one did not stop it.
		await(() -> row(monitor, notes) != null);
	}

	@Test
	public void kill_all_ends_the_background_app_and_spares_the_foreground_one() throws Exception {
		final pmw_monitor monitor = open();
		// the browser is no longer excluded (as its details screen's include button does)
		pmw_process_list list = pmw_monitor.getProcessList(monitor);
		// Taking the browser off the excluded list lets kill all consider it, so its survival
		// shows that foreground apps are spared.
		list.removeExcluded(list.findProcess((int) browser.pid()));
		monitor.findViewById(R.id.button_kill).performClick();
		assertTrue(notes.waitFor(20, TimeUnit.SECONDS));
		// 137 is 128 plus 9, the exit status of a process ended by SIGKILL.
		assertEquals(137, notes.exitValue());
		assertTrue(browser.isAlive());
		// The toast reports that exactly one process was killed.
		assertEquals(app.getString(R.string.text_kill_one), ShadowToast.getTextOfLatestToast());
		// The killed process's row disappears on a later refresh.
		await(() -> row(monitor, notes) == null);
	}

	@Test
	public void options_menu_opens_settings_and_toolbox_and_shortcut_is_answered() throws Exception {
		pmw_monitor monitor = open();
		shadowOf(monitor).clickMenuItem(R.id.menu_settings);
		assertEquals(pmw_settings.class.getName(), pmw_main_test.next().getComponent().getClassName());
		shadowOf(monitor).clickMenuItem(R.id.menu_toolbox);
		Intent toolbox = pmw_main_test.next();
		assertEquals(pmw_main_popup.class.getName(), toolbox.getComponent().getClassName());
		// The extra marks the toolbox as opened as a popup from here.
		assertTrue(toolbox.getBooleanExtra("ccc71.pmw.popup", false));

		// the launcher finds both screens' shortcuts and each answers with its own
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		for (Class<? extends Activity> screen : Arrays.asList(ccc71.newpmw.pmw_monitor.class, ccc71.newpmw.pmw_process.class)) {
			assertTrue(found.stream().anyMatch(ri -> ri.activityInfo.name.equals(screen.getName())));
			Activity shortcut = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
			// A shortcut request returns a result at once: RESULT_OK and an intent that launches
			// the same screen.
			assertTrue(shortcut.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
			Intent result = shadowOf(shortcut).getResultIntent();
			assertEquals(screen.getName(), ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		}
		// The task manager's shortcut is named with activity_task_manager.
		assertEquals(app.getString(R.string.activity_task_manager), shadowOf(Robolectric.buildActivity(ccc71.newpmw.pmw_monitor.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get()).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void comparator_orders_by_each_sort_key() {
		pmw_process_comparator<pmw_process_details> c = new pmw_process_comparator<pmw_process_details>();
		// a and b differ on every key: pid 10 vs 20, new time 300 vs 100, total 5000 vs 9000,
		// start 900 vs 50, memory 2048 vs 4096.
		pmw_process_details a = details(10, "A", 300, 5000, 900, 2048);
		pmw_process_details b = details(20, "B", 100, 9000, 50, 4096);
		c.sortBy = pmw_process_comparator.SortNone;
		// With no sort the higher pid comes first, so a follows b.
		assertTrue(c.compare(a, b) > 0);
		c.sortBy = pmw_process_comparator.SortUsage;
		// Larger values come first for usage, total usage and memory; the earlier start comes
		// first, and names sort ascending.
		assertTrue(c.compare(a, b) < 0);
		c.sortBy = pmw_process_comparator.SortTotalUsage;
		assertTrue(c.compare(a, b) > 0);
		c.sortBy = pmw_process_comparator.SortStartTime;
		assertTrue(c.compare(a, b) > 0);
		c.sortBy = pmw_process_comparator.SortMemory;
		assertTrue(c.compare(a, b) > 0);
		c.sortBy = pmw_process_comparator.SortName;
		assertTrue(c.compare(a, b) < 0);
		// 5000 ms of CPU over 100 ms running beats 9000 ms over 950 ms
		c.sortBy = pmw_process_comparator.SortTotalConsumption;
		c.up_time = 1000;
		// With up_time 1000, a has run 100 ms (5000/100 = 50) and b 950 ms (9000/950 ≈ 9.5), so a
		// comes first.
		assertTrue(c.compare(a, b) < 0);
		// A null process sorts after a real one.
		assertTrue(c.compare(a, null) < 0);
	}

	/**
	 * Builds a process record with the fields the comparator reads, using the name as both plain
	 * and friendly name.
	 */
	static pmw_process_details details(int pid, String name, long new_time, long total_time, long start_time, int memory) {
		pmw_process_details d = new pmw_process_details();
		d.int_pid = pid;
		d.name = d.friendly_name = name;
		d.new_time = new_time;
		d.total_time = total_time;
		d.start_time = start_time;
		d.memory_total = memory;
		return d;
	}
}
