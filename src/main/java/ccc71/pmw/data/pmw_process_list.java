/*
 * Maintains a sorted list of running processes, built from the Android activity manager and the
 * Linux /proc filesystem, and adds CPU time, memory, OOM score and app label and icon to each
 * entry. The refresh methods first drop entries whose /proc/<pid> directory is gone, then pass a
 * candidate entry per pid to updateProcessInfo, which either updates the matching entry or parses
 * /proc/<pid>/stat and appends a new one. Static known and excluded name lists are loaded from
 * pmw_settings by the first constructor and shared by all instances; the exclusion methods and
 * getUpdatedProcessCount depend on them being loaded. Kill and exclusion actions change the same
 * list and persist name lists back to settings.
 */
package ccc71.pmw.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import ccc71.pmw.lib.pmw_settings;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_killer;
import ccc71.utils.ccc71_sorted_list;
import ccc71.utils.ccc71_utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entries stay ordered by a pmw_process_comparator whose sort mode is set via setSortOrder; pid is
 * the identity used for lookup, duplicate checks and removal.
 */
public class pmw_process_list extends ccc71_sorted_list<pmw_process_details>{
	private static final long serialVersionUID = -4237663216476345891L;
	
	/**
	 * Converts page counts from /proc stat and statm files to kilobytes, e.g. 1500 pages become
	 * 6000 KB.
	 */
	private final static int PAGE_SIZE_KB = 4;
	
	private Context context = null;
	private ActivityManager activity_manager = null;
	
	/**
	 * Both counts are set only by getUpdatedProcessCount and stay 0 until it runs.
	 */
	public int process_count; //real process count
	public int process_total_count; //total process count (excl kernel procs)
	
	/**
	 * Obtained on the first getProcessInfo call; getApplicationInfo relies on that call having set
	 * it.
	 */
	private static PackageManager pkg_manager = null;

	/**
	 * Static, so the first constructor loads both lists and later instances reuse them until
	 * refreshPreferences reloads them.
	 */
	private static ArrayList<String> known = null; 
	private static ArrayList<String> excluded = null;
	
	/**
	 * Accepts strings of digits only, which picks out pid directories among the /proc entries and
	 * pid strings in findProcess.
	 */
	private static Pattern numericPattern = Pattern.compile("[0-9]*");
	
	public pmw_process_list(Context ctx) {
		super(new pmw_process_comparator<pmw_process_details>());
		context = ctx;
		
		if (known == null) {
			known = pmw_settings.getKnownList(context);
			Log.d("process_monitor_widget","Loaded known app: " + known.size());
		}
		//load excluded list from preferences
		if (excluded == null) {
			excluded = pmw_settings.getExcludedList(context);
			Log.d("process_monitor_widget","Loaded excluded app: " + excluded.size());
		}
	}
	
	/**
	 * Replaces the shared lists, so changes saved elsewhere reach every instance and isExcluded.
	 */
	public static void refreshPreferences(Context context) {
		//load known and excluded lists from preferences
		known = pmw_settings.getKnownList(context);
		excluded = pmw_settings.getExcludedList(context);
	}
	
	/**
	 * Stores the new mode on the shared comparator and re-sorts the current entries, even when the
	 * mode is unchanged.
	 */
	public void setSortOrder(int so) {
		if (((pmw_process_comparator<pmw_process_details>)getComparer()).sortBy != so) {
			((pmw_process_comparator<pmw_process_details>)getComparer()).sortBy = so;
		}
		super.resort();
	}

	/**
	 * Also hands the comparator the system details; only mode 32 additionally copies the uptime
	 * from psd.getArchUpTime() before re-sorting.
	 */
	public void setSortOrder(int so, pmw_system_details psd) {
		if (((pmw_process_comparator<pmw_process_details>)getComparer()).sortBy != so) {
			((pmw_process_comparator<pmw_process_details>)getComparer()).sortBy = so;
		}
		((pmw_process_comparator<pmw_process_details>)getComparer()).systemDetails = psd;
		if (so == 32) {
			((pmw_process_comparator<pmw_process_details>)getComparer()).up_time = psd.getArchUpTime();
		}
		super.resort();
	}
	
	/**
	 * Linear scan under the list lock; returns null when no entry has this pid.
	 */
	public pmw_process_details findProcess(int pid) {
		pmw_process_details ppd = null;
		//we need to iterate, there is no better way
		synchronized (this) {
			Iterator<pmw_process_details> i = iterator();
			while (i.hasNext()) {
				ppd = i.next();
				if (ppd.int_pid == pid)
					return ppd;
			}
			ppd = null;
		}
		return ppd;
	}

	/**
	 * Matches the exact process name; unlike the pid lookup it never returns null.
	 */
	public pmw_process_details findProcessByName(String pid) {
		pmw_process_details ppd = null;
		//we need to iterate, there is no better way
		synchronized (this) {
			Iterator<pmw_process_details> i = iterator();
			while (i.hasNext()) {
				ppd = i.next();
				if (ppd.name.equals(pid))
					return ppd;
			}
		}
		// A fresh, empty details object is returned when nothing matches, so callers can read
		// fields without a null check.
		ppd = new pmw_process_details();
		return ppd;
	}

	/**
	 * All-digit input is treated as a pid (and may give null), anything else as a process name.
	 */
	public pmw_process_details findProcess(String pid) {
		Matcher m = numericPattern.matcher(pid);
		if (m.matches())
			return findProcess(Integer.parseInt(pid));
		else
			return findProcessByName(pid);
	}
	
	/**
	 * Equality here is by pid only, so a new candidate built for an existing pid counts as
	 * present; updateProcessInfoMinimal uses this to skip duplicates.
	 */
	public boolean contains(Object object) {
		boolean result = false;
		// Only an exact pmw_process_details class is compared; other objects, subclasses included,
		// give false.
		if (object.getClass() == pmw_process_details.class) {
			pmw_process_details obj_ppd = (pmw_process_details)object;
			synchronized (this) {
				Iterator<pmw_process_details> i = iterator();
				while (i.hasNext()) {
					pmw_process_details ppd = i.next();
					if (ppd.int_pid == obj_ppd.int_pid) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Share of non-excluded processes as a whole percent, truncated: 12 of 20 gives 60; 0 when no
	 * count is known yet.
	 */
	public int getPercentLoad() {
		if (process_total_count != 0)
			return (process_count * 100) / process_total_count;
		return 0;
	}
	
	/**
	 * Counts distinct pids from running apps and running services, and how many of them belong to
	 * excluded names, without touching the list itself.
	 */
	public String getUpdatedProcessCount()
	{
	         ArrayList<Integer> pid_list = new ArrayList<Integer>();
	         ArrayList<Integer> excluded_pid_list = new ArrayList<Integer>();
		if (activity_manager == null)
			activity_manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningAppProcessInfo> app_processes = activity_manager.getRunningAppProcesses();
		List<ActivityManager.RunningServiceInfo> service_infos = activity_manager.getRunningServices(10000);
		if (app_processes != null) {
			int N = app_processes.size();
			for (int i=0; i<N; i++) {
				ActivityManager.RunningAppProcessInfo rapi = app_processes.get(i);
				if (rapi == null || rapi.pid == 0)
					continue;
				pid_list.add(rapi.pid);
				if (isExcluded(rapi.processName)) {
					excluded_pid_list.add(rapi.pid);
				}
			}
		}
	         //if a process is started only as a service, we need to list it here
	         if (service_infos != null) {
	             int N = service_infos.size();
	             for (int i=0; i<N; i++) {
	                 ActivityManager.RunningServiceInfo rsi = service_infos.get(i);
	                 if (rsi == null || rsi.pid == 0)
	                     continue;
	                 // A pid listed both as an app and as a service is counted once.
	                 if (!pid_list.contains(rsi.pid))
	                     pid_list.add(rsi.pid);
	                 if (!excluded_pid_list.contains(rsi.pid) && isExcluded(rsi.process)) {
	                     excluded_pid_list.add(rsi.pid);
	                 }
	             }
	         }
		// Example: 30 distinct pids of which 5 are excluded give process_count 25 and the string
		// "25/30".
		process_count = pid_list.size() - excluded_pid_list.size();
		process_total_count = pid_list.size();
		return String.valueOf(process_count) + "/" + process_total_count;
	}
	
	/**
	 * Adds pid, name and app info only, reads no /proc data, and removes nothing. Duplicates are
	 * skipped by pid.
	 */
	public void updateProcessInfoMinimal() {
		Date dstart = new Date();
		
		if (activity_manager == null) {
			activity_manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		}

		List<ActivityManager.RunningAppProcessInfo> app_processes = activity_manager.getRunningAppProcesses();
		List<ActivityManager.RunningServiceInfo> service_infos = activity_manager.getRunningServices(10000);

		// Candidates carry only pid, name and the app record; no /proc file is read, so times and
		// memory stay at their defaults.
		int app_count = app_processes.size();
		for (int i=0; i<app_count; i++) {
			ActivityManager.RunningAppProcessInfo rapi = app_processes.get(i);
			if (rapi.pid == 0)
				continue;
			pmw_process_details ppd = new pmw_process_details();
			ppd.int_pid = rapi.pid;
			ppd.pid = String.valueOf(rapi.pid);
			ppd.name = rapi.processName;
			ppd.running_app = rapi;
			// The pid-based contains keeps an already listed process, or an app pid reported again
			// as a service, from being added twice.
			if (!this.contains(ppd)) {
				this.add(ppd);
			}
		}
		//if a process is started only as a service, we need to list it here
		int service_count = service_infos.size();
		for (int i=0; i<service_count; i++) {
			ActivityManager.RunningServiceInfo rsi = service_infos.get(i);
			if (rsi.pid == 0)
				continue;
			pmw_process_details ppd = new pmw_process_details();
			ppd.int_pid = rsi.pid;
			ppd.pid = String.valueOf(rsi.pid);
			ppd.name = rsi.process;
			if (!this.contains(ppd)) {
				this.add(ppd);
			}
		}

		Date dend = new Date();
		
		Log.i("process_monitor_widget", "Listed " + this.size() + " processes in " + String.valueOf(dend.getTime()-dstart.getTime()) + " milliseconds!");
	}

	/**
	 * Lists every numeric /proc directory rather than asking the activity manager, so entries come
	 * from /proc alone and have no app or service record attached.
	 */
	public void updateAllProcessInfo(boolean get_memory, boolean get_info) {
		Date dstart = new Date();

		ArrayList<pmw_process_details> remove_list = new ArrayList<pmw_process_details>();
		synchronized (this) {
			Iterator<pmw_process_details> i = iterator();
			while (i.hasNext()) {
				pmw_process_details ppd = i.next();
				// Stale entries are collected first and removed in a second pass, so the list is
				// not changed while its iterator is in use.
				if (!isRunning(ppd.pid)) {
					remove_list.add(ppd);
				}
			}
		}
		int N1 = remove_list.size();
		synchronized (this) {
			for (int i=0; i<N1; i++)
				this.remove(remove_list.get(i));
		}
		
		// A directory that vanishes or cannot be read between listing and reading throws into the
		// empty catch, and that pid is skipped.
		File procDir = new File("/proc");
		String[] folders = procDir.list();

	        if (folders != null && folders.length != 0) {
	        int  N = folders.length;
		for(int f=0; f<N; f++) {
	        	String procFolder = folders[f];
	        	Matcher m = numericPattern.matcher(procFolder);
				if (m.matches()) {
					pmw_process_details ppd = new pmw_process_details();
					ppd.pid = procFolder;
					ppd.int_pid = Integer.parseInt(procFolder);

					try {
						BufferedReader br = new BufferedReader(new FileReader("/proc/"+procFolder+"/cmdline"), 100);
						String data = br.readLine();
						br.close();
						if (data != null) {
							// Arguments in cmdline are NUL separated; trim drops trailing NULs, so
							// "app\0arg\0" becomes "app\0arg" and the cut below leaves "app".
							ppd.name = data.trim();
							// An empty command line becomes null so updateProcessInfo takes the
							// name from the stat file.
							if (ppd.name.length() == 0) {
								ppd.name = null;
							}
							else {
								//name should end at first 0 character
								int idx = ppd.name.indexOf(0);
								if (idx != -1) {
									ppd.name = ppd.name.substring(0, idx);
								}
							}
							updateProcessInfo(ppd, get_memory, get_info);
						}
					} catch (Exception e) {}
				}
			}
	        }

		Date dend = new Date();
		
		Log.i("process_monitor_widget", "Found " + this.size() + " processes in " + String.valueOf(dend.getTime()-dstart.getTime()) + " milliseconds!");
	}
	
	/**
	 * The whole refresh runs under the list lock; nested synchronized blocks on the same object
	 * are fine because Java monitors are re-entrant.
	 */
	public void updateProcessInfo(boolean get_memory, boolean get_info, boolean get_kernel) {
		synchronized(this) {
			Date dstart = new Date();
			
			if (activity_manager == null)
				activity_manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			
			List<ActivityManager.RunningAppProcessInfo> app_processes = activity_manager.getRunningAppProcesses();
	
			List<ActivityManager.RunningServiceInfo> service_infos = activity_manager.getRunningServices(10000);		
				
			ArrayList<pmw_process_details> remove_list = new ArrayList<pmw_process_details>();
			synchronized (this) {
				Iterator<pmw_process_details> i = iterator();
				while (i.hasNext()) {
					pmw_process_details ppd = i.next();
					// Kernel entries are also dropped when kernel processes are not requested, so
					// turning the flag off clears them from the list.
					if (!isRunning(ppd.pid) || (ppd.kernel && !get_kernel)) {
						remove_list.add(ppd);
					}
				}
			}
			int remove_count = remove_list.size();
			synchronized (this) {
				for (int i=0; i<remove_count; i++)
					this.remove(remove_list.get(i));
			}
			
			pmw_process_details ppd;
			int app_count = app_processes.size();
			// App processes are handled first, so a pid that is both an app and a service keeps
			// its app entry, and the service pass below only attaches the service record.
			for (int i=0; i<app_count; i++) {
				ActivityManager.RunningAppProcessInfo rapi = app_processes.get(i);
				if (rapi == null || rapi.pid == 0)
					continue;
				ppd = new pmw_process_details();
				ppd.int_pid = rapi.pid;
				ppd.pid = String.valueOf(rapi.pid);
				ppd.name = rapi.processName;
				ppd.importance = rapi.importance;
				ppd.service = false;
				ppd.running_app = rapi;
				updateProcessInfo(ppd, get_memory, get_info);
			}
			//if a process is started only as a service, we need to list it here
			int service_count = service_infos.size();
			for (int i=0; i<service_count; i++) {
				ActivityManager.RunningServiceInfo rsi = service_infos.get(i);
				if (rsi == null || rsi.pid == 0)
					continue;
				ppd = new pmw_process_details();
				ppd.int_pid = rsi.pid;
				ppd.pid = String.valueOf(rsi.pid);
				ppd.name = rsi.process;
				ppd.service = true;
				ppd.running_svc = rsi;
				updateProcessInfo(ppd, get_memory, get_info);
			}
			// Pids already listed from the activity manager are found by findProcess and skipped
			// here; only new pids are read as kernel entries and only existing kernel entries are
			// refreshed.
			if (get_kernel) {
				File procDir = new File("/proc");
				String[] folders = procDir.list();
		        if (folders != null && folders.length != 0) {
		        int  N = folders.length;
				for(int f=0; f<N; f++) {
		        	String procFolder = folders[f];
		        	Matcher m = numericPattern.matcher(procFolder);
					if (m.matches()) {
						//this is a process number
						int pid = Integer.parseInt(procFolder);
						pmw_process_details exist_ppd = null;
						ppd = new pmw_process_details();
						ppd.pid = procFolder;
						ppd.int_pid = pid;
						ppd.kernel = true;
						exist_ppd = findProcess(pid);
						// New pids are marked kernel before updateProcessInfo, so a later refresh
						// without kernel processes removes them.
						if (exist_ppd == null) {
							//as this is a new pid, we need to load the process name
							try {
								File cmdLine = new File("/proc/"+procFolder+"/cmdline");
								if (cmdLine.exists()) {
									BufferedReader br = new BufferedReader(new FileReader(cmdLine), 100);
									String data = br.readLine();
									br.close();
									if (data != null) {
										ppd.name = data.trim();
										if (ppd.name.length() == 0) {
											ppd.name = null;
										}
										else {
											//name should end at first 0 character
											int idx = ppd.name.indexOf(0);
											if (idx != -1) {
												ppd.name = ppd.name.substring(0, idx);
											}
										}
										updateProcessInfo(ppd, get_memory, get_info);
									}
								}
							}
							catch(Exception e) {
								Log.e("process_monitor_widget", "Error loading kernel process pid: " + ppd.pid + "= " + e);
							}
						}
						else if (exist_ppd.kernel) {
							//do not attempt to load the name again
							updateExistingKernelProcessInfo(exist_ppd, get_memory);
						}
					}
				}
		        }
			}
	
			Date dend = new Date();
			
			Log.i("process_monitor_widget", "Found " + this.size() + " processes in " + String.valueOf(dend.getTime()-dstart.getTime()) + " milliseconds!");
		}
	}
	
	/**
	 * Returns true only when the activity-manager kill succeeds; kernel entries always return
	 * false because their kill is only queued.
	 */
	public boolean killProcess(pmw_process_details ppd) {
		boolean ret = false;
		if (ppd != null) {
			// Kernel processes get a direct "kill -9" run by pmw_command_runner on a low-priority
			// background thread, and the entry stays in the list until a refresh finds /proc/<pid>
			// gone.
			if (ppd.kernel) {
				final String cmd = "kill -9 " + ppd.pid;
				Log.i("process_monitor_widget", "Trying to kill kernel process " + ppd.name + " (" + ppd.pid + ")");
				Thread t = new Thread() {
					public void run() {
						super.run();
						new pmw_command_runner(cmd, null, true);
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else {
				// A process name such as "pkg.x:remote" is cut to "pkg.x", since the killer works
				// on package names.
				String name = ppd.name;
				//try to remove :proc part
				int idx = name.indexOf(':');
				if (idx != -1) {
					name = name.substring(0, idx);
				}
				if (activity_manager == null)
					activity_manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                   		ccc71_killer killer = ccc71_killer.newInstance(activity_manager);
             			ret = killer.kill_process(name);
				// Only a successful kill removes the entry at once; on failure it stays listed.
				if (ret) {
					Log.i("process_monitor_widget", "Killed process " + name + " (" + ppd.pid + ")");
					synchronized(this) {
						this.remove(ppd);
					}
				}
				else
					Log.w("process_monitor_widget", "Couldn't kill process " +  name + " (" + ppd.pid + ")");
				// The background thread waits 2 seconds only after a successful kill, then sends
				// "kill -9" if /proc/<pid> still exists; after a failed kill it tries right away.
				final boolean success = ret; 
				//wait 2 seconds here if the first kill was successful
				//and then do a 'kill -9' afterwards (if the process still exists)
				Thread t = new Thread() {
					public void run() {
						super.run();
						if (success) {
							SystemClock.sleep(2000);
						}
						
						if (isRunning(ppd.pid)) {
							new pmw_command_runner("kill -9 " + ppd.pid, null, true);
						}
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
		else {
			Log.e("process_monitor_widget", "Couldn't kill unknown process ");
		}
		return ret;
	}
	
	/**
	 * Refreshes CPU time and memory of a listed kernel entry from its stat file without reading
	 * the name again; failures are logged and leave the entry unchanged.
	 */
	void updateExistingKernelProcessInfo(pmw_process_details ppd, boolean get_memory) {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader("/proc/" + ppd.pid + "/stat"), 100);
			String data = in_file.readLine();
			in_file.close();

			String proc_info[] = ccc71_utils.split(data, ' ');
			
			if (proc_info.length >= 23) {
				
				// Fields 13 and 14 of stat are user and system time in clock ticks, converted to
				// milliseconds with JIFFY_MS.
				long total_time = (Long.parseLong(proc_info[13]) + Long.parseLong(proc_info[14])) * pmw_system_details.JIFFY_MS;
				if (get_memory) {
			              int total = ccc71_levels.newInstance().getProcessMemoryInfo(context, ppd.int_pid);
			              if (total != 0)
			              	  ppd.memory_total = total;
			              else
			                  ppd.memory_total = PAGE_SIZE_KB * Integer.parseInt(proc_info[23]);
				}
				else {
					ppd.memory_total = PAGE_SIZE_KB * Integer.parseInt(proc_info[23]);
				}
				
				// new_time holds the CPU time used since the previous refresh, e.g. 1500 ms now
				// after 1200 ms before gives 300.
				ppd.new_time = total_time - ppd.total_time;
				ppd.total_time = total_time;
			}
		}
		catch(Exception e) {
			if (ppd.name != null)
				Log.e("process_monitor_widget", "Failed to get kernel process " + ppd.name + " (" + ppd.pid + ") information:" + e.getMessage());
			else
				Log.e("process_monitor_widget", "Failed to get kernel process <unknown> (" + ppd.pid + ") information:" + e.getMessage());
		}
	}
	
	/**
	 * Returns the listed entry for this pid when it already exists, otherwise the candidate
	 * itself, which is in the list only if its stat file was read and held at least 23 fields.
	 */
	pmw_process_details updateProcessInfo(pmw_process_details ppd, boolean get_memory, boolean get_info) {
		pmw_process_details existing_ppd = findProcess(ppd.int_pid);
		// For a pid already listed, a service candidate only attaches its service record and reads
		// no /proc data.
		if (ppd.service && existing_ppd != null) {
			existing_ppd.running_svc = ppd.running_svc;
		}
		else {
			try {
				BufferedReader in_file = new BufferedReader(new FileReader("/proc/" + ppd.pid + "/stat"), 100);
				String data = in_file.readLine();
				in_file.close();
				
				String proc_info[] = ccc71_utils.split(data, ' ');
				
				// The stat name field is wrapped in parentheses, so "(zygote)" becomes "zygote".
				if (ppd.name == null && proc_info.length > 2) {
					ppd.name = proc_info[1].substring(1, proc_info[1].length()-1);
				}
				
				if (proc_info.length >= 23) {
					
					// Example: 120 user ticks plus 30 system ticks give 150 ticks, times JIFFY_MS.
					ppd.total_time = (Long.parseLong(proc_info[13]) + Long.parseLong(proc_info[14])) * pmw_system_details.JIFFY_MS;
					// The value from ccc71_levels is preferred; 0 from it falls back to field 23
					// in pages times 4 KB.
					if (get_memory) {
			              int total = ccc71_levels.newInstance().getProcessMemoryInfo(context, ppd.int_pid);
			              if (total != 0)
			              	  ppd.memory_total = total;
			              else
			                  ppd.memory_total = PAGE_SIZE_KB * Integer.parseInt(proc_info[23]);
					}
					else {
						ppd.memory_total = PAGE_SIZE_KB * Integer.parseInt(proc_info[23]);
					}
					
					// An existing entry keeps its identity, start time and app info; only the time
					// delta, total time, memory and service record are copied over.
					if (existing_ppd != null) {
						existing_ppd.new_time = ppd.total_time - existing_ppd.total_time; 
						existing_ppd.total_time = ppd.total_time;
						existing_ppd.memory_total = ppd.memory_total;
						existing_ppd.running_svc = ppd.running_svc;
						return existing_ppd;
					}
					else {
						//services use the activeSince information
						if (ppd.service)
							ppd.start_time = ppd.running_svc.activeSince;
						//otherwise just attempt to get it from the /proc/pid/stat file
						else
							ppd.start_time = Long.parseLong(proc_info[21]) * pmw_system_details.JIFFY_MS;
						// A new entry has no earlier sample, so its delta starts at 0 and its
						// display name at the raw process name until getProcessInfo replaces it.
						ppd.new_time = 0; 
						ppd.friendly_name = ppd.name;
						this.add(ppd);
						if (get_info) {
							getProcessInfo(context, ppd);
						}
					}
				}
			}
			catch(Exception e) {
				if (ppd.name != null)
					Log.e("process_monitor_widget", "Failed to get process " + ppd.name + " (" + ppd.pid + ") information:" + e.getMessage());
				else
					Log.e("process_monitor_widget", "Failed to get process <unknown> (" + ppd.pid + ") information:" + e.getMessage());
			}
			// Reached when the stat file could not be parsed or had fewer than 23 fields; the
			// candidate is returned without being added.
			existing_ppd = ppd;
		}
		return existing_ppd;
	}
	
	/**
	 * Detailed refresh of a single entry: always asks ccc71_levels for memory, then reads statm
	 * and oom_adj; each file read fails on its own without stopping the rest. A null argument
	 * returns null.
	 */
	public pmw_process_details updateProcessInfoFull(pmw_process_details ppd) {
		if (ppd != null) {
			try {
				BufferedReader in_file = new BufferedReader(new FileReader("/proc/" + ppd.pid + "/stat"), 100);
				String data = in_file.readLine();
				in_file.close();
			
				String proc_info[] = ccc71_utils.split(data, ' ');
				
				// More than 22 fields is the same bound as at least 23 used by the other stat
				// readers.
				if (proc_info.length > 22) {
					long total_time = (Long.parseLong(proc_info[13]) + Long.parseLong(proc_info[14])) * pmw_system_details.JIFFY_MS;
		              int total = ccc71_levels.newInstance().getProcessMemoryInfo(context, ppd.int_pid);
		              if (total != 0)
		              	  ppd.memory_total = total;
		              else
		                  ppd.memory_total = PAGE_SIZE_KB * Integer.parseInt(proc_info[23]);
					ppd.new_time = total_time - ppd.total_time; 
					ppd.total_time = total_time;
				}
			}
			catch(Exception e) {
			}
		
			// These run even when the stat read failed, so a partly refreshed entry can still get
			// statm and OOM values.
			updateProcessMemoryInfo(ppd);
			updateProcessInfoOOM(ppd);
		}
		else {
			ppd = null;
		}
		
		return ppd;
	}

	/**
	 * Reads the single integer in /proc/<pid>/oom_adj; on any failure the previous oom_adj value
	 * is kept.
	 */
	private void updateProcessInfoOOM(pmw_process_details ppd) {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader("/proc/" + ppd.pid + "/oom_adj"), 10);
			String data = in_file.readLine();
			in_file.close();
			ppd.oom_adj = Integer.parseInt(data);
		}
		catch(Exception e) {}		
	}
	
	/**
	 * Refreshes OOM scores of all current entries; each one fails on its own.
	 */
	public void updateAllProcessInfoOOM() {
		Iterator<pmw_process_details> i = iterator();
		while (i.hasNext()) {
			pmw_process_details ppd = i.next();
			updateProcessInfoOOM(ppd);
		}		
	}
	
	/**
	 * statm holds page counts; fields 0, 1, 2 and 5 are total size, resident, shared and data,
	 * each stored in KB.
	 */
	public void updateProcessMemoryInfo(pmw_process_details ppd) {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader("/proc/" + ppd.pid + "/statm"), 100);
			String data = in_file.readLine();
			in_file.close();

			String proc_info[] = ccc71_utils.split(data, ' ');	

			ppd.memory_virtual = PAGE_SIZE_KB * Integer.parseInt(proc_info[0]);
			ppd.memory_shared = PAGE_SIZE_KB * Integer.parseInt(proc_info[2]);
			ppd.memory_data = PAGE_SIZE_KB * Integer.parseInt(proc_info[5]);
			ppd.memory_rss = PAGE_SIZE_KB * Integer.parseInt(proc_info[1]);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Excluding a name also records it as known; each list is saved to settings only when it
	 * actually changed, so a repeated call writes nothing.
	 */
	public void addExcluded(pmw_process_details ppd) {
		if (ppd != null) {
			if (!known.contains(ppd.name)) {
				Log.d("process_monitor_widget","Adding to known app: " + ppd.name);
				known.add(ppd.name);
				pmw_settings.setKnownList(context,known);
			}
			if (!excluded.contains(ppd.name)) {
				Log.d("process_monitor_widget","Adding to excluded app: " + ppd.name);
				excluded.add(ppd.name);
				pmw_settings.setExcludedList(context,excluded);
			}
		}
		else {
			Log.e("process_monitor_widget","Trying to exclude null process!");
		}
	}
	
	/**
	 * Including a name still records it as known, so it stays known after leaving the excluded
	 * list.
	 */
	public void removeExcluded(pmw_process_details ppd) {
		if (ppd != null) {
			if (!known.contains(ppd.name)) {
				Log.d("process_monitor_widget","Adding to known app: " + ppd.name);
				known.add(ppd.name);
				pmw_settings.setKnownList(context,known);
			}
			if (excluded.contains(ppd.name)) {
				Log.d("process_monitor_widget","Removing from excluded app: " + ppd.name);
				excluded.remove(ppd.name);
				pmw_settings.setExcludedList(context,excluded);
			}
		}
		else {
			Log.e("process_monitor_widget","Trying to include null process!");
		}
	}
	
	public static boolean isKernel(pmw_process_details ppd) {
		return (ppd.kernel);
	}

	public static boolean isSystem(pmw_process_details ppd) {
		return (ppd.system);
	}
	
	public boolean isKnown(String name) {
		return known.contains(name);
	}
	
	/**
	 * Runs only when both lists are empty, as on first use, and then excludes this app's own
	 * package from the counts.
	 */
	public void addSelfOnStart(Context ctx) {
		if (known.size() == 0 && excluded.size() == 0) {
			Log.w("process_monitor_widget", "Adding self to excluded list:" + ctx.getPackageName());
			known.add(ctx.getPackageName());
			pmw_settings.setKnownList(context, known);
			excluded.add(ctx.getPackageName());
			pmw_settings.setExcludedList(context, excluded);
		}
	}
	
	/**
	 * A process counts as running while its /proc/<pid> directory exists; this is the test used to
	 * drop stale entries.
	 */
	public static boolean isRunning(String pid) {
		File f = new File("/proc/" + pid);
		return f.exists();
	}
	
	/**
	 * Uses the shared excluded list, which is loaded by the first constructor or
	 * refreshPreferences.
	 */
	public static boolean isExcluded(String name) {
		return excluded.contains(name);
	}
	
	/**
	 * Builds a detached entry holding only the name and app details; it is not added to any list.
	 */
	public static pmw_process_details getProcessInfo(Context context, String name) {
		pmw_process_details ppd = new pmw_process_details();
		ppd.name = name;
		getProcessInfo(context,ppd);
		return ppd;
	}
	
	/**
	 * An unknown package name gives null instead of an exception.
	 */
	private static ApplicationInfo getApplicationInfo(String name) {
		ApplicationInfo info = null;
		try {
			info = pkg_manager.getApplicationInfo(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info;
	}
	
	/**
	 * Looks the name up as a package; when that fails and the process has an app record, the last
	 * package it lists is used instead.
	 */
	public static void getProcessInfo(Context context, pmw_process_details ppd) {
		if (pkg_manager == null) {
			pkg_manager = context.getPackageManager();
		}
		ApplicationInfo ai = getApplicationInfo(ppd.name);
		
		String name_postfix = "";
		if (ai == null && ppd.running_app != null && ppd.running_app.pkgList != null && ppd.running_app.pkgList.length > 0) {
			//the process name is not a package name:
			//use the last package of the running app and keep the :postfix of the process name
			int idx = ppd.name.indexOf(":");
			// Example: "pkg.x:remote" keeps ":remote", which is appended to the package label
			// below.
			if (idx != -1)
				name_postfix = ppd.name.substring(idx);
			String ppd_name = ppd.running_app.pkgList[ppd.running_app.pkgList.length-1];
			ai = getApplicationInfo(ppd_name);
			ppd.pkg_name = ppd_name;
		}
		else {
			ppd.pkg_name = ppd.name;
		}
		// Label, source, system flag and icon are filled only while the entry has no icon yet, so
		// a repeated call leaves an existing entry as it is.
		if (ai != null) {
			if (ppd.drawable == null) {
				ppd.friendly_name = (String)pkg_manager.getApplicationLabel(ai) + name_postfix;
				ppd.source = ai.publicSourceDir;
				// Bit value 1 is ApplicationInfo.FLAG_SYSTEM, set for apps installed in the system
				// image.
				ppd.system = (ai.flags & 1) == 1;
				ppd.drawable = pkg_manager.getApplicationIcon(ai); 
			}
		}
		else {
			// A name that resolves to no package is treated as a kernel process, with its raw name
			// used as label and source.
			ppd.friendly_name = ppd.name;
			ppd.source = ppd.name;
			ppd.kernel = true;
		}
	}
}
