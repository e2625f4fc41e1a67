package ccc71.newpmw.control;

import android.content.pm.ApplicationInfo;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;

import java.io.File;

/**
 * Worker thread that waits for a restored package to show up in the package manager, sets the
 * result on msg, and then reports it.
 */
class pmw_app_manager$8$1 extends Thread
{
	final pmw_app_manager$8 outer;
	private final pmw_am_msg msg;
	
	pmw_app_manager$8$1(pmw_app_manager$8 parent, pmw_am_msg message)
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
			
			Toast toast = Toast.makeText(pmw_app_manager.parentActivity, msg.message, Toast.LENGTH_SHORT);
			toast.show();
		}

		// This runs after the result is reported. cmdBuilder is empty unless the app was found
		// with a non-zero uid.
		new pmw_command_runner(cmdBuilder.toString(), null, true);
	}
}
