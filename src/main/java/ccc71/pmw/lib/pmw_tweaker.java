package ccc71.pmw.lib;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Receives the widget and shortcut actions: kill all, kill-or-open-monitor, recorder toggle and
 * widget refresh.
 */
public class pmw_tweaker extends BroadcastReceiver {
	
	// processes killed by the last kill-or-start request
	private static ArrayList<pmw_process_details> last_pid_killed = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("process_monitor_widget","pmw_tweaker got intent: " + action);
		
		// test if service is running before anything
		boolean serviceOk = pmw_service.service_ok(context);

		if ("ccc71.pmw.KILLALL".equals(action)) {
			// handle kill all process
			auto_kill(context, true);
			pmw_widget.delayedUpdateAllWidgets(context); // update widget right after we kill
		}
		else if ("ccc71.pmw.KILLORSTART".equals(action)) {
			// handle kill or start

			// first kill all killable processes
			ArrayList<pmw_process_details> pid_list = auto_kill(context, true);
			
			// and determine what to do
			boolean launch_monitor = true;
			// Pressing again kills the same set, which opens the monitor. Killing nothing also
			// opens it. A different set only refreshes the widgets.
			if (pid_list.size() != 0) {
				// we killed some process, check we killed the same ones
				if (last_pid_killed == null || !last_pid_killed.containsAll(pid_list) || !pid_list.containsAll(last_pid_killed)) {
					// if the process are different, don't launch monitor, but update list instead
					launch_monitor = false;
					// The kill set is copied and remembered so the next request can compare
					// against it.
					last_pid_killed = new ArrayList<pmw_process_details>();
					for (int i=0, N=pid_list.size(); i<N; i++) {
						pmw_process_details ppd = pid_list.get(i);
						last_pid_killed.add(ppd);
					}
					pmw_widget.delayedUpdateAllWidgets(context); // update widget right after we kill
				}
				// otherwise, we killed the same processes (or hmmm, probably not started it and the previous process is starting), then launch the monitor
			}
			
			// should we start the launcher?
			if (launch_monitor) {
				try {
					Intent new_intent = new Intent();
					new_intent.setClassName(context.getPackageName(), context.getPackageName()+".pmw_monitor");
					// The widget id is forwarded, or -1 when the intent has none.
					new_intent.putExtra("ccc71.pmw.current_widget_id", intent.getIntExtra("ccc71.pmw.current_widget_id", -1));
					// NEW_TASK is needed to start an activity from a receiver's context.
					new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_DEBUG_LOG_RESOLUTION);
					context.startActivity(new_intent);
				} catch(Exception ex) {
					Log.e("process_monitor_widget","Error launching monitor:"+ex.getMessage());
				}			
			}
		}
		else if ("ccc71.pmw.RECORDER".equals(action)) {
			if (!pmw_recorder.recorder_running()) {
				pmw_recorder_service.StartService(context);
			}
			else {
				pmw_recorder.stopRecorder();
				pmw_recorder_service.StopService(context);				
			}
			pmw_widget.updateAllWidgets(context); 			
		}
		else if ("ccc71.pmw.UPDATE_WIDGET".equals(action)) {
			pmw_widget.updateAllWidgets(context); 
		}

		if (!serviceOk) {
			Log.w("process_monitor_widget","Service not running - restarting...");
			pmw_service.StartService(context);			
		}
	}	
	
	/**
	 * Kills every process that is neither in the foreground nor excluded, and returns the list.
	 * With notif, a toast reports one or N kills; none is shown when nothing was killed.
	 */
	static ArrayList<pmw_process_details> auto_kill(Context context, boolean notif) {
		// prepare new list
		ArrayList<pmw_process_details> pid_list = new ArrayList<pmw_process_details>();		
		// refresh list (minimal data as we only need the list of processes)
		pmw_process_list ppl = new pmw_process_list(context);
		ppl.updateProcessInfoMinimal();
		
		for(Iterator<pmw_process_details> i = ppl.iterator(); i.hasNext();) {
			pmw_process_details ppd = i.next();
			// skip visible apps
			if (ppd.running_app != null && ppd.running_app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				continue;
			// skip processes tagged as "don't kill"
			if (pmw_process_list.isExcluded(ppd.name))
				continue;
			// ok, that one should be killed
			pid_list.add(ppd);
		}

		Log.w("process_monitor_widget","Killing "+pid_list.size()+" processes...");
		int N = pid_list.size();
		for (int index=0; index<N; index++) {
			ppl.killProcess(pid_list.get(index));
		}

		if (notif) {
			try {
				Toast toast = null;
				if (N==1)
					toast = Toast.makeText(context, context.getString(R.string.text_kill_one), Toast.LENGTH_SHORT); 
				else if (N==0)
					return pid_list;
				else {
					String message = String.format(context.getString(R.string.text_kill_all), N);
					toast = Toast.makeText(context, message, Toast.LENGTH_SHORT); 
				}
				toast.show();
			}
			catch(Exception ex) {
				Log.w("process_monitor_widget","Can't show toast message - probably running without UI!");
			}
		}
		return pid_list;
	}	
}
