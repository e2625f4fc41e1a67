/*
 * Removes a package's line from the system package list. The copy saved as PACKAGE_LIST_BACKUP in
 * the package's backup folder is filtered into PACKAGE_LIST there, which is copied to /data/system
 * before both files are deleted. Errors, such as a missing backup copy, are only logged.
 */
package ccc71.newpmw.control;

import android.util.Log;

import ccc71.pmw.data.pmw_command_runner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

class UninstallPackageListThread extends Thread {
	private final pmw_am_msg msg;

	UninstallPackageListThread(pmw_am_msg msg) {
		this.msg = msg;
	}

	public void run() {
		super.run();
		try {
			BufferedReader in_file = new BufferedReader (new FileReader(pmw_app_manager.backup_directory + "/" + msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST_BACKUP), 8096);
			BufferedWriter out_file = new BufferedWriter (new FileWriter(pmw_app_manager.backup_directory + "/" + msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST), 8096);
			for(;;) {
				String buffer = in_file.readLine();
				if (buffer == null) break;

				// The trailing space avoids prefix matches: filtering com.a keeps a line for
				// com.ab.
				if (buffer.startsWith(msg.appInfo.packageName + " ")) {
					Log.w("process_monitor_widget","Removing line: "+buffer);
					continue;
				}

				out_file.write(buffer + "\n");
			}
			in_file.close();
			out_file.close();

			String cp = pmw_command_runner.installCmdFile(pmw_app_manager.parentActivity, "cp");
			String cmd = cp + " " + pmw_app_manager.backup_directory + "/" + msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST + " /data/system/" + pmw_app_manager.PACKAGE_LIST + "\n" +
			"rm " + pmw_app_manager.backup_directory + "/" + msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST + " " + pmw_app_manager.backup_directory + "/" + msg.pkg_name + "/" + pmw_app_manager.PACKAGE_LIST_BACKUP;
			// This runs only after both streams are closed, so the copied file is complete.
			new pmw_command_runner(cmd, null, true, null);

		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to update /data/system/" + pmw_app_manager.PACKAGE_LIST + " : " + e);
		}				
	}

}
