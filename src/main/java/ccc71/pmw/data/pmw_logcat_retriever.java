/*
 * Streams the system log on a background thread and collects the lines that belong to one process.
 * The constructor starts run on a low-priority thread. run waits for any earlier retriever,
 * records itself in the static logcat_thread slot under one_logcat, and then polls the output of
 * logcat -v time. Matching lines go into all_recordings, and an empty Message is posted to the
 * receiver Handler. cancel sets a flag and interrupts the recorded thread; when run ends it clears
 * the slot and notifies one_logcat, which is what waitLogCatTermination waits on.
 */
package ccc71.pmw.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ccc71.utils.ccc71_os;
import ccc71.utils.ccc71_process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class pmw_logcat_retriever implements Runnable {
	private ArrayList<String> all_recordings = new ArrayList<String>();
	private Handler receiver;
	private String process_id;
	private boolean cancel = false;
	private boolean view_frozen = false;
	private static int MAX_WAIT = 2000;
	private static Object one_logcat = new Object();
	private static Thread logcat_thread = null;
	private ccc71_process process = null;
	
	public pmw_logcat_retriever(Context ctx, String pid, Handler LogReceiver) {
		process_id = pid;
		receiver = LogReceiver;
		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public void cancel() {
		cancel = true;
		synchronized (one_logcat) {
			if (logcat_thread != null)
				logcat_thread.interrupt();
		}
	}
	
	/**
	 * Swaps in a new list instead of clearing the old one, so a list already returned by
	 * getRecordings keeps its old lines.
	 */
	public void clearRecordings() {
		synchronized (all_recordings) {
			all_recordings = new ArrayList<String>();
		}
	}
	
	public ArrayList<String> getRecordings() {
		synchronized (all_recordings) {
			return all_recordings;
		}
	}
	
	public boolean isViewFrozen() {
		return view_frozen;
	}
	
	public void freezeView(boolean frozen) {
		 view_frozen = frozen;
	}
	
	/**
	 * Waits up to about two seconds for a running retriever to finish, then runs logcat -c and
	 * waits for it to exit; if anything throws after the process has started, the process is
	 * killed.
	 */
	public synchronized static void clearLogs() {
		waitLogCatTermination();
		ccc71_process process = null;
		try {
			process = ccc71_os.exec("logcat -c");
			process.waitFor();
			process = null;
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to run logcat -c" , e);
		}
		if (process != null) {
			try {
				process.kill();
			}
			catch (Exception e) {
			}
		}
	}
	
	private static void waitLogCatTermination() {
		synchronized (one_logcat) {
			int ct = 10;
			// Waits at most 10 times for MAX_WAIT/10, which is 200 ms, so about two seconds in
			// all; a thread still running after that is left for run to handle.
			while (logcat_thread != null && ct-- > 0) {
				try {
					one_logcat.wait(MAX_WAIT/10);
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
	
	@Override
	public void run() {
		waitLogCatTermination();
		synchronized (one_logcat) {
			if (logcat_thread != null) {
				Log.i("process_monitor_widget", "Terminating previous logcat"); 
				if (process != null)
					process.kill();
				if (logcat_thread != null)
					logcat_thread.interrupt();
			}
			logcat_thread = Thread.currentThread();
		}
		
		Log.w("process_monitor_widget", "Log retriever started");
		BufferedReader shell_output = null;
		try {
			try {
				try {
					process = ccc71_os.exec("logcat -v time");
					process.getOutputStream().close();
					process.getErrorStream().close();
				} catch (Exception e) {
					Log.e("process_monitor_widget", "Failed to run logcat -v time" , e);
					throw new IOException(e.getMessage());
				}
				shell_output = new BufferedReader(new InputStreamReader(process.getInputStream()),8192);
				
				ArrayList<String> recordings = new ArrayList<String>();
				
				while (true) {
					Thread.sleep(100);
				
					while (shell_output.ready()) {
						String recording = shell_output.readLine();
						
						//accept the string if process id is not set, or contains the id
						if (process_id == null || recording.contains(process_id+"):"))
							recordings.add(new String(recording));
						
						// Stops draining once more than 500 lines are buffered so the batch can be
						// published; the remaining output is read on the next pass.
						if (cancel || recordings.size() > 500)
							break;
					}
					if (cancel)
						break;
						
					if (recordings.size() != 0) {
						synchronized (all_recordings) {
							all_recordings.addAll(recordings);
							recordings.clear();
						}
						
						if (view_frozen == false) {
							Message msg = new Message();
							// The message carries nothing and only signals that all_recordings has
							// grown; while the view is frozen, lines still accumulate but no
							// signal is sent.
							receiver.sendMessage(msg);
						}
					}
					// Together with the 100 ms sleep at the top, each cycle takes about MAX_WAIT,
					// 2000 ms. cancel interrupts these sleeps, and the resulting
					// InterruptedException ends the loop.
					Thread.sleep(MAX_WAIT-100);
				}
			} catch (IOException e) {
				Log.e("process_monitor_widget", "Failed to run cmd logcat" , e);
			} catch (InterruptedException e) {
			}
		} finally {
			try {
				if (process != null)
					process.kill();
			}
			catch (Exception e) {
			}
			if (shell_output != null) {
				try {
					while (shell_output.ready())
						shell_output.readLine();
					shell_output.close();
				}
				catch (Exception e) {		
				}
			}
		}
		Log.w("process_monitor_widget", "Log retriever terminated");
		
		synchronized (one_logcat) {
			logcat_thread = null;
			one_logcat.notify();
		}
	}
}
