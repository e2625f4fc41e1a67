/*
 * Drives widget refreshes with a repeating AlarmManager broadcast aimed back at this receiver
 * class. registerScheduler builds one static instance that holds the alarm manager, the pending
 * intent, the period and the auto-kill flag. unregisterScheduler cancels the alarm and clears that
 * instance. updateScheduler re-creates the alarm only when the period changed or the widgets are
 * gone. Each alarm refreshes all widgets in the background while the screen is on, auto-kills if
 * that is enabled, and restarts the service if it is not running.
 */
package ccc71.pmw.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

public class pmw_widget_scheduler extends BroadcastReceiver {
	private static Object lock = new Object();
	private static pmw_widget_scheduler receiver = null;
	private AlarmManager schedule_manager = null;
	private PendingIntent pending_intent = null;
	private boolean auto_kill = false;
	private int schedule_milliseconds = 0;

	static boolean scheduler_ok() {
		return receiver != null;
	}
	
	static void registerScheduler(Context ctx) {
		if (pmw_widget.has_widgets(ctx)) {
			synchronized(lock) {
				if (receiver == null) {
					Log.w("process_monitor_widget","Registering pmw_widget_scheduler");
					receiver = new pmw_widget_scheduler();
		            Intent intent = new Intent(ctx, pmw_widget_scheduler.class);
		            receiver.pending_intent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		            receiver.schedule_manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		            receiver.auto_kill = pmw_settings.getAutoKillWidget(ctx);
		            // The setting is in seconds and is turned into milliseconds below, for example
		            // 5 becomes 5000.
		            receiver.schedule_milliseconds = pmw_settings.getWidgetRefreshRate(ctx);
		            Log.d("process_monitor_widget","Scheduling precisely every " + receiver.schedule_milliseconds + " seconds");
		            receiver.schedule_milliseconds *= 1000;
		            // The first alarm fires at once because the start time is now;
		            // ELAPSED_REALTIME alarms do not wake the device.
		            receiver.schedule_manager.setRepeating(AlarmManager.ELAPSED_REALTIME,
	                    SystemClock.elapsedRealtime(),
	                    receiver.schedule_milliseconds, receiver.pending_intent);
				}
	        }
		}
	}
	
	static void unregisterScheduler() {
		synchronized(lock) {
			if (receiver != null) {
				// Cancelling works because the stored pending intent is the same one the alarm was
				// set with.
				receiver.schedule_manager.cancel(receiver.pending_intent);
				receiver.pending_intent = null;
				receiver.schedule_manager = null;
				receiver = null;
				Log.w("process_monitor_widget","UNregistered pmw_widget_scheduler");
			}
		}
    }

	/**
	 * Example: widgets exist and the period is unchanged, so it returns early after refreshing
	 * auto_kill; otherwise it unregisters and registers again, which sets no alarm if there are no
	 * widgets.
	 */
	public static void updateScheduler(Context ctx) {
		if (receiver != null) {
            receiver.auto_kill = pmw_settings.getAutoKillWidget(ctx);
			if (pmw_widget.has_widgets(ctx)) {
	            int schedule_milliseconds = 1000 * pmw_settings.getWidgetRefreshRate(ctx);
	            // Compares milliseconds with milliseconds, since the stored value was already
	            // multiplied.
	            if (receiver.schedule_milliseconds == schedule_milliseconds) return;
			}
	    	pmw_widget_scheduler.unregisterScheduler();
		}
 		pmw_widget_scheduler.registerScheduler(ctx);
	}

	@Override
    public void onReceive(final Context context, Intent intent) {
    	if (pmw_watcher.screen_on == true) {
    		new AsyncTask<Void,Void,Void>(){
				protected Void doInBackground(Void... params) {
			    	pmw_widget.updateAllWidgets(context);
			    	// auto_kill is read from the static instance, which may already be null after
			    	// unregisterScheduler.
			    	if (receiver != null && receiver.auto_kill == true)
			    		pmw_tweaker.auto_kill(context,false);
			    	if (!pmw_service.service_ok(context)) {
				        Log.w("process_monitor_widget","Service not running - restarting...");
			        	pmw_service.StartService(context);
			        }
					return null;
				}    	
    		}.execute();
    	}
    }
}
