/*
 * Runs the app's setup on an AsyncTask: it creates the command runner, installs four command
 * files, runs the CPU feature checks, constructs the SD and IO controls and checks sysctl support,
 * then sets the static initialized flag. initAll returns the flag as read right after starting the
 * task, so the value can be read before the background work sets it.
 */
package ccc71.pmw.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.newpmw.control.pmw_io_control;
import ccc71.newpmw.control.pmw_sd_control;
import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;

public class pmw_init {
	
	static boolean initialized = false;
	
	static boolean initAll(final Context ctx, final Handler h) {
		// Captured before the task starts, so message 0 goes to the handler only when setup had
		// not finished at call time.
		final boolean isInitialized = initialized;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				Log.w("process_monitor_widget", "Running init now...");
				
				pmw_init_root();
				pmw_init_cmds(ctx, false);
				
				pmw_cpu_control.isFrequencyAvailable();
				pmw_cpu_control.isTemperatureAvailable();
				pmw_cpu_control.isTimeInStateAvailable();
				pmw_cpu_control.isVoltageAvailable();
				new pmw_sd_control();
				new pmw_io_control();
				pmw_sysctl_control.checkSysCtlSupport();
				initialized = true;
				return null;
			};
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (!isInitialized) {
					Log.w("process_monitor_widget", "Sending message what = 0");
					h.sendEmptyMessage(0);
				}
			};
		}.execute();
		return initialized;
	}
	
	static void pmw_init_root() {
		new pmw_command_runner();
	}
	
	/**
	 * force is passed to each installCmdFile call, covering lastmod, cp, du and dexopt-wrapper in
	 * that order.
	 */
	public static void pmw_init_cmds(Context ctx, boolean force) {
		pmw_command_runner.installCmdFile(ctx, "lastmod", force);
		pmw_command_runner.installCmdFile(ctx, "cp", force);
		pmw_command_runner.installCmdFile(ctx, "du", force);
		pmw_command_runner.installCmdFile(ctx, "dexopt-wrapper", force);
	}
}
