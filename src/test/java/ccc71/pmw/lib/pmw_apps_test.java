/*
 * Robolectric tests that drive the app's apps screens: the user and system app lists, the easy
 * tab, backups, startup receivers, events, the backup alarm and the backup activity. Two packages
 * are registered in the shadow package manager, and their apks are built by aapt on disk. setUp
 * resets preferences, the backup folder and the static caches of pmw_package_cache. It also waits
 * for pmw_init and the helper binaries. Tests click views and poll with waitFor, which keeps the
 * main looper running. They then check table text from texts and row, plus toasts, dialogs,
 * started intents and files. tearDown writes the original apks back and drains AsyncTask's serial
 * executor.
 */
package ccc71.pmw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.R;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The apps screens, on the device stand-in: a user app (com.example.notes, with a boot
 * receiver) and a system app (com.android.browser) installed in the package manager, their apks
 * and data in the stand-in's /data and /system.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_apps_test {
	// Robolectric keeps every apk it has parsed by its path, so each test backs up to a new folder.
	static int run = 0;
	/**
	 * Backup folder of the current test, set in setUp; it is static so the static helpers backedUp
	 * and backup build their paths from it.
	 */
	static String BK;
	static final String NOTES = "com.example.notes";
	static final String NOTES_APK = "/data/app/com.example.notes-1.apk";
	static final String BROWSER = "com.android.browser";
	static final String BROWSER_APK = "/system/app/Browser.apk";
	/**
	 * Contents of both apks as they were before the test, kept so tearDown can write them back
	 * after writeApk has rebuilt them.
	 */
	byte[] notesApk, browserApk;

	@Before
	public void setUp() throws Exception {
		// Pre-increment, so the first test uses /data/pmw/backups1 and the second
		// /data/pmw/backups2.
		BK = "/data/pmw/backups" + ++run;
		// Read before install runs, because install rebuilds both apks through writeApk.
		notesApk = Files.readAllBytes(new File(NOTES_APK).toPath());
		browserApk = Files.readAllBytes(new File(BROWSER_APK).toPath());
		Context ctx = RuntimeEnvironment.getApplication();
		// The static preferences are set first, so backup_location is written into the same
		// default preferences that pmw_settings now holds.
		pmw_settings.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		pmw_settings.sharedPrefs.edit().putString("backup_location", BK).commit();
		Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		// Notes is a user app with versionCode 3 and a boot receiver. The browser carries
		// FLAG_SYSTEM and versionCode 10. These codes become the "Installed: v3" and "Installed:
		// v10" lines the tests expect.
		install(NOTES, NOTES_APK, 3, 0, "com.example.notes.BootReceiver");
		install(BROWSER, BROWSER_APK, 10, ApplicationInfo.FLAG_SYSTEM, null);
		// rm -rf exits 0 even when the folder is missing, so exec's exit-code assertion holds on a
		// fresh run.
		exec("rm", "-rf", BK);
		// The receiver is enabled again here, so the startup test begins with its checkbox checked
		// no matter what an earlier test left.
		exec("pm", "enable", NOTES + "/" + NOTES + ".BootReceiver");
		// An empty preferences file in notes' data folder gives backups and restores a file whose
		// presence the tests check.
		exec("mkdir", "-p", "/data/data/" + NOTES + "/shared_prefs");
		exec("touch", "/data/data/" + NOTES + "/shared_prefs/" + NOTES + "_preferences.xml");
		// Started as from the toolbox: initialised, no cached names and backups, the helper
		// binaries copied out.
		pmw_init.initAll(ctx, new Handler(Looper.getMainLooper()));
		// Initialization ends asynchronously. waitFor runs the main looper until the flag is set,
		// or fails after 20 s.
		waitFor(() -> pmw_init.initialized);
		// All four static fields are cleared through reflection, so package names, backup records
		// and the database helper are not carried over from the previous test.
		for (String f : new String[] { "packageNames", "packageBackups", "DBHelper", "db" }) {
			Field field = pmw_package_cache.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Each helper path comes from installCmdFile. The loop waits up to 20 s per file for it to
		// become executable before the test starts.
		for (String cmd : new String[] { "du", "cp", "lastmod" }) {
			File f = new File(pmw_command_runner.installCmdFile(ctx, cmd));
			waitFor(() -> f.canExecute());
		}
	}

	/** The stand-in as the other tests know it: its own apks, no backups. */
	@After
	public void tearDown() throws Exception {
		// The large-manifest test rebuilds NOTES_APK, and later tests expect the original bytes
		// and sizes.
		Files.write(new File(NOTES_APK).toPath(), notesApk);
		Files.write(new File(BROWSER_APK).toPath(), browserApk);
		// Also removes the archive written by the view test; -f keeps the command succeeding when
		// the file is missing.
		exec("rm", "-rf", BK, "/data/local/tmp/my notepad.sts");
		// Lets the scans still queued finish before the next test reads the settings afresh.
		CountDownLatch queued = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so the countdown only runs
		// once every earlier task is done. The await is capped at 20 s and its result is not
		// checked.
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		queued.await(20, TimeUnit.SECONDS);
		pmw_settings.sharedPrefs = null;
	}

	/** Installs the package in the package manager and writes its apk (built by aapt) in place. */
	static void install(String pkg, String apk, int code, int flags, String receiver) throws Exception {
		// Builds the package as the shadow package manager returns it. The uid is fixed and is the
		// same for both packages.
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.sourceDir = ai.publicSourceDir = apk;
		ai.dataDir = "/data/data/" + pkg;
		ai.flags = flags;
		ai.uid = 10045;
		// The label is the last dot segment: "com.example.notes" gives "notes" and
		// "com.android.browser" gives "browser", the names the table rows show.
		ai.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = code;
		pi.versionName = "v" + code;
		pi.applicationInfo = ai;
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		spm.installPackage(pi);
		// The receiver is registered with a BOOT_COMPLETED filter, so intent queries for boot
		// receivers on the package manager find it.
		if (receiver != null) {
			ActivityInfo ri = new ActivityInfo();
			ri.name = receiver;
			ri.packageName = pkg;
			ri.applicationInfo = ai;
			spm.addOrUpdateReceiver(ri);
			spm.addIntentFilterForReceiver(new ComponentName(pkg, receiver), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
		}
		// The apk on disk gets the same package, version and receiver as the registered
		// PackageInfo, with no extra numbered receivers.
		writeApk(apk, pkg, code, receiver, 0);
	}

	/** The receiver, if any, comes after as many numbered receivers of BOOT_COMPLETED as asked for. */
	static void writeApk(String apk, String pkg, int code, String receiver, int numbered) throws Exception {
		// Working folder per package; the manifest in it is overwritten on every call.
		File dir = new File("/data/local/tmp/pmw_apk_" + pkg);
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "AndroidManifest.xml"));
		// versionCode and versionName "v" + code match install's PackageInfo, so the apk and the
		// package manager report the same version.
		w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
			+ "\" android:versionCode=\"" + code + "\" android:versionName=\"v" + code + "\"><application android:label=\"" + pkg.substring(pkg.lastIndexOf('.') + 1) + "\">");
		// Numbered receivers Receiver0 to Receiver(n-1) each listen only to BOOT_COMPLETED; with
		// 1000 of them the named receiver sits at the end of a large manifest.
		for (int i = 0; i < numbered; i++)
			w.write("<receiver android:name=\"" + pkg + ".Receiver" + i + "\"><intent-filter><action android:name=\"android.intent.action.BOOT_COMPLETED\"/></intent-filter></receiver>");
		// The named receiver also listens to ACTION_POWER_CONNECTED, which is the event the events
		// tab is expected to list under notes.
		w.write((receiver == null ? "" : "<receiver android:name=\"" + receiver + "\"><intent-filter>"
				+ "<action android:name=\"android.intent.action.BOOT_COMPLETED\"/>"
				+ "<action android:name=\"android.intent.action.ACTION_POWER_CONNECTED\"/></intent-filter></receiver>")
			+ "</application></manifest>");
		w.close();
		// aapt's -f overwrites the output, -M names the manifest, -I links against the framework
		// resources and -F writes the apk at the given path.
		exec("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I",
			"/usr/share/android-framework-res/framework-res.apk", "-F", apk);
	}

	static void exec(String... cmd) throws Exception {
		// Output goes to the test's own streams. The assertion message is the joined command, so a
		// failure names the command that returned nonzero.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
	}

	static void waitFor(BooleanSupplier cond) {
		// 20 s deadline. Each pass idles the main looper so posted callbacks run, then sleeps 20
		// ms so background threads can progress. The final idle and assert fail the test if the
		// condition never held.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}

	/** The texts of the table's children: a row gives its name cell, a version line its text. */
	static String texts(Activity a) {
		TableLayout t = (TableLayout) a.findViewById(R.id.apps_table);
		// Returns empty text when the layout has no apps table.
		if (t == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.getChildCount(); i++) {
			View v = t.getChildAt(i);
			// Hidden children are left out, so a collapsed line never shows in the result.
			if (v.getVisibility() != View.VISIBLE) continue;
			if (v instanceof TableRow) {
				TableRow r = (TableRow) v;
				sb.append("[");
				// Starts at child 1, skipping the row's first child. Each text cell is followed by
				// "|", so cells notes, 0.10MB and 0.10MB give "[notes|0.10MB|0.10MB|]".
				for (int j = 1; j < r.getChildCount(); j++)
					if (r.getChildAt(j) instanceof TextView) sb.append(((TextView) r.getChildAt(j)).getText()).append("|");
				sb.append("]");
			} else if (v instanceof TextView)
				sb.append(((TextView) v).getText());
			sb.append("\n");
		}
		return sb.toString();
	}

	/** The stand-in's pm wrote packages.xml; the phone's package manager takes the receiver's state up. */
	static void syncPm(boolean disabled) throws Exception {
		// Polls up to 10 s until packages.xml mentions BootReceiver exactly when disabled is true.
		// Nothing is asserted, so on timeout it goes on with the file's current state.
		long end = System.currentTimeMillis() + 10000;
		while (packagesXml().contains("BootReceiver") != disabled && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Copies the file's state into Robolectric's package manager: DISABLED when the receiver
		// is listed, DEFAULT otherwise, with flags 0.
		RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(new ComponentName(NOTES, NOTES + ".BootReceiver"),
			packagesXml().contains("BootReceiver") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
	}

	static String packagesXml() throws Exception {
		return new String(Files.readAllBytes(new File("/data/system/packages.xml").toPath()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The backup holds the installed apk. */
	static boolean backedUp(String pkg, String apk) throws Exception {
		// True only when the backed-up apk exists and is byte for byte equal to the apk now
		// installed at the given path.
		File f = new File(BK + "/" + pkg + "/" + pkg + ".apk");
		return f.exists() && Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(apk).toPath()));
	}

	/** A backup made earlier, laid out as the app lays it: <backups>/<pkg>/<pkg>.apk, info.txt, the data. */
	static void backup(String pkg, int code, String apk) throws Exception {
		new File(BK + "/" + pkg).mkdirs();
		// The backed-up apk carries the given version code and no receiver, so backup(NOTES, 2,
		// ...) makes the list show "Backup: v2".
		writeApk(BK + "/" + pkg + "/" + pkg + ".apk", pkg, code, null, 0);
		FileWriter w = new FileWriter(BK + "/" + pkg + "/info.txt");
		// info.txt holds the package name on its first line and the original apk path on its
		// second.
		w.write(pkg + "\n" + apk + "\n");
		w.close();
		// Copies the data folder into <backups>/<pkg>/<pkg> only when the app has one; "junk" has
		// none.
		if (new File("/data/data/" + pkg).exists())
			exec("cp", "-r", "/data/data/" + pkg, BK + "/" + pkg + "/" + pkg);
	}

	/** Opens the tab host as pmw_main does and gives the intent its current tab starts. */
	static Intent tab(Intent intent, int expected) {
		// Only created for now, so the indicators can be moved before start runs.
		ActivityController<ccc71.newpmw.pmw_apps> c = Robolectric.buildActivity(ccc71.newpmw.pmw_apps.class, intent).create();
		TabActivity apps = c.get();
		// Robolectric's TabHost keeps the indicators itself; the framework's TabWidget holds them,
		// where the host's delayed scroll to the current tab looks.
		for (int i = apps.getTabHost().getChildCount() - 1; i >= 0; i--) {
			View indicator = apps.getTabHost().getChildAt(i);
			if (indicator.findViewById(android.R.id.tabs) != null) continue;
			apps.getTabHost().removeViewAt(i);
			apps.getTabWidget().addView(indicator, 0);
		}
		c.start().postCreate(null).resume().visible();
		// Six tabs; expected is the index the intent's app_id should select.
		assertEquals(6, apps.getTabWidget().getTabCount());
		assertEquals(expected, apps.getTabHost().getCurrentTab());
		// The intent behind the current tab's content, which the caller starts itself to test that
		// screen.
		return shadowOf(shadowOf(apps.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	/** The table row showing this name. */
	static View row(Activity a, String name) {
		TableLayout t = (TableLayout) a.findViewById(R.id.apps_table);
		// First row with a text cell, from child 1 on, that equals the name exactly. It returns
		// null when none matches, so a caller's click would then throw.
		for (int i = 0; i < t.getChildCount(); i++)
			if (t.getChildAt(i) instanceof TableRow)
				for (int j = 1; j < ((TableRow) t.getChildAt(i)).getChildCount(); j++)
					if (((TableRow) t.getChildAt(i)).getChildAt(j) instanceof TextView && ((TextView) ((TableRow) t.getChildAt(i)).getChildAt(j)).getText().toString().equals(name))
						return t.getChildAt(i);
		return null;
	}

	static Intent next() {
		// Removes the intent it returns; peekNextStartedActivity, used elsewhere, leaves it
		// queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static AlertDialog resultDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog, so a running progress dialog is reported as no result
		// yet and waitFor keeps waiting.
		return d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void each_tab_lists_the_apps_with_sizes_and_backup_state() throws Exception {
		backup(NOTES, 2, NOTES_APK);
		// pmw_main's button_user: the tab host on the user apps tab
		Intent userTab = tab(new Intent().putExtra("ccc71.pmw.app_id", 3), 3);
		assertEquals(pmw_applist.class.getName(), userTab.getComponent().getClassName());
		Activity user = Robolectric.buildActivity(pmw_applist.class, userTab).setup().get();
		// startsWith, because more user rows may follow notes. Notes' installed v3 against its v2
		// backup shows both versions.
		waitFor(() -> texts(user).startsWith("[notes|0.10MB|0.10MB|]\nInstalled: v3 - Backup: v2\n"));
		assertFalse(texts(user).contains("browser"));
		// "user" false gives the system list, which shows only the browser with no backup.
		Activity sys = Robolectric.buildActivity(pmw_applist.class, new Intent().putExtra("user", false)).setup().get();
		waitFor(() -> texts(sys).equals("[browser|0.15MB|0.10MB|]\nInstalled: v10 - Backup: none\n"));

		// user apps: this app and notes, both to back up (notes' backup is older); nothing to restore
		Activity easy = Robolectric.buildActivity(pmw_easy_apps.class, new Intent()).setup().get();
		// The restore count is waited on because it is the counter the assertion below reads last.
		waitFor(() -> text(easy, R.id.text_app_to_restore_count).length() > 0);
		assertEquals("2 2 1 0", text(easy, R.id.text_app_count) + " " + text(easy, R.id.text_app_to_backup_count) + " " + text(easy, R.id.text_app_backup_count) + " " + text(easy, R.id.text_app_to_restore_count));
		// The system counters show one app with nothing to back up, followed by "(0)".
		assertEquals("1 0 (0)", text(easy, R.id.text_sys_app_count) + " " + text(easy, R.id.text_sys_app_to_backup_count));

		Activity backups = Robolectric.buildActivity(pmw_backuplist.class, new Intent()).setup().get();
		// The size is matched loosely because the backup also holds the copied data folder.
		waitFor(() -> texts(backups).matches("\\[notes\\|[0-9.]+MB\\|\\]\nInstalled: v3 - Backup: v2\n"));

		Activity startup = Robolectric.buildActivity(pmw_startup_apps.class, new Intent().putExtra("startup", true)).setup().get();
		waitFor(() -> startup.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
		// A startup row shows notes with an empty second text cell.
		assertTrue(texts(startup).contains("[notes||]"));

		Activity events = Robolectric.buildActivity(pmw_event_apps.class, new Intent().putExtra("startup", true)).setup().get();
		waitFor(() -> events.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
		// Clicking notes adds its events below it; the power-connected line appears right after
		// notes' row.
		row(events, "notes").performClick();
		assertTrue(texts(events).contains("[notes|]\n[ACTION_POWER_CONNECTED||]\n"));
		((TableRow) row(events, "ACTION_POWER_CONNECTED")).getChildAt(2).performClick();
		assertEquals("Sent when external power is connected.", ShadowToast.getTextOfLatestToast());
	}

	/** A manifest this big does not come out of the apk in one read. */
	@Test
	public void events_of_an_app_with_a_large_manifest_are_all_listed() throws Exception {
		// 1000 numbered boot receivers come before BootReceiver, so its power-connected action is
		// found only if the whole manifest is read.
		writeApk(NOTES_APK, NOTES, 3, "com.example.notes.BootReceiver", 1000);
		Activity events = Robolectric.buildActivity(pmw_event_apps.class, new Intent().putExtra("startup", true)).setup().get();
		waitFor(() -> events.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
		row(events, "notes").performClick();
		assertTrue(texts(events).contains("[notes|]\n[ACTION_POWER_CONNECTED||]\n"));
	}

	/** Opens the user apps, where notes lists the backup listed, selects notes and taps Backup. */
	Activity backUpFirstUserApp(String listed) throws Exception {
		Activity user = Robolectric.buildActivity(pmw_applist.class, new Intent().putExtra("user", true)).setup().get();
		waitFor(() -> texts(user).startsWith("[notes|0.10MB|0.10MB|]\nInstalled: v3 - Backup: " + listed + "\n"));
		((TableLayout) user.findViewById(R.id.apps_table)).getChildAt(0).performClick();
		// The backup button is waited on because it is only enabled once a row is selected.
		waitFor(() -> user.findViewById(R.id.button_backup).isEnabled());
		user.findViewById(R.id.button_backup).performClick();
		return user;
	}

	@Test
	public void app_list_backs_up_the_selected_app() throws Exception {
		Activity user = backUpFirstUserApp("none");
		waitFor(() -> texts(user).startsWith("[notes|0.10MB|0.10MB|]\nInstalled: v3 - Backup: v3\n"));
		assertEquals("Backup done", ShadowToast.getTextOfLatestToast());
		assertTrue(backedUp(NOTES, NOTES_APK));
		// The data folder was copied with the apk, including the empty preferences file made in
		// setUp.
		assertTrue(new File(BK + "/" + NOTES + "/" + NOTES + "/shared_prefs/" + NOTES + "_preferences.xml").exists());
	}

	@Test
	public void a_backup_over_an_older_one_is_still_listed_after_a_restart() throws Exception {
		// a fresh process: the first package cache opens the database
		Field count = pmw_package_cache.class.getDeclaredField("lock_count");
		// Set through reflection to zero before anything opens the cache in this test.
		count.setAccessible(true);
		count.set(null, 0);
		backup(NOTES, 2, NOTES_APK);
		Activity user = backUpFirstUserApp("v2");
		waitFor(() -> texts(user).startsWith("[notes|0.10MB|0.10MB|]\nInstalled: v3 - Backup: v3\n"));
		// started again: the backup records are read back from the database
		Field cached = pmw_package_cache.class.getDeclaredField("packageBackups");
		cached.setAccessible(true);
		cached.set(null, null);
		Activity again = Robolectric.buildActivity(pmw_applist.class, new Intent().putExtra("user", true)).setup().get();
		waitFor(() -> texts(again).startsWith("[notes|0.10MB|0.10MB|]\nInstalled: v3 - Backup: v3\n"));
	}

	@Test
	public void a_backup_is_recorded_for_its_app_when_another_row_is_selected_meanwhile() throws Exception {
		Activity user = backUpFirstUserApp("none");
		TableLayout table = (TableLayout) user.findViewById(R.id.apps_table);
		// the backup has started; the next row is selected before its result is handled
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s until info.txt appears, the sign that the backup of notes is being
		// written.
		while (!new File(BK + "/" + NOTES + "/info.txt").exists() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Child 0 is notes' row and child 1 its version line, so child 2 is the next app's row.
		table.getChildAt(2).performClick();
		waitFor(() -> "Backup done".equals(ShadowToast.getTextOfLatestToast()));
		Activity again = Robolectric.buildActivity(pmw_applist.class, new Intent().putExtra("user", true)).setup().get();
		// A fresh list still shows v3 for notes, so the result was recorded for notes and not for
		// the row now selected.
		waitFor(() -> texts(again).startsWith("[notes|0.10MB|0.10MB|]\nInstalled: v3 - Backup: v3\n"));
	}

	@Test
	public void easy_tab_updates_outdated_backups_only_then_backs_up_new_apps() throws Exception {
		backup(NOTES, 2, NOTES_APK);
		Activity easy = Robolectric.buildActivity(pmw_easy_apps.class, new Intent()).setup().get();
		waitFor(() -> easy.findViewById(R.id.button_update_backup).isEnabled());
		easy.findViewById(R.id.button_update_backup).performClick();
		waitFor(() -> resultDialog() != null);
		assertEquals("All succeeded", shadowOf(resultDialog()).getMessage());
		assertTrue(backedUp(NOTES, NOTES_APK));
		// Only notes' folder exists: the update step renews the outdated v2 backup and backs up
		// nothing new.
		assertEquals("[" + NOTES + "]", Arrays.toString(new File(BK).list()));

		// Kept so the next wait can tell the second result dialog from this one.
		AlertDialog first = resultDialog();
		first.dismiss();
		waitFor(() -> easy.findViewById(R.id.button_backup_selected).isEnabled());
		easy.findViewById(R.id.button_backup_selected).performClick();
		waitFor(() -> resultDialog() != null && resultDialog() != first);
		// Backing up the selected apps adds the app's own package next to notes.
		assertTrue(new File(BK + "/ccc71.newpmw/ccc71.newpmw.apk").exists());
		// Waits for the counters to refresh before tearDown clears the preferences.
		waitFor(() -> text(easy, R.id.text_app_to_restore_count).length() > 0);
	}

	/** Opens Backups, where only notes' v3 backup is listed, selects it and taps Restore until it is done. */
	Activity restoreFirstBackup() throws Exception {
		Activity list = Robolectric.buildActivity(pmw_backuplist.class, new Intent()).setup().get();
		waitFor(() -> texts(list).matches("\\[notes\\|[0-9.]+MB\\|\\]\nInstalled: v3 - Backup: v3\n"));
		((TableLayout) list.findViewById(R.id.apps_table)).getChildAt(0).performClick();
		waitFor(() -> list.findViewById(R.id.button_restore).isEnabled());
		list.findViewById(R.id.button_restore).performClick();
		waitFor(() -> "App restored".equals(ShadowToast.getTextOfLatestToast()));
		return list;
	}

	@Test
	public void backups_tab_lists_restores_and_deletes_a_backup() throws Exception {
		backup(NOTES, 3, NOTES_APK);
		// a folder whose apk is not named after it, and a share archive, are no backups
		backup("junk", 1, NOTES_APK);
		// Renamed so the folder's apk no longer matches the folder name, which must keep "junk"
		// out of the list.
		new File(BK + "/junk/junk.apk").renameTo(new File(BK + "/junk/other.apk"));
		new File(BK + "/st_share.sts").createNewFile();
		// Notes' preferences are removed so that only the restore can bring them back.
		exec("rm", "-r", "/data/data/" + NOTES + "/shared_prefs");
		Activity list = restoreFirstBackup();
		assertTrue(new File("/data/data/" + NOTES + "/shared_prefs/" + NOTES + "_preferences.xml").exists());

		list.findViewById(R.id.button_delete).performClick();
		// Confirms the deletion dialog through its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !new File(BK + "/" + NOTES).exists());
		// Both the row and its version line are gone once the folder is deleted.
		assertEquals("", texts(list));
	}

	@Test
	public void a_backup_of_unknown_folder_is_restored_as_the_user_app_it_is_listed_as() throws Exception {
		backup(NOTES, 3, NOTES_APK);
		// info.txt keeps only the package name, with no apk path line.
		Files.write(new File(BK + "/" + NOTES + "/info.txt").toPath(), (NOTES + "\n").getBytes());
		restoreFirstBackup();
		assertFalse(new File("/system/app/" + NOTES + ".apk").exists());
		// The restored apk sits in /data/app under the package name; delete returns true only if
		// it existed, and it also clears the file for later tests.
		assertTrue(new File("/data/app/" + NOTES + ".apk").delete());
	}

	@Test
	public void sharing_a_backup_as_app_only_without_root_leaves_its_data_out() throws Exception {
		backup(NOTES, 3, NOTES_APK);
		Activity list = Robolectric.buildActivity(pmw_backuplist.class, new Intent()).setup().get();
		waitFor(() -> texts(list).matches("\\[notes\\|[0-9.]+MB\\|\\]\nInstalled: v3 - Backup: v3\n"));
		((TableLayout) list.findViewById(R.id.apps_table)).getChildAt(0).performClick();
		waitFor(() -> list.findViewById(R.id.button_share).isEnabled());
		// The root flag is turned off only around the share click, and finally restores it even if
		// the click throws.
		pmw_command_runner.root_available = false;
		try {
			list.findViewById(R.id.button_share).performClick();
			// offered: App only, Store link
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		} finally {
			pmw_command_runner.root_available = true;
		}
		// Waits until the share step starts an activity, by which time the archive has been
		// written.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ZipFile zip = new ZipFile(BK + "/st_share.sts");
		// Exactly two entries, in this order: the apk and info.txt, with no data folder.
		assertEquals("[" + NOTES + "/" + NOTES + ".apk, " + NOTES + "/info.txt]", Collections.list(zip.entries()).toString());
		zip.close();
	}

	@Test
	public void startup_tab_blocks_and_allows_a_boot_receiver() throws Exception {
		Activity startup = Robolectric.buildActivity(pmw_startup_apps.class, new Intent().putExtra("startup", true)).setup().get();
		waitFor(() -> startup.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
		// Child 2 of notes' startup row is the checkbox for its boot receiver.
		CheckBox cb = (CheckBox) ((TableRow) row(startup, "notes")).getChildAt(2);
		assertTrue(cb.isChecked() && cb.isEnabled());

		cb.performClick();
		// Waits for pm's result in packages.xml and copies it into the shadow package manager
		// before the toast is awaited.
		syncPm(true);
		waitFor(() -> "Blocked".equals(ShadowToast.getTextOfLatestToast()));
		// A blocked receiver appears as an item entry in packages.xml.
		assertTrue(packagesXml().contains("<item name=\"" + NOTES + ".BootReceiver\" />"));
		assertFalse(cb.isChecked());

		cb.performClick();
		syncPm(false);
		waitFor(() -> "Allowed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(packagesXml().contains("BootReceiver"));
		assertTrue(cb.isChecked());
	}

	@Test
	public void a_shared_backup_file_opened_with_view_lands_in_the_backups_tab() throws Exception {
		backup(NOTES, 3, NOTES_APK);
		new File("/data/local/tmp").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("/data/local/tmp/my notepad.sts"));
		// Every entry is stored under the "com.example.notes/" prefix, the layout of a backup
		// folder.
		for (String f : new String[] { NOTES + ".apk", "info.txt", NOTES + "/shared_prefs/" + NOTES + "_preferences.xml" }) {
			zip.putNextEntry(new ZipEntry(NOTES + "/" + f));
			zip.write(Files.readAllBytes(new File(BK + "/" + NOTES + "/" + f).toPath()));
		}
		zip.close();
		// The backup folder is removed, so it can only reappear by importing the archive.
		exec("rm", "-r", BK + "/" + NOTES);

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/data/local/tmp/my notepad.sts")));
		Robolectric.buildActivity(ccc71.newpmw.pmw_apps.class, view).setup();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// next removes the intent, so the tab call below starts from the one it returns.
		Intent reopen = next();
		assertEquals("ccc71.newpmw.pmw_apps", reopen.getComponent().getClassName());
		// app_id 5 selects tab index 5, the backups tab, which tab checks again below.
		assertEquals(5, reopen.getIntExtra("ccc71.pmw.app_id", -1));
		// The import put the preferences file back under notes' backup data folder.
		assertTrue(new File(BK + "/" + NOTES + "/" + NOTES + "/shared_prefs/" + NOTES + "_preferences.xml").exists());

		Intent backupsTab = tab(reopen, 5);
		assertEquals(pmw_backuplist.class.getName(), backupsTab.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(pmw_backuplist.class, backupsTab).setup().get();
		waitFor(() -> texts(list).matches("\\[notes\\|[0-9.]+MB\\|\\]\nInstalled: v3 - Backup: v3\n"));
	}

	@Test
	public void the_backup_alarm_runs_the_backup_activity() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		backup(NOTES, 2, NOTES_APK);
		// a daily 01:00 schedule, left by a full version
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("backup_schedule", "3_0_1_0_1_0").commit();
		pmw_backup_scheduler.registerScheduler(ctx);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// Sends the pending intent of the first scheduled alarm, and the looper is idled so it is
		// delivered.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = next();
		assertEquals(pmw_backup_activity.class.getName(), started.getComponent().getClassName());
		// An alarm is still scheduled after this one has fired.
		assertTrue(alarms.peekNextScheduledAlarm() != null);

		// update only: the outdated backup is renewed, the app never backed up is left alone
		Activity backup = Robolectric.buildActivity(pmw_backup_activity.class, started).setup().get();
		// The activity finishes on its own once the backup run is over.
		waitFor(() -> backup.isFinishing());
		assertTrue(backedUp(NOTES, NOTES_APK));
		// Only notes' folder exists; the app's own package has no backup folder.
		assertEquals("[" + NOTES + "]", Arrays.toString(new File(BK).list()));
	}

	@Test
	public void the_backup_activity_destroyed_mid_backup_lets_the_backup_finish() throws Exception {
		backup(NOTES, 2, NOTES_APK);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("backup_schedule", "3_0_1_0_1_0").commit();
		// Created through resume only, so the test controls when it is destroyed.
		ActivityController<pmw_backup_activity> c = Robolectric.buildActivity(pmw_backup_activity.class, new Intent()).create().start().resume();
		// destroyed (as on rotation) once the backup has started, before any result is handled
		long end = System.currentTimeMillis() + 20000;
		// Runs main-looper tasks one by one until a ProgressDialog shows, sleeping 5 ms when the
		// looper is idle, with a 20 s cap.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && System.currentTimeMillis() < end)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		c.pause().stop().destroy();
		// The apk comparison can throw while the backup is still being written; that counts as not
		// yet done.
		waitFor(() -> { try { return backedUp(NOTES, NOTES_APK); } catch (Exception e) { return false; } });
	}

	@Test
	public void the_lite_version_refuses_the_schedule_dialog() {
		Activity easy = Robolectric.buildActivity(pmw_easy_apps.class, new Intent()).setup().get();
		waitFor(() -> text(easy, R.id.text_app_to_restore_count).length() > 0);
		easy.findViewById(R.id.button_backup_schedule).performClick();
		assertEquals("Only in the pro version", ShadowToast.getTextOfLatestToast());
		// The click adds no scheduler dialog beyond the toast.
		assertFalse(ShadowDialog.getLatestDialog() instanceof pmw_dialog_scheduler);
	}

	@Test
	public void a_schedule_is_kept_as_the_string_it_is_read_from() {
		// Six fields joined by underscores come back unchanged from toString.
		assertEquals("2_6_23_45_1_0", new pmw_backup_schedule("2_6_23_45_1_0").toString());
		assertTrue(new pmw_backup_schedule(null).isDisabled());
		// A schedule read from null is disabled and has no next time.
		assertEquals(null, new pmw_backup_schedule(null).nextSchedule());
	}
}
