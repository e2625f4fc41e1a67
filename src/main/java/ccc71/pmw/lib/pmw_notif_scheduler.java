/*
 * Periodically broadcasts system readings (CPU load, frequency and temperature, memory, SD and
 * internal storage) to a space-separated list of external packages taken from settings. A single
 * static instance, guarded by a shared lock, holds the repeating alarm, its PendingIntent, the
 * package list, the interval and the auto-kill flag. registerScheduler creates that instance and
 * starts the alarm, and unregisterScheduler cancels it. updateScheduler compares the instance with
 * current settings, sends an extra-less broadcast to each old package when the list changes, and
 * re-registers when the list or rate changes. Each alarm reaches onReceive, which restarts the
 * main service if it is down, or otherwise, while the screen is on, sends the readings to every
 * package.
 */
package ccc71.pmw.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_memory_details;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.utils.ccc71_utils;

public class pmw_notif_scheduler extends BroadcastReceiver {
	/**
	 * Guards receiver and its fields across the static entry points and alarm callbacks; Java
	 * monitors are reentrant, so updateScheduler can call unregisterScheduler while holding it.
	 */
	private static Object lock = new Object();
	private static pmw_notif_scheduler receiver = null;
	static boolean scheduler_ok() {
		return receiver != null;
	}
	static void registerScheduler(Context ctx) {
		// Checked before taking the lock, so a missing or blank package setting creates no alarm
		// and receiver stays null.
		if (hasNotifications(ctx)) {		
			synchronized (lock) {
				if (receiver == null) {
					Log.w("process_monitor_widget", "Registering pmw_notif_scheduler");
					receiver = new pmw_notif_scheduler();			
					Intent pending_alarm = new Intent(ctx, pmw_notif_scheduler.class);
					// The broadcast targets this class, so each alarm arrives in onReceive, which
					// works on the static receiver rather than on the instance it was delivered
					// to.
					receiver.pending_intent = PendingIntent.getBroadcast(ctx, 0, pending_alarm, 0);
					receiver.schedule_manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
					receiver.notification_packages = pmw_settings.getNotificationPackages(ctx);
					// The setting is in seconds and is logged before scaling, e.g. 5 becomes a
					// 5000 ms alarm interval.
					receiver.schedule_milliseconds = pmw_settings.getNotificationRefreshRate(ctx);
					Log.d("process_monitor_widget", "Scheduling precisely every " + receiver.schedule_milliseconds + " seconds");
					receiver.schedule_milliseconds *= 1000;
					// The first trigger is the current elapsed time, so a broadcast follows
					// registration at once; ELAPSED_REALTIME alarms do not wake a sleeping device.
					receiver.schedule_manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), receiver.schedule_milliseconds, receiver.pending_intent);
				}
			}
		}
	}
	
	/**
	 * Drops the whole instance, so the next registerScheduler rebuilds everything from current
	 * settings.
	 */
	static void unregisterScheduler() {
		synchronized (lock) {
			if (receiver != null) {
				receiver.schedule_manager.cancel(receiver.pending_intent);
				receiver.pending_intent = null;
				receiver.schedule_manager = null;
				receiver = null;
				Log.w("process_monitor_widget", "UNregistered pmw_notif_scheduler");
			}
		}
	}
	
	/**
	 * Always ends in registerScheduler, which does nothing if an instance survived or no packages
	 * are configured.
	 */
	public static void updateScheduler(Context ctx) {
		boolean needs_cancelling = false;
		synchronized (lock) {
			if (receiver != null) {
				//check if notification package changed
				needs_cancelling = !receiver.notification_packages.equals(pmw_settings.getNotificationPackages(ctx));
				if (needs_cancelling && receiver.notification_packages != null && receiver.notification_packages.trim().length() != 0) {
					//cancel old notifications
					Log.i("process_monitor_widget", "Cancelling external notifications");
					// Splits on single spaces, e.g. "a.cpu.x b.sd.y" addresses component
					// a.cpu.x.pmw_notification in package a.cpu.x, then b.sd.y.pmw_notification in
					// b.sd.y.
					for (String notif_pkg : receiver.notification_packages.split(" ")) {						
						Intent notif = new Intent();	    		
						notif.setClassName(notif_pkg, notif_pkg + PMW_NOTIFICATION_CLASS);
						ctx.sendBroadcast(notif);	    			
					}	    					
				} 
				// The auto-kill flag and the package list are updated in place without restarting
				// the alarm.
				receiver.auto_kill = pmw_settings.getAutoKillNotif(ctx);
				receiver.notification_packages = pmw_settings.getNotificationPackages(ctx);
				// The stored interval is in milliseconds, so the setting is scaled for the
				// comparison: stored 5000 against a setting of 5 leaves the alarm running. A
				// changed rate or package list drops the instance so registerScheduler below
				// re-creates it.
				if (receiver.schedule_milliseconds != pmw_settings.getNotificationRefreshRate(ctx) * 1000 || needs_cancelling) {
					receiver.schedule_milliseconds = pmw_settings.getNotificationRefreshRate(ctx);
					unregisterScheduler();
				}
			} 
						
		}
		registerScheduler(ctx);
	}

	private AlarmManager schedule_manager = null;
	private PendingIntent pending_intent = null;
	private String notification_packages = null;
	private int schedule_milliseconds = 0;
	private boolean auto_kill = false;
	
	/**
	 * Appended to each package name to form the class the broadcasts are addressed to.
	 */
	public static String PMW_NOTIFICATION_CLASS = ".pmw_notification"; 

	public static boolean hasNotifications(Context ctx) {
		String notification_packages = pmw_settings.getNotificationPackages(ctx);
		if (notification_packages == null || notification_packages.trim().length() == 0)
			return false;
		return true;
	}

	/**
	 * Sends once on demand outside the alarm cycle; does nothing when no instance is registered.
	 */
	public static void staticSendNotifications(Context context) {
		synchronized (lock) {
			if (receiver != null) {
				receiver.sendNotifications(context);
			}
		}
	}

	/**
	 * One Intent is reused for all packages, so extras accumulate and a package later in the list
	 * also receives extras gathered for earlier ones.
	 */
	public void sendNotifications(Context context) {
		if (notification_packages == null)
			return;

		String[] packages = notification_packages.split(" ");
		
		int cpu_load = 0;
		int cpu_freq = 0;
		int max_freq = 0;
		int temperature = 0;
		int mem_free = 0;
		int mem_total = 0;

		String text = null;
		// The title and an empty text are defaults; the text is replaced only when a CPU package
		// is handled.
		String title = context.getString(R.string.app_name);

		//fill notification data
		Intent notif = new Intent(); 	
		notif.putExtra("recording", pmw_recorder.recorder_running());
		notif.putExtra("title", title);
		notif.putExtra("text", "");
		Intent notificationIntent = getNotificationIntent(context);
		// The launch intent travels as a URI string so the receiving package can rebuild it.
		notif.putExtra("intent", notificationIntent.toURI());

		boolean sd_done = false;
		boolean internal_done = false;
		boolean memory_done = false; 

		//send notifications
		for (String pkg : packages) {
			Log.i("process_monitor_widget", "Notifying package: " + pkg);
			// The category comes from a substring of the package name, tested in the order cpu,
			// memory, sd, internal; a package matching none still gets the common extras.
			if (pkg.contains(".cpu.")) {
				// text doubles as a marker that the CPU was already read in this call, since every
				// branch below sets it non-null.
				if (text == null) {
					pmw_cpu_control cpu_control = new pmw_cpu_control();
					cpu_load = cpu_control.getLoad();
					cpu_freq = cpu_control.getFrequency(0);
					max_freq = cpu_control.getMaxFrequency();
					temperature = cpu_control.getTemperature();
					notif.putExtra("cpu_load", cpu_load);
					notif.putExtra("cpu_freq", cpu_freq);
					notif.putExtra("cpu_max_freq", max_freq);
					notif.putExtra("cpu_temp", temperature);
					// A zero reading is treated as unavailable and left out of the text, e.g.
					// frequency 0, load 40, temperature 0 gives "CPU " followed by the load
					// percentage.
					if (cpu_freq != 0) {
						if (cpu_load != 0) {
							if (temperature != 0) {
								// Only when frequency, load and temperature are all non-zero is
								// the temperature formatted through settings; other branches
								// append the raw value with °C.
								text = "CPU @ " + ccc71_utils.getMhz(cpu_freq) + " - " + ccc71_utils.getPercentageInt(cpu_load) +
										" - " + pmw_settings.getTemperatureString(context, temperature);
							} else {
								text = "CPU @ " + ccc71_utils.getMhz(cpu_freq) + " - " + ccc71_utils.getPercentageInt(cpu_load);
							}
						} else {
							if (temperature != 0) {
								text = "CPU @ " + ccc71_utils.getMhz(cpu_freq) + " - " + temperature + "\u00B0C";
							} else {
								text = "CPU @ " + ccc71_utils.getMhz(cpu_freq);
							}
						}
					} else { // cpu_freq == 0
						if (cpu_load != 0) {
							if (temperature != 0) {
								text = "CPU " + ccc71_utils.getPercentageInt(cpu_load) + " - " + temperature + "\u00B0C";
							} else {
								text = "CPU " + ccc71_utils.getPercentageInt(cpu_load);
							}
						} else {
							if (temperature != 0) {
								text = "CPU " + temperature + "\u00B0C";
							} else {
								text = "CPU";
							}								
						}
					}
				}
				notif.putExtra("text", text);
			} else if (pkg.contains(".memory.")) {
				if (memory_done == false) {				
					pmw_memory_details memory = new pmw_memory_details(context);
					mem_free = memory.getFreeMb();
					mem_total = memory.total / 1024;
					notif.putExtra("mem_free", mem_free);
					notif.putExtra("mem_total", mem_total);
				}
			} else if (pkg.contains(".sd.")) {
				if (sd_done == false) {
					pmw_storage_details sd_details = new pmw_storage_details();
					sd_details.updateSDInfo();
					// The SD figures are read from static fields that updateSDInfo fills.
					notif.putExtra("sd_free", pmw_storage_details.sd_free);
					notif.putExtra("sd_total", pmw_storage_details.sd_total);
				}
			} else if (pkg.contains(".internal.")) {
				if (internal_done == false) {
					pmw_storage_details internal_details = new pmw_storage_details();
					internal_details.updateInternalInfo();
					notif.putExtra("int_free", internal_details.internal_free);
					notif.putExtra("int_total", internal_details.internal_total);
				}
			}

			// The same Intent is re-addressed for each package just before it is sent.
			notif.setClassName(pkg, pkg + PMW_NOTIFICATION_CLASS);
			context.sendBroadcast(notif);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// When the main service is down it is restarted and this tick sends nothing.
		if (!pmw_service.service_ok(context)) {
			Log.w("process_monitor_widget", "Service not running - restarting...");
			pmw_service.StartService(context);
		} else if (pmw_watcher.screen_on) {
			synchronized (lock) {
				if (receiver != null) {
					receiver.sendNotifications(context);
					// Auto-kill runs after sending and only if the setting was on at the last
					// updateScheduler call.
					if (receiver.auto_kill)
						pmw_tweaker.auto_kill(context, false);
				}
			}
		}
	}

	/**
	 * Built once from the first context that asks and kept for the life of the process.
	 */
	private static Intent notificationIntent = null;
	private static Intent getNotificationIntent(Context context) {
		if (notificationIntent == null) {
			notificationIntent = new Intent(context, pmw_main_popup.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return notificationIntent;
	}
}
