/*
 * Unfreezes a package by editing the system package list file directly. doInBackground copies that
 * file into the app's data dir, rewrites the package's enabled="2" to enabled="1" into a .new
 * file, copies the result back only if a change was made, and removes the temporary files.
 * onProgressUpdate then runs on the UI thread with 1 for a change, or 0 for no change or an error;
 * it shows a toast, sets msg.success and forwards msg to next_handler.
 */
package ccc71.newpmw.control;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.utils.android.ccc71_levels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

class FrozenAppEnableTask extends AsyncTask<Void, Integer, Void> {
	private final pmw_am_msg msg;

	FrozenAppEnableTask(pmw_am_msg msg) {
		this.msg = msg;
	}

	protected Void doInBackground(Void... ignore) {

		// installCmdFile supplies the path of a cp helper, which every shell command below uses.
		String cp = pmw_command_runner.installCmdFile(pmw_app_manager.parentActivity, "cp");
		String origFile = "/data/system/" + pmw_app_manager.PACKAGE_XML;
		String destFile = ccc71_levels.newInstance().getDataDir(pmw_app_manager.parentActivity) + "/" + pmw_app_manager.PACKAGE_XML;

		try {
			StringBuilder sb = new StringBuilder();
			// The copy goes into a private file the app creates first in its data dir, so it
			// stays owned by the app and the FileReader below can open it; the .backup copy is
			// never removed here.
			new File(destFile).delete();
			new FileWriter(destFile).close();
			sb.append(cp + " -f " + origFile + " " + destFile + "\n");
			sb.append("chmod 600 " + destFile + "\n");
			sb.append(cp + " -f " + origFile + " " + destFile + ".backup\n");
			pmw_command_runner cr2 = new pmw_command_runner(sb.toString(),null,true);

			/* re-enable package */
			BufferedReader in_file = new BufferedReader(new FileReader(destFile), 8096);
			BufferedWriter out_file = new BufferedWriter(new FileWriter(destFile + ".new"), 8096);

			boolean enabled_ok = false;
			for(;;) {
				String buffer = in_file.readLine();
				if (buffer == null)
					break;

				// The closing quote and space keep a longer name from matching: for package com.a,
				// a line for com.ab is left alone.
				if (buffer.startsWith("<package name=\"" + msg.appInfo.packageName + "\" ")){
					if (buffer.contains("enabled=\"2\"")) {
						buffer = buffer.replace("enabled=\"2\"", "enabled=\"1\"");
						enabled_ok = true;
					}
				}

				out_file.write(buffer + "\n");
			}
			in_file.close();
			out_file.close();

			/* update packages.xml */
			sb.delete(0, sb.length());
			// Without an edit the original file is left untouched, but both temporary files are
			// removed either way.
			if (enabled_ok) sb.append(cp + " -f " + destFile + ".new " + origFile + "\n");
			sb.append("rm " + destFile + "\n");
			sb.append("rm " + destFile + ".new\n");
			cr2 = new pmw_command_runner(sb.toString(),null,true);

			// Progress is the only channel to the UI thread here, since doInBackground returns
			// null.
			publishProgress(enabled_ok?1:0);
		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to edit packages.xml file",e);
			publishProgress(0);				
		}
		return null;
	}
	
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (values[0]==0) {
    		/* next message process should give up */
			msg.success = false;
			Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(R.string.text_boiled_ko), Toast.LENGTH_SHORT);
			toast.show();
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			}
		}
		else {
			/* next message process should go OK */
			msg.success = true;
			Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString (R.string.text_boiled_ok_reset),Toast.LENGTH_SHORT);
			toast.show();
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			}
			
		}
	}

}
