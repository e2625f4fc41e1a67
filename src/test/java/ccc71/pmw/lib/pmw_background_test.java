/*
 * Robolectric tests of the app's background paths. A boot broadcast starts the booter service,
 * which writes the saved CPU, memory and SD settings to their kernel files and then starts
 * pmw_service. pmw_service registers a screen receiver and kills processes on low memory, screen
 * off and on swap the CPU governors, and user present restores the wake settings. Each test seeds
 * default shared preferences and boot data, sends a broadcast, and then acts as the system would:
 * it starts the service the app asked for and spins the main looper until the expected file
 * content or started service appears. reset and set clear the app's static registrations around
 * every test, and pmw_monitor_test reuses both.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import ccc71.newpmw.control.pmw_boot_control_data;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Boot, pmw_service, the screen watcher and user present.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_background_test {
	/**
	 * Directory prefix for cpu0's frequency files; tests append file names such as
	 * scaling_governor to it.
	 */
	static final String CPU0 = "/sys/devices/system/cpu/cpu0/cpufreq/";
	Application app;
	/**
	 * A live process that a test expects the app to kill; tearDown destroys it if it is still
	 * alive so a failed assertion leaves nothing running.
	 */
	Process victim;

	/** The app keeps its registrations in statics, which outlive each test's application: cleared before and after each test. */
	static void reset() {
		pmw_settings.sharedPrefs = null;
		// Nulling each service's intent means none of them counts as started; a later test polls
		// the booter's intent to see when its pass has ended.
		pmw_service.service_intent = null;
		pmw_booter_service.service_intent = null;
		pmw_user_present_service.service_intent = null;
		// Each test starts with the screen marked on, so the screen-off test sees a real on-to-off
		// change.
		pmw_watcher.screen_on = true;
		set(pmw_watcher.class, "receiver", null);
		set(pmw_widget_scheduler.class, "receiver", null);
		set(pmw_notif_scheduler.class, "receiver", null);
		set(pmw_widget.class, "overallAppWidgetManager", null);
		set(pmw_widget.class, "overallAppWidgetIds", new ArrayList<Integer>());
		set(pmw_widget.class, "overallWidgetData", new HashMap<Integer, pmw_widget_data>());
	}

	/**
	 * Writes a static field by reflection, private ones included. Any lookup or access failure is
	 * rethrown unchecked, so a renamed field fails the test at once instead of being skipped.
	 */
	static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// The null target only works for static fields; an instance field throws, and that is
			// wrapped too.
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String read(String file) throws Exception {
		// Trimming drops a trailing newline so that file content compares equal to plain values; a
		// missing file throws.
		return new String(Files.readAllBytes(Paths.get(file))).trim();
	}

	/** Runs the main looper until file holds value, or 20 s. */
	static String await(String file, String value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Returns as soon as the file matches, or after 20 s with whatever it then holds, so the
		// caller's assertEquals shows the actual content on timeout.
		while (!read(file).equals(value) && System.currentTimeMillis() < end) {
			// Each pass runs work posted to the main looper, then sleeps so background threads get
			// time to write.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return read(file);
	}

	@Before
	public void setUp() {
		reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (victim != null)
			victim.destroyForcibly();
		reset();
	}

	/**
	 * Callers must commit the returned editor before the app reads the values.
	 */
	SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * Preference keys come from string resources, so the tests write under the same keys the app
	 * reads.
	 */
	String key(int res) {
		return app.getString(res);
	}

	/** Starts the service the app last asked for, as the system would. */
	Intent runStartedService(Class<? extends android.app.Service> cls) {
		// Idling first makes sure a startService posted to the main looper has been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// This consumes the oldest recorded start; if nothing was started it is null and the next
		// line throws.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, using the very intent
		// the app sent.
		Robolectric.buildService(cls, started).create().startCommand(0, 1);
		return started;
	}

	/**
	 * Unlike runStartedService this only scans the recorded starts without consuming them,
	 * returning true on the first match or false after 20 s.
	 */
	boolean awaitStarted(Class<?> cls) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : shadowOf(app).getAllStartedServices())
				if (i.getComponent().getClassName().equals(cls.getName()))
					return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void boot_completed_applies_the_saved_boot_settings_and_starts_pmw_service() throws Exception {
		pmw_boot_control_data boot = new pmw_boot_control_data();
		boot.governor = "conservative";
		boot.min_frequency = 486000;
		boot.max_frequency = 1242000;
		boot.sd_read_cache_size = 2048;
		boot.memory_autokill_limits = "1024,2048,3072,4096,6144,8192";
		boot.sd_io_scheduler = "deadline";
		pmw_settings.setBootSettings(app, boot);
		// A value of "1" for a *_BOOT key enables that settings group at boot; here the CPU,
		// memory and SD groups are all on.
		prefs().putString(key(R.string.PREFSKEY_CPU_BOOT), "1").putString(key(R.string.PREFSKEY_MEMORY_BOOT), "1")
			.putString(key(R.string.PREFSKEY_SD_BOOT), "1").putString(key(R.string.PREFSKEY_CPU_SLEEP_GOV), "powersave").commit();

		// The app's boot receiver must ask for pmw_booter_service, which runStartedService asserts
		// and then runs.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStartedService(pmw_booter_service.class);

		// The file checks below run only after pmw_service has been requested.
		assertTrue(awaitStarted(pmw_service.class));
		assertEquals("conservative", read(CPU0 + "scaling_governor"));
		assertEquals("486000", read(CPU0 + "scaling_min_freq"));
		assertEquals("1242000", read(CPU0 + "scaling_max_freq"));
		assertEquals("1024,2048,3072,4096,6144,8192", read("/sys/module/lowmemorykiller/parameters/minfree"));
		assertEquals("2048", read("/sys/block/mmcblk0/queue/read_ahead_kb"));
		// The file lists every scheduler with the active one in brackets, so this shows that
		// deadline was selected.
		assertEquals("noop [deadline] cfq", read("/sys/block/mmcblk0/queue/scheduler"));
	}

	/** Saved from the SD tab alone: no auto-kill limits and no scheduler were ever set. */
	@Test
	public void a_boot_profile_without_limits_or_scheduler_sets_only_the_sd_cache() throws Exception {
		// Only the cache size is set; every other boot field keeps its default.
		pmw_boot_control_data boot = new pmw_boot_control_data();
		boot.sd_read_cache_size = 1024;
		pmw_settings.setBootSettings(app, boot);
		prefs().putString(key(R.string.PREFSKEY_MEMORY_BOOT), "1").putString(key(R.string.PREFSKEY_SD_BOOT), "1").commit();
		// The minfree content is captured before boot so the test can show that the memory group
		// left it alone.
		String minfree = read("/sys/module/lowmemorykiller/parameters/minfree");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStartedService(pmw_booter_service.class);

		// Polled, because the booter writes the file after runStartedService has returned.
		assertEquals("1024", await("/sys/block/mmcblk0/queue/read_ahead_kb", "1024"));
		assertEquals(minfree, read("/sys/module/lowmemorykiller/parameters/minfree"));
	}

	@Test
	public void pmw_service_registers_the_screen_watcher_and_kills_on_low_memory() throws Exception {
		prefs().putString(key(R.string.PREFSKEY_CPU_SLEEP_GOV), "powersave").putBoolean(key(R.string.PREFSKEY_AUTOKILL_LOWMEMORY), true).commit();
		victim = pmw_widget_test.run(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		// Before StartService the service is not reported as running.
		assertFalse(pmw_service.service_ok(app));

		pmw_service.StartService(app);
		shadowOf(Looper.getMainLooper()).idle();
		// get returns the service instance so the test can call onLowMemory on it directly.
		pmw_service service = Robolectric.buildService(pmw_service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// A receiver for SCREEN_OFF shows that the screen watcher was registered during create or
		// startCommand.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(pmw_service.service_ok(app));

		// The kill happens asynchronously, so the process is polled for up to 10 s in 50 ms steps.
		service.onLowMemory();
		long end = System.currentTimeMillis() + 10000;
		while (victim.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(victim.isAlive());
	}

	@Test
	public void screen_off_applies_the_sleep_governor_and_screen_on_restores_it() throws Exception {
		// PREFSKEY_CPU_MIN_FREQ becomes the scaling maximum while the screen is off (594000
		// below), and the wake maximum is stored as an int rather than a string.
		prefs().putString(key(R.string.PREFSKEY_CPU_SLEEP_GOV), "powersave").putString(key(R.string.PREFSKEY_CPU_MIN_FREQ), "594000")
			.putString(key(R.string.PREFSKEY_CPU_GOV), "ondemand").putInt(key(R.string.PREFSKEY_CPU_MAX), 1350000).commit();
		pmw_service.StartService(app);
		runStartedService(pmw_service.class);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("powersave", await(CPU0 + "scaling_governor", "powersave"));
		assertEquals("594000", await(CPU0 + "scaling_max_freq", "594000"));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals("ondemand", await(CPU0 + "scaling_governor", "ondemand"));
		assertEquals("1350000", await(CPU0 + "scaling_max_freq", "1350000"));
	}

	@Test
	public void user_present_restores_the_wake_settings_and_restarts_pmw_service() throws Exception {
		prefs().putString(key(R.string.PREFSKEY_CPU_SLEEP_GOV), "powersave")
			.putString(key(R.string.PREFSKEY_CPU_GOV), "ondemand").putInt(key(R.string.PREFSKEY_CPU_MAX), 1350000).commit();
		// The files are preset to the sleep values, as if the screen had been off.
		pmw_widget_test.write(CPU0 + "scaling_governor", "powersave");
		pmw_widget_test.write(CPU0 + "scaling_max_freq", "594000");

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		runStartedService(pmw_user_present_service.class);

		assertEquals("ondemand", await(CPU0 + "scaling_governor", "ondemand"));
		assertEquals("1350000", await(CPU0 + "scaling_max_freq", "1350000"));
		assertTrue(awaitStarted(pmw_service.class));
	}

	@Test
	public void a_boot_that_died_applying_cpu_settings_skips_them_and_says_so() throws Exception {
		pmw_boot_control_data boot = new pmw_boot_control_data();
		boot.governor = "userspace";
		boot.min_frequency = 486000;
		boot.max_frequency = 702000;
		pmw_settings.setBootSettings(app, boot);
		prefs().putString(key(R.string.PREFSKEY_CPU_BOOT), "1").commit();
		// This marker file stands for a previous boot that started applying CPU settings and never
		// finished.
		pmw_widget_test.write("/system/cpu_protection", "applied");
		// The governor before boot, so the test can show the CPU settings were not applied.
		String governor = read(CPU0 + "scaling_governor");

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStartedService(pmw_booter_service.class);
		long end = System.currentTimeMillis() + 20000;
		// The booter's pass goes on after the file is gone and ends by clearing its intent.
		while ((new java.io.File("/system/cpu_protection").exists() || pmw_booter_service.service_intent != null) && System.currentTimeMillis() < end)
			shadowOf(Looper.getMainLooper()).idle();
		// One more idle lets a toast that was posted after the intent was cleared be shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new java.io.File("/system/cpu_protection").exists());
		// The booter reports the skipped CPU settings with the text_failed_cpu toast.
		assertEquals(app.getString(R.string.text_failed_cpu), ShadowToast.getTextOfLatestToast());
		assertEquals(governor, read(CPU0 + "scaling_governor"));
	}
}
