/*
 * Drives the monitor's periodic refresh through one static Handler, which registerScheduler
 * creates on the calling thread. Under lock, runner ticks about once a second: it updates CPU data
 * and counts down remaining_milliseconds. At 500 or below, runner hands the process-list refresh
 * to a low-priority thread, which then posts runnerUpdate to redraw and reposts runner. All work
 * stops once unregisterScheduler clears handler or the monitor is gone.
 */
package ccc71.pmw.lib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ccc71.pmw.data.pmw_process_comparator;
import ccc71.pmw.data.pmw_process_list;

public class pmw_monitor_handler extends Handler {

	static Object lock = new Object();
	static pmw_monitor_handler handler = null;
	/**
	 * Starting at 1500, the first tick reaches 500 and starts a worker; the worker finds it above
	 * 0, sets 1000 and retries in 250 ms, and the next tick reaches 0 and refreshes.
	 */
	int remaining_milliseconds = 1500;
	int schedule_milliseconds = 0;
	Context context = null;

	public static int getRefreshRate() {
		// Returns seconds, or 10 when no scheduler is registered.
		return handler != null ? handler.schedule_milliseconds/1000 : 10;
	}
	
	static boolean handler_ok() {
		return handler != null;
	}

	static Runnable runnerUpdate = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				if (handler != null) {
					if (pmw_monitor.monitor != null) {
						pmw_monitor.monitor.updateDisplay(true);
					}
				}			
			}
		}
	};
	
	/**
	 * runner is reposted either by the worker or by the not-due branch, never both, so at most one
	 * worker runs at a time.
	 */
	static Runnable runner = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				if (pmw_monitor.monitor == null) {
					pmw_monitor_handler.unregisterScheduler();
					return;
				}
				
				if (handler != null) {
					if (pmw_monitor.monitor != null)
						pmw_monitor.monitor.updateCPU();
					
					handler.remaining_milliseconds -= 1000;
					if (handler.remaining_milliseconds <= 500) {
						//It's time to do the work.

						//do the work in a separate thread!
						Thread t = new Thread() {
							public void run() {
								super.run();
								
								synchronized (lock) {
									if (handler != null) {
										pmw_process_list ppl = pmw_monitor.getProcessList(handler.context);
										ppl.updateProcessInfo(((pmw_process_comparator)ppl.getComparer()).sortBy == 64,
													true, pmw_monitor.show_kernel);
					
										if (handler.remaining_milliseconds <= 0) {
											if (pmw_monitor.monitor != null) {
												synchronized(lock) {
													if (handler != null)
														handler.post(runnerUpdate);
												}
											}
											// For example, at a 5 s rate, remaining resets to 5000
											// and five one-second ticks bring it back to 0.
											handler.remaining_milliseconds = handler.schedule_milliseconds;
											handler.postDelayed(runner, 1000);
										} else {
											//got here too soon, check again shortly
											handler.remaining_milliseconds = 1000;
											handler.postDelayed(runner, 250);
										}
									}
								}
							}
						};
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					} else {
						//not due yet, wait another second
						handler.postDelayed(runner, 1000);
					}
				}
			}
		}
	};

	static void registerScheduler(Context c) {
		synchronized (lock) {
			if (pmw_monitor.monitor == null)
				return;
	
			if (handler == null) {
				Log.w("process_monitor_widget", "Registering pmw_monitor_handler");
				handler = new pmw_monitor_handler();
				handler.schedule_milliseconds = pmw_settings.getRefreshRate(c);
				handler.schedule_milliseconds *= 1000; //convert to milliseconds
				handler.context = c;
				Log.d("process_monitor_widget", "Scheduling every " + handler.schedule_milliseconds + " seconds");
				handler.postDelayed(runner, 0);
			} else {
				Log.i("process_monitor_widget", "pmw_monitor_handler already registered, not registering again");
			}
		}
	}
	
	static void unregisterScheduler() {
		synchronized (lock) {
			if (handler != null) {
				// Clearing handler also makes any pending runnerUpdate or running worker skip its
				// work, because each checks handler under lock.
				handler.removeCallbacks(runner);
				handler = null;
				Log.w("process_monitor_widget", "UNregistered pmw_monitor_handler");
			}
		}
	}
}
