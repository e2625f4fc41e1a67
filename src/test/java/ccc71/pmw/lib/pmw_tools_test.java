/*
 * Exercises the tools screens as activities and services built by Robolectric: logcat, terminal,
 * recorder, analyzer, icon packages and launcher shortcuts. Some tests run real processes. Before
 * each test, locations points the record and log location preferences at fresh temporary folders
 * and resets pmw_settings.sharedPrefs. Screens are opened with the intent that screen() builds,
 * and background work is awaited with waitFor, which idles the main looper between polls. Menus
 * are driven through pick, choose and hold, which find an item by id rather than position.
 * Services the screens start are taken from Robolectric's queue with next and then created and
 * started by hand. tick drives recorder snapshots by firing its alarm.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.R;
import ccc71.utils.ccc71_multi_graph_view;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tools screens, inside the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_tools_test {
	/**
	 * The folder and everything under it is deleted after each test, so each test sees an empty
	 * records and logs folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File records, logs;

	@Before
	public void locations() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Resets a static that would otherwise carry preferences over from the previous test's
		// application.
		pmw_settings.sharedPrefs = null;
		records = tmp.newFolder("records");
		logs = tmp.newFolder("logs");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(app.getString(R.string.PREFSKEY_RECORD_LOCATION), records.getPath())
			.putString(app.getString(R.string.PREFSKEY_LOG_LOCATION), logs.getPath()).commit();
	}

	/** The intent pmw_main's buttons send. */
	private Intent screen(String name) {
		Intent intent = new Intent();
		// The class is the package name plus the screen name, for example
		// ccc71.newpmw.pmw_analyzer when the package is ccc71.newpmw.
		intent.setClassName(app.getPackageName(), app.getPackageName() + "." + name);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// -1 means the screen was not opened for a widget.
		intent.putExtra("ccc71.pmw.current_widget_id", -1);
		return intent;
	}

	/** The next service intent of that class in a queue of Robolectric's (other services may come first). */
	private static Intent next(Supplier<Intent> queue, Class<?> cls) {
		// Drains the queue and drops intents for other classes; an empty queue ends in an
		// AssertionError, so a missing start fails loudly.
		for (Intent i = queue.get(); i != null; i = queue.get())
			if (cls.getName().equals(i.getComponent().getClassName()))
				return i;
		throw new AssertionError("no intent for " + cls.getName());
	}

	/**
	 * Idles the main looper before every check, so results posted from worker threads are applied;
	 * fails after 15 s.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Visible text rows (even children) of a logcat table. */
	private static int shown(LinearLayout table) {
		int n = 0;
		for (int i = 0; i < table.getChildCount(); i += 2)
			if (table.getChildAt(i).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	/** Opens the context menu of a button as its click does and picks the item with that id. */
	private static void pick(View button, int id) {
		// The click opens the button's menu as a dialog, which choose then searches.
		button.performClick();
		choose(id);
	}

	/** Picks the item with that id in the context menu just opened. */
	private static void choose(int id) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Items are matched by MenuItem id, not position, so a reordered menu still finds the same
		// item.
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == id) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError("no menu item " + id);
	}

	@Test
	public void logcat_shows_the_device_log_filters_it_saves_it_and_loads_it_back() throws Exception {
		ActivityController<ccc71.newpmw.pmw_logcat> screen = Robolectric.buildActivity(ccc71.newpmw.pmw_logcat.class, screen("pmw_logcat")).setup();
		pmw_logcat logcat = screen.get();
		LinearLayout table = (LinearLayout) logcat.findViewById(R.id.logcat_table);
		// 12 children are six records, each a row and a divider.
		waitFor(() -> table.getChildCount() == 12);
		// Newest first: the device log's last line is on top, its tag and pid over its message.
		String top = "" + ((TextView) table.getChildAt(0)).getText();
		assertTrue(top, top.contains("AlarmManager(  112)\r\nNative set alarm"));

		// The warning filter leaves 2 records visible; the others stay in the table, hidden.
		pick(logcat.findViewById(R.id.button_filter), R.id.menu_warn);
		assertEquals(2, shown(table));
		pick(logcat.findViewById(R.id.button_filter), R.id.menu_text_filter);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(ask).getView()).setText("has died");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Applies the filter, which is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shown(table));

		logcat.findViewById(R.id.button_savelog).performClick();
		// Saving writes one file into the logs folder from a background thread.
		waitFor(() -> logs.list().length == 1);
		logcat.findViewById(R.id.button_loadlog).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		// The file browser dialog's content is a grid; position 0 is the parent entry, so the
		// saved file is at 1.
		GridView grid = (GridView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		File saved = logs.listFiles()[0];
		assertEquals(saved, grid.getAdapter().getItem(1));
		grid.performItemClick(null, 1, 1);
		Button load = (Button) logcat.findViewById(R.id.button_loadlog);
		// While a saved log is shown, the load button offers the live log again; that text change
		// marks the load as finished.
		waitFor(() -> load.getText().toString().equals(app.getString(R.string.button_livelog)));
		// The six saved rows come back, still filtered by the text.
		assertEquals(12, table.getChildCount());
		assertEquals(1, shown(table));
		screen.pause();
	}

	@Test
	public void terminal_runs_a_command_as_user_and_as_root_and_shows_its_output() throws Exception {
		pmw_terminal terminal = Robolectric.buildActivity(ccc71.newpmw.pmw_terminal.class, screen("pmw_terminal")).setup().get();
		EditText cmd = (EditText) terminal.findViewById(R.id.terminal_cmd);
		LinearLayout output = (LinearLayout) terminal.findViewById(R.id.output_table);
		Button run = (Button) terminal.findViewById(R.id.button_run);
		// As user the line is run as it stands, without a shell.
		cmd.setText("echo $((6*7))");
		// Run stays disabled while the command runs, so waiting until it is enabled again waits
		// for the command to end.
		run.performClick();
		waitFor(() -> run.isEnabled());
		// Child 0 echoes the command and child 2 holds its first output line; with no shell,
		// $((6*7)) is printed as written.
		assertEquals(" > echo $((6*7))", "" + ((TextView) output.getChildAt(0)).getText());
		assertEquals("$((6*7))", "" + ((TextView) output.getChildAt(2)).getText());
		// As root it goes to the su shell.
		((CheckBox) terminal.findViewById(R.id.checkbox_freeze)).setChecked(true);
		run.performClick();
		waitFor(() -> run.isEnabled());
		assertEquals(" > echo $((6*7)) (su)", "" + ((TextView) output.getChildAt(0)).getText());
		// The su shell expands the arithmetic, so the output is 42.
		assertEquals("42", "" + ((TextView) output.getChildAt(2)).getText());
	}

	/** The logcat of pid 1325, once its two records (a row and a divider each) show. */
	ActivityController<ccc71.newpmw.pmw_logcat> logcatOfOneProcess() throws Exception {
		Intent one = screen("pmw_logcat");
		// Passing pid 1325 limits the table to that process's records; four children are its two
		// records.
		one.putExtra("ccc71.pmw.pid", "1325");
		ActivityController<ccc71.newpmw.pmw_logcat> screen = Robolectric.buildActivity(ccc71.newpmw.pmw_logcat.class, one).setup();
		LinearLayout table = (LinearLayout) screen.get().findViewById(R.id.logcat_table);
		waitFor(() -> table.getChildCount() == 4);
		return screen;
	}

	@Test
	public void logcat_of_one_process_keeps_only_its_lines_and_their_messages() throws Exception {
		ActivityController<ccc71.newpmw.pmw_logcat> screen = logcatOfOneProcess();
		pmw_logcat logcat = screen.get();
		LinearLayout table = (LinearLayout) logcat.findViewById(R.id.logcat_table);
		TextView error = (TextView) table.getChildAt(0), debug = (TextView) table.getChildAt(2);
		assertTrue(error.getText().toString().endsWith(".512 Failed to open bookmarks database"));
		// Each row's view id is its level: 4 for the error line and 2 for the debug line.
		assertEquals(4, error.getId());
		assertTrue(debug.getText().toString().contains(" GC_CONCURRENT freed 1024K"));
		assertEquals(2, debug.getId());
		screen.pause();
	}

	@Test
	public void logcat_of_one_process_saved_loads_back_one_row_a_line() throws Exception {
		ActivityController<ccc71.newpmw.pmw_logcat> screen = logcatOfOneProcess();
		pmw_logcat logcat = screen.get();
		LinearLayout table = (LinearLayout) logcat.findViewById(R.id.logcat_table);
		logcat.findViewById(R.id.button_savelog).performClick();
		waitFor(() -> logs.list().length == 1);
		logcat.findViewById(R.id.button_loadlog).performClick();
		GridView grid = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		grid.performItemClick(null, 1, 1);
		Button load = (Button) logcat.findViewById(R.id.button_loadlog);
		waitFor(() -> load.getText().toString().equals(app.getString(R.string.button_livelog)));
		// The error and the debug line come back as two rows, each with its level.
		assertEquals(4, table.getChildCount());
		// The rows' order after loading is not checked, only that both levels come back.
		int[] levels = { table.getChildAt(0).getId(), table.getChildAt(2).getId() };
		Arrays.sort(levels);
		assertArrayEquals(new int[] { 2, 4 }, levels);
		screen.pause();
	}

	@Test
	public void terminal_picks_a_script_through_the_root_file_browser_and_runs_it() throws Exception {
		File dir = tmp.newFolder("scripts");
		File script = new File(dir, "hello.sh");
		Files.write(script.toPath(), "echo hello from $0\n".getBytes());
		// The script directory set here is the folder the file browser lists.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(app.getString(R.string.PREFSKEY_SCRIPT_DIRECTORY), dir.getPath()).commit();
		pmw_terminal terminal = Robolectric.buildActivity(ccc71.newpmw.pmw_terminal.class, screen("pmw_terminal")).setup().get();
		terminal.findViewById(R.id.button_script).performClick();
		GridView grid = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// listed by "ls -l" in the su shell: the parent, then the script
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals(script, grid.getAdapter().getItem(1));
		grid.performItemClick(null, 1, 1);
		EditText cmd = (EditText) terminal.findViewById(R.id.terminal_cmd);
		// Picking a file fills the command with sh and its path, and the script's $0 prints that
		// path.
		assertEquals("sh " + script.getPath(), cmd.getText().toString());
		Button run = (Button) terminal.findViewById(R.id.button_run);
		run.performClick();
		waitFor(() -> run.isEnabled());
		LinearLayout output = (LinearLayout) terminal.findViewById(R.id.output_table);
		assertEquals("hello from " + script.getPath(), "" + ((TextView) output.getChildAt(2)).getText());
	}

	@Test
	public void terminal_runs_a_script_that_writes_much_to_stderr() throws Exception {
		File script = tmp.newFile("warn.sh");
		// Writes 10000 lines to stderr and one to stdout, so the terminal must keep reading both
		// streams while the script runs.
		Files.write(script.toPath(), "i=0; while [ $i -lt 10000 ]; do echo \"warning $i\" >&2; i=$((i+1)); done; echo done\n".getBytes());
		pmw_terminal terminal = Robolectric.buildActivity(ccc71.newpmw.pmw_terminal.class, screen("pmw_terminal")).setup().get();
		((EditText) terminal.findViewById(R.id.terminal_cmd)).setText("sh " + script.getPath());
		Button run = (Button) terminal.findViewById(R.id.button_run);
		run.performClick();
		waitFor(() -> run.isEnabled());
		LinearLayout output = (LinearLayout) terminal.findViewById(R.id.output_table);
		// stdout's done is the first output row and stderr's last line is the last child, so both
		// streams were read to the end.
		assertEquals("done", "" + ((TextView) output.getChildAt(2)).getText());
		assertEquals("warning 9999", "" + ((TextView) output.getChildAt(output.getChildCount() - 1)).getText());
	}

	@Test
	public void terminal_left_and_reopened_while_a_command_runs_shows_its_end() throws Exception {
		ActivityController<ccc71.newpmw.pmw_terminal> screen = Robolectric.buildActivity(ccc71.newpmw.pmw_terminal.class, screen("pmw_terminal")).setup();
		pmw_terminal terminal = screen.get();
		((EditText) terminal.findViewById(R.id.terminal_cmd)).setText("sleep 1");
		Button run = (Button) terminal.findViewById(R.id.button_run);
		run.performClick();
		// Leaves the screen and comes back while sleep 1 runs; the same activity must still show
		// the command once it ends.
		screen.pause().stop().restart().start().resume();
		waitFor(() -> run.isEnabled());
		assertEquals(" > sleep 1", "" + ((TextView) ((LinearLayout) terminal.findViewById(R.id.output_table)).getChildAt(0)).getText());
	}

	/** Fires the recorder's alarm as the system would and waits for its snapshot. */
	private void tick(int snapshots) throws Exception {
		// Finds the recorder's alarm by the component of its PendingIntent's saved intent.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (pmw_recorder.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				// The recorder repeats every 600000 ms.
				assertEquals(600000, alarm.interval);
				alarms.fireAlarm(alarm);
				// Each firing adds one value to PID_SCREEN's cpu_consumed, so snapshots is the
				// number of firings so far.
				waitFor(() -> pmw_recorder.getRecordedStates().containsKey(pmw_recorder.PID_SCREEN)
					&& pmw_recorder.getRecordedStates().get(pmw_recorder.PID_SCREEN).cpu_consumed.size() == snapshots);
				return;
			}
		throw new AssertionError("no recorder alarm");
	}

	@Test
	public void recording_started_from_the_options_menu_samples_and_stops_into_a_recording_file() throws Exception {
		// Records every process, plus frequencies and temperature, so the saved file holds those
		// entries too.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean(app.getString(R.string.PREFSKEY_RECORD_ALL), true)
			.putBoolean(app.getString(R.string.PREFSKEY_RECORD_FREQ), true)
			.putBoolean(app.getString(R.string.PREFSKEY_RECORD_TEMP), true).commit();
		pmw_activity screen = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer_list.class, screen("pmw_analyzer_list")).setup().get();
		shadowOf(screen).clickMenuItem(R.id.menu_record);
		Intent start = next(shadowOf(app)::getNextStartedService, pmw_recorder_service.class);
		// The menu only queues the service start; the test creates the service and delivers
		// startCommand itself.
		ServiceController<pmw_recorder_service> service = Robolectric.buildService(pmw_recorder_service.class, start).create().startCommand(0, 1);
		assertTrue(pmw_recorder.recorder_running());
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		tick(1);
		tick(2);

		shadowOf(screen).clickMenuItem(R.id.menu_stoprecord);
		assertFalse(pmw_recorder.recorder_running());
		// Saving happens after stop and ends with a toast that starts with text_recording_saved.
		waitFor(() -> ("" + ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.text_recording_saved)));
		service.destroy();

		File[] saved = records.listFiles();
		assertEquals(1, saved.length);
		pmw_recorder recording = new pmw_recorder();
		recording.loadRecording(app, saved[0].getPath());
		// Refresh rate and length both read 600, for two snapshots one 600000 ms interval apart.
		assertEquals(600, recording.getRecordingRefreshRate());
		assertEquals(600, recording.getRecordingLength());
		// each core's frequency in 10 kHz, the temperature and the screen state, for both snapshots
		assertEquals(102600, (int) recording.getRecording().get(pmw_recorder.PID_FREQUENCY).cpu_consumed.get(0));
		assertEquals(81000, (int) recording.getRecording().get(pmw_recorder.PID_FREQUENCY - 1).cpu_consumed.get(0));
		assertEquals(2, recording.getRecording().get(pmw_recorder.PID_TEMPERATURE).cpu_consumed.size());
		assertEquals(2, recording.getStateData().get(pmw_recorder.PID_SCREEN).cpu_consumed.size());
		assertTrue(recording.getRecording().size() > 7);
		// Battery-history import is a pro gate: the lite build asks no battery app for it.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			assertTrue(sent.getComponent() == null || !sent.getComponent().getPackageName().startsWith("ccc71.bmw"));
	}

	@Test
	public void recording_saves_a_process_started_after_the_first_snapshot_with_every_snapshot() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean(app.getString(R.string.PREFSKEY_RECORD_ALL), true).commit();
		pmw_activity screen = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer_list.class, screen("pmw_analyzer_list")).setup().get();
		shadowOf(screen).clickMenuItem(R.id.menu_record);
		Intent start = next(shadowOf(app)::getNextStartedService, pmw_recorder_service.class);
		ServiceController<pmw_recorder_service> service = Robolectric.buildService(pmw_recorder_service.class, start).create().startCommand(0, 1);
		tick(1);
		// Started between the first and second tick, so the process is missing from the first
		// snapshot; the saved recording must still hold two values for it.
		Process late = new ProcessBuilder("sleep", "300").start();
		try {
			tick(2);
			shadowOf(screen).clickMenuItem(R.id.menu_stoprecord);
			waitFor(() -> ("" + ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.text_recording_saved)));
		} finally {
			// Killed in finally, so a failed wait leaves no sleep 300 running.
			late.destroyForcibly();
			service.destroy();
		}
		pmw_recorder recording = new pmw_recorder();
		recording.loadRecording(app, records.listFiles()[0].getPath());
		assertEquals(600, recording.getRecordingLength());
		assertEquals(2, recording.getRecording().get((int) late.pid()).cpu_consumed.size());
	}

	/** A recording in the recorder's file format: 600 s apart, two snapshots. */
	private File recording(String start) throws Exception {
		File f = new File(records, start + ".txt");
		// The header, then Refresh Rate and Total Recording in the file's 10 ms unit (60000 × 10
		// ms = 600 s), then one line per entry: name, pid, a colon and one value per snapshot; the
		// frequency and screen entries use negative pids.
		Files.write(f.toPath(), ("System Tuner (data multiple of 10ms)\r\n====================================\r\n"
			+ "Refresh Rate: 60000\r\nTotal Recording: 60000\r\n"
			+ "com.example.notes 1402 : 3000|100 9000|120\r\n"
			+ "com.android.browser 1325 : 600|200 0|210\r\n"
			+ "Frequency0 -16 : 102600|0 38400|0\r\n"
			+ "Screen -128 : 1 0\r\n").getBytes());
		return f;
	}

	/** Long-presses a row, as a finger does (touch, then hold), and picks the context menu item with that id. */
	private static void hold(View row, int id) {
		// The down event gives the row a pressed touch state before performLongClick opens its
		// context menu.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.performLongClick();
		choose(id);
	}

	private static String text(TableLayout table, int row) {
		// Text of the first cell of row.
		return "" + ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(0)).getText();
	}

	@Test
	public void analyzer_list_lists_recordings_opens_one_and_deletes_them() throws Exception {
		// Names one recording with the current time, so deleting past 2 days keeps it and removes
		// the 2020 one.
		String now = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		File recent = recording(now);
		recording("2020-01-01_10-00-00");
		pmw_activity list = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer_list.class, screen("pmw_analyzer_list")).setup().get();
		TableLayout table = (TableLayout) list.findViewById(R.id.recording_table);
		waitFor(() -> table.getChildCount() == 2);
		// Rows list the newest first, each as the file name with its length, 10m 00s for 600 s.
		assertEquals(now + " (10m 00s)", text(table, 0));
		assertEquals("2020-01-01_10-00-00 (10m 00s)", text(table, 1));

		table.getChildAt(0).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("ccc71.newpmw.pmw_analyzer", open.getComponent().getClassName());
		assertEquals(recent.getPath(), open.getStringExtra("ccc71.pmw.recording"));
		// Opening a recording hands it to pmw_analyzer by path and closes the list.
		assertTrue(list.isFinishing());

		list = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer_list.class, screen("pmw_analyzer_list")).setup().get();
		TableLayout again = (TableLayout) list.findViewById(R.id.recording_table);
		waitFor(() -> again.getChildCount() == 2);
		hold(again.getChildAt(0), R.id.menu_record_delete_past_2_days);
		// Deleting past 2 days leaves only the recording named now.
		waitFor(() -> again.getChildCount() == 1 && text(again, 0).startsWith(now));
		hold(again.getChildAt(0), R.id.menu_record_delete);
		// An empty list shows a single row saying no recording was found, and the folder is empty.
		waitFor(() -> again.getChildCount() == 1 && text(again, 0).equals("no recording found"));
		assertEquals(0, records.list().length);
	}

	@Test
	public void analyzer_opens_a_recording_with_its_graphs_and_hides_a_process() throws Exception {
		Intent open = screen("pmw_analyzer");
		open.putExtra("ccc71.pmw.recording", recording("2020-01-01_10-00-00").getPath());
		pmw_analyzer analyzer = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer.class, open).setup().get();
		// The layout is set again once the recording is loaded.
		waitFor(() -> ((TableLayout) analyzer.findViewById(R.id.process_table)).getChildCount() == 2);
		TableLayout processes = (TableLayout) analyzer.findViewById(R.id.process_table);
		ccc71_multi_graph_view graph = (ccc71_multi_graph_view) analyzer.findViewById(R.id.pmw_graph);
		// both processes, their CPU total and the frequency; the memory graph shown
		assertEquals(4, graph.getProcessCount());
		assertEquals(View.VISIBLE, analyzer.findViewById(R.id.pmw_graph_mem).getVisibility());
		assertEquals(View.GONE, analyzer.findViewById(R.id.pmw_batterygraph).getVisibility());
		TableLayout cpu = (TableLayout) analyzer.findViewById(R.id.cpu_table);
		assertEquals(3, cpu.getChildCount());
		assertTrue(((TextView) analyzer.findViewById(R.id.pmw_graphic_length)).getText().toString().startsWith(analyzer.getString(R.string.text_graphic_length)));

		// Hiding the first row, 1402, leaves only 1325; row ids are pids.
		hold(processes.getChildAt(0), R.id.menu_process_hide);
		waitFor(() -> processes.getChildCount() == 1);
		assertEquals(1325, processes.getChildAt(0).getId());
	}

	@Test
	public void analyzer_live_view_is_refused_in_the_lite_version() throws Exception {
		// With the recorder running, the list gains a live row; no snapshot is taken because no
		// alarm is fired.
		pmw_recorder_service.StartService(app);
		ServiceController<pmw_recorder_service> service = Robolectric.buildService(pmw_recorder_service.class, next(shadowOf(app)::getNextStartedService, pmw_recorder_service.class)).create().startCommand(0, 1);
		assertTrue(pmw_recorder.recorder_running());
		// Without a recording to open, the analyzer hands over to the list...
		pmw_analyzer analyzer = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer.class, screen("pmw_analyzer")).setup().get();
		waitFor(() -> analyzer.isFinishing());
		assertEquals("ccc71.newpmw.pmw_analyzer_list", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// ...whose live row only says that it is a pro feature.
		pmw_activity list = Robolectric.buildActivity(ccc71.newpmw.pmw_analyzer_list.class, screen("pmw_analyzer_list")).setup().get();
		TableLayout table = (TableLayout) list.findViewById(R.id.recording_table);
		waitFor(() -> table.getChildCount() == 3);
		table.getChildAt(0).performClick();
		assertEquals(app.getString(R.string.pro_version_only), ShadowToast.getTextOfLatestToast());
		// Nothing is started and the list stays open.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(list.isFinishing());
		service.destroy();
		assertFalse(pmw_recorder.recorder_running());
		// Fewer than two snapshots make no recording file.
		assertEquals(0, records.list().length);
	}

	@Test
	public void icon_package_screen_lists_an_installed_plugin_activates_it_and_the_scheduler_feeds_it() throws Exception {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "ccc71.pmw.icons.cpu.digits";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		plugin.applicationInfo.nonLocalizedLabel = "CPU digits";
		// A package named under ccc71.pmw.icons is listed as an icon pack.
		shadowOf(app.getPackageManager()).installPackage(plugin);
		shadowOf(app.getPackageManager()).setApplicationIcon(plugin.packageName, new ColorDrawable(Color.BLUE));
		Intent open = new Intent();
		open.setClassName(app.getPackageName(), app.getPackageName() + ".pmw_icon_package_list");
		pmw_activity icons = Robolectric.buildActivity(ccc71.newpmw.pmw_icon_package_list.class, open).setup().get();
		TableLayout installed = (TableLayout) icons.findViewById(R.id.package_list);
		TableLayout activated = (TableLayout) icons.findViewById(R.id.package_activated);
		// The pack's row is at index 2 of the installed table.
		assertEquals(3, installed.getChildCount());
		assertEquals("CPU digits", "" + ((TextView) ((TableRow) installed.getChildAt(2)).getChildAt(1)).getText());

		// Tapping an installed pack activates it and stores its name as the notification packages.
		installed.getChildAt(2).performClick();
		assertEquals(3, activated.getChildCount());
		assertEquals(plugin.packageName, pmw_settings.getNotificationPackages(app));

		// The background service schedules the readings; each tick sends them to the pack.
		pmw_service.StartService(app);
		ServiceController<pmw_service> service = Robolectric.buildService(pmw_service.class, next(shadowOf(app)::getNextStartedService, pmw_service.class)).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires only the scheduler's alarm; other alarms the service set are left alone.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (pmw_notif_scheduler.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent sent = null;
		// Keeps the last broadcast sent to the pack's pmw_notification receiver.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(plugin.packageName + ".pmw_notification"))
				sent = i;
		service.destroy();
		pmw_service.StopService(app);
		assertNotNull(sent);
		assertEquals(1026000, sent.getIntExtra("cpu_freq", 0));
		assertTrue(sent.getStringExtra("text").startsWith("CPU @ "));
	}

	@Test
	public void removing_an_icon_package_keeps_one_whose_name_it_begins() throws Exception {
		for (String pkg : new String[] { "ccc71.pmw.icons.cpu", "ccc71.pmw.icons.cpu.digits" }) {
			PackageInfo plugin = new PackageInfo();
			plugin.packageName = pkg;
			plugin.applicationInfo = new ApplicationInfo();
			plugin.applicationInfo.packageName = pkg;
			plugin.applicationInfo.nonLocalizedLabel = pkg;
			shadowOf(app.getPackageManager()).installPackage(plugin);
			shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
		}
		// Active packs are stored as one space-separated string.
		pmw_settings.setNotificationPackage(app, "ccc71.pmw.icons.cpu ccc71.pmw.icons.cpu.digits");
		Intent open = new Intent();
		open.setClassName(app.getPackageName(), app.getPackageName() + ".pmw_icon_package_list");
		pmw_activity icons = Robolectric.buildActivity(ccc71.newpmw.pmw_icon_package_list.class, open).setup().get();
		TableLayout activated = (TableLayout) icons.findViewById(R.id.package_activated);
		// Activated rows start at index 2; only the row whose name is exactly ccc71.pmw.icons.cpu
		// is tapped, and the longer name that begins with it must stay.
		for (int i = 2; i < activated.getChildCount(); i++)
			if ("ccc71.pmw.icons.cpu".equals("" + ((TextView) ((TableRow) activated.getChildAt(i)).getChildAt(1)).getText()))
				activated.getChildAt(i).performClick();
		assertEquals("ccc71.pmw.icons.cpu.digits", pmw_settings.getNotificationPackages(app));
	}

	@Test
	public void kill_all_and_record_shortcuts_work_as_the_launcher_uses_them() throws Exception {
		// The launcher asks for the shortcut, then starts what it was given.
		Activity asked = Robolectric.buildActivity(pmw_tweaker_kill_all.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		// Asked for a shortcut, the activity returns its name and intent as its result and
		// finishes without doing anything else.
		assertTrue(asked.isFinishing());
		Intent result = shadowOf(asked).getResultIntent();
		assertEquals(app.getString(R.string.button_kill), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(pmw_tweaker_kill_all.class.getName(), shortcut.getComponent().getClassName());

		// A background app (a process of the stand-in) is killed.
		Process hog = new ProcessBuilder("sleep", "60").start();
		// The process list holds only this background process, under the real pid of sleep, so
		// kill all has exactly one process to end and shows text_kill_one.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("com.example.hog", (int) hog.pid(), null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
		Robolectric.buildActivity(pmw_tweaker_kill_all.class, shortcut).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.text_kill_one), ShadowToast.getTextOfLatestToast());
		// The real process must exit within 10 s.
		assertTrue(hog.waitFor(10, TimeUnit.SECONDS));

		// The record shortcut starts the recorder, and stops it the next time.
		asked = Robolectric.buildActivity(pmw_tweaker_recorder.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		shortcut = shadowOf(asked).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Robolectric.buildActivity(pmw_tweaker_recorder.class, shortcut).create();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = next(shadowOf(app)::getNextStartedService, pmw_recorder_service.class);
		ServiceController<pmw_recorder_service> service = Robolectric.buildService(pmw_recorder_service.class, start).create().startCommand(0, 1);
		assertTrue(pmw_recorder.recorder_running());
		// A second launch of the same shortcut stops the recorder.
		Robolectric.buildActivity(pmw_tweaker_recorder.class, shortcut).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pmw_recorder.recorder_running());
		// The stop goes to the same service intent the first launch started.
		assertEquals(start, next(shadowOf(app)::getNextStoppedService, pmw_recorder_service.class));
		service.destroy();
	}
}
