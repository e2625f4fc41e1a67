/*
 * Plain holder of per-process values (ids, names, flags, memory figures, Android running-process
 * and running-service records, and two time counters) with public fields, no methods and no logic,
 * so any code that has an instance can read or set every field directly.
 */
package ccc71.pmw.data;

import android.app.ActivityManager;
import android.graphics.drawable.Drawable;

public class pmw_process_details {
	public int int_pid;
	public String pid;
	public String name;
	public String friendly_name;
	public String pkg_name;
	public long start_time;
	public Drawable drawable;
	public boolean kernel;
	public boolean system;
	public String source;
	public int importance;
	public int oom_adj;
	public int memory_rss;
	public int memory_total;
	public int memory_shared;
	public int memory_virtual;
	public int memory_data;
	public boolean service;
	public ActivityManager.RunningServiceInfo running_svc;
	public ActivityManager.RunningAppProcessInfo running_app;

	public long new_time;
	public long total_time;
}
