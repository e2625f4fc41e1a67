/*
 * Drives the process details screen from end to end. Each test opens the task manager through a
 * pmw_monitor_test instance, taps the notes app's row and builds the details activity from the
 * intent that tap started. It then presses the screen's buttons and checks the intents sent, the
 * exclusion state, which processes die and which files change on disk. setUp copies the folders
 * listed in DEVICE under a kept directory before pmw_monitor_test.setUp runs. tearDown closes this
 * screen, tears the monitor down and then restores those folders, so tests that delete or move
 * files leave the next test the same tree. details() needs setUp to have run, since it uses
 * device.open and the launcher activity registered there.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ccc71.newpmw.R;
import ccc71.pmw.data.pmw_process_list;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Process details and its app operations, opened from a row of the task manager (the
 * stand-in apps of pmw_monitor_test).
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_process_test {
	/**
	 * Holds the app and the notes and browser processes; JUnit does not call its setUp and
	 * tearDown, this class's own methods do.
	 */
	pmw_monitor_test device = new pmw_monitor_test();
	/**
	 * Set only by details(); tearDown winds it down only when non-null, so a test that failed
	 * before opening the screen still tears down.
	 */
	ActivityController<ccc71.newpmw.pmw_process> controller;

	/** The stand-in's folders that these tests change: kept before each test, put back after. */
	static final String DEVICE = "/data/app /data/data /data/system /data/pmw /system/app";
	/**
	 * Path of the backup copy under DEVICE_STANDIN. If the assertion in setUp fails it stays null,
	 * and tearDown then skips the restore instead of deleting folders with nothing to put back.
	 */
	String kept;

	/**
	 * Runs the script through sh -c, sharing this JVM's stdin, stdout and stderr, and blocks until
	 * it ends; the exit status is not checked.
	 */
	static void sh(String script) throws Exception {
		new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor();
	}

	@Before
	public void setUp() throws Exception {
		// Without the variable, kept would become the path null/kept and the absolute folders
		// below would be copied to and restored from it.
		assertTrue("runs inside stubs/device/run", System.getenv("DEVICE_STANDIN") != null);
		kept = System.getenv("DEVICE_STANDIN") + "/kept";
		sh("for d in " + DEVICE + "; do [ ! -e $d ] || { mkdir -p " + kept + "${d%/*} && cp -a $d " + kept + "$d; }; done");
		device.setUp();
		// Registers NotesActivity as the launcher activity of com.example.notes, which the details
		// screen lists and button_open starts.
		ComponentName main = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");
		shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	@After
	public void tearDown() throws Exception {
		// Runs the details activity through its last callbacks before the monitor's teardown.
		if (controller != null)
			controller.pause().stop().destroy();
		device.tearDown();
		// Deletes every listed folder, puts the kept copy back where one exists, then removes the
		// kept tree so the next setUp starts from nothing.
		if (kept != null)
			sh("for d in " + DEVICE + "; do rm -rf $d; [ ! -e " + kept + "$d ] || cp -a " + kept + "$d $d; done; rm -rf " + kept);
	}

	/** Taps the app's row in the task manager and opens the details screen it asks for. */
	pmw_process details() throws Exception {
		pmw_monitor monitor = device.open();
		// The click starts the details activity by intent; pmw_main_test.next returns that intent
		// so the test can build the activity itself.
		pmw_monitor_test.row(monitor, device.notes).performClick();
		Intent intent = pmw_main_test.next();
		assertEquals("ccc71.newpmw.pmw_process", intent.getComponent().getClassName());
		// Pauses the monitor, as the system does when another activity comes to the front.
		device.controller.pause();
		controller = Robolectric.buildActivity(ccc71.newpmw.pmw_process.class, intent).setup();
		final pmw_process details = controller.get();
		// The memory total is filled after setup returns, so this wait means tests read a loaded
		// screen.
		pmw_monitor_test.await(() -> text(details, R.id.memory_total).length() > 0);
		return details;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void details_show_the_process_and_its_buttons_act_on_it() throws Exception {
		final pmw_process details = details();
		assertEquals("Notes", text(details, R.id.process_friendly_name));
		assertEquals(String.valueOf(device.notes.pid()), text(details, R.id.process_id));
		assertEquals("Process", text(details, R.id.process_type));
		assertEquals("Background", text(details, R.id.process_importance));
		assertEquals("/data/app/com.example.notes-1.apk", text(details, R.id.source_directory));
		assertEquals(View.VISIBLE, details.findViewById(R.id.buttons_std).getVisibility());
		// The package's activities are added later than the rest of the screen; the name is read
		// from child 1 of that list.
		pmw_monitor_test.await(() -> ((ViewGroup) details.findViewById(R.id.package_content_activities)).getChildCount() > 0);
		assertEquals("NotesActivity", pmw_monitor_test.text(((ViewGroup) details.findViewById(R.id.package_content_activities)).getChildAt(1), 0));

		// Exclude and include take effect at once and are read back through pmw_process_list.
		details.findViewById(R.id.button_process_exclude).performClick();
		assertTrue(pmw_process_list.isExcluded("com.example.notes"));
		details.findViewById(R.id.button_process_include).performClick();
		assertFalse(pmw_process_list.isExcluded("com.example.notes"));

		details.findViewById(R.id.button_open).performClick();
		assertEquals("com.example.notes.NotesActivity", pmw_main_test.next().getComponent().getClassName());
		details.findViewById(R.id.button_settings).performClick();
		assertEquals("package:com.example.notes", pmw_main_test.next().getDataString());
		details.findViewById(R.id.button_market).performClick();
		assertEquals("market://details?id=com.example.notes", pmw_main_test.next().getDataString());
		details.findViewById(R.id.button_logcat).performClick();
		Intent log = pmw_main_test.next();
		assertEquals("ccc71.newpmw.pmw_logcat", log.getComponent().getClassName());
		assertEquals(String.valueOf(device.notes.pid()), log.getStringExtra("ccc71.pmw.pid"));

		// Kill closes the screen and ends only the notes process; the browser, a separate process,
		// must stay alive.
		details.findViewById(R.id.button_kill).performClick();
		assertTrue(details.isFinishing());
		assertTrue(device.notes.waitFor(20, TimeUnit.SECONDS));
		assertTrue(device.browser.isAlive());
	}

	@Test
	public void clear_data_and_uninstall_with_backup_act_on_the_device() throws Exception {
		// Sets where uninstall puts its backup, before the screen reads its settings.
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("backup_location", "/data/pmw/backups").commit();
		final pmw_process details = details();
		details.findViewById(R.id.button_clear_data).performClick();
		// Clear data asks for confirmation first; the dialog's positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing runs in the background, so the test polls until shared_prefs is gone.
		pmw_monitor_test.await(() -> !new File("/data/data/com.example.notes/shared_prefs").exists());

		details.findViewById(R.id.button_uninstall).performClick();
		// Uninstall also confirms, then finishes the screen after removing the apk and data and
		// copying them to the backup location.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pmw_monitor_test.await(() -> details.isFinishing());
		assertFalse(new File("/data/app/com.example.notes-1.apk").exists());
		assertFalse(new File("/data/data/com.example.notes").exists());
		assertTrue(new File("/data/pmw/backups/com.example.notes").isDirectory());
	}

	@Test
	public void move_menu_offers_the_other_places_and_moves_to_system() throws Exception {
		// Turns ADB on before the screen opens, so the move menu is built with it set.
		Settings.Secure.putInt(device.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		final pmw_process details = details();
		details.findViewById(R.id.button_move).performClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Two places are offered; item 1 is the move to system.
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals(device.app.getString(R.string.menu_move_system), menu.getAdapter().getItem(1).toString());
		shadowOf(menu).performItemClick(1);
		// Picking a place asks for a second confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pmw_monitor_test.await(() -> details.isFinishing());
		// The apk ends up in /system/app under the package name, without the -1 suffix it had in
		// /data/app.
		assertTrue(new File("/system/app/com.example.notes.apk").exists());
		assertFalse(new File("/data/app/com.example.notes-1.apk").exists());
	}
}
