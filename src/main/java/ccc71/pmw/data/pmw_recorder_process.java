/*
 * Per-process record holding a name, id, color, a total, and two integer lists that are created
 * empty with each instance.
 */
package ccc71.pmw.data;

import java.util.ArrayList;

public class pmw_recorder_process {
	public String name;
	public int pid;
	public int color;
	public int total_cpu_consumed;
	public ArrayList<Integer> cpu_consumed = new ArrayList<Integer>();
	public ArrayList<Integer> mem_consumed = new ArrayList<Integer>(); 
}
