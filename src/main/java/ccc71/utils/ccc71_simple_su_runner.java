/*
 * Runs one command through a shell process, su by default, on a minimum-priority thread that the
 * constructor starts. The command and an exit line are written to the shell's input, then the
 * runner waits for the shell to end. An optional Handler gets empty message 0 on completion or 1
 * when an exception occurred.
 */
package ccc71.utils;

import android.os.Handler;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;

public class ccc71_simple_su_runner implements Runnable {
	private String command;
	private Handler receiver;
	private String shell;
	public ccc71_simple_su_runner(String cmd, Handler LogReceiver) {
		this(cmd, LogReceiver, "su");
	}

	/**
	 * The thread starts at the end of the constructor, so all fields are assigned before run can
	 * read them; subclasses may pick another shell.
	 */
	protected ccc71_simple_su_runner(String cmd, Handler LogReceiver, String shell_cmd) {
		shell = shell_cmd;
		command = cmd;
		receiver = LogReceiver;
		// run in a low priority background thread
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public void run() {
		ccc71_process process = null;
		try {
			process = ccc71_os.exec(shell);
			// 	Write to the output stream
			final BufferedWriter out = new BufferedWriter(
				new OutputStreamWriter(process.getOutputStream()), 
				64 /* write buf */
			);

			// The trailing exit makes the shell end after the command, which lets waitFor return.
			out.write(command+"\nexit\n");
			out.flush();
			out.close();
			// Output and error are closed unread, so the command's output is discarded.
			process.getErrorStream().close();
			process.getInputStream().close();
			process.waitFor();
			if (receiver != null)
				receiver.sendEmptyMessage(0);
		}
		catch (Exception e) {
			// process stays null if exec threw, so kill is attempted only for a started shell.
			if (process != null) {
				process.kill();
			}
			if (receiver != null)
				receiver.sendEmptyMessage(1);
		}
	}

}
