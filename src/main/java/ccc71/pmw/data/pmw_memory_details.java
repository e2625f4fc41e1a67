/*
 * Reports memory as kilobyte counts. free is ActivityManager's available memory divided by 1024,
 * and total is the number on the first line of /proc/meminfo, which is read once in the
 * constructor.
 */
package ccc71.pmw.data;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

public class pmw_memory_details {
	public int total;
	public int free;
	ActivityManager activityManager;
	ActivityManager.MemoryInfo memoryInfo;
	
	public pmw_memory_details(Context ctx) {
		activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		memoryInfo = new ActivityManager.MemoryInfo();
		updateMemoryInfo();
		updateTotalMemoryInfo();
	}
	
	public int getPercentFree() {
		// Example: total 1000 and free 250 give 25 here and 75 from getPercentUsed; a total of
		// zero returns 0 instead of dividing.
		return total == 0 ? 0 : (free*100/total); 
	}

	public int getPercentUsed() {
		return total == 0 ? 0 : ((total-free)*100/total);
	}
	
	public int getFreeMb() {
		return free/1024;
	}

	public void updateMemoryInfo() {
		activityManager.getMemoryInfo(memoryInfo);
		free = (int)(memoryInfo.availMem/1024);
	}
	
	private void updateTotalMemoryInfo() {
		try {
			BufferedReader in_file = new BufferedReader(new FileReader("/proc/meminfo"),100);
			
			total = Integer.parseInt(in_file.readLine().split(" +")[1]);
			in_file.close();
			
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to get memory information:"+e.getMessage());
			// On failure total becomes 1 and free 0, so getPercentUsed reports 100 until
			// updateMemoryInfo sets free again.
			total = 1;
			free = 0;
		}
		catch (Error ee) {
			Log.e("process_monitor_widget", "Error getting memory information:"+ee.getMessage());
			total = 1;
			free = 0;
		}
	}
}
