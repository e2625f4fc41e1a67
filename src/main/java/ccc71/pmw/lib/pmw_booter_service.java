/*
 * Runs the boot-time restore of saved tweaks as a started service. Each start passes through
 * runBooterService, which moves the work onto an AsyncTask. The task first asks
 * updateServiceEnableState whether boot handling is still wanted. It then applies the CPU, sysctl,
 * memory, app-boost, SD cache and I/O scheduler settings from pmw_settings, starts pmw_service and
 * the backup scheduler, and stops itself. Marker files under /system, written and removed through
 * root shell commands, detect a CPU setup that did not finish on an earlier boot.
 */
package ccc71.pmw.lib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_app_booster;
import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.newpmw.control.pmw_io_control;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.newpmw.control.pmw_sd_control;
import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;

import java.io.File;

/**
Service background restore state operation and performance tweaks
**/
public class pmw_booter_service extends Service {
	/**
	 * Set by StartService and cleared by StopService. StopService only calls stopService while
	 * this is non-null; otherwise it just logs a warning.
	 */
	public static Intent service_intent = null;
	/**
	 * Created before the CPU settings are applied in boot mode 1, and removed afterward. If it
	 * still exists at the next boot, the earlier attempt counts as failed.
	 */
	private static String CPU_CHECK_FILE = "/system/cpu_protection";
	/**
	 * Checked only in boot mode 2, where a failure is reported when it exists next to the check
	 * file.
	 */
	private static String CPU_FAILED_FILE = "/system/cpu_failed";

	
	/**
	Enables or disables the boot completed receiver, returns whether it is needed
	*/
	public static boolean updateServiceEnableState(Context context, boolean current) {
		// When boot handling is needed, the pmw_booter component is enabled only if the caller
		// passes current as false. runBooterService passes true, so from there this call can only
		// disable it.
		if (pmw_settings.needBootCompleted(context)) {
			if (!current) {
				Log.d(pmw_data.TAG, "Enabling boot completed");
				final ComponentName component = new ComponentName(
					context, 
					pmw_booter.class
				);
				context
					.getPackageManager()
					.setComponentEnabledSetting(
						component,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP
					);
			}
			return true;
		} else {
			Log.d(pmw_data.TAG, "Disabling boot completed");
			final ComponentName component = new ComponentName(
				context, 
				pmw_booter.class
			);
			context
				.getPackageManager()
				.setComponentEnabledSetting(
					component,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
				);
		}
		return false;
	}
	
	/**
	 * Builds the intent once and keeps it so that a later StopService stops the same service.
	 */
	public static void StartService(Context context) {
		if (service_intent == null)
			service_intent = new Intent(context, pmw_booter_service.class);
		context.getApplicationContext().startService(service_intent);
	}
	
	public static void StopService(Context context) {
		if (service_intent != null) {
			context.stopService(service_intent);
			service_intent = null;
		} else {
			Log.w(pmw_data.TAG,"StopService - service not running!");
		}
	}
	
    @Override
    public void onStart(Intent intent, int startId) {
		runBooterService(getApplicationContext());
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags,  int startId) {
		runBooterService(getApplicationContext());
		// START_STICKY lets the system recreate the service after it is killed, which runs the
		// whole restore sequence again.
		return Service.START_STICKY;
    }

	@Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't need to bind to this service.
        return null;
    }
	
	private void runBooterService(final Context context) {
		final pmw_memory_control pmc = new pmw_memory_control(context);
	
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A false result means boot settings are no longer needed, so all work is skipped
				// and the service stops.
				if (!updateServiceEnableState(context, true))
					StopService(context);
				else {
					pmw_sysctl_control pscc = new pmw_sysctl_control(context);
					pmw_cpu_control pcc = new pmw_cpu_control(context, true);
					pmw_sd_control psc = new pmw_sd_control();
					pmw_app_booster pab = new pmw_app_booster();
					pmw_io_control ioc = new pmw_io_control();
					
					if (pmw_settings.getRecordBoot(context))
						pmw_recorder_service.StartService(context);
					
					pmw_boot_control_data pccd = pmw_settings.getBootSettings(context);

					//set CPU settings first
					pcc.initialize();					
					// Make sure all cpus are available
					if (pmw_settings.getCpuAll(context) == 1) {
						pcc.setAllCPUOnline(true);
					}
					// Mode 1 applies the CPU settings under the marker-file guard. Mode 2 only
					// checks and clears markers left from a previous boot. Any other value does
					// neither.
					int cpuBoot = pmw_settings.getCpuBoot(context);
					
					if (cpuBoot == 1) {
						// If there is no check file, then we need to apply CPU settings now
						File file = new File(CPU_CHECK_FILE);
						// The marker is written, and /system is remounted read-only again, before
						// any CPU value is touched. A hang or reboot during the writes therefore
						// leaves the marker for the next boot to find.
						if (!file.exists()) {
							StringBuilder commands = new StringBuilder();
							commands.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
							commands.append("echo applied > "+CPU_CHECK_FILE+"\n");
							commands.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
							new pmw_command_runner(commands.toString(), null, true);
							
							// Governor and frequencies are skipped when the saved data is invalid
							// or ocDeamonEnabled is set; voltages below are applied regardless.
							if (pccd.isCpuValid() && !pmw_cpu_control.ocDeamonEnabled) {
								pcc.setGovernor(pccd.governor);
								pcc.setMinFrequency(pccd.min_frequency);
								pcc.setMaxFrequency(pccd.max_frequency);

								// Only ondemand, interactive and conservative receive tuning
								// values, each read along with the shared sampling setting. Any
								// other governor is set without them.
								if (pccd.governor.equals("ondemand")) {
									int sampling = pmw_settings.getGovSampling(context);
									int up_threshold = pmw_settings.getGovDemandUp(context);
									int power_save = pmw_settings.getGovDemandSave(context);
									pcc.setOnDemand(sampling, up_threshold, power_save);								
								} else if (pccd.governor.equals("interactive")) {
									int sampling = pmw_settings.getGovSampling(context);
									int max_load = pmw_settings.getGovInteractiveMax(context);
									pcc.setInteractive(sampling, max_load);								
								} else if (pccd.governor.equals("conservative")) {
									int sampling = pmw_settings.getGovSampling(context);
									int up_threshold = pmw_settings.getGovConservativeUp(context);
									int down_threshold = pmw_settings.getGovConservativeDown(context);
									pcc.setConservative(sampling, up_threshold, down_threshold);								
								}
							}
							
							if (pccd.frequency_voltage_table != null) {
								pcc.setVoltages(pccd.frequency_voltage_table);
							}
							
							// Keeps the marker in place for 10 more seconds before
							// removeProtectionFile deletes it, so a crash in that window still
							// counts as a failure at the next boot.
							SystemClock.sleep(10000);
						} else {
							// If the file was still there, the previous attempt did not complete: tell user we failed
							publishProgress(new Void[] {});
						}
						
						// In any case, remove the check and failed files
						removeProtectionFile();
					} else if (cpuBoot == 2) {
						// Check if the CPU protection file was left behind
						File file = new File(CPU_CHECK_FILE);
						if (file.exists()) {
							// In this case we must check if it failed!
							File failedFile = new File(CPU_FAILED_FILE);
							// publishProgress runs onProgressUpdate on the main thread, which
							// shows the failure toast. A check file with no failed file is cleared
							// silently.
							if (failedFile.exists()) {
								// Tell user we failed
								publishProgress(new Void[] {});
							}
						}
						// Remove the check files
						removeProtectionFile();
					}
					

					if (pmw_settings.getSysCtlBoot(context) == 1) {
						pscc.enable(null);
					}
					
					if (pmw_settings.getMemoryBoot(context) == 1 && pccd.isMemoryValid()) {
						pmc.setAutoKill(pccd.memory_autokill_limits);
					}
					
					if (pmw_settings.getAppBoost(context) == 1) {
						pab.enable(null);
					}

					if (pmw_settings.getSDBoot(context) == 1) {
						if (pccd.isSDValid()) {
							if (!psc.supportedCache) {
								// Wait 1 minute max while device boots!
								int max_wait = 60;
								// Polls once a second. max_wait starts at 60 and the loop breaks
								// once it reaches 0, so there are at most 61 rechecks and 60
								// seconds of sleep. enable runs afterward either way.
								while (!psc.isCacheSupportedRecheck()) {
									if (max_wait-- <= 0) break;
									SystemClock.sleep(1000);
								}
							}
							psc.enable(pccd.sd_read_cache_size, null);
						}

						// Sits inside the SD boot switch, so the I/O scheduler is restored only
						// when SD boot is 1. It is checked independently of the cache data.
						if (pccd.isIOValid()) {
							if (!ioc.supportedScheduler) {
								// Wait 1 minute max while device boots!
								int max_wait = 60;
								while (!ioc.isSchedulerSupportedRecheck()) {
									if (max_wait-- <= 0) break;
									SystemClock.sleep(1000);
								}
							}
							ioc.enable(pccd.sd_io_scheduler, null);
						}
					}
					
					if (!pmw_service.service_ok(context))
						pmw_service.StartService(context);
					else
						pmw_command_runner.terminate_su();
					
					pmw_backup_scheduler.registerScheduler(context);

					Log.i(pmw_data.TAG,"Booter terminated!");
					StopService(context);
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
				Toast toast = Toast.makeText(context, context.getString(R.string.text_failed_cpu), Toast.LENGTH_SHORT);
				toast.show();
			}
		}.execute();
	}
	
	// Remove file protection
	static void removeProtectionFile() {
		// Removes both files in one command string between a read-write and a read-only remount of
		// /system. Both CPU modes call it whatever the markers' state.
		StringBuilder commands = new StringBuilder();
		
		String removeCheck = "rm " + CPU_CHECK_FILE + "\n";
		String removeFailed = "rm " + CPU_FAILED_FILE + "\n";
		
		commands.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
		commands.append(removeCheck);
		commands.append(removeFailed);
		commands.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
		
		new pmw_command_runner(commands.toString(), null, true);
	}

}
