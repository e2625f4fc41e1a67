/*
 * Runs mount through pmw_command_runner and replaces each output line with its mount point, so
 * getMountPoints and contains work on paths.
 */
package ccc71.pmw.data;

import java.util.ArrayList;

public class pmw_mount_details {

	private ArrayList<String> mount_points = new ArrayList<String>();

	public pmw_mount_details() {
		initialize();
	}
	
	public String [] getMountPoints() {
		return mount_points.toArray(new String[0]);
	}
	
	public boolean contains(String path) {
		return mount_points.contains(path);
	}

	
	private void initialize() {
		pmw_command_runner mount_retriever = new pmw_command_runner("mount", null, false);
		mount_points = mount_retriever.getOutput();

		int N = mount_points.size();
		for (int i = 0; i < N; i++) {
			String [] mnt_data = mount_points.get(i).split(" +");
			if (mnt_data.length >= 2) {
				String s;
				// Handles both the "device on /path ..." and the "device /path ..." layouts. Lines
				// whose path contains "/.", or that have fewer than two fields, keep the full
				// original line.
				if (mnt_data[1].equals("on"))
					s = mnt_data[2];
				else
					s = mnt_data[1];
				if (s.contains("/.") == false)
					mount_points.set(i, s);
			}
		}
	}
}
