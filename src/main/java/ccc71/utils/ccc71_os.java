/*
 * Gathers process control: native kill, waitFor and exec entry points, and a Java exec that splits
 * a command on runs of spaces and wraps the started Process in ccc71_process.
 */
package ccc71.utils;

import java.io.FileDescriptor;
import java.io.IOException;

public class ccc71_os {
	public static native int kill(int pid);
	public static native int waitFor(int processID);
	private static native int exec(String[] args, String[] envp, String dir, 
			FileDescriptor in, FileDescriptor out, FileDescriptor err, boolean redirect
			) throws IOException;
	public static ccc71_process exec(String cmd) throws IOException {
        final Process child = Runtime.getRuntime().exec(cmd.split(" +"));
	    return new ccc71_process(child);
	}
}
