/*
 * Drives each pmw_app_manager operation against the device's real files and its pm and checks both
 * the result messages and what lands on disk. setUp archives the paths in KEPT, reinstalls the
 * package from a 200000-byte file of zeros, seeds its data folder, and then registers a matching
 * ApplicationInfo with Robolectric's package manager; tearDown deletes those paths and unpacks the
 * archive. A test starts an operation with call, then runs the main looper through result(n) or
 * waitFor until the handler has collected the n-th message in got. File effects that follow a
 * reported result, such as the chown after a restore, are polled for with waitFor.
 */
package ccc71.newpmw.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app manager's root steps on the device stand-in, called as the apps screens call them: from
 * a worker thread, the results coming to a Handler on the main looper (or as a toast without one).
 * The user package com.example.notes is installed fresh in the stand-in for each test (and put back
 * as it was after) and in the package manager, its ApplicationInfo pointing at the stand-in's files. The stand-in's pm can't
 * reach the package manager, so a freeze's state is carried over to it by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class pmw_app_manager_test {
	/**
	 * BK is where the tests expect the default backup location to put this package's folder.
	 */
	static final String NOTES = "com.example.notes";
	static final String APK = "/data/app/com.example.notes-1.apk";
	static final String DATA = "/data/data/com.example.notes";
	static final String BK = "/sdcard/pmw/backups/com.example.notes";

	Activity activity;
	PackageManager pm;
	ApplicationInfo ai;
	/**
	 * Results in arrival order; only the main looper adds to it, so it grows only while a test
	 * idles that looper.
	 */
	final ArrayList<pmw_am_msg> got = new ArrayList<pmw_am_msg>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			got.add((pmw_am_msg) m.obj);
		}
	};

	// what the test changes in the stand-in, kept for the tests that come after
	static final String KEPT = "data/system/packages.list data/system/packages.xml data/app data/data/" + NOTES + " sdcard/pmw/backups";

	@Before
	public void setUp() throws Exception {
		// The install file is deleted right after pm install; the installed copy at APK is the one
		// the tests use.
		String t = "/data/local/tmp/" + NOTES + "-1.apk";
		// sh checks only the script's last exit status, so lines that fail here, such as an
		// uninstall of an absent package, do not stop setUp.
		sh("mkdir -p /data/local/tmp && tar -C / -cf /data/local/tmp/kept.tar " + KEPT + " 2>/dev/null\n"
			+ "pm uninstall " + NOTES + " >/dev/null 2>&1; rm -rf /sdcard/pmw/backups /mnt/asec/" + NOTES + "-1 /system/app/" + NOTES + ".apk /system/app/" + NOTES + ".odex\n"
			+ "head -c 200000 /dev/zero > " + t + " && pm install " + t + " >/dev/null && rm " + t + "\n"
			+ "mkdir -p " + DATA + "/shared_prefs " + DATA + "/databases\n"
			+ "echo '<map />' > " + DATA + "/shared_prefs/" + NOTES + "_preferences.xml\n"
			+ "head -c 40960 /dev/zero > " + DATA + "/databases/notes.db");
		// the backup location is the default one
		Field prefs = pmw_settings.class.getDeclaredField("sharedPrefs");
		// set(null, null) works because the field is static; it drops whatever an earlier test
		// left in it.
		prefs.setAccessible(true);
		prefs.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pm = activity.getPackageManager();
		// uid 10045 is what the restore test later expects as the owner of the restored data, and
		// the label Notes is what info.txt must begin with.
		ApplicationInfo info = new ApplicationInfo();
		info.packageName = NOTES;
		info.sourceDir = info.publicSourceDir = APK;
		info.dataDir = DATA;
		info.uid = 10045;
		info.nonLocalizedLabel = "Notes";
		PackageInfo pi = new PackageInfo();
		pi.packageName = NOTES;
		pi.applicationInfo = info;
		shadowOf(pm).installPackage(pi);
		// Read back from the package manager so that the assertSame checks on msg.appInfo compare
		// against this exact object.
		ai = pm.getApplicationInfo(NOTES, 0);
		// The backup, restore, uninstall and move scripts start with this cp path, so setUp waits
		// until the file there can be run.
		File cp = new File(pmw_command_runner.installCmdFile(activity, "cp"));
		waitFor(() -> cp.canExecute());
	}

	@After
	public void tearDown() throws Exception {
		// KEPT holds paths relative to /, the way tar -C / archived them, so the archive is
		// unpacked from /; -p keeps their modes.
		sh("cd / && rm -rf " + KEPT + " mnt/asec/" + NOTES + "-1 system/app/" + NOTES + ".apk system/app/" + NOTES + ".odex && tar -xpf /data/local/tmp/kept.tar && rm /data/local/tmp/kept.tar");
	}

	static void sh(String script) throws Exception {
		assertEquals(0, new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor());
	}

	static void waitFor(BooleanSupplier cond) throws Exception {
		// Checks the condition before each 20 ms sleep and fails once 20000 ms have passed.
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Runs the main looper until n results have come; returns the last. */
	pmw_am_msg result(int n) throws Exception {
		// idle delivers the queued messages; n counts every result in the test, so the third
		// operation is read with result(3).
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return got.size() >= n;
		});
		return got.get(n - 1);
	}

	/**
	 * join waits only for the call itself; its result arrives later through the main looper.
	 */
	static void call(Runnable r) throws Exception {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	static boolean exists(String path) {
		return new File(path).exists();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * A missing or unreadable packages.xml counts as not yet, so waitFor keeps polling instead of
	 * failing.
	 */
	static boolean xmlHas(String text) {
		try {
			for (String line : read("/data/system/packages.xml").split("\n"))
				if (line.startsWith("<package name=\"" + NOTES + "\" ") && line.contains(text))
					return true;
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	@Test
	public void backup_copies_apk_data_and_info() throws Exception {
		// settings only: the data and no apk
		call(() -> pmw_app_manager.backupApp(activity, ai, handler, true));
		// A settings-only backup succeeds on its copy of the data folder alone.
		assertTrue(result(1).success);
		assertFalse(exists(BK + "/" + NOTES + ".apk"));
		call(() -> pmw_app_manager.backupApp(activity, ai, handler, false));
		pmw_am_msg msg = result(2);
		assertTrue(msg.success);
		assertEquals(pmw_am_msg.MsgType.OP_BACKUP, msg.op_type);
		assertSame(ai, msg.appInfo);
		// 200000 is the size of the file installed in setUp.
		assertEquals(200000, new File(BK + "/" + NOTES + ".apk").length());
		assertEquals("<map />\n", read(BK + "/" + NOTES + "/shared_prefs/" + NOTES + "_preferences.xml"));
		assertEquals(40960, new File(BK + "/" + NOTES + "/databases/notes.db").length());
		assertEquals("Notes\n" + APK + "\n", read(BK + "/info.txt"));
	}

	@Test
	public void backup_that_did_not_land_fails_and_the_uninstall_asks_first() throws Exception {
		// a plain file where the backup location's folder should be
		sh("mkdir -p /sdcard/pmw && touch /sdcard/pmw/backups");
		call(() -> pmw_app_manager.backupApp(activity, ai, handler, false));
		assertFalse(result(1).success);
		call(() -> pmw_app_manager.backupApp(activity, ai, handler, true));
		assertFalse(result(2).success);
		// the caller's handler gets the failure, and nothing is uninstalled
		call(() -> pmw_app_manager.uninstallApp(activity, ai, handler, true));
		// The backup failure is passed on with its OP_BACKUP type, and no uninstall message
		// follows.
		pmw_am_msg msg = result(3);
		assertEquals(pmw_am_msg.MsgType.OP_BACKUP, msg.op_type);
		assertFalse(msg.success);
		// without a handler the app asks; answered no, the app stays
		call(() -> pmw_app_manager.uninstallApp(activity, ai, null, true));
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.text_backup_ko_install_anyway), shadowOf(ask).getMessage());
		// The negative button has no listener, so the dialog just closes.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(200000, new File(APK).length());
		assertTrue(exists(DATA + "/databases/notes.db"));
		// Still three results: the refused uninstall reported nothing.
		assertEquals(3, got.size());
	}

	@Test
	public void restore_puts_apk_and_data_back() throws Exception {
		// The backup folder is built by hand and the apk and data removed, so the restore must
		// bring both back.
		sh("mkdir -p " + BK + " && cp " + APK + " " + BK + "/" + NOTES + ".apk && cp -r " + DATA + " " + BK + "/" + NOTES
			+ " && rm -r " + APK + " " + DATA);
		// APK ends in .apk and is not under /mnt/asec, so the Unknown location takes the copy
		// branch and msg.path becomes APK.
		call(() -> pmw_app_manager.restoreApp(activity, NOTES, APK, pmw_app_manager.AppLocation.Unknown, true, handler));
		pmw_am_msg msg = result(1);
		assertTrue(msg.success);
		assertEquals(pmw_am_msg.MsgType.OP_RESTORE, msg.op_type);
		assertEquals("App restored", msg.message);
		assertEquals(APK, msg.path);
		assertEquals(200000, new File(APK).length());
		assertEquals("<map />\n", read(DATA + "/shared_prefs/" + NOTES + "_preferences.xml"));
		// the data goes back to the app's user
		waitFor(() -> {
			try {
				return Integer.valueOf(10045).equals(Files.getAttribute(new File(DATA + "/databases/notes.db").toPath(), "unix:uid"));
			}
			catch (Exception e) {
				return false;
			}
		});
		// without a handler the result is toasted
		call(() -> pmw_app_manager.restoreApp(activity, NOTES, APK, pmw_app_manager.AppLocation.Unknown, true, null));
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return "App restored".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	/**
	 * The backup result is queued before the uninstall starts, so it is always result(1).
	 */
	@Test
	public void uninstall_backs_up_then_removes_the_app() throws Exception {
		call(() -> pmw_app_manager.uninstallApp(activity, ai, handler, true));
		pmw_am_msg backup = result(1);
		assertEquals(pmw_am_msg.MsgType.OP_BACKUP, backup.op_type);
		assertTrue(backup.success);
		pmw_am_msg msg = result(2);
		assertEquals(pmw_am_msg.MsgType.OP_UNINSTALL, msg.op_type);
		assertTrue(msg.success);
		assertSame(ai, msg.appInfo);
		assertFalse(exists(APK));
		assertFalse(exists(DATA));
		assertEquals(200000, new File(BK + "/" + NOTES + ".apk").length());
		assertTrue(exists(BK + "/" + NOTES + "/databases/notes.db"));
		waitFor(() -> {
			try {
				// The trailing space matches the package's own line and not a longer name that
				// starts with the same text.
				return !read("/data/system/packages.list").contains(NOTES + " ") && !exists(BK + "/packages.list.backup");
			}
			catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void freeze_and_unfreeze() throws Exception {
		call(() -> pmw_app_manager.freezeApp(activity, ai, null, handler));
		// Waits for the shell's pm disable to reach packages.xml, where 2 is the disabled state,
		// before mirroring it into Robolectric's package manager ahead of result(1).
		waitFor(() -> xmlHas("enabled=\"2\""));
		pm.setApplicationEnabledSetting(NOTES, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		pmw_am_msg msg = result(1);
		assertEquals(pmw_am_msg.MsgType.OP_FREEZE, msg.op_type);
		assertTrue(msg.success);
		assertSame(ai, msg.appInfo);
		// The toast shows even though a handler gets the result.
		assertEquals("App frozen", ShadowToast.getTextOfLatestToast());

		call(() -> pmw_app_manager.unfreezeApp(activity, ai, null, handler));
		waitFor(() -> xmlHas("enabled=\"1\""));
		pm.setApplicationEnabledSetting(NOTES, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		msg = result(2);
		assertEquals(pmw_am_msg.MsgType.OP_UNFREEZE, msg.op_type);
		assertTrue(msg.success);
		assertSame(ai, msg.appInfo);
		assertEquals("App unfrozen", ShadowToast.getTextOfLatestToast());

		// a startup component, by package name
		String receiver = NOTES + ".BootReceiver";
		// With class names, each component is disabled as package/class, and packages.xml lists it
		// as an item.
		call(() -> pmw_app_manager.freezeApp(activity, NOTES, receiver, handler));
		waitFor(() -> {
			try {
				return read("/data/system/packages.xml").contains("<item name=\"" + receiver + "\" />");
			}
			catch (Exception e) {
				return false;
			}
		});
		pm.setComponentEnabledSetting(new ComponentName(NOTES, receiver), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		assertTrue(result(3).success);
		assertEquals("Blocked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clear_data_reports_to_handler_or_toast() throws Exception {
		call(() -> pmw_app_manager.clearData(activity, ai, handler));
		pmw_am_msg msg = result(1);
		assertEquals(pmw_am_msg.MsgType.OP_CLEAR_DATA, msg.op_type);
		assertTrue(msg.success);
		assertSame(ai, msg.appInfo);
		assertFalse(exists(DATA + "/shared_prefs"));
		assertFalse(exists(DATA + "/databases"));

		sh("mkdir -p " + DATA + "/shared_prefs");
		// The same text was toasted before, so a new toast is detected by the count going up.
		int toasts = ShadowToast.shownToastCount();
		// The two-argument overload passes no handler, so only the toast reports.
		call(() -> pmw_app_manager.clearData(activity, ai));
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowToast.shownToastCount() > toasts;
		});
		assertEquals("App data cleared", ShadowToast.getTextOfLatestToast());
		assertFalse(exists(DATA + "/shared_prefs"));

		// pm clear fails for a package without its data folder
		sh("rm -r " + DATA);
		call(() -> pmw_app_manager.clearData(activity, ai, handler));
		assertFalse(result(2).success);
		assertEquals(activity.getString(R.string.text_clear_data_ko), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moves_to_sd_user_and_system() throws Exception {
		// pm install -s puts the apk under /mnt/asec/<package>-1.
		String sd = "/mnt/asec/" + NOTES + "-1/" + NOTES + ".apk";
		call(() -> pmw_app_manager.moveSD(activity, ai, handler));
		pmw_am_msg msg = result(1);
		assertEquals(pmw_am_msg.MsgType.OP_MOVE_SD, msg.op_type);
		assertTrue(msg.success);
		assertSame(ai, msg.appInfo);
		assertEquals("App moved", ShadowToast.getTextOfLatestToast());
		assertFalse(exists(APK));
		assertEquals(200000, new File(sd).length());
		assertTrue(xmlHas("codePath=\"" + sd + "\""));

		// the screen reloads the app's info after the move
		ai.sourceDir = sd;
		ai.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		call(() -> pmw_app_manager.moveUser(activity, ai, handler));
		msg = result(2);
		assertEquals(pmw_am_msg.MsgType.OP_MOVE_USER, msg.op_type);
		assertTrue(msg.success);
		assertEquals("App moved", ShadowToast.getTextOfLatestToast());
		assertFalse(exists(sd));
		assertEquals(200000, new File(APK).length());

		ai.sourceDir = APK;
		ai.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		// moveApk copies to /system/app/<package>.apk and removes APK once the copy and chmod
		// succeed.
		call(() -> pmw_app_manager.moveSystem(activity, ai, handler));
		msg = result(3);
		assertEquals(pmw_am_msg.MsgType.OP_MOVE_SYSTEM, msg.op_type);
		assertTrue(msg.success);
		assertSame(ai, msg.appInfo);
		assertEquals("App moved; reboot to finish", ShadowToast.getTextOfLatestToast());
		assertFalse(exists(APK));
		assertEquals(200000, new File("/system/app/" + NOTES + ".apk").length());

		// a system app of an odexed ROM takes its odex along
		sh("touch /system/app/" + NOTES + ".odex");
		ai.sourceDir = "/system/app/" + NOTES + ".apk";
		ai.flags |= ApplicationInfo.FLAG_SYSTEM;
		call(() -> pmw_app_manager.moveUser(activity, ai, handler));
		assertTrue(result(4).success);
		assertEquals(200000, new File("/data/app/" + NOTES + ".apk").length());
		assertTrue(exists("/data/app/" + NOTES + ".odex"));
		assertFalse(exists("/system/app/" + NOTES + ".odex"));
	}

	@Test
	public void failed_moves_keep_the_apk() throws Exception {
		// a system app: /data/app has no room for its copy, and SD has a file where its folder goes
		String sys = "/system/app/" + NOTES + ".apk";
		// A 64k tmpfs cannot hold the 200000-byte apk, so cp fails and the && chain stops before
		// any rm; the plain file at /mnt/asec/<package>-1 makes pm install -s fail, so moveSD's if
		// skips its removals.
		sh("mv " + APK + " " + sys + " && touch /system/app/" + NOTES + ".odex /mnt/asec/" + NOTES + "-1 && mount -t tmpfs -o size=64k full /data/app");
		ai.sourceDir = sys;
		ai.flags |= ApplicationInfo.FLAG_SYSTEM;
		try {
			call(() -> pmw_app_manager.moveUser(activity, ai, handler));
			assertFalse(result(1).success);
		}
		finally {
			// Unmounted even if the assertion fails, so later steps and tearDown see the real
			// /data/app.
			sh("umount /data/app");
		}
		assertEquals(activity.getString(R.string.text_move_ko), ShadowToast.getTextOfLatestToast());
		call(() -> pmw_app_manager.moveSD(activity, ai, handler));
		assertFalse(result(2).success);
		// Both failed moves leave the system apk and its odex in place.
		assertEquals(200000, new File(sys).length());
		assertTrue(exists("/system/app/" + NOTES + ".odex"));
	}
}
