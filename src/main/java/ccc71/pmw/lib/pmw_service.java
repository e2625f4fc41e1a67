/*
 * Runs a sticky background service that registers the notification, widget and backup schedulers
 * and the watcher each time it is started. service_ok reports false when a widget, notification,
 * CPU or auto-kill feature is enabled but the watcher is not running, a needed scheduler fails
 * while the screen is on, or the service has not been started. StartService and StopService track
 * the running service through the static service_intent, which service_ok also reads.
 */
package ccc71.pmw.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class pmw_service extends Service {
	public static Intent service_intent = null;

	public static boolean service_ok( Context ctx) {
		// Stays true when nothing is enabled, because then the service is not needed.
		boolean result = true;
		
		boolean has_widgets = pmw_widget.has_widgets(ctx);
		boolean has_notifications = pmw_notif_scheduler.hasNotifications(ctx);
		
		// any CPU or auto-kill tweak enabled
		boolean function_enabled = 
	    	!pmw_settings.getCpuSleepGov(ctx).equals("") || pmw_settings.getCpuNoCall(ctx) != 0 ||
			pmw_settings.getAutoKillScreenOff(ctx) || pmw_settings.getAutoKillScreenOn(ctx);
		
		// if anything enabled, check them
		if (has_widgets || has_notifications || function_enabled) {
			// check basic functions
			if (!pmw_watcher.watcher_ok())
				result = false;
			else {
				// check associated services
				if (pmw_watcher.screen_on) {
					// The schedulers are checked only while pmw_watcher reports the screen on.
					if (has_widgets && !pmw_widget_scheduler.scheduler_ok())
						return false;
					if (has_notifications && !pmw_notif_scheduler.scheduler_ok())
						return false;
				}
				// but the service is still needed here
				if (service_intent == null)
					result = false;
			}
		}
	
		return result;
	}
	public static void StartService(Context context) { 
		if (service_intent == null) {
			service_intent = new Intent(context, pmw_service.class);
		}
		// Starting through the application context keeps the service from being tied to the
		// calling component.
		context.getApplicationContext().startService(service_intent);
	}

	public static void StopService(Context context) {
		if (service_intent != null) {
			context.stopService(service_intent);

			// Clearing the intent makes service_ok report false until StartService runs again.
			service_intent = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// (re-)register the schedulers and the watcher

		pmw_notif_scheduler.registerScheduler(this);
		pmw_widget_scheduler.registerScheduler(this);
		pmw_watcher.registerWatcher(this);
		pmw_backup_scheduler.registerScheduler(this);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// (re-)register the schedulers and the watcher

		pmw_notif_scheduler.registerScheduler(this);
		pmw_widget_scheduler.registerScheduler(this);
		pmw_watcher.registerWatcher(this);
		pmw_backup_scheduler.registerScheduler(this);
		// START_STICKY asks the system to restart the service after it is killed, which
		// re-registers everything.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pmw_notif_scheduler.unregisterScheduler();
		pmw_widget_scheduler.unregisterScheduler();
		pmw_watcher.unregisterWatcher(this);
	}

	@Override
	public void onLowMemory() {
		Context ctx = getApplicationContext();
		// On low memory, auto-kill runs only if enabled in the settings.
		if (pmw_settings.getAutoKillLowMemory(ctx)) {
			pmw_tweaker.auto_kill(ctx, false);
		}
		super.onLowMemory();
	}
}
