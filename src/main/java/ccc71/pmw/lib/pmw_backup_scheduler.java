/*
 * Keeps a single wake-up alarm for the backup schedule. Registering sets a one-shot RTC_WAKEUP
 * alarm at the schedule's next time, unregistering cancels it, and each alarm delivery starts
 * pmw_backup_activity and sets the following alarm. All three build the same broadcast
 * PendingIntent (this receiver, request code 0), which is how cancel finds the earlier alarm and
 * how a new set replaces it.
 */
package ccc71.pmw.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import ccc71.pmw.data.pmw_backup_schedule;

public class pmw_backup_scheduler extends BroadcastReceiver {

	/**
	 * Serializes registerScheduler and unregisterScheduler across callers; onReceive does not take
	 * it.
	 */
	private static Object lock = new Object();
	
	/**
	 * Cancelling first means a schedule that is now disabled ends up with no alarm at all.
	 */
	public static void restartScheduler(Context context) {
		unregisterScheduler(context);
		registerScheduler(context);
	}
	
	public static void registerScheduler(Context context) {
		pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(context);
		if (!pbs.isDisabled()) {
			synchronized (lock) {
				PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, new Intent(context, pmw_backup_scheduler.class), 0);
		        AlarmManager schedule_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		        schedule_manager.set(AlarmManager.RTC_WAKEUP, pbs.nextSchedule().getTime(), pending_intent);
		        Log.w("process_monitor_widget", "Registered pmw_backup_scheduler @ "+pbs.nextScheduleString());
			}
		}
	}
	
	public static void unregisterScheduler(Context context) {
		synchronized (lock) {
	        PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, new Intent(context, pmw_backup_scheduler.class), 0);
	        AlarmManager schedule_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        schedule_manager.cancel(pending_intent);
	        Log.w("process_monitor_widget", "UNregistered pmw_backup_scheduler");
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("process_monitor_widget", "Starting backup activity!");
		pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(context);
		if (!pbs.isDisabled()) {
			Intent backup_intent = new Intent(context, pmw_backup_activity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
			backup_intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(backup_intent);
			
			// Blocks the receiver for one second after launching the activity, before the next
			// alarm time is computed.
			SystemClock.sleep(1000);
			
			//reschedule
			PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, new Intent(context, pmw_backup_scheduler.class), 0);
	        AlarmManager schedule_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        schedule_manager.set(AlarmManager.RTC_WAKEUP, pbs.nextSchedule().getTime(), pending_intent);
	        Log.w("process_monitor_widget", "Registered new pmw_backup_scheduler @ "+pbs.nextScheduleString());
		}
	}

}
