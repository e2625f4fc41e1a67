/*
 * Short-lived service that re-checks the background monitoring service and restores CPU settings
 * when it is not running. updateServiceEnableState enables or disables the user-present receiver
 * according to a setting and starts or stops the main service to match. The static service_intent
 * acts as a guard, so StartService starts this service only once until StopService clears it. Each
 * start runs its work on an AsyncTask, and the task stops this service when it finishes.
 */
package ccc71.pmw.lib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import ccc71.newpmw.control.pmw_cpu_control;

public class pmw_user_present_service extends Service {
	public static Intent service_intent = null;

	/**
	 * Returns true when the user-present setting is on. Only a false isUserPresent enables the
	 * receiver and starts the main service if it is not running. When the setting is off, it
	 * disables the receiver, stops the main service and returns false.
	 */
	public static boolean updateServiceEnableState(Context context, boolean isUserPresent) {
		if (pmw_settings.needUserPresent(context)) {
			if (!isUserPresent) {
				Log.d("process_monitor_widget", "Enabling user present");
				ComponentName receiverName = new ComponentName(context, pmw_user_present.class);
				PackageManager packageManager = context.getPackageManager();
				packageManager.setComponentEnabledSetting(receiverName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED , PackageManager.DONT_KILL_APP);
				
				if (!pmw_service.service_ok(context))
					pmw_service.StartService(context);
			}
			return true;
		}
		Log.d("process_monitor_widget", "Disabling user present and service");
		ComponentName receiverName = new ComponentName(context, pmw_user_present.class);
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(receiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED , PackageManager.DONT_KILL_APP);
		
		pmw_service.StopService(context);
		return false;
	}
	
	public static void StartService(Context context) {
		// A non-null intent means a start is already pending or running, so repeated calls do
		// nothing until StopService runs.
		if (service_intent == null) {
			service_intent = new Intent(context, pmw_user_present_service.class);
			context.getApplicationContext().startService(service_intent);
		}
	}

	public static void StopService(Context context) {
		if (service_intent != null) {
			context.stopService(service_intent);
			service_intent = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The legacy onStart and onStartCommand both trigger the same work.
		runUserPresentService(this.getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		runUserPresentService(this.getApplicationContext());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void runUserPresentService(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// Passing true skips receiver enabling. The call can only turn things off, in
				// which case this service stops at once.
				if (!updateServiceEnableState(context, true)) {
					StopService(context);
					return null;
				}
				
				boolean run = pmw_service.service_ok(context);
				pmw_cpu_control pcc = new pmw_cpu_control(context, false);

				if (!run) {
					int max_cpu = pmw_settings.getCpuMax(context);
					String cpu_gov = pmw_settings.getCpuGov(context);
					if (max_cpu != 0 || cpu_gov != null) {
						// Governor and max frequency are restored only while the watcher reports
						// the screen on. This is read under the watcher's lock so the state cannot
						// change mid-restore.
						synchronized (pmw_watcher.lock) {
							if (pmw_watcher.screen_on) {
								if (cpu_gov != null) {
									Log.i("process_monitor_widget", "Setting CPU governor back to " + cpu_gov);
									pcc.setGovernor(cpu_gov);
								}
								else
									Log.i("process_monitor_widget", "Cannot set CPU governor");
								
								if (max_cpu != 0) {
									Log.i("process_monitor_widget", "Settings CPU max frequency back to " + max_cpu);
									pcc.setMaxFrequency(max_cpu);
								}
								else
									Log.i("process_monitor_widget", "Cannot set CPU max frequency");
							}
						}
						
						pmw_cpu.updateCPUData(cpu_gov);
					}
					int all_cpu = pmw_settings.getCpuAll(context);
					// Only the stored value 1 triggers setAllCPUOnline(false).
					if (all_cpu == 1)
						pcc.setAllCPUOnline(false);
					
					Log.w("process_monitor_widget", "Service not running - restarting...");
					pmw_service.StartService(context);
				}
				
				// Runs on every path that reaches here, ending this one-shot service and clearing
				// service_intent so a later StartService can start it again.
				StopService(context);
				
				return null;
			}
		}.execute();
	}

}
