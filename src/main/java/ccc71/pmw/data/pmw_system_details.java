/*
 * Captures boot times once in the constructor: the Android boot time from elapsedRealtime, the
 * kernel boot time from the first field of /proc/uptime, and deep sleep as elapsedRealtime minus
 * uptimeMillis. getInstance keeps one shared object, so these values stay fixed from its creation,
 * while the uptime getters subtract the stored start times from the current clock.
 */
package ccc71.pmw.data;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class pmw_system_details {

	public static int JIFFY_MS = 10;

	private long deep_sleep_time;
	private static pmw_system_details instance = null;
	private long real_start_time;
	private long arch_start_time;
	private static SimpleDateFormat bootTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm");

	public static pmw_system_details getInstance() {
		if (instance == null) {
			instance = new pmw_system_details();
		}
		return instance;
	}

	public long getUpTime() {
		return  (new Date()).getTime() - real_start_time;
	}

	public long getArchUpTime() {
		return  (new Date()).getTime() - arch_start_time;
	}


	public long getStartTime() {
		return real_start_time;
	}
	public long getArchStartTime() {
		return arch_start_time;
	}
	
	public CharSequence getStartTimeString() {
		return bootTimeFormat.format(new Date(real_start_time)); 
	}

	public long getDeepSleep() {
		return deep_sleep_time;
	}

	public pmw_system_details() {
		long real_up_time = SystemClock.elapsedRealtime();
		long up_time = SystemClock.uptimeMillis();
		// Time since boot including sleep minus awake time gives milliseconds asleep, e.g.
		// 10,000,000 - 4,000,000 = 6,000,000 ms.
		deep_sleep_time = real_up_time - up_time;
		Calendar calendar = Calendar.getInstance();
		// Whole seconds only, so the start time can be off by up to one second.
		calendar.add(Calendar.SECOND, (int) -(real_up_time/1000));
		real_start_time = calendar.getTimeInMillis();
		//kernel start time from the first value of /proc/uptime (seconds)
		try {
			BufferedReader in_file = new BufferedReader(new FileReader("/proc/uptime"), 100);
			String data = in_file.readLine();
			in_file.close();
			String[] uptime = data.split(" +");
			// Needs exactly two fields; the first is truncated to whole seconds, e.g. "12345.67
			// 9876.54" gives 12345.
			if (uptime.length == 2) {
				long arch_up_time = (long) Float.parseFloat(uptime[0]);
				Calendar arch_calendar = Calendar.getInstance();
				arch_calendar.add(Calendar.SECOND, (int) -arch_up_time);
				arch_start_time = arch_calendar.getTimeInMillis();
				return;
			}
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed reading uptime: ", e);
		}
		// Reached on any read or parse failure, or an unexpected field count, so the kernel start
		// time equals the Android one.
		Log.e("process_monitor_widget", "Failed to get kernel uptime, using Android uptime");
		arch_start_time = real_start_time;
	}
}
