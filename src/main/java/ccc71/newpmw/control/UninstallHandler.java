/*
 * Checks on the main thread whether an uninstall removed msg.path and reports the outcome. On
 * success it starts UninstallPackageListThread and then either shows a toast or, when next_handler
 * is set, fills in msg.success, msg.message and msg.reboot and forwards msg. On failure it logs,
 * then shows a toast or forwards a failure result in the same way.
 */
package ccc71.newpmw.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.lib.R;

import java.io.File;

class UninstallHandler extends Handler {
	UninstallHandler() {
		super(Looper.getMainLooper());
	}

	public void handleMessage(Message arg0) {
		pmw_am_msg msg = (pmw_am_msg) arg0.obj;

		/* check if the files were properly removed */
		File data_file= new File(msg.path);
		// installed is true when the path is gone, which is taken to mean the uninstall went
		// through.
		boolean installed = !data_file.exists();

		if (installed) {
			/*
			 * use a new thread (faster) to remove entry from
			 * packages.list
			 */
			Thread t = new UninstallPackageListThread(msg);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			if (msg.next_handler == null) {
				// pm is a shared static that is filled lazily on first use.
				if (pmw_app_manager.pm == null) pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager(); 
				try {
					// If the package manager still knows the package, a reboot is needed. The
					// exception it throws otherwise selects the plain success toast.
					pmw_app_manager.pm.getPackageInfo(msg.pkg_name, 0);
					// show message to reboot
					Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString (R.string.text_uninstall_ok_reboot),Toast.LENGTH_SHORT);
					toast.show();
				}
				catch (Exception e) {  /* don't ask to reboot */
					Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString (R.string.text_uninstall_ok),Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else {
				// next message process should ask user to reboot
				msg.success = true;
				msg.message = msg.pkg_name + " uninstalled";

				if (pmw_app_manager.pm == null) pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager(); 
				try {
					pmw_app_manager.pm.getPackageInfo(msg.pkg_name, 0);
					// msg.reboot keeps its earlier value when the lookup throws.
					msg.reboot = true;	
				}
				catch (Exception e) {}

				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			}
		}
		else { 
			Log.e("process_monitor_widget", "Failed to uninstall app: " + msg.path);
			if (msg.next_handler == null) {
				// show popup
				Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString (R.string.text_uninstall_ko),Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				/* next message process should give up */
				msg.success = false;
				msg.message = msg.pkg_name + " failed to uninstall";

				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);

			}
		}
	}
}
