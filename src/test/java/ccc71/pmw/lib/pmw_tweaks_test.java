/*
 * Robolectric tests for the tweaks tab host and each of its tab activities, run against the sysfs
 * and procfs files the tabs read and write. The static helpers form a shared toolkit: open builds
 * a tab as the host would, toolbox readies the helper binaries, and read and write work on the
 * device files. Background writes are checked through waitFor, which polls a condition while it
 * advances the main looper. The files are not reset between tests, so tests that change one
 * restore it in a finally block and compare against values read at their start.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.R;
import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.utils.ccc71_utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The tweaks tab host and its tabs, inside the device stand-in (stubs/device). The
 * stand-in's files are shared by the tests of one run, so tests read the values they start from.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_tweaks_test {
	/**
	 * Prefix to which a core index and a path are appended, e.g. CPU +
	 * "0/cpufreq/scaling_governor" gives /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor.
	 */
	static final String CPU = "/sys/devices/system/cpu/cpu";

	/** pmw_settings keeps the preferences of the first application it saw. */
	@Before
	public void fresh_preferences() {
		// Runs before every test, because Robolectric gives each test a new application and the
		// cached field would still point at the preferences of an earlier one.
		pmw_settings.sharedPrefs = null;
	}

	/**
	 * Explicit intent for the tab host, with the tab index in the tweak_id extra; the index
	 * follows the tab order listed in each_tweak_id_selects_its_tab.
	 */
	static Intent tweak(int id) {
		return new Intent().setClassName("ccc71.newpmw", "ccc71.newpmw.pmw_tweaks").putExtra("ccc71.pmw.tweak_id", id);
	}

	/**
	 * Robolectric's TabHost does not start the activity of a tab, so a tab is started with the
	 * intent pmw_tweaks puts in it.
	 */
	static <T extends Activity> ActivityController<T> open(Class<T> tab) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), tab).putExtra("ccc71.pmw.contained", true);
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// already showing; callers later pause the controller to make a tab store its settings.
		return Robolectric.buildActivity(tab, intent).setup();
	}

	/**
	 * The app starts at the toolbox, whose init copies out the helper binaries (cp, du) that the
	 * tabs run.
	 */
	static void toolbox() {
		Robolectric.buildActivity(ccc71.newpmw.pmw_main.class).setup();
		String dir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
		// Blocks until both binaries are present and executable, failing after waitFor's 20 second
		// limit.
		waitFor("helpers", () -> new File(dir, "cp").canExecute() && new File(dir, "du").canExecute());
	}

	static void waitFor(String what, BooleanSupplier done) {
		// The deadline is measured in real time, not looper time, because the work being waited on
		// runs on background threads.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Moving the main looper's clock 100 ms ahead runs delayed UI work posted by the tabs,
			// and the real 50 ms sleep gives background threads time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
		// One last idle runs whatever the final background step posted, so views are up to date
		// once waitFor returns, even when the condition held on the first check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String read(String path) {
		try {
			// Trimming drops the trailing newline that kernel files and write add; a missing or
			// unreadable file gives null, which the polls read as not written yet.
			return new String(Files.readAllBytes(Paths.get(path))).trim();
		} catch (Exception e) {
			return null;
		}
	}

	static void write(String path, String value) throws Exception {
		// Replaces the whole file and ends it with a newline, the way kernel attribute files read
		// back.
		Files.write(Paths.get(path), (value + "\n").getBytes());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void setPref(int key, String value) {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the value is stored before the tab is paused and reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
	}

	@Test
	public void each_tweak_id_selects_its_tab() {
		// A tab's position in this array is its tweak id, from 0 to 7.
		Class<?>[] tabs = { pmw_info.class, pmw_sysctl.class, pmw_cpu.class, pmw_frequencies.class,
				pmw_voltage_table.class, pmw_sd.class, pmw_memory.class, pmw_memory_tweak.class };
		for (int id = 0; id < tabs.length; id++) {
			ActivityController<ccc71.newpmw.pmw_tweaks> c = Robolectric.buildActivity(ccc71.newpmw.pmw_tweaks.class, tweak(id)).create();
			TabActivity host = c.get();
			// Robolectric's TabActivity hands out a TabHost of its own that adds each indicator to
			// itself; the framework puts them in the layout's TabWidget, where the host's delayed
			// scroll to the current tab looks for them.
			TabHost tabHost = host.getTabHost();
			// Always takes child 0, because each removal shifts the remaining indicators down.
			while (tabHost.getChildCount() > 0) {
				View indicator = tabHost.getChildAt(0);
				tabHost.removeViewAt(0);
				host.getTabWidget().addView(indicator);
			}
			// The remaining lifecycle is driven by hand because the indicators had to be moved
			// between create and start.
			c.start().postCreate(null).resume().visible();
			assertEquals(tabs.length, host.getTabWidget().getTabCount());
			assertEquals(id, host.getTabHost().getCurrentTab());
			// The current tab's spec carries the intent of the tab activity; its component names
			// the class the id should select.
			Intent content = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(tabs[id].getName(), content.getComponent().getClassName());
		}
		// Lets the host's delayed scroll to the current tab run before the test ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void info_tab_shows_cpu_and_kernel() throws Exception {
		Activity info = open(pmw_info.class).get();
		String cpuinfo = Files.readAllLines(Paths.get("/proc/cpuinfo")).get(0);
		// The name shown is the first line of /proc/cpuinfo with its "Processor\t: " prefix
		// removed.
		assertEquals(cpuinfo.replaceFirst("Processor\t: ", ""), text(info, R.id.cpu_name));
		// Only the start is compared, since the details text carries more after the kernel
		// version.
		assertTrue(text(info, R.id.system_details).startsWith(read("/proc/version")));
	}

	@Test
	public void cpu_tab_shows_the_devices_load_frequencies_and_temperature() {
		Activity cpu = open(pmw_cpu.class).get();
		// Runs the updates the tab posted while starting, before its views are read.
		shadowOf(Looper.getMainLooper()).idle();
		// One child per core; the other CPU tests likewise loop over four cores.
		assertEquals(4, ((ViewGroup) cpu.findViewById(R.id.cpu_freqs)).getChildCount());
		assertTrue(text(cpu, R.id.cpu_temp).startsWith("41"));
		assertEquals(read(CPU + "0/cpufreq/scaling_governor"), ((Spinner) cpu.findViewById(R.id.cpu_governor)).getSelectedItem());
		// The label is the scaling_max_freq value of core 0, formatted by getMhz.
		assertEquals(ccc71_utils.getMhz(Integer.parseInt(read(CPU + "0/cpufreq/scaling_max_freq"))), text(cpu, R.id.text_cpu_max_freq));
		assertEquals(View.VISIBLE, cpu.findViewById(R.id.cpu_timing).getVisibility());
		assertFalse(text(cpu, R.id.up_time).isEmpty());
	}

	@Test
	public void setting_governor_and_max_frequency_changes_cpufreq() throws Exception {
		Activity cpu = open(pmw_cpu.class).get();
		Spinner governors = (Spinner) cpu.findViewById(R.id.cpu_governor);
		int ondemand = 0;
		// Linear search for the governor's position; it relies on ondemand being among the
		// choices.
		while (!"ondemand".equals(governors.getItemAtPosition(ondemand)))
			ondemand++;
		governors.setSelection(ondemand);
		// The governor must show up in the scaling_governor file of all four cores, not only core
		// 0.
		waitFor("governor", () -> {
			for (int n = 0; n < 4; n++)
				if (!"ondemand".equals(read(CPU + n + "/cpufreq/scaling_governor")))
					return false;
			return true;
		});
		int max = Integer.parseInt(read(CPU + "0/cpufreq/scaling_max_freq"));
		// The step just below the current maximum, as pmw_cpu_control computes it; e.g. 1512000
		// gives 1458000 (see the ascending-table test).
		int lower = new pmw_cpu_control().getPreviousFrequency(max);
		// The minus button lowers the maximum by one step, which the tab writes to every core.
		cpu.findViewById(R.id.cpu_max_freq_minus).performClick();
		waitFor("max frequency", () -> {
			for (int n = 0; n < 4; n++)
				if (!String.valueOf(lower).equals(read(CPU + n + "/cpufreq/scaling_max_freq")))
					return false;
			return true;
		});
		// The label is polled separately, since it can change after the files are written.
		waitFor("label", () -> text(cpu, R.id.text_cpu_max_freq).equals(ccc71_utils.getMhz(lower)));
	}

	@Test
	public void time_in_state_shows_the_table_and_resets() throws Exception {
		String stats = CPU + "0/cpufreq/stats/time_in_state";
		// The first line is "frequency count"; the count is in 10 ms units, so a count of 500
		// shows as getDurationMs(5000).
		String[] first = Files.readAllLines(Paths.get(stats)).get(0).split(" ");
		Activity times = open(pmw_frequencies.class).get();
		TableLayout table = (TableLayout) times.findViewById(R.id.time_table);
		// header, separator, offline row and bar, then a row and a bar per frequency
		waitFor("table", () -> table.getChildCount() == 4 + 2 * 12);
		// Child 4 is the row of the first frequency the file lists, after the header, separator
		// and offline row with its bar.
		TableRow row = (TableRow) table.getChildAt(4);
		assertEquals(ccc71_utils.getMhz(Integer.parseInt(first[0])), ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals(ccc71_utils.getDurationMs(Long.parseLong(first[1]) * 10), ((TextView) row.getChildAt(1)).getText().toString());

		times.findViewById(R.id.button_reset).performClick();
		// After a reset the table shows time counted from that moment, so the first row reads zero
		// right away.
		assertEquals(ccc71_utils.getDurationMs(0), ((TextView) ((TableRow) table.getChildAt(4)).getChildAt(1)).getText().toString());
		// the kernel counts 1 s more at the lowest frequency
		String all = read(stats);
		// Adds 100 units, i.e. 100 * 10 = 1000 ms, to the first frequency only, so after the reset
		// its row should read getDurationMs(1000).
		write(stats, all.replaceFirst(first[0] + " " + first[1], first[0] + " " + (Long.parseLong(first[1]) + 100)));
		waitFor("new time", () -> ((TextView) ((TableRow) table.getChildAt(4)).getChildAt(1)).getText().toString().equals(ccc71_utils.getDurationMs(1000)));

		times.findViewById(R.id.button_restore).performClick();
		// Restore goes back to totals since boot, so the row shows (count + 100) * 10 ms.
		assertEquals(ccc71_utils.getDurationMs((Long.parseLong(first[1]) + 100) * 10), ((TextView) ((TableRow) table.getChildAt(4)).getChildAt(1)).getText().toString());
	}

	@Test
	public void a_column_tap_orders_the_table_by_it() throws Exception {
		String stats = CPU + "1/cpufreq/stats/time_in_state";
		String all = read(stats);
		// read trims the trailing newline, so the text after the last newline is the final line,
		// the highest frequency.
		String[] top = all.substring(all.lastIndexOf('\n') + 1).split(" ");
		// CPU1 spent the most time at its highest frequency, which the kernel lists last
		write(stats, all.replace(top[0] + " " + top[1], top[0] + " 9999999"));
		try {
			Activity times = open(pmw_frequencies.class).get();
			TableLayout table = (TableLayout) times.findViewById(R.id.time_table);
			waitFor("table", () -> table.getChildCount() == 4 + 2 * 12);
			// Column header ids are COL_CPUx plus the core index, so this taps the CPU1 column.
			times.findViewById(pmw_frequencies.COL_CPUx + 1).performClick();
			// Sorting by CPU1 puts the highest frequency in the first data row, child 4.
			waitFor("CPU1 order", () -> ((TextView) ((TableRow) table.getChildAt(4)).getChildAt(0)).getText().toString().equals(ccc71_utils.getMhz(Integer.parseInt(top[0]))));
			assertEquals(ccc71_utils.getDurationMs(99999990), ((TextView) ((TableRow) table.getChildAt(4)).getChildAt(2)).getText().toString());
		} finally {
			// Puts the file back so later tests in the run see the values they started from.
			write(stats, all);
		}
	}

	static int[][] voltages() throws Exception {
		// Each line is split on runs of spaces into integers; the tests treat column 0 as the
		// frequency, column 1 as the stock voltage and column 2 as the voltage in use.
		return Files.readAllLines(Paths.get(CPU + "0/cpufreq/frequency_voltage_table")).stream()
				.map(l -> Arrays.stream(l.trim().split(" +")).mapToInt(Integer::parseInt).toArray()).toArray(int[][]::new);
	}

	@Test
	public void voltage_change_is_written_and_reset() throws Exception {
		int[][] before = voltages();
		Activity volt = open(pmw_voltage_table.class).get();
		// The table has one row per line of the kernel file.
		assertEquals(before.length, ((TableLayout) volt.findViewById(R.id.voltage_table)).getChildCount());
		// Lowers every frequency's voltage by 25 at once.
		volt.findViewById(R.id.button_decrease_voltage).performClick();
		waitFor("lower voltages", () -> {
			try {
				int[][] now = voltages();
				for (int i = 0; i < now.length; i++)
					if (now[i][2] != before[i][2] - 25)
						return false;
				return true;
			} catch (Exception e) { return false; }
		});
		volt.findViewById(R.id.button_reset_voltage).performClick();
		waitFor("stock voltages", () -> {
			try {
				for (int[] row : voltages())
					if (row[2] != row[1])
						return false;
				return true;
			} catch (Exception e) { return false; }
		});
	}

	@Test
	public void a_dragged_voltage_bar_applies_the_voltage_it_shows() throws Exception {
		int[][] before = voltages();
		// The kernel lists the table highest frequency first, so its last line is the lowest
		// frequency.
		int[] lowest = before[before.length - 1];
		Activity volt = open(pmw_voltage_table.class).get();
		SeekBar bar = (SeekBar) lowestRow(volt).getChildAt(1);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Calling the listener directly with fromUser true makes the move look like a user's drag,
		// 25 below the bar's current position.
		drag.onProgressChanged(bar, bar.getProgress() - 25, true);
		drag.onStopTrackingTouch(bar);
		assertLowestLoweredThenReset(volt, lowest);
	}

	@Test
	public void a_voltage_typed_in_its_dialog_is_applied() throws Exception {
		int[][] before = voltages();
		int[] lowest = before[before.length - 1];
		Activity volt = open(pmw_voltage_table.class).get();
		TableRow row = (TableRow) ((TableLayout) volt.findViewById(R.id.voltage_table)).getChildAt(0);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(String.valueOf(lowest[2] - 25));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertLowestLoweredThenReset(volt, lowest);
	}

	/** Waits for the lowest frequency's voltage to be written 25 below what it was, then resets it. */
	static void assertLowestLoweredThenReset(Activity volt, int[] lowest) throws Exception {
		waitFor("voltage", () -> {
			try {
				int[][] now = voltages();
				// Waits only for any change, so the exact value is checked by the assertion below
				// rather than ending in a timeout.
				return now[now.length - 1][2] != lowest[2];
			} catch (Exception e) { return false; }
		});
		int[][] now = voltages();
		assertEquals(lowest[2] - 25, now[now.length - 1][2]);
		volt.findViewById(R.id.button_reset_voltage).performClick();
		waitFor("stock voltages", () -> {
			try {
				// now.length indexes the same last row, since the table's length does not change.
				return voltages()[now.length - 1][2] == lowest[1];
			} catch (Exception e) { return false; }
		});
	}

	@Test
	public void sd_tab_lists_folder_usage() throws Exception {
		File sd = android.os.Environment.getExternalStorageDirectory();
		// the SD card: 1 GB, half of it used
		ShadowStatFs.registerStats(sd, 262144, 131072, 131072);
		File music = new File(sd, "Music");
		music.mkdirs();
		// A 300 KB file; the folder row is expected to show 300 + 4 KB, the 4 coming from the
		// folder itself as the tab reports it.
		Files.write(new File(music, "song.mp3").toPath(), new byte[300 * 1024]);
		Activity tab = open(pmw_sd.class).get();
		TableLayout folders = (TableLayout) tab.findViewById(R.id.table_folder);
		waitFor("folders", () -> {
			for (int i = 0; i < folders.getChildCount(); i++)
				if (folders.getChildAt(i) instanceof TableRow
						&& ((TextView) ((TableRow) folders.getChildAt(i)).getChildAt(0)).getText().toString().equals("Music"))
					return ((TextView) ((TableRow) folders.getChildAt(i)).getChildAt(1)).getText().toString().equals(ccc71_utils.getAdvancedMb(300 + 4));
			// The poll keeps going until a Music row with that size appears.
			return false;
		});
	}

	@Test
	public void the_switch_to_a_card_mounted_inside_the_storage_survives_switching_back() throws Exception {
		File sd = android.os.Environment.getExternalStorageDirectory(), card = new File(sd, "card");
		new File(sd, "Music").mkdirs();
		card.mkdirs();
		ShadowStatFs.registerStats(sd, 262144, 131072, 131072);
		ShadowStatFs.registerStats(card, 262144, 131072, 131072);
		// Runs the host's mount command, so card becomes a separate filesystem inside the storage
		// directory; the finally block unmounts it.
		Runtime.getRuntime().exec(new String[] { "mount", "-t", "tmpfs", "card", card.getPath() }).waitFor();
		try {
			new File(card, "DCIM").mkdirs();
			Activity tab = open(pmw_sd.class).get();
			View button = tab.findViewById(R.id.button_switch_sd);
			// The title names the storage being shown, first the main storage and then, after a
			// click, the card.
			waitFor("storage", () -> text(tab, R.id.text_memory_title).equals(sd.getPath()));
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			waitFor("card", () -> text(tab, R.id.text_memory_title).equals(card.getPath()));
			button.performClick();
			waitFor("storage again", () -> text(tab, R.id.text_memory_title).equals(sd.getPath()));
			// The switch button must still be offered after switching back.
			assertEquals(View.VISIBLE, button.getVisibility());
		} finally {
			Runtime.getRuntime().exec(new String[] { "umount", card.getPath() }).waitFor();
		}
	}

	@Test
	public void sd_tab_sets_read_ahead_and_scheduler() {
		Activity tab = open(pmw_sd.class).get();
		Spinner cache = (Spinner) tab.findViewById(R.id.sd_cache);
		cache.setSelection(3); // 512
		// The read-ahead size is written to both mmc block devices and to the bdi entry for device
		// 179:0.
		waitFor("read-ahead", () -> "512".equals(read("/sys/block/mmcblk0/queue/read_ahead_kb"))
				&& "512".equals(read("/sys/block/mmcblk1/queue/read_ahead_kb"))
				&& "512".equals(read("/sys/devices/virtual/bdi/179:0/read_ahead_kb")));
		Spinner scheduler = (Spinner) tab.findViewById(R.id.sd_scheduler);
		assertEquals("cfq", scheduler.getSelectedItem());
		int deadline = 0;
		while (!"deadline".equals(scheduler.getItemAtPosition(deadline)))
			deadline++;
		scheduler.setSelection(deadline);
		// The scheduler file lists all choices with the active one in brackets.
		waitFor("scheduler", () -> "noop [deadline] cfq".equals(read("/sys/block/mmcblk0/queue/scheduler")));
	}

	@Test
	public void at_boot_choices_write_init_d_scripts() {
		String[] scripts = { "99pmwcpu", "99pmwsdcache", "99pmwioscheduler" };
		for (String script : scripts)
			new File("/system/etc/init.d", script).delete();
		toolbox();
		// With both boot preferences set, pausing each tab is what makes it write its init.d
		// scripts.
		setPref(R.string.PREFSKEY_CPU_BOOT, "2");
		setPref(R.string.PREFSKEY_SD_BOOT, "2");
		open(pmw_cpu.class).pause();
		open(pmw_sd.class).pause();
		waitFor("init.d scripts", () -> {
			for (String script : scripts)
				if (read("/system/etc/init.d/" + script) == null)
					return false;
			return true;
		});
		// the SD tab's scan ends here, or the next SD tab waits on it and lists nothing
		waitFor("SD scan", () -> !ccc71.pmw.data.pmw_storage_details.running);
		String governor = read(CPU + "0/cpufreq/scaling_governor");
		// The CPU script uses the governor in force, read here from core 0, for every core up to
		// core 3.
		assertTrue(read("/system/etc/init.d/99pmwcpu").contains("echo \"" + governor + "\" > " + CPU + "3/cpufreq/scaling_governor"));
		assertTrue(read("/system/etc/init.d/99pmwsdcache").contains("> /sys/block/mmcblk0/queue/read_ahead_kb"));
		assertTrue(read("/system/etc/init.d/99pmwioscheduler").contains("> /sys/block/mmcblk1/queue/scheduler"));
	}

	@Test
	public void memory_tab_splits_ram_and_internal_storage() {
		toolbox();
		ActivityController<pmw_memory> c = open(pmw_memory.class);
		Activity mem = c.get();
		// Both parts are filled in by background work, so each label is polled until it has text.
		waitFor("ram", () -> !text(mem, R.id.memory_k).isEmpty());
		waitFor("internal", () -> !text(mem, R.id.internal_pkg).isEmpty());
		assertEquals(ccc71_utils.getAdvancedMb(200), text(mem, R.id.internal_pkg));
		// Pausing lets the tab stop its work before the test ends.
		c.pause();
	}

	@Test
	public void memory_tweak_preset_writes_minfree() {
		String minfree = "/sys/module/lowmemorykiller/parameters/minfree";
		String[] limits = read(minfree).split(",");
		ActivityController<pmw_memory_tweak> c = open(pmw_memory_tweak.class);
		pmw_memory_tweak tweak = c.get();
		// Bar progress is a limit divided by 256, e.g. 1024 / 256 = 4.
		assertEquals(Integer.parseInt(limits[0]) / 256, ((SeekBar) tweak.findViewById(R.id.memory_0)).getProgress());
		tweak.findViewById(R.id.button_presets).performClick();
		ListView presets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 2 of the presets list is the medium preset.
		assertEquals(tweak.getString(R.string.menu_preset_medium), presets.getAdapter().getItem(2).toString());
		shadowOf(presets).performItemClick(2);
		// Medium puts the sixth bar at 64, which is 64 * 256 = 16384 once written.
		assertEquals(64, ((SeekBar) tweak.findViewById(R.id.memory_5)).getProgress());
		// the processes at the first OOM level: the app itself, at adj 0 in the stand-in
		ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo("ccc71.newpmw",
				(int) ProcessHandle.current().pid(), new String[] { "ccc71.newpmw" });
		shadowOf((ActivityManager) tweak.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(self));
		// Tapping a level's label shows the table of processes at that level.
		tweak.findViewById(R.id.text_memory_0).performClick();
		TableLayout processes = (TableLayout) tweak.findViewById(R.id.process_table_0);
		assertEquals(View.VISIBLE, processes.getVisibility());
		waitFor("processes", () -> processes.getChildCount() > 0);
		assertTrue(processes.getChildAt(0) instanceof TableRow);
		c.pause();
		// Pausing writes the preset; the six values divided by 256 are 4, 8, 16, 32, 48 and 64.
		waitFor("minfree", () -> "1024,2048,4096,8192,12288,16384".equals(read(minfree)));
	}

	@Test
	public void limits_of_a_kernel_with_other_than_six_levels_are_kept_until_a_bar_is_moved() throws Exception {
		String minfree = "/sys/module/lowmemorykiller/parameters/minfree", limits = read(minfree);
		// Only five levels, which makes the stored memory settings invalid as the assertion below
		// checks.
		write(minfree, "1536,2048,4096,5120,6144");
		try {
			ActivityController<pmw_memory_tweak> c = open(pmw_memory_tweak.class);
			c.pause();
			assertFalse(pmw_settings.getBootSettings(c.get()).isMemoryValid());
			c.resume();
			SeekBar bar = (SeekBar) c.get().findViewById(R.id.memory_5);
			bar.setProgress(64);
			// setProgress alone reports fromUser as false, so the listener is also called with
			// true to count as a user move.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 64, true);
			c.pause();
			// Once a bar moves, six values are written: the moved bar's 64 * 256 = 16384 and 0 for
			// the other five levels.
			waitFor("minfree", () -> "0,0,0,0,0,16384".equals(read(minfree)));
		} finally {
			write(minfree, limits);
		}
	}

	/** Drags vm.swappiness's seek bar (steps of 5) to progress, once the list shows. */
	static void dragSwappiness(pmw_sysctl sysctl, int progress) {
		TableLayout list = (TableLayout) sysctl.findViewById(R.id.sysctl_list);
		// More than one child means the list has been built.
		waitFor("list", () -> list.getChildCount() > 1);
		int name = 0;
		// Finds the TextView holding the setting's name; the loop assumes vm.swappiness is listed.
		while (!(list.getChildAt(name) instanceof TextView) || !"vm.swappiness".equals(((TextView) list.getChildAt(name)).getText().toString()))
			name++;
		// name, description, then the row: reset icon, seek bar, value
		SeekBar bar = (SeekBar) ((TableRow) list.getChildAt(name + 2)).getChildAt(1);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// The progress is set between start and stop touch, as a real drag would; e.g. progress 4
		// means a value of 20.
		bar.setProgress(progress);
		drag.onStopTrackingTouch(bar);
	}

	@Test
	public void sysctl_tab_changes_recommends_keeps_at_boot_resets_and_refuses_advanced_mode() {
		String swappiness = read("/proc/sys/vm/swappiness"), pressure = read("/proc/sys/vm/vfs_cache_pressure");
		toolbox();
		ActivityController<pmw_sysctl> c = open(pmw_sysctl.class);
		pmw_sysctl sysctl = c.get();
		// Picks a value different from the current one, 25 if swappiness is already 20 and 20
		// otherwise.
		int target = "20".equals(swappiness) ? 25 : 20;
		dragSwappiness(sysctl, target / 5);
		waitFor("sysctl -w", () -> String.valueOf(target).equals(read("/proc/sys/vm/swappiness")));

		sysctl.findViewById(R.id.button_recommended).performClick();
		// The recommended values put both settings at 10.
		waitFor("recommended", () -> "10".equals(read("/proc/sys/vm/swappiness")) && "10".equals(read("/proc/sys/vm/vfs_cache_pressure")));

		new File("/system/etc/init.d/99pmwsysctl").delete();
		setPref(R.string.PREFSKEY_SYSCTL_BOOT, "2");
		c.pause();
		waitFor("boot script", () -> read("/system/etc/init.d/99pmwsysctl") != null
				&& read("/system/etc/init.d/99pmwsysctl").contains("sysctl -w vm.swappiness=10\n"));
		// The tab is resumed so that its buttons keep working for the rest of the test.
		c.resume();

		sysctl.findViewById(R.id.button_reset).performClick();
		// Reset puts back the values read before the test touched anything.
		waitFor("reset", () -> swappiness.equals(read("/proc/sys/vm/swappiness")) && pressure.equals(read("/proc/sys/vm/vfs_cache_pressure")));

		Button advanced = (Button) sysctl.findViewById(R.id.button_advanced);
		advanced.performClick();
		assertEquals(sysctl.getString(R.string.pro_version_only), ShadowToast.getTextOfLatestToast());
		// Advanced mode is refused with a toast, and the button keeps its label.
		assertEquals(sysctl.getString(R.string.button_advanced), advanced.getText().toString());
	}

	@Test
	public void recommended_values_drop_the_stored_change_of_a_value_put_back_to_its_original() throws Exception {
		String file = "/proc/sys/vm/swappiness", swappiness = read(file), script = "/system/etc/init.d/99pmwsysctl";
		String pressure = read("/proc/sys/vm/vfs_cache_pressure");
		write(file, "10"); // already the recommended value
		try {
			toolbox();
			ActivityController<pmw_sysctl> c = open(pmw_sysctl.class);
			pmw_sysctl sysctl = c.get();
			// Progress 4 is 20, moving swappiness away from its starting 10.
			dragSwappiness(sysctl, 4);
			waitFor("sysctl -w", () -> "20".equals(read(file)));
			sysctl.findViewById(R.id.button_recommended).performClick();
			waitFor("recommended", () -> "10".equals(read(file)) && "10".equals(read("/proc/sys/vm/vfs_cache_pressure")));

			new File(script).delete();
			setPref(R.string.PREFSKEY_SYSCTL_BOOT, "2");
			c.pause();
			waitFor("boot script", () -> read(script) != null && read(script).contains("sysctl -w vm.vfs_cache_pressure=10"));
			// Going back to 10 returns swappiness to its value at the start, so the script holds
			// no line for it, only the cache pressure change.
			assertFalse(read(script).contains("vm.swappiness"));
		} finally {
			write(file, swappiness);
			write("/proc/sys/vm/vfs_cache_pressure", pressure);
		}
	}

	/** The curated list must be in the form pmw_sysctl parses, with names the kernel has. */
	@Test
	public void useful_sysctl_config_entries_parse_and_exist() {
		for (String item : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.useful_sysctl_config)) {
			// Entries have seven fields separated by '|': name, min, max, step, one unchecked
			// field, recommended, and one more.
			String[] f = item.split("\\|");
			assertEquals(item, 7, f.length);
			int min = Integer.parseInt(f[1]), max = Integer.parseInt(f[2]), step = Integer.parseInt(f[3]);
			int recommended = Integer.parseInt(f[5]);
			// The recommended value must lie in range and on the step grid from min, e.g. min 0,
			// step 5, recommended 10 gives (10 - 0) % 5 == 0.
			assertTrue(item, min <= recommended && recommended <= max && (recommended - min) % step == 0);
			// Dots in the name become path separators, e.g. vm.swappiness becomes
			// /proc/sys/vm/swappiness.
			assertTrue(item, new File("/proc/sys/" + f[0].replace('.', '/')).exists());
		}
	}

	/** The voltage table is read ascending, whatever order the kernel lists it in. */
	@Test
	public void voltage_table_and_frequency_steps_are_read_ascending() throws Exception {
		int[][] file = voltages();
		pmw_cpu_control pcc = new pmw_cpu_control(null, true);
		int[][] table = pcc.getCurrentVoltages();
		assertEquals(file.length, table.length);
		for (int i = 0; i < table.length; i++) {
			// The file is read back to front, since the control returns rows lowest frequency
			// first.
			int[] row = file[file.length - 1 - i];
			assertEquals(row[0], table[i][0]);
			// The returned row holds the frequency and the voltage in use, the file's columns 0
			// and 2.
			assertEquals(row[2], table[i][1]);
		}
		int[] steps = pcc.getFrequencies();
		assertEquals(384000, steps[0]);
		// The step after 384000 is 486000.
		assertEquals(486000, pcc.getNextFrequency(384000));
		assertEquals(1458000, pcc.getPreviousFrequency(1512000));
		// 500000 is not a step; the actual frequency returned for it is 486000.
		assertEquals(486000, pcc.getActualFrequency(500000));
	}

	/** The row of the lowest frequency in the screen's table: its seek bar and its minus button. */
	static ViewGroup lowestRow(Activity volt) {
		TableRow row = (TableRow) ((TableLayout) volt.findViewById(R.id.voltage_table)).getChildAt(0);
		return (ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
	}

	/** A kernel that lists its table lowest frequency first gets the values back in that order. */
	@Test
	public void an_ascending_voltage_table_is_written_back_in_its_own_order() throws Exception {
		Path table = Paths.get(CPU + "0/cpufreq/frequency_voltage_table");
		List<String> descending = Files.readAllLines(table), ascending = new ArrayList<>(descending);
		Collections.reverse(ascending);
		// The file is rewritten lowest frequency first.
		Files.write(table, ascending);
		// a fresh process: the table is probed again
		pmw_background_test.set(pmw_cpu_control.class, "cpu_volt_id", -1);
		pmw_background_test.set(pmw_cpu_control.class, "voltageTable", null);
		pmw_background_test.set(pmw_cpu_control.class, "voltageOrderOK", true);
		try {
			int[][] before = voltages();
			Activity volt = open(pmw_voltage_table.class).get();
			lowestRow(volt).getChildAt(0).performClick();
			waitFor("lower voltage", () -> {
				try {
					// With the ascending file, row 0 is the lowest frequency, the one whose minus
					// button was clicked.
					return voltages()[0][2] == before[0][2] - 25;
				} catch (Exception e) { return false; }
			});
			int[][] now = voltages();
			for (int i = 1; i < now.length; i++)
				assertEquals(before[i][2], now[i][2]);
		} finally {
			// Restores the descending file and clears the cached table, so later tests probe it
			// again.
			Files.write(table, descending);
			pmw_background_test.set(pmw_cpu_control.class, "cpu_volt_id", -1);
			pmw_background_test.set(pmw_cpu_control.class, "voltageTable", null);
		}
	}

	/** The boot profile survives its string form, voltage table included. */
	@Test
	public void boot_settings_round_trip() {
		pmw_boot_control_data d = new pmw_boot_control_data();
		d.governor = "ondemand";
		d.min_frequency = 384000;
		d.max_frequency = 1512000;
		d.sd_read_cache_size = 512;
		d.memory_autokill_limits = "1024,2048";
		d.frequency_voltage_table = new int[][] { { 384000, 800, 800 }, { 1512000, 1225, 1250 } };
		d.sd_io_scheduler = "deadline";
		// The copy is built from the first object's string form, and comparing the two string
		// forms checks every field, the voltage table included.
		pmw_boot_control_data e = new pmw_boot_control_data(d.toString());
		assertEquals(d.toString(), e.toString());
		// After parsing, the CPU, SD and I/O parts are all valid.
		assertTrue(e.isCpuValid() && e.isSDValid() && e.isIOValid());
	}
}
