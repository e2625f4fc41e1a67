package ccc71.newpmw.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;
import ccc71.utils.android.ccc71_levels;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Backs up, restores, uninstalls, freezes, clears and moves apps with root commands run through
 * pmw_command_runner, each with its result handler. Every operation keeps the calling activity,
 * its package manager and the backup location in the static fields below. A backup folder is
 * <backup location>/<package> and holds <package>.apk (and <package>.odex for an odexed system
 * app), info.txt (label, then the apk's place), a copy of /data/data/<package> named <package>
 * and the package's appwidgets.xml.
 */
public class pmw_app_manager {

	public enum AppLocation {
		Unknown,
		User,
		System,
		SD,
		None
	}

	public static final String SYSTEM_APP_FOLDER = "/system/app";
	public static final String USER_APP_FOLDER = "/data/app";
	public static final String SD_APP_FOLDER = "/mnt/asec";
	/**
	 * File names under /data/system; the .backup copy is the one the uninstall rewrites.
	 */
	static final String PACKAGE_LIST = "packages.list";
	static final String PACKAGE_LIST_BACKUP = PACKAGE_LIST + ".backup";
	static final String PACKAGE_XML = "packages.xml";
	static final String APP_WIDGETS = "appwidgets.xml";
	static final String APP_WIDGETS_SOURCE = "/data/system/" + APP_WIDGETS;

	static Activity parentActivity;
	static PackageManager pm;
	static String backup_directory;

	private static void setActivity(Activity ctx) {
		parentActivity = ctx;
		pm = ctx.getPackageManager();
		backup_directory = pmw_settings.getBackupLocation(ctx);
	}

	/**
	 * The package's info for the by-name operations; null, and logged, for an unknown package.
	 */
	private static ApplicationInfo installedApp(Activity ctx, String pkg_name, String operation) {
		try {
			return ctx.getPackageManager().getApplicationInfo(pkg_name, PackageManager.GET_DISABLED_COMPONENTS);
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("process_monitor_widget", "Failed to " + operation + " unknown package " + pkg_name);
			return null;
		}
	}

	public static boolean isSystem(ApplicationInfo ai) {
		return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static boolean isSD(ApplicationInfo ai) {
		return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/**
	 * Freezing and moving are offered only with USB debugging on.
	 */
	public static boolean isDebugEnabled(Context ctx) {
		return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
	}

	/**
	 * class_names null asks about the whole package; otherwise about the space-separated
	 * components, frozen when any of them is disabled. An unknown package is not frozen.
	 */
	public static boolean isAppFrozen(Context ctx, String pkg_name, String class_names) {
		PackageManager pkg_manager = ctx.getPackageManager();
		try {
			if (class_names == null)
				return pkg_manager.getApplicationEnabledSetting(pkg_name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			for (String class_name : class_names.split(" ")) {
				if (pkg_manager.getComponentEnabledSetting(new ComponentName(pkg_name, class_name)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
					return true;
			}
		}
		catch (Exception e) {}
		return false;
	}

	/**
	 * Only an installed package can be frozen.
	 */
	public static boolean isAppFreezable(Context ctx, String pkg_name) {
		try {
			ctx.getPackageManager().getApplicationInfo(pkg_name, PackageManager.GET_DISABLED_COMPONENTS);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * An odexed ROM keeps each system app's code in an .odex beside its apk, which a backup must
	 * copy too.
	 */
	public static boolean isOdexSystem() {
		String[] files = new File(SYSTEM_APP_FOLDER).list();
		if (files != null) {
			for (String file : files) {
				if (file.endsWith(".odex"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Copies the apk (unless settings only), the data folder and the widget list into the
	 * package's backup folder and writes info.txt. msg.path is the apk's place, which the callers
	 * keep as the backup's destination; the backup is judged by its copy of the apk (of the data
	 * folder when settings only) being there.
	 */
	public static void backupApp(Activity ctx, ApplicationInfo ai, Handler handler, boolean settings) {
		backupApp(ctx, ai, handler, null, settings);
	}

	/**
	 * BackupHandler sends the result to reply; next rides along as msg.next_handler.
	 */
	private static void backupApp(Activity ctx, ApplicationInfo ai, Handler reply, Handler next, boolean settings) {
		setActivity(ctx);
		String backup_loc = backup_directory + "/" + ai.packageName;
		String cp = pmw_command_runner.installCmdFile(ctx, "cp");
		pmw_am_msg msg = new pmw_am_msg(settings ? pmw_am_msg.MsgType.OP_BACKUP_SETTINGS : pmw_am_msg.MsgType.OP_BACKUP, ai, ai.sourceDir, next);

		StringBuilder sb = new StringBuilder();
		sb.append("mkdir -p " + backup_loc + "\n");
		if (!settings) {
			sb.append(cp + " -f " + ai.sourceDir + " " + backup_loc + "/" + ai.packageName + ".apk\n");
			if (isSystem(ai) && isOdexSystem())
				sb.append(cp + " -f " + ai.sourceDir.substring(0, ai.sourceDir.length() - 4) + ".odex " + backup_loc + "/" + ai.packageName + ".odex\n");
			try {
				new File(backup_loc).mkdirs();
				FileWriter info = new FileWriter(backup_loc + "/info.txt");
				info.write(pm.getApplicationLabel(ai) + "\n" + ai.sourceDir + "\n");
				info.close();
			}
			catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to write info.txt for " + ai.packageName, e);
			}
		}
		sb.append("rm -r " + backup_loc + "/" + ai.packageName + "\n");
		sb.append(cp + " -r /data/data/" + ai.packageName + " " + backup_loc + "/" + ai.packageName + "\n");
		// BackupWidgetsThread reads this full copy, deletes it and saves the package's part in
		// its place.
		sb.append(cp + " -f " + APP_WIDGETS_SOURCE + " " + backup_loc + "/" + APP_WIDGETS + "\n");
		sb.append("chmod 666 " + backup_loc + "/" + APP_WIDGETS + "\n");
		new pmw_command_runner(sb.toString(), new BackupHandler(), true, new Object[] {reply, backup_loc + "/" + APP_WIDGETS, msg, backup_loc + "/" + ai.packageName + (settings ? "" : ".apk")});
	}

	/**
	 * Puts the backed-up apk at destination (User and System use their folder, a folder gets
	 * <package>.apk, SD installs it with pm) and, with settings, the data folder and widgets back.
	 * None restores the settings only. msg.path is where the apk went, null for SD and None.
	 */
	public static void restoreApp(Activity ctx, String pkg_name, String destination, AppLocation location, boolean settings, Handler handler) {
		setActivity(ctx);
		String backup_loc = backup_directory + "/" + pkg_name;
		String cp = pmw_command_runner.installCmdFile(ctx, "cp");
		if (destination == null || location == AppLocation.User)
			destination = USER_APP_FOLDER;
		else if (location == AppLocation.System && !destination.startsWith(SYSTEM_APP_FOLDER))
			destination = SYSTEM_APP_FOLDER;
		if (!destination.endsWith(".apk"))
			destination += "/" + pkg_name + ".apk";

		StringBuilder sb = new StringBuilder();
		String path = null;
		if (location == AppLocation.SD || (location == AppLocation.Unknown && destination.startsWith(SD_APP_FOLDER))) {
			sb.append("pm install -r -s " + backup_loc + "/" + pkg_name + ".apk\n");
		}
		else if (location != AppLocation.None) {
			path = destination;
			sb.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
			sb.append(cp + " -f " + backup_loc + "/" + pkg_name + ".apk " + destination + "\n");
			sb.append("chmod 644 " + destination + "\n");
			if (new File(backup_loc + "/" + pkg_name + ".odex").exists())
				sb.append(cp + " -f " + backup_loc + "/" + pkg_name + ".odex " + destination.substring(0, destination.length() - 4) + ".odex\n");
			sb.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
		}
		String appWidgets = ccc71_levels.newInstance().getDataDir(ctx) + "/" + pkg_name + "_" + APP_WIDGETS;
		if (settings && new File(backup_loc + "/" + pkg_name).exists()) {
			sb.append("rm -r /data/data/" + pkg_name + "\n");
			sb.append(cp + " -r " + backup_loc + "/" + pkg_name + " /data/data/" + pkg_name + "\n");
			sb.append(cp + " -f " + APP_WIDGETS_SOURCE + " " + appWidgets + "\n");
			sb.append("chmod 666 " + appWidgets + "\n");
		}
		pmw_am_msg msg = new pmw_am_msg(location == AppLocation.None ? pmw_am_msg.MsgType.OP_RESTORE_SETTINGS : pmw_am_msg.MsgType.OP_RESTORE, pkg_name, path, handler);
		new pmw_command_runner(sb.toString(), new RestoreHandler(), true, new Object[] {new RestoreResultHandler(), appWidgets, backup_loc + "/" + APP_WIDGETS, msg});
	}

	/**
	 * With backup, the app is backed up first and UninstallBackupHandler uninstalls it after.
	 */
	public static void uninstallApp(Activity ctx, ApplicationInfo ai, Handler handler, boolean backup) {
		if (backup) {
			backupApp(ctx, ai, new UninstallBackupHandler(), handler, false);
		}
		else {
			setActivity(ctx);
			runUninstallApp(ai, handler);
		}
	}

	public static void uninstallApp(Activity ctx, Handler handler, String pkg_name, boolean backup) {
		ApplicationInfo ai = installedApp(ctx, pkg_name, "uninstall");
		if (ai != null)
			uninstallApp(ctx, ai, handler, backup);
	}

	/**
	 * Keeps a copy of the package list for UninstallPackageListThread, then removes the apk (and
	 * its odex) and the data folder. UninstallHandler judges by the apk being gone.
	 */
	static void runUninstallApp(ApplicationInfo ai, Handler handler) {
		String backup_loc = backup_directory + "/" + ai.packageName;
		String cp = pmw_command_runner.installCmdFile(parentActivity, "cp");
		StringBuilder sb = new StringBuilder();
		sb.append("mkdir -p " + backup_loc + "\n");
		sb.append(cp + " -f /data/system/" + PACKAGE_LIST + " " + backup_loc + "/" + PACKAGE_LIST_BACKUP + "\n");
		sb.append("chmod 666 " + backup_loc + "/" + PACKAGE_LIST_BACKUP + "\n");
		sb.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
		sb.append("rm " + ai.sourceDir + "\n");
		if (isSystem(ai))
			sb.append("rm -f " + ai.sourceDir.substring(0, ai.sourceDir.length() - 4) + ".odex\n");
		sb.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
		sb.append("rm -r /data/data/" + ai.packageName + "\n");
		new pmw_command_runner(sb.toString(), new UninstallHandler(), true, new pmw_am_msg(pmw_am_msg.MsgType.OP_UNINSTALL, ai, ai.sourceDir, handler));
	}

	/**
	 * One pm line for the package, or one per space-separated component.
	 */
	private static String pmCommand(String action, String pkg_name, String class_names) {
		if (class_names == null)
			return "pm " + action + " " + pkg_name + "\n";
		String cmd = "";
		for (String class_name : class_names.split(" "))
			cmd += "pm " + action + " " + pkg_name + "/" + class_name + "\n";
		return cmd;
	}

	public static void freezeApp(Activity ctx, ApplicationInfo ai, String class_names, Handler handler) {
		setActivity(ctx);
		pmw_am_msg msg = new pmw_am_msg(pmw_am_msg.MsgType.OP_FREEZE, ai, ai.packageName, class_names, handler);
		new pmw_command_runner(pmCommand("disable", ai.packageName, class_names),
				new ResultHandler(class_names == null ? R.string.text_frozen_ok : R.string.text_startup_disable_ok, class_names == null ? R.string.text_frozen_ko : R.string.text_startup_disable_ko), true, msg);
	}

	public static void freezeApp(Activity ctx, String pkg_name, String class_names, Handler handler) {
		ApplicationInfo ai = installedApp(ctx, pkg_name, "freeze");
		if (ai != null)
			freezeApp(ctx, ai, class_names, handler);
	}

	public static void unfreezeApp(Activity ctx, ApplicationInfo ai, String class_names, Handler handler) {
		setActivity(ctx);
		pmw_am_msg msg = new pmw_am_msg(pmw_am_msg.MsgType.OP_UNFREEZE, ai, ai.packageName, class_names, handler);
		new pmw_command_runner(pmCommand("enable", ai.packageName, class_names), new EnableAppHandler(), true, msg);
	}

	public static void unfreezeApp(Activity ctx, String pkg_name, String class_names, Handler handler) {
		ApplicationInfo ai = installedApp(ctx, pkg_name, "unfreeze");
		if (ai != null)
			unfreezeApp(ctx, ai, class_names, handler);
	}

	public static void clearData(Activity ctx, String pkg_name) {
		ApplicationInfo ai = installedApp(ctx, pkg_name, "clear data of");
		if (ai != null)
			clearData(ctx, ai, null);
	}

	public static void clearData(Activity ctx, ApplicationInfo ai) {
		clearData(ctx, ai, null);
	}

	/**
	 * Judged by pm clear printing Success.
	 */
	public static void clearData(Activity ctx, ApplicationInfo ai, Handler handler) {
		setActivity(ctx);
		pmw_am_msg msg = new pmw_am_msg(pmw_am_msg.MsgType.OP_CLEAR_DATA, ai, null, handler);
		new pmw_command_runner("pm clear " + ai.packageName + "\n", new ResultHandler(R.string.text_clear_data_ok, R.string.text_clear_data_ko), true, msg, true);
	}

	/**
	 * Copies the apk (and an odexed system app's odex) into folder and, once copied, removes it
	 * from its place; a move into or out of /system takes a reboot. Every move is judged by the
	 * former apk being gone.
	 */
	private static void moveApk(ApplicationInfo ai, String folder, pmw_am_msg.MsgType op, Handler handler) {
		String cp = pmw_command_runner.installCmdFile(parentActivity, "cp");
		String dest = folder + "/" + ai.packageName + ".apk";
		String odex = ai.sourceDir.substring(0, ai.sourceDir.length() - 4) + ".odex";
		boolean odexed = isSystem(ai) && new File(odex).exists();
		String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n" +
			cp + " -f " + ai.sourceDir + " " + dest + " &&\n" +
			"chmod 644 " + dest + " &&\n" +
			(odexed ? cp + " -f " + odex + " " + folder + "/" + ai.packageName + ".odex &&\n" : "") +
			"rm " + ai.sourceDir + (odexed ? " && rm " + odex : "") + "\n" +
			"mount -o remount,ro /dev/block/mtdblock3 /system\n";
		new pmw_command_runner(cmd, new ResultHandler(R.string.text_move_ok_reboot, R.string.text_move_ko), true, new pmw_am_msg(op, ai, ai.sourceDir, handler));
	}

	/**
	 * A system app's apk is copied to the user folder; an app on SD is reinstalled internally.
	 */
	public static void moveUser(Activity ctx, ApplicationInfo ai, Handler handler) {
		setActivity(ctx);
		if (isSystem(ai))
			moveApk(ai, USER_APP_FOLDER, pmw_am_msg.MsgType.OP_MOVE_USER, handler);
		else
			new pmw_command_runner("pm install -r -f " + ai.sourceDir + "\n", new ResultHandler(R.string.text_move_ok, R.string.text_move_ko), true,
					new pmw_am_msg(pmw_am_msg.MsgType.OP_MOVE_USER, ai, ai.sourceDir, handler));
	}

	public static void moveUser(Activity ctx, String pkg_name, Handler handler) {
		ApplicationInfo ai = installedApp(ctx, pkg_name, "move");
		if (ai != null)
			moveUser(ctx, ai, handler);
	}

	public static void moveSystem(Activity ctx, ApplicationInfo ai, Handler handler) {
		setActivity(ctx);
		moveApk(ai, SYSTEM_APP_FOLDER, pmw_am_msg.MsgType.OP_MOVE_SYSTEM, handler);
	}

	public static void moveSystem(Activity ctx, String pkg_name, Handler handler) {
		ApplicationInfo ai = installedApp(ctx, pkg_name, "move");
		if (ai != null)
			moveSystem(ctx, ai, handler);
	}

	/**
	 * Reinstalls the apk on SD; once installed, a system app's own apk (and odex) is removed,
	 * which takes a reboot.
	 */
	public static void moveSD(Activity ctx, ApplicationInfo ai, Handler handler) {
		setActivity(ctx);
		String cmd = "pm install -r -s " + ai.sourceDir + "\n";
		if (isSystem(ai))
			cmd = "if " + cmd + "then\nmount -o remount,rw /dev/block/mtdblock3 /system\n" +
				"rm " + ai.sourceDir + "\n" +
				"rm -f " + ai.sourceDir.substring(0, ai.sourceDir.length() - 4) + ".odex\n" +
				"mount -o remount,ro /dev/block/mtdblock3 /system\nfi\n";
		new pmw_command_runner(cmd, new ResultHandler(isSystem(ai) ? R.string.text_move_ok_reboot : R.string.text_move_ok, R.string.text_move_ko), true,
				new pmw_am_msg(pmw_am_msg.MsgType.OP_MOVE_SD, ai, ai.sourceDir, handler));
	}

	/**
	 * Reads the system's widget list: providers (p: pkg, cl), hosts (h: pkg, id) and widgets (g:
	 * id, host index, provider index), with the file's hexadecimal numbers read as numbers; host ids
	 * are kept as decimal strings.
	 */
	static void loadAppWidgetXml(File file, ArrayList<String> pkg, ArrayList<String> cl, ArrayList<String> home, ArrayList<String> ids, ArrayList<Integer[]> widgets) throws Exception {
		FileInputStream in = new FileInputStream(file);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG)
				continue;
			if (parser.getName().equals("p")) {
				pkg.add(parser.getAttributeValue(null, "pkg"));
				cl.add(parser.getAttributeValue(null, "cl"));
			}
			else if (parser.getName().equals("h")) {
				home.add(parser.getAttributeValue(null, "pkg"));
				ids.add(String.valueOf(Integer.parseInt(parser.getAttributeValue(null, "id"), 16)));
			}
			else if (parser.getName().equals("g")) {
				widgets.add(new Integer[] {Integer.parseInt(parser.getAttributeValue(null, "id"), 16),
						Integer.parseInt(parser.getAttributeValue(null, "h"), 16),
						Integer.parseInt(parser.getAttributeValue(null, "p"), 16)});
			}
		}
		in.close();
	}

	/**
	 * Writes the lists back in the form loadAppWidgetXml reads.
	 */
	static void saveAppWidgetXml(File file, ArrayList<String> pkg, ArrayList<String> cl, ArrayList<String> home, ArrayList<String> ids, ArrayList<Integer[]> widgets) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "utf-8");
		serializer.startDocument(null, true);
		serializer.startTag(null, "gs");
		for (int i = 0; i < pkg.size(); i++) {
			serializer.startTag(null, "p");
			serializer.attribute(null, "pkg", pkg.get(i));
			serializer.attribute(null, "cl", cl.get(i));
			serializer.endTag(null, "p");
		}
		for (int i = 0; i < home.size(); i++) {
			serializer.startTag(null, "h");
			serializer.attribute(null, "pkg", home.get(i));
			serializer.attribute(null, "id", Integer.toHexString(Integer.parseInt(ids.get(i))));
			serializer.endTag(null, "h");
		}
		for (Integer[] wids : widgets) {
			serializer.startTag(null, "g");
			serializer.attribute(null, "id", Integer.toHexString(wids[0]));
			serializer.attribute(null, "h", Integer.toHexString(wids[1]));
			serializer.attribute(null, "p", Integer.toHexString(wids[2]));
			serializer.endTag(null, "g");
		}
		serializer.endTag(null, "gs");
		serializer.endDocument();
		out.close();
	}

	/**
	 * Restore result: RestoreHandler passes the message here once the root commands ran.
	 */
	private static class RestoreResultHandler extends Handler
	{
		RestoreResultHandler() {
			super(Looper.getMainLooper());
		}

		/**
		 * Fetches the package manager on first use, then runs the install wait on a lowest-priority
		 * thread.
		 */
		public void handleMessage(Message message)
		{
			pmw_am_msg msg = (pmw_am_msg)message.obj;
			if (pmw_app_manager.pm == null) {
				pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager();
			}
			Thread t = new InstallWaitThread(this, msg);
			t.setPriority(1);
			t.start();
		}
	}

	/**
	 * Worker thread that waits for a restored package to show up in the package manager, sets the
	 * result on msg, and then reports it.
	 */
	private static class InstallWaitThread extends Thread
	{
		final RestoreResultHandler outer;
		private final pmw_am_msg msg;

		InstallWaitThread(RestoreResultHandler parent, pmw_am_msg message)
		{
			super();
			outer = parent;
			msg = message;
		}

		public void run()
		{

			super.run();
			String backup_loc = pmw_app_manager.backup_directory+"/"+msg.pkg_name;
			// check if restore includes libraries
			boolean hasLibraries;
			// Libraries are looked for under <backup_directory>/<pkg>/<pkg>/lib. A directory that
			// exists but lists no files counts as having no libraries.
			File libFiles = new File(backup_loc+"/"+msg.pkg_name+"/lib");
			if (libFiles.exists()) {
				String[] files = libFiles.list();
				if (files == null || files.length == 0)
					hasLibraries = false;
				else
					hasLibraries = true;
			}
			else
				hasLibraries =  false;

			// wait for the app to be installed
			ApplicationInfo ai =null;
			// This allows up to 21 lookups with a 100 ms sleep after each failure, about 2.1 s, before
			// the app is treated as not installed.
			int cnt = 20;
			Log.d("process_monitor_widget", "Waiting for app "+msg.pkg_name+" to be installed");
			do {
				try {
					ai = pmw_app_manager.pm.getApplicationInfo(msg.pkg_name,0);
					Log.d("process_monitor_widget", "App installed, restoring settings...");
				} catch (Exception e) {
					SystemClock.sleep(100);
				}
			} while (ai == null && cnt-- > 0);

			StringBuilder cmdBuilder = new StringBuilder();
			if (ai != null) {
				msg.success = true;
				if (msg.op_type == pmw_am_msg.MsgType.OP_RESTORE)
					msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ok);
				else
					msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_ok);

				// A uid of 0 gets no chown. Any other uid gets ownership of the whole data directory.
				if (ai.uid != 0) {
					// give the restored data to the app's user
					cmdBuilder.append("chown -R "+String.valueOf(ai.uid)+" /data/data/"+msg.pkg_name+"\n");
				}
			} else if (msg.path != null) { // app is not installed
				File f = new File(msg.path); 
				if (f.exists()) {
					msg.success = true;
					msg.reboot = true;
					if (msg.op_type == pmw_am_msg.MsgType.OP_RESTORE) {
						if (hasLibraries)
							msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ok_reboot_settings);
						else
							msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ok_reboot);
					} else {
						if (hasLibraries) {
							//FIXME, doesn't restore libraries yet
							msg.success = false;
							msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_nok_reboot);
						} else
							msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_ok_reboot);
					}
				} else {
					msg.success = false;
					if (msg.op_type == pmw_am_msg.MsgType.OP_RESTORE)
						msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ko);
					else
						msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_ko_install);
				}
			} else {
				msg.success = false;
				if (msg.op_type == pmw_am_msg.MsgType.OP_RESTORE)
					msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_ko);
				else
					msg.message = pmw_app_manager.parentActivity.getString(R.string.text_restore_settings_ko);
			}

			// With a next handler the result is only passed on and no toast is shown. Without one, it
			// is logged and toasted here.
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			} else {
				if (msg.success)
					Log.w("process_monitor_widget","Restored app app to "+msg.path);
				else
					Log.e("process_monitor_widget","Failed to restore of app to "+msg.path);

				// This thread has no Looper, so the toast is shown from the main one.
				outer.post(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(pmw_app_manager.parentActivity, msg.message, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}

			// This runs after the result is reported. cmdBuilder is empty unless the app was found
			// with a non-zero uid.
			new pmw_command_runner(cmdBuilder.toString(), null, true);
		}
	}

	/**
	 * Result of the backup that uninstallApp runs first.
	 */
	private static class UninstallBackupHandler extends Handler
	{
		UninstallBackupHandler() {
			super(Looper.getMainLooper());
		}

		/**
		 * Handles the backup result. On failure with no next handler, the user is asked whether to
		 * uninstall anyway. With a next handler, the failure is passed on and nothing is uninstalled.
		 */
		public void handleMessage(Message message)
		{
			pmw_am_msg msg = (pmw_am_msg)message.obj;
			if (!msg.success)
			{
				Log.e("process_monitor_widget", "Failed to backup app: " + msg.path);
				if (msg.next_handler == null)
				{
					new AlertDialog.Builder(pmw_app_manager.parentActivity)
						.setMessage(R.string.text_backup_ko_install_anyway)
						.setPositiveButton(android.R.string.yes, new UninstallAnywayListener(this, msg))
						.setNegativeButton(android.R.string.no, null)
						.show();
				}
				else
				{
					msg.success = false;
					msg.message = (msg.pkg_name + ": Failed to backup");
					Message smsg = new Message();
					smsg.obj = msg;
					msg.next_handler.sendMessage(smsg);
				}
			}
			else
			{
				// On success the toast shows only when auto backup is on and nothing is chained.
				if (msg.next_handler == null)
				{
					if (pmw_settings.getAutoBackup(pmw_app_manager.parentActivity))
					{
						Toast toast = Toast.makeText(pmw_app_manager.parentActivity,
								pmw_app_manager.parentActivity.getString(R.string.text_backup_ok), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
				else
				{
					msg.success = true;
					msg.message = (msg.pkg_name + " backed-up");
					Message smsg = new Message();
					smsg.obj = msg;
					msg.next_handler.sendMessage(smsg);
				}
				// The uninstall always follows a successful backup. The backup result has already been
				// queued for the next handler before it starts.
				pmw_app_manager.runUninstallApp(msg.appInfo, msg.next_handler);
			}
		}
	}

	private static class UninstallAnywayListener implements DialogInterface.OnClickListener
	{
		final UninstallBackupHandler outer;
		private final pmw_am_msg msg;

		UninstallAnywayListener(UninstallBackupHandler parent, pmw_am_msg message)
		{
			outer = parent;
			msg = message;
		}

		/**
		 * Answering yes uninstalls anyway, with no next handler to notify.
		 */
		public void onClick(DialogInterface dialog, int which)
		{
			pmw_app_manager.runUninstallApp(msg.appInfo, null);
		}
	}
}
