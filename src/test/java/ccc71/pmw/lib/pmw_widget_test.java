/*
 * Exercises pmw_widget under Robolectric: each test binds widget ids to the provider with per-id
 * preferences, sends an update broadcast and reads back the views the shadow AppWidgetManager
 * rendered from the widget's RemoteViews. Static state held by pmw_background_test and the
 * recorder is reset before and after every test, and tearDown first drains the AsyncTask serial
 * executor so a late refresh cannot write into the next test. Kill tests start a real sleep
 * process and list its pid as a running app, so a kill shows up as the process dying.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileWriter;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The home-screen widget and its click actions, on a widget bound as a launcher binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_widget_test {
	/**
	 * The refresh test overwrites the governor file under this path and expects the widget to show
	 * the new value after the alarm fires.
	 */
	static final String CPU0 = "/sys/devices/system/cpu/cpu0/cpufreq/";
	Application app;
	AppWidgetManager awm;
	/**
	 * A real OS process started by run; tearDown destroys it if a test left it alive, as the
	 * foreground test does on purpose.
	 */
	Process victim;

	@Before
	public void setUp() {
		pmw_background_test.reset();
		app = RuntimeEnvironment.getApplication();
		awm = AppWidgetManager.getInstance(app);
	}

	@After
	public void tearDown() throws Exception {
		if (victim != null)
			victim.destroyForcibly();
		pmw_recorder.stopRecorder();
		// the scheduler's refresh task may outlive the test: let it end before the statics are cleared
		FutureTask<Void> idle = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so get() returns only
		// after every task queued before this one has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(idle);
		idle.get();
		pmw_background_test.reset();
	}

	/** Binds widget id as a launcher does, with the provider info the manifest points to, and sets its slots. */
	int bind(int id, String top, String bottom, String center, int action, int label_action) throws Exception {
		ComponentName cn = new ComponentName(app, pmw_widget.class);
		// The receiver's meta-data holds the resource id of the appwidget-provider XML, so the
		// layout checked below is the one the manifest really declares.
		int xml = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		XmlResourceParser p = app.getResources().getXml(xml);
		while (p.next() != XmlResourceParser.START_TAG);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = cn;
		info.initialLayout = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		// The provider is installed before the id is bound so that getAppWidgetInfo(id) returns
		// this info.
		shadowOf(awm).addInstalledProvider(info);
		shadowOf(awm).bindAppWidgetId(id, cn);
		// commit() writes synchronously, so the widget sees every slot setting when the next
		// update broadcast is handled.
		prefs().edit().putString(key(R.string.PREFSKEY_WIDGET_TOP, id), top).putString(key(R.string.PREFSKEY_WIDGET_BOTTOM, id), bottom)
			.putString(key(R.string.PREFSKEY_WIDGET_CENTER, id), center).putInt(key(R.string.PREFSKEY_WIDGET_ACTION, id), action)
			.putInt(key(R.string.PREFSKEY_WIDGET_LABEL_ACTION, id), label_action).commit();
		return id;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The id is appended with no separator, so the key for widget 21 is the resource text followed
	 * by 21.
	 */
	String key(int res, int id) {
		return app.getString(res) + id;
	}

	void update(int... ids) {
		// The explicit component sends the broadcast only to pmw_widget; idling the main looper
		// runs its onReceive before update returns.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, pmw_widget.class))
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id, int view) {
		return ((TextView) shadowOf(awm).getViewFor(id).findViewById(view)).getText().toString();
	}

	void memory(long availMb) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// Megabytes to bytes: 512 gives 536870912.
		mi.availMem = availMb * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
	}

	/** Starts a process of the device's user package, listed by the system with this importance. */
	static Process run(Application app, int importance) throws Exception {
		Process p = new ProcessBuilder("sleep", "300").start();
		// The pid is the real child's, so a kill can be observed through isAlive; each call
		// replaces the listed processes with this single entry.
		ActivityManager.RunningAppProcessInfo rapi = new ActivityManager.RunningAppProcessInfo("com.example.notes", (int) p.pid(), new String[] { "com.example.notes" });
		rapi.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(rapi));
		return p;
	}

	static void write(String file, String value) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(value + "\n");
		w.close();
	}

	@Test
	public void bound_widget_shows_frequency_governor_and_memory_and_refreshes_on_its_alarm() throws Exception {
		// With these slot choices the count view shows a frequency, the center view the governor
		// and the memory view the free memory, as the assertions below expect.
		int id = bind(7, "5", "1", "7", 9, -1);
		assertEquals(R.layout.pmw_widget, awm.getAppWidgetInfo(id).initialLayout);
		memory(512);
		update(id);
		assertEquals("1.02GHz", text(id, R.id.process_count));
		assertEquals(pmw_background_test.read(CPU0 + "scaling_governor"), text(id, R.id.center_value));
		assertEquals("512MB", text(id, R.id.process_memory));

		// the update started pmw_service, which schedules the refresh alarm
		Robolectric.buildService(pmw_service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		write(CPU0 + "scaling_governor", "performance");
		memory(300);
		// The refresh runs off the main thread, so the loop keeps idling the main looper for up to
		// 10 s until the memory text changes, then checks both values.
		alarm.operation.send();
		long end = System.currentTimeMillis() + 10000;
		while (!text(id, R.id.process_memory).equals("300MB") && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals("300MB", text(id, R.id.process_memory));
		assertEquals("performance", text(id, R.id.center_value));
	}

	void click(int id, int view) {
		shadowOf(awm).getViewFor(id).findViewById(view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widget_clicks_kill_toggle_recording_and_open_the_toolbox() throws Exception {
		victim = run(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// Widget 7 uses action 0, which kills background processes, and label action 4, which
		// toggles recording; widget 8 uses action 9, which opens the main screen.
		int kill = bind(7, "2", "1", "0", 0, 4), toolbox = bind(8, "2", "1", "0", 9, -1);
		update(kill, toolbox);

		click(kill, R.id.frame_layout);
		long end = System.currentTimeMillis() + 10000;
		// The kill is asynchronous: poll every 50 ms for at most 10 s.
		while (victim.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(victim.isAlive());

		// the label toggles recording: the first click starts the recorder, the next stops it
		shadowOf(app).clearStartedServices();
		click(kill, R.id.label_bg);
		Intent recorder = shadowOf(app).getNextStartedService();
		assertEquals(pmw_recorder_service.class.getName(), recorder.getComponent().getClassName());
		// The recorder counts as running only once its start command runs; the update then redraws
		// the widget with the recording indicator.
		Robolectric.buildService(pmw_recorder_service.class, recorder).create().startCommand(0, 1);
		update(kill);
		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(kill).findViewById(R.id.recording).getVisibility());
		// No update is sent after this click, so the click itself must redraw the widget for the
		// indicator to be gone.
		click(kill, R.id.label_bg);
		assertFalse(pmw_recorder.recorder_running());
		assertEquals(View.GONE, shadowOf(awm).getViewFor(kill).findViewById(R.id.recording).getVisibility());

		click(toolbox, R.id.frame_layout);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals("ccc71.newpmw.pmw_main", main.getComponent().getClassName());
		assertEquals(toolbox, main.getIntExtra("ccc71.pmw.current_widget_id", -1));
	}

	@Test
	public void kill_or_start_spares_the_foreground_app_and_opens_the_monitor_when_nothing_was_killed() throws Exception {
		victim = run(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Action 2 would kill background processes, but the only listed process is in the
		// foreground, so nothing is killed and the monitor opens instead.
		int id = bind(9, "2", "1", "0", 2, -1);
		update(id);
		click(id, R.id.frame_layout);
		Intent monitor = shadowOf(app).getNextStartedActivity();
		assertEquals("ccc71.newpmw.pmw_monitor", monitor.getComponent().getClassName());
		assertEquals(id, monitor.getIntExtra("ccc71.pmw.current_widget_id", -1));
		// A fixed wait gives any kill time to happen before the process is checked for survival.
		Thread.sleep(2500);
		assertTrue(victim.isAlive());
	}

	@Test
	public void every_background_and_scale_choice_renders_its_layout_with_its_level_bars() throws Exception {
		// Each pair is a left and right scale: left "0" means no left level bar and right "-1"
		// means no right bar, as the assertions below check.
		String[][] scales = { { "0", "-1" }, { "0", "1" }, { "2", "-1" }, { "2", "1" } };
		int id = 20;
		for (int bg : new int[] { 0, 6 })
			for (String[] scale : scales) {
				// Pre-incrementing gives each of the 8 background and scale combinations a fresh
				// id from 21 to 28.
				bind(++id, "2", "1", "0", 9, -1);
				prefs().edit().putInt(key(R.string.PREFSKEY_WIDGET_BG, id), bg).putString(key(R.string.PREFSKEY_WIDGET_LEFT, id), scale[0])
					.putString(key(R.string.PREFSKEY_WIDGET_RIGHT, id), scale[1]).commit();
				update(id);
				View v = shadowOf(awm).getViewFor(id);
				for (int view : new int[] { R.id.process_monitor, R.id.process_count, R.id.process_memory, R.id.process_bmp, R.id.label_bg, R.id.recording })
					assertTrue(v.findViewById(view) != null);
				// A level bar must be present, with its fill view, exactly when its scale is
				// chosen.
				assertEquals(!scale[0].equals("0"), v.findViewById(R.id.left_level) != null && v.findViewById(R.id.left_level).findViewById(R.id.battery_level_fill) != null);
				assertEquals(!scale[1].equals("-1"), v.findViewById(R.id.right_level) != null && v.findViewById(R.id.right_level).findViewById(R.id.battery_level_fill) != null);
			}
	}

	/** Where the view with this id lies in the placed widget. */
	static Rect bounds(ViewGroup widget, int id) {
		View view = widget.findViewById(id);
		Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
		// The rectangle starts in the view's own coordinates and is shifted through each parent
		// into the widget's coordinates.
		widget.offsetDescendantRectToMyCoords(view, r);
		return r;
	}

	@Test
	public void the_bottom_value_shows_above_a_blank_label() throws Exception {
		memory(512);
		// the first background's layout puts the label inside the widget's frame
		int id = bind(40, "2", "1", "0", 9, -1);
		prefs().edit().putInt(key(R.string.PREFSKEY_WIDGET_BG, id), 0).putString(key(R.string.PREFSKEY_WIDGET_LABEL, id), "1").commit();
		update(id);
		// placed over 2 by 2 cells of a launcher
		ViewGroup widget = (ViewGroup) shadowOf(awm).getViewFor(id);
		// 144 dp in pixels; at density 1.5 this is 216.
		int px = (int) (144 * app.getResources().getDisplayMetrics().density);
		// Rendered RemoteViews have no size until measured and laid out, and without this every
		// bound would be empty.
		widget.measure(View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, px, px);
		Rect value = bounds(widget, R.id.process_memory);
		// The value must be non-empty, lie inside the widget and not overlap the label; the
		// message prints both rectangles.
		assertTrue(value + " under " + bounds(widget, R.id.widget_label), !value.isEmpty() && new Rect(0, 0, px, px).contains(value)
				&& !Rect.intersects(value, bounds(widget, R.id.widget_label)));
	}
}
