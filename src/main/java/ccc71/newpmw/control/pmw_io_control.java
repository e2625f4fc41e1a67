/*
 * Reads, lists and sets the block-device I/O scheduler through sysfs scheduler files for mmcblk0
 * and mmcblk1. The constructor marks support if any listed file exists. The two getters read the
 * files' first lines only when support is marked. createScript builds the boot script that writes
 * the scheduler name passed as obj into each listed file.
 */
package ccc71.newpmw.control;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class pmw_io_control extends pmw_boot_control_param {
	
	/**
	 * application script file
	 */
	private static String ioFileScript = "/system/etc/init.d/99pmwioscheduler";

	/**
	 * Scheduler files list
	 */
	private static String[] schedulerFiles = new String[]{
		"/sys/block/mmcblk0/queue/scheduler",
		"/sys/block/mmcblk1/queue/scheduler",
        "/sys/block/mmcblk1/queue/scheduler",
        };

	/**
	 * Only ever set to true, so a recheck can turn support on but never off.
	 */
	public boolean supportedScheduler = false;
	
	public pmw_io_control() {
		// Field initializers run before this body, so the flag is always false here and the check
		// always runs.
		if (!supportedScheduler) {
			checkSchedulerSupport();
		}
	}
	
	/**
	 * Check if support again.
	 */
	public boolean isSchedulerSupportedRecheck()
	{
		checkSchedulerSupport();
		return supportedScheduler;
	}
	
	public String getIOScheduler() {
		if (supportedScheduler) {
			// try to find at least one
			int N = schedulerFiles.length;
			for (int i=0; i<N; i++) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(schedulerFiles[i]), 10);
					String tmp = br.readLine();
					br.close();
					// The line lists schedulers with the active one in brackets, so "noop deadline
					// [cfq]" returns "cfq". An empty file makes tmp null, and the resulting
					// exception moves on to the next file.
					String[] values = tmp.split(" ");
					int M = values.length;
					for (int j=0; j<M; j++) {
						String value = values[j];
						if (value.startsWith("[") && value.endsWith("]")) {
							return value.substring(1, value.length() - 1);
						}
					}
				} catch (Exception e) {
					Log.e("process_monitor_widget","Can't read or parse scheduler file : "+schedulerFiles[i]);
				}
			}
		}
		// This is also the result when no file can be read or none has a bracketed entry.
		return "noop";
	}
	
	public String[] getAvailableIOSchedulers() {
		ArrayList<String> schedulers = new ArrayList<String>();
		if (supportedScheduler) {
			// try to find at least one
			int N = schedulerFiles.length;
			for (int i=0; i<N; i++) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(schedulerFiles[i]), 10);
					String tmp = br.readLine();
					br.close();
					String[] values = tmp.split(" ");
					int M = values.length;
					for (int j=0; j<M; j++) {
						String value = values[j];
						if (value.startsWith("[") && value.endsWith("]")) {
							schedulers.add(value.substring(1, value.length() - 1));
						}
						else
							schedulers.add(value);
					}
					// Stops at the first file that yields names; for example, "noop [deadline]
					// cfq" gives {noop, deadline, cfq}.
					if (schedulers.size() != 0)
						break;
					
				} catch (Exception e) {
					Log.e("process_monitor_widget","Can't read or parse scheduler file : "+schedulerFiles[i]);
				}
			}
		}
		return schedulers.toArray(new String[0]);
	}

	private void checkSchedulerSupport() {
		// Just simple, check if one of the scheduler file exists
		
        int N = schedulerFiles.length;
        for (int i=0; i<N; i++) {
			File cacheFile = new File(schedulerFiles[i]);
			if (cacheFile.exists())
				supportedScheduler = true;
        }
        if (!supportedScheduler)
        	Log.w("process_monitor_widget","IO Scheduler NOT supported");
	}

	@Override
	protected String createScript(Object obj) {
	
		try  {
			StringBuilder sb = new StringBuilder();
            sb.append(shCommand);
            
			int M = schedulerFiles.length;
			for (int i=0; i<M; i++) {
				// Each missing file delays the script once by 60 seconds, and the write below runs
				// whether or not the file then exists.
				sb.append("if [ ! -f "+schedulerFiles[i]+" ]\n");
				sb.append("then\n");
				sb.append("sleep 60\n");
				sb.append("fi\n");
				// A non-String obj throws ClassCastException here, which is caught below, so null
				// is returned and setAtBoot writes nothing.
				sb.append("echo \""+(String)obj+"\" > "+schedulerFiles[i]+"\n");
			}
			return sb.toString();

		} catch (Exception e) {
			Log.e("process_monitor_widget","Failed to read source script: "+e);
		}
		return null;
	}

	@Override
	protected String getFileScript() {
		return ioFileScript;
	}

}
