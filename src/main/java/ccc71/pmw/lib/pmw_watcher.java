/*
 * Reacts to the screen turning off and on so that power settings and background refreshes follow
 * the screen state. registerWatcher first loads the settings into static fields through
 * updateSettings. It registers one shared receiver only if widgets, notifications, a sleep CPU
 * cap, a sleep governor or auto-kill need screen events. Each broadcast starts a background task.
 * Screen-off stops the widget and notification schedulers and applies the sleep governor and CPU
 * cap; screen-on restores the stored values and restarts the schedulers. All tasks share the
 * static lock and recheck screen_on under it.
 */
package ccc71.pmw.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.utils.android.ccc71_levels;

public class pmw_watcher extends BroadcastReceiver {

	/**
	 * Guards registration of the receiver and the CPU changes made by the background tasks.
	 */
	static Object lock = new Object();
	private static pmw_watcher receiver = null;
	/**
	 * Set when the screen broadcasts arrive and when the receiver is registered;
	 * pmw_widget_scheduler skips refreshes while it is false.
	 */
	public static boolean screen_on = true;
	/**
	 * 0 means no CPU cap is applied while the screen is off.
	 */
	private static int sleep_max_freq = 0;
	/**
	 * Recomputed only when sleep_max_freq is non-zero, and read only in that case.
	 */
	private static int sleep_max_freq_in_call = 0;
	/**
	 * null means no sleep governor; an empty setting is turned into null.
	 */
	private static String sleep_gov = null;
	private static boolean auto_kill_screen_off = false;
	private static boolean auto_kill_screen_on = false;
	
	public static boolean watcher_ok() {
		return receiver != null;
	}
	
	public static void registerWatcher(Context context) {
		updateSettings(context);
		// Example: no widgets, no notifications, cap 0, both auto-kill flags false and no
		// governor, so nothing is registered.
		if (pmw_widget.has_widgets(context) || pmw_notif_scheduler.hasNotifications(context) || sleep_max_freq != 0 || auto_kill_screen_off || auto_kill_screen_on || sleep_gov != null) {
			synchronized(lock) {
				if (receiver == null) {
		    	    IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		    	    IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		    		receiver = new pmw_watcher();
			        // The same receiver object gets one filter per action, and a single
			        // unregisterReceiver call removes both.
			        context.registerReceiver(receiver,screenOnFilter);
			        context.registerReceiver(receiver,screenOffFilter);
			        ccc71_levels csi = ccc71_levels.newInstance();
					pmw_watcher.screen_on = csi.isScreenOn(context);
			        Log.w("process_monitor_widget","Registered pmw_watcher (screen " + pmw_watcher.screen_on + ")");
				}
				else {
					Log.i("process_monitor_widget","pmw_watcher already registered, not registering again");
				}
			}
		}		
	}

	public static void unregisterWatcher(Context context) {
		synchronized(lock) {
			if (receiver != null) {
				try {
					context.unregisterReceiver(receiver);
					// Cleared only after unregistering succeeds, so after a failure watcher_ok
					// stays true and a later call can retry.
					receiver = null;
			        Log.w("process_monitor_widget","UNregistered pmw_watcher");
				}
				catch (Throwable e) {
			        Log.e("process_monitor_widget","Could not unregister pmw_watcher",e);
				}
			}
		}		
	}
	
    public static void updateSettings(Context context) {
		sleep_max_freq = pmw_settings.getCpuNoCall(context);
	    sleep_gov = pmw_settings.getCpuSleepGov(context);
	    if (sleep_gov != null && sleep_gov.length() == 0)
	    	sleep_gov = null;
		if (sleep_max_freq != 0) {
			// Example: a no-call cap of 600000 with an in-call setting of 0 gives an in-call cap
			// of 600000.
			sleep_max_freq_in_call = pmw_settings.getCpuInCall(context);
			if (sleep_max_freq_in_call == 0)
				sleep_max_freq_in_call = sleep_max_freq;
		}
		auto_kill_screen_off = pmw_settings.getAutoKillScreenOff(context);
		auto_kill_screen_on = pmw_settings.getAutoKillScreenOn(context);
    }
    
        
	@Override
	public void onReceive(final Context context, Intent intent) {
	    String action = intent.getAction();
	    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
	    	// Set on the receiving thread before the task starts, so a screen-on that arrives
	    	// first can cancel the sleep changes.
	    	screen_on = false;
	    	new AsyncTask<Void,Void,Void>(){
				protected Void doInBackground(Void... params) {
			    	pmw_cpu_control pcc = new pmw_cpu_control(context,true);
	
			        pmw_widget_scheduler.unregisterScheduler();
			        pmw_notif_scheduler.unregisterScheduler();
			        
			    	if (sleep_max_freq != 0 || sleep_gov != null) {
			    		synchronized(pmw_watcher.lock) {
			    				// Skips the sleep settings if the screen came back on before this
			    				// task got the lock.
			    				if (pmw_watcher.screen_on == false) {
						    		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						    		if (sleep_gov != null) { // Set sleep governor
						    			Log.i("process_monitor_widget","Setting CPU governor to " + sleep_gov);
						    			pcc.setGovernor(sleep_gov);
						    		}
						    		if (sleep_max_freq != 0)
								    	if (tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) { 
								    		Log.i("process_monitor_widget","NO CALL - Setting CPU max frequency to " + sleep_max_freq);
								    		pcc.setMaxFrequency(sleep_max_freq);
								    	}
								    	else {
								    		Log.i("process_monitor_widget","IN CALL - Setting CPU max frequency to " + sleep_max_freq_in_call);
								    		pcc.setMaxFrequency(sleep_max_freq_in_call);
								    	}
			    				}
			    		}
			    	}
			    	// Runs outside the lock and whatever the current screen state is.
			    	if (auto_kill_screen_off)
				    	pmw_tweaker.auto_kill(context,false);
					return null;
				}    	
	    	}.execute();
	    }
	    else {
	    	if (Intent.ACTION_SCREEN_ON.equals(action)) {
			    pmw_watcher.screen_on = true;
	        	new AsyncTask<Void,Void,Void>(){
					protected Void doInBackground(Void... params) {
				    	pmw_cpu_control pcc = new pmw_cpu_control(context,false);
	
				    	// Restores values only when sleep settings could have changed them.
				    	if (sleep_max_freq != 0 || sleep_gov != null) {
					    	synchronized(pmw_watcher.lock) {
				    			if (pmw_watcher.screen_on == true) {
				    				String cpu_gov = null;
						    		// cpu_gov stays null when no sleep governor is configured, and
						    		// that null is passed to updateCPUData.
						    		if (sleep_gov != null) { // set back pre-sleep governor
						    			cpu_gov = pmw_settings.getCpuGov(context);
						    			if (cpu_gov != null) {
						    				Log.i("process_monitor_widget","Setting CPU governor back to " + cpu_gov);
						    				pcc.setGovernor(cpu_gov);
						    			}
						    		}
				    				int cpu_max = pmw_settings.getCpuMax(context);
						    		// A stored maximum of 0 leaves the frequency untouched.
						    		if (cpu_max != 0) {
						    			Log.i("process_monitor_widget","Settings CPU max frequency back to " + cpu_max);
						    			pcc.setMaxFrequency(cpu_max);
						    		}
						    		else Log.i("process_monitor_widget","Cannot set CPU max frequency");
						    		
							    	if (pmw_settings.getCpuAll(context) == 1)
						    	    	pcc.setAllCPUOnline(false);
						    	    
						    	    pmw_cpu.updateCPUData(cpu_gov);
				    			}
					    	}
				    	}
				    	if (auto_kill_screen_on)
				    		pmw_tweaker.auto_kill(context,false);
				    	// Schedulers restart after the CPU is restored; the widget scheduler
				    	// registers only if widgets exist.
				    	pmw_widget_scheduler.registerScheduler(context);
				        pmw_notif_scheduler.registerScheduler(context);
						return null;
					}    	
		    	}.execute();
	    	}
		}
    	// Runs for every broadcast, on the receiving thread, without waiting for the background
    	// task.
    	if (!pmw_service.service_ok(context)) {
	        Log.w("process_monitor_widget","Service not running - restarting...");
        	pmw_service.StartService(context);
        }
    }
}
