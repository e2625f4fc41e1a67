/*
 * Records periodic snapshots of per-process CPU time and memory, CPU frequency, temperature and
 * device states as in-memory series, writes them to a text file, and reads such files or the live
 * data back for display. A single static recorder, created by startRecorder and guarded by lock,
 * is driven by a repeating alarm whose broadcasts arrive in onReceive; each broadcast takes a
 * snapshot on a background task through addSnapshot, then rewrites the file with saveRecording.
 * Series are kept in three maps keyed by an id whose sign and range choose the map: processes with
 * frequency and temperature, device states, and imported battery history. Other instances act as
 * viewers: loadRecording or loadLiveRecording fill their own maps, and cropData trims them.
 * stopRecorder clears the static recorder under the lock before the final save runs on a worker
 * thread.
 */
package ccc71.pmw.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_phone_states;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_utils;
import ccc71.utils.phone.states.ccc71_bt_state;
import ccc71.utils.phone.states.ccc71_gps_state;
import ccc71.utils.phone.states.ccc71_phone_call_state;
import ccc71.utils.phone.states.ccc71_phone_signal_state;
import ccc71.utils.phone.states.ccc71_screen_state;
import ccc71.utils.phone.states.ccc71_state;
import ccc71.utils.phone.states.ccc71_wifi_state;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * onReceive works only on the static receiver, never on this, so any instance that gets the alarm
 * broadcast serves equally.
 */
public class pmw_recorder extends BroadcastReceiver {
	private Context context = null;
	private AlarmManager schedule_manager = null;
	/**
	 * The broadcast the alarm fires, kept so stopRecorder can cancel the same alarm.
	 */
	private PendingIntent pending_intent = null;
	/**
	 * Holds seconds as read from settings until startRecorder multiplies it by 1000; from then on
	 * it is milliseconds, which is why later code divides by 1000 or 10.
	 */
	private int schedule_milliseconds = 0;
	private boolean record_temp;
	private boolean record_frequency;

	private pmw_process_list process_list = null;
	/**
	 * The one live recorder; null whenever recording is stopped, and every static accessor checks
	 * it under lock.
	 */
	private static pmw_recorder receiver = null;

	private static Object lock = new Object();

	/**
	 * Series colors are BASE_COLOR plus BASE_SHIFT times the map size at insertion, so the third
	 * series gets 0xFF0000FF + 2 * 0x1000 = 0xFF0020FF.
	 */
	static final int BASE_COLOR = 0xFF0000FF;
	static final int BASE_SHIFT = 0x00001000;
	public static final int BASE_UPDOWN = 0x00004000;

	/**
	 * Negative ids mark series that are not processes; with several cores each core i gets
	 * PID_FREQUENCY - i, so core 3 is -0x13.
	 */
	public static final int PID_FREQUENCY_MAX = -0x00000010;
	public static final int PID_FREQUENCY_MIN = -0x00000030;
	public static final int PID_FREQUENCY = -0x00000010;

	public static final int PID_TEMPERATURE = -0x00000040;

	/**
	 * With these bounds, -0x80 down to -0xFF count as state ids; screen, WiFi, BT, signal, calls,
	 * GPS, data, plug and battery-screen all fall in that range.
	 */
	static final int PID_STATE_DATA = -0x00000080;
	public static final int PID_SCREEN = -0x00000080;
	public static final int PID_BT = -0x00000082;
	public static final int PID_WIFI = -0x00000081;
	public static final int PID_PHONE = -0x00000083;
	public static final int PID_CALLS = -0x00000084;
	public static final int PID_GPS = -0x00000085;
	public static final int PID_PLUG = -0x00000087;
	public static final int PID_SCREEN_BAT = -0x00000088;

	public static final int PID_DATA = -0x00000086;

	/**
	 * Real process ids are positive; zero is kept for the summed CPU series built when a recording
	 * is loaded or copied.
	 */
	public static final int PID_CPU = 0;

	public static final int PID_BATTERY_DATA = -0x00000100;

	public static final int PID_BATTERY_PERCENT = -0x00000100;
	public static final int PID_BATTERY_CURRENT = -0x00000101;
	public static final int PID_BATTERY_TEMPERATURE = -0x00000102;

	/**
	 * Only -0x100 and lower qualify, which covers the level, current and battery temperature ids.
	 */
	static final boolean isBatteryData(int pid) {
		return (pid <= PID_BATTERY_DATA);
	}

	// state ids lie between the battery ids and the process ids
	static final boolean isStateData(int pid) {
		return (pid <= PID_STATE_DATA && pid > PID_BATTERY_DATA);
	}

	static final boolean isProcessData(int pid) {
		return (pid >= PID_CPU);
	}

	/**
	 * When set, and the app is not the lite version, every saved file is followed by a battery
	 * history request to the exporter.
	 */
	private boolean import_bmw;

	/**
	 * Static list of state listeners created by startRecorder, read once per snapshot, and
	 * disabled and cleared by stopRecorder.
	 */
	private static ArrayList<ccc71_state> recorder_states = new ArrayList<ccc71_state>();
	private boolean record_screen;
	private boolean record_wifi;
	private boolean record_bt;
	private boolean record_mem;
	private boolean record_data;
	private boolean record_phone;
	private boolean record_calls;
	private boolean record_gps;
	/**
	 * Remaining snapshots before the recording ends; onReceive decrements it on each alarm.
	 */
	private int maxrun_count;

	private boolean record_all;
	/**
	 * Only loadRecording sets this to false, and it turns it back on as soon as any value has the
	 * cpu|mem form.
	 */
	private boolean has_mem_recording = true;

	/**
	 * Formatted as yyyy-MM-dd_HH-mm-ss, this becomes the file name, so loadRecording parses it
	 * back from the name.
	 */
	private Date recording_start = null;

	/**
	 * Each series list is indexed by snapshot, so equal indexes across series refer to the same
	 * moment.
	 */
	private HashMap<Integer, pmw_recorder_process> recorded_processes = new HashMap<Integer, pmw_recorder_process>();
	private HashMap<Integer, pmw_recorder_process> recorded_states = new HashMap<Integer, pmw_recorder_process>();
	private HashMap<Integer, pmw_recorder_process> imported_battery = new HashMap<Integer, pmw_recorder_process>();

	/**
	 * Both in seconds; they are set only by the loading methods and cropData, so a live recorder
	 * leaves them at zero.
	 */
	private int recording_length;
	private int refresh_rate;
	private int tempUnit = 0;

	/**
	 * Returns true only while the static recorder exists and its alarm has not been cancelled,
	 * since stopRecorder clears schedule_manager before anything else.
	 */
	public static boolean recorder_running() {
		synchronized (lock) {
			boolean result = receiver != null && receiver.schedule_manager != null;
			return result;
		}
	}

	/**
	 * Gives the current file's base name without the .txt suffix, or an empty string when nothing
	 * is recording.
	 */
	public static String getCurrentRecordingName() {
		synchronized (lock) {
			if (receiver == null || receiver.schedule_manager == null) {
				return "";
			}
			DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			return dfmt.format(receiver.recording_start);
		}
	}

	/**
	 * Creates the static recorder only if none exists; a second call just logs. It reads every
	 * option from settings, registers a listener for each enabled state, takes a first process
	 * reading, turns the duration into a snapshot count and arms the repeating alarm.
	 */
	static void startRecorder(final Context context) {
		synchronized (lock) {
			if (receiver == null) {
				Log.w("process_monitor_widget", "Registering pmw_recorder");
				receiver = new pmw_recorder();
				receiver.context = context;
				Intent intent = new Intent(context, pmw_recorder.class);
				receiver.pending_intent = PendingIntent.getBroadcast(context, 0, intent, 0);
				receiver.schedule_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				receiver.schedule_milliseconds = pmw_settings.getRecordRate(context);

				receiver.maxrun_count = pmw_settings.getMaximumRecording(context);
				receiver.record_frequency = pmw_settings.getRecordFrequency(context);
				receiver.record_temp = pmw_settings.getRecordTemp(context);
				receiver.import_bmw = pmw_settings.getImportBMW(context);

				receiver.record_screen = pmw_settings.getRecordScreen(context);
				// Each enabled state adds a listener to the shared list; data and memory have no
				// listener and are read directly during each snapshot.
				if (receiver.record_screen) {
					ccc71_screen_state screen = new ccc71_screen_state(context, PID_SCREEN, "Screen");
					recorder_states.add(screen);
				}

				receiver.record_wifi = pmw_settings.getRecordWIFI(context);
				if (receiver.record_wifi) {
					ccc71_wifi_state wifi = new ccc71_wifi_state(context, PID_WIFI, "WiFi");
					recorder_states.add(wifi);
				}

				receiver.record_bt = pmw_settings.getRecordBT(context);
				if (receiver.record_bt) {
					ccc71_bt_state bt = new ccc71_bt_state(context, PID_BT, "BT");
					recorder_states.add(bt);
				}

				receiver.record_data = pmw_settings.getRecordData(context);

				receiver.record_phone = pmw_settings.getRecordPhone(context);
				if (receiver.record_phone) {
					ccc71_phone_signal_state phone = new ccc71_phone_signal_state(context, PID_PHONE, "Signal");
					recorder_states.add(phone);
				}

				receiver.record_mem = pmw_settings.getRecordMem(context);

				receiver.record_calls = pmw_settings.getRecordCalls(context);
				if (receiver.record_calls) {
					ccc71_phone_call_state calls = new ccc71_phone_call_state(
							context, PID_CALLS, "On-Call");
					recorder_states.add(calls);
				}

				receiver.record_gps = pmw_settings.getRecordGPS(context);
				if (receiver.record_gps) {
					ccc71_gps_state gps = new ccc71_gps_state(context, PID_GPS, "GPS");
					recorder_states.add(gps);
				}

				receiver.record_all = pmw_settings.getRecordAll(context);

				// The process list is updated once here, before the first alarm, and each snapshot
				// later updates and reads this same list object.
				receiver.process_list = new pmw_process_list(context);

				if (receiver.record_all)
					receiver.process_list.updateAllProcessInfo(false, false);
				else receiver.process_list.updateProcessInfo(false, false, false);

				Log.d("process_monitor_widget", "Recording precisely every " + receiver.schedule_milliseconds + " seconds and for " + (receiver.maxrun_count / 60) + " minutes");

				// convert the maximum duration into a number of snapshots
				receiver.maxrun_count = receiver.maxrun_count / receiver.schedule_milliseconds + 1;
				// From here on the rate is in milliseconds, e.g. 10 becomes 10000, which both the
				// alarm and saveRecording expect.
				receiver.schedule_milliseconds *= 1000;

				receiver.recording_start = new Date();

				// The same period serves as the first trigger time and as the repeat interval, on
				// the elapsed-realtime clock with wakeup.
				receiver.schedule_manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, receiver.schedule_milliseconds, receiver.schedule_milliseconds, receiver.pending_intent);

				pmw_notif_scheduler.staticSendNotifications(context);

				pmw_widget.updateAllWidgets(context);
			} else Log.i("process_monitor_widget", "pmw_recorder already registered, not registering again");
		}
	}

	/**
	 * Used when continuous recording is on: saves the finished recording with a toast, then starts
	 * a new file name and empty series on a separate thread. State listeners and the alarm stay as
	 * they are.
	 */
	void restartRecorder() {
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				saveRecording(context, true);
				recording_start = new Date();
				recorded_processes = new HashMap<Integer, pmw_recorder_process>();
				recorded_states = new HashMap<Integer, pmw_recorder_process>();
				maxrun_count = pmw_settings.getMaximumRecording(context);

				Log.d("process_monitor_widget", "Recording precisely every " + (schedule_milliseconds / 1000) + " seconds and for " + (maxrun_count / 60) + " minutes");
				// schedule_milliseconds is already in milliseconds here, so it is divided back to
				// seconds to get the same count as startRecorder, e.g. 3600 / 10 + 1 = 361.
				maxrun_count = maxrun_count / (schedule_milliseconds / 1000) + 1;
			}
		};
		t.start();
	}

	/**
	 * Cancels the alarm and clears the static recorder at once under the lock, so recorder_running
	 * turns false and pending snapshot tasks find no recorder; the slow save and listener teardown
	 * run afterwards on a thread holding the old instance.
	 */
	static void stopRecorder() {
		synchronized (lock) {
			if (receiver != null) {
				if (receiver.schedule_manager != null) {
					receiver.schedule_manager.cancel(receiver.pending_intent);
				}
				receiver.pending_intent = null;
				receiver.schedule_manager = null;
				final Context context = receiver.context;
				final pmw_recorder oldRecorder = receiver;
				receiver = null;
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						// The old instance still holds every series, so the final file is written
						// from it even though receiver is already null.
						oldRecorder.saveRecording(context, true);

						// recorder_states is static, so it must be emptied here or the next
						// startRecorder would add a second set of listeners.
						final int N = recorder_states.size();
						for (int i = 0; i < N; i++) {
							recorder_states.get(i).disableListener(context);
						}
						recorder_states.clear();

						oldRecorder.context = null;
					}
				};
				t.start();
				pmw_notif_scheduler.staticSendNotifications(context);
				pmw_widget.updateAllWidgets(context);
				Log.w("process_monitor_widget", "UNregistered pmw_recorder");
			}
		}
	}

	/**
	 * Keeps indexes begin through end inclusive in every series and subtracts removed CPU values
	 * from the totals. For size 8, begin 2, end 5: indexes 6 and 7 are removed first, then two
	 * values from the front, leaving the four old values 2 to 5.
	 */
	private void cropData(HashMap<Integer, pmw_recorder_process> data, int begin, int end) {
		Iterator<pmw_recorder_process> i = data.values().iterator();
		while (i.hasNext()) {
			pmw_recorder_process prp = i.next();
			int k;
			if (end < prp.cpu_consumed.size() - 1) {
				final int N = prp.cpu_consumed.size();
				for (k = end + 1; k < N; k++) {
					// Removing at end + 1 repeatedly pulls each later value into that slot, so N -
					// end - 1 removals clear the whole tail.
					prp.total_cpu_consumed -= prp.cpu_consumed.remove(end + 1);
				}
			}
			for (k = 0; k < begin; k++) {
				prp.total_cpu_consumed -= prp.cpu_consumed.remove(0);
			}
			if (end < prp.mem_consumed.size() - 1) {
				final int N = prp.mem_consumed.size();
				for (k = end + 1; k < N; k++) {
					prp.mem_consumed.remove(end + 1);
				}
			}
			// The size check matters because state and imported battery series carry no memory
			// values.
			for (k = 0; k < begin && prp.mem_consumed.size() > 0; k++) {
				prp.mem_consumed.remove(0);
			}
		}
	}

	/**
	 * Crops all three maps, then moves the start time and length to match. With begin 2, end 5 and
	 * a 10 s rate the start moves by (2 - 1) * 10 = 10 s and the length becomes (5 - 2) * 10 = 30
	 * s.
	 */
	public void cropData(int begin, int end) {
		cropData(recorded_processes, begin, end);
		cropData(recorded_states, begin, end);
		cropData(imported_battery, begin, end);

		Calendar c = Calendar.getInstance();
		c.setTime(recording_start);
		c.add(Calendar.SECOND, (begin - 1) * refresh_rate);
		recording_start = c.getTime();

		recording_length = (end - begin) * refresh_rate;

		Log.i("process_monitor_widget", "New recording start:"
				+ recording_start.toGMTString());
		Log.i("process_monitor_widget", "New recording length:"
				+ ccc71.utils.ccc71_utils.getDuration(recording_length));
	}

	/**
	 * Called on each alarm. It restarts the service if needed, restarts the recorder service when
	 * no recorder exists, and otherwise counts down one snapshot and hands the work to a
	 * background task so the receiver returns quickly.
	 */
	public void onReceive(final Context ctx, Intent intent) {
		if (!pmw_service.service_ok(ctx)) {
			Log.w("process_monitor_widget", "PMW Service not running - restarting...");
			pmw_service.StartService(ctx);
		}
		synchronized (lock) {
			if (receiver == null) {
				Log.w("process_monitor_widget", "Recorder service not running - attempting to restart...");
				pmw_recorder_service.StartService(ctx);
			} else {
				if (receiver != null) {
					// The count drops here, before the task runs, so the task sees zero exactly on
					// the last snapshot.
					receiver.maxrun_count--;
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... args) {
							synchronized (lock) {
								if (receiver != null) {
									Log.w("process_monitor_widget", "Taking snapshot...");
									// record_all reads every process, otherwise only the list's
									// usual set; memory is read only when memory recording is on.
									if (receiver.record_all) {
										receiver.process_list.updateAllProcessInfo(receiver.record_mem, false);
									} else {
										receiver.process_list.updateProcessInfo(receiver.record_mem, false, false);
									}
									pmw_recorder.addSnapshot(receiver.process_list);
									// At zero the recording either restarts or stops both recorder
									// and service; on every other snapshot the file is rewritten
									// without a toast, so a partial recording is always on disk.
									if (receiver.maxrun_count == 0) {
										if (pmw_settings.getRecordContinuous(ctx)) {
											Log.w("process_monitor_widget", "Finished recording, restarting");
											receiver.restartRecorder();
										} else {
											Log.w("process_monitor_widget", "Finished recording");
											pmw_recorder.stopRecorder();
											pmw_recorder_service.StopService(ctx);
										}
									} else receiver.saveRecording(ctx, false);
								}
							}
							// publishProgress moves control to onProgressUpdate on the UI thread,
							// where graphs are redrawn only while the screen is on.
							publishProgress();
							return null;
						}

						@Override
						protected void onProgressUpdate(Void... values) {
							if (pmw_watcher.screen_on) {
								pmw_monitor.updateGraphics();
								pmw_process.updateGraphics();
							}
							super.onProgressUpdate(values);
						}
					}.execute();
				} else Log.e("process_monitor_widget", "Recorder service not running");
			}
		}
	}

	/**
	 * Asks two exporter components by explicit name to write battery history for the same period;
	 * schedule is sent in seconds, so 10000 ms goes out as 10. Any exception is only logged.
	 */
	void requestImport(Context ctx, String output, int total_seconds, int count) {
		Log.v("process_monitor_widget", "Requesting battery history from BMW Pro (" + output + ", " + total_seconds + " = " + count + " * " + schedule_milliseconds + ")");
		try {
			Intent intent = new Intent("android.intent.action.ACTION_EXPORT");
			intent.setComponent(new ComponentName("ccc71.bmw.pro", "ccc71.bmw.pro.bmw_exporter"));
			intent.putExtra("output", output);
			intent.putExtra("count", count);
			intent.putExtra("duration", total_seconds);
			intent.putExtra("schedule", schedule_milliseconds / 1000);
			ctx.sendBroadcast(intent);
			intent.setComponent(new ComponentName("ccc71.bmw.pro.tf",
					"ccc71.bmw.pro.tf.bmw_exporter"));
			ctx.sendBroadcast(intent);
		} catch (Exception e) {
			Log.e("process_monitor_widget",
					"BMW Pro (TF) not installed, you should disable battery history import: " + e);
		}
	}

	private static void addSnapshot(pmw_process_list ppl) {
		synchronized (receiver) {
			if (receiver != null) {
				receiver.addSnapshotLocal(ppl);
			}
		}
	}

	/**
	 * Appends one value to every series for this snapshot. Frequencies come first, then processes
	 * that have vanished, then processes now present, then temperature, data and each state
	 * listener.
	 */
	private void addSnapshotLocal(pmw_process_list ppl) {
		pmw_cpu_control pcc = new pmw_cpu_control();
		int N;
		// The longest series is measured before anything is added, so a process first seen in this
		// snapshot is padded to exactly the earlier count.
		int previous_snapshots = 0;
		for (pmw_recorder_process p : recorded_processes.values()) {
			previous_snapshots = Math.max(previous_snapshots, p.cpu_consumed.size());
		}

		if (record_frequency) {
			N = pcc.getMaxCPUCount();
			// A single core records under PID_FREQUENCY alone; several cores get one series each,
			// e.g. four cores give ids -0x10 to -0x13. Values are stored divided by 10.
			if (N == 1) {
				pmw_recorder_process prp = getRecorderProcess(PID_FREQUENCY, "Frequency");
				prp.cpu_consumed.add(pcc.getFrequency(0) / 10);
				prp.mem_consumed.add(0);
			} else
				for (int i = 0; i < N; i++) {
					pmw_recorder_process prp = getRecorderProcess(PID_FREQUENCY - i, "Frequency" + i);
					prp.cpu_consumed.add(pcc.getFrequency(i) / 10);
					prp.mem_consumed.add(0);
				}
		}

		Iterator<pmw_recorder_process> i = recorded_processes.values().iterator();
		while (i.hasNext()) {
			pmw_recorder_process prp = i.next();
			// Only non-negative ids are real processes, so frequency and temperature series are
			// skipped; a process missing from the list gets a zero for this snapshot to keep its
			// series aligned.
			if (prp.pid >= 0) {
				pmw_process_details ppd = new pmw_process_details();
				ppd.int_pid = prp.pid;
				if (!ppl.contains(ppd)) {
					prp.cpu_consumed.add(0);
					prp.mem_consumed.add(0);
				}
			}
		}

		Iterator<pmw_process_details> process_iter = ppl.iterator();
		while (process_iter.hasNext()) {
			pmw_process_details ppd = process_iter.next();
			pmw_recorder_process prp = recorded_processes.get(ppd.int_pid);
			if (prp == null) {
				prp = new pmw_recorder_process();
				// A process first seen now is padded with zeros so its series lines up with
				// earlier snapshots. The length is the longest series counted before this
				// snapshot added any values.
				if (recorded_processes.size() != 0) {
					int snapshots = previous_snapshots;
					for (int k = 0; k < snapshots; k++) {
						prp.cpu_consumed.add(0);
						prp.mem_consumed.add(0);
					}
				}
				prp.pid = ppd.int_pid;
				prp.name = ppd.name;
				// Colors follow insertion order, so a process's color depends on how many series
				// existed when it first appeared.
				prp.color = BASE_COLOR + (BASE_SHIFT * recorded_processes.size());
				recorded_processes.put(prp.pid, prp);
			}
			// The cast applies before the division, so new_time is truncated to int and then
			// stored in tens, matching the 10 ms units of the file header.
			prp.cpu_consumed.add((int) ppd.new_time / 10);
			prp.mem_consumed.add(ppd.memory_total);
		}

		// Temperature is stored raw here and converted to the display unit only when loaded or
		// copied.
		if (record_temp) {
			pmw_recorder_process prp = getRecorderProcess(PID_TEMPERATURE, "Temperature");
			prp.cpu_consumed.add(pcc.getTemperature());
			prp.mem_consumed.add(0);
		}

		// Data and the state listeners append only a CPU value; their ids are in the state range,
		// so these series live in recorded_states and have no memory values.
		if (record_data) {
			pmw_recorder_process prp = getRecorderProcess(PID_DATA, "Data");
			prp.cpu_consumed.add(pmw_phone_states.getDataState(context));
		}

		N = recorder_states.size();
		for (int state_index = 0; state_index < N; state_index++) {
			ccc71_state state = recorder_states.get(state_index);
			pmw_recorder_process prp = getRecorderProcess(state.state_id, state.state_name);
			prp.cpu_consumed.add(state.getState());
		}
	}

	/**
	 * Finds or creates the series for an id, putting state ids in recorded_states and every other
	 * id in recorded_processes.
	 */
	private pmw_recorder_process getRecorderProcess(int pid, String name) {
		pmw_recorder_process prp;
		if (pmw_recorder.isStateData(pid)) {
			prp = recorded_states.get(pid);
			if (prp == null) {
				prp = new pmw_recorder_process();
				prp.pid = pid;
				prp.name = name;
				recorded_states.put(prp.pid, prp);
			}
		} else {
			prp = recorded_processes.get(pid);
			if (prp == null) {
				prp = new pmw_recorder_process();
				prp.pid = pid;
				prp.name = name;
				recorded_processes.put(prp.pid, prp);
			}
		}
		return prp;
	}

	/**
	 * Each of these getters returns the map itself, so callers see later changes and their own
	 * changes reach this recorder.
	 */
	HashMap<Integer, pmw_recorder_process> getStateData() {
		return recorded_states;
	}

	HashMap<Integer, pmw_recorder_process> getRecording() {
		return recorded_processes;
	}

	HashMap<Integer, pmw_recorder_process> getImportedBattery() {
		return imported_battery;
	}

	/**
	 * Keeps only recorded processes that are still running, not excluded unless show_excluded, and
	 * passing the system and kernel filters. Frequency and temperature series pass only if the
	 * list contains their ids. Without a live recorder the result is an empty map.
	 */
	static HashMap<Integer, pmw_recorder_process> getRecordedProcesses(pmw_process_list ppl,
			boolean show_excluded, boolean show_system, boolean show_kernel) {
		HashMap<Integer, pmw_recorder_process> filtered_processes;
		if (receiver != null) {
			filtered_processes = new HashMap<Integer, pmw_recorder_process>();
			synchronized (lock) {
				Iterator<Integer> key = receiver.recorded_processes.keySet().iterator();
				while (key.hasNext()) {
					Integer the_key = key.next();
					pmw_recorder_process prpa = receiver.recorded_processes.get(the_key);
					pmw_process_details ppd = new pmw_process_details();
					ppd.int_pid = prpa.pid;
					if (ppl.contains(ppd) && (!pmw_process_list.isExcluded(prpa.name) || show_excluded)) {
						pmw_process_details ppd_found = ppl.findProcess(prpa.pid);
						// If the contains check passes but findProcess returns null, the process
						// is kept without applying the system and kernel filters.
						if (ppd_found == null || ((!pmw_process_list.isSystem(ppd_found) || show_system) && (!pmw_process_list.isKernel(ppd_found) || show_kernel))) {
							filtered_processes.put(prpa.pid, prpa);
						}
					}
				}
			}
		} else filtered_processes = new HashMap<Integer, pmw_recorder_process>();
		return filtered_processes;
	}

	static pmw_recorder_process getRecordedProcess(int int_pid) {
		synchronized (lock) {
			pmw_recorder_process result;
			if (receiver != null) {
				result = receiver.recorded_processes.get(int_pid);
			} else {
				result = null;
			}
			return result;
		}
	}

	/**
	 * Returns the live recorder's own map, not a copy, or a new empty map when nothing records.
	 */
	static HashMap<Integer, pmw_recorder_process> getRecordedStates() {
		synchronized (lock) {
			HashMap<Integer, pmw_recorder_process> r;
			if (receiver == null)
				r = new HashMap<Integer, pmw_recorder_process>();
			else r = receiver.recorded_states;
			return r;
		}
	}

	/**
	 * Writes every series truncated to the shortest one, so a series that is still short never
	 * causes an index beyond the end. Nothing is written with fewer than two snapshots. Toasts and
	 * the battery import request are raised through AsyncTasks.
	 */
	void saveRecording(final Context context, final boolean toast) {
		Iterator<pmw_recorder_process> key;

		if (recorded_processes == null || recorded_states == null) {
			Log.e("process_monitor_widget", "No states or no processes to save!");
			return;
		}

		int max_records = Integer.MAX_VALUE;
		key = recorded_processes.values().iterator();
		while (key.hasNext()) {
			pmw_recorder_process prpa = key.next();
			if (prpa.cpu_consumed.size() < max_records) {
				max_records = prpa.cpu_consumed.size();
			}
		}

		key = recorded_states.values().iterator();
		while (key.hasNext()) {
			pmw_recorder_process prpa = key.next();
			if (prpa.cpu_consumed.size() < max_records) {
				max_records = prpa.cpu_consumed.size();
			}
		}

		// MAX_VALUE means both maps are empty; below two snapshots there is no interval to report.
		if (max_records < 2 || max_records == Integer.MAX_VALUE) {
			return;
		}

		final String path = pmw_settings.getRecordLocation(context);
		File d = new File(path);
		// mkdirs may fail, so the directory is checked again and the save is abandoned with an
		// optional toast if it still does not exist.
		if (!d.isDirectory() || !d.exists()) {
			d.mkdirs();
			if (!d.isDirectory() || !d.exists()) {
				if (toast) {
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... args) {
							publishProgress();
							return null;
						}

						@Override
						protected void onProgressUpdate(Void... values) {
							super.onProgressUpdate(values);
							if (toast) {
								Toast t = Toast.makeText(
										context,
										context.getResources().getString(
												R.string.text_record_location_pb)
												+ " " + path,
										Toast.LENGTH_SHORT);
								t.show();
							}
						}
					}.execute();
				}
				return;
			}
		}

		DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		final String file_path = path + "/" + dfmt.format(recording_start) + ".txt";
		try {
			Log.w("process_monitor_widget", "Saving recording to " + file_path);
			// false opens the file for overwrite, so each save replaces the previous content under
			// the same name.
			BufferedWriter out = new BufferedWriter(new FileWriter(file_path, false), 8192);
			out.write("System Tuner (data multiple of 10ms)\r\n");
			out.write("====================================\r\n");
			// The header stores times in 10 ms units: a 10000 ms rate is written as 1000, and 361
			// snapshots give (361 - 1) * 10000 / 10 = 360000 for the total.
			out.write("Refresh Rate: " + (schedule_milliseconds / 10) + "\r\n");
			final long total_recording = (max_records - 1) * schedule_milliseconds;
			out.write("Total Recording: " + (total_recording / 10) + "\r\n");
			key = recorded_processes.values().iterator();
			while (key.hasNext()) {
				pmw_recorder_process prpa = key.next();
				// Process lines read name, pid, a colon, then cpu|mem per snapshot, all separated
				// by single spaces; loadRecording relies on this layout, reading values from the
				// fourth token.
				out.write(prpa.name + " " + prpa.pid + " :");
				for (int i = 0; i < max_records; i++)
					out.write(" " + String.valueOf(prpa.cpu_consumed.get(i)) + "|"
							+ String.valueOf(prpa.mem_consumed.get(i)));
				out.write("\r\n");
			}
			// State lines have the same layout but hold only the CPU value, with no |mem part.
			key = recorded_states.values().iterator();
			while (key.hasNext()) {
				pmw_recorder_process prpa = key.next();
				out.write(prpa.name + " " + prpa.pid + " :");
				for (int i = 0; i < max_records; i++) {
					out.write(" " + String.valueOf(prpa.cpu_consumed.get(i)));
				}
				out.write("\r\n");
			}
			out.close();

			final int total_records = max_records;
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... args) {
					if (import_bmw && !ccc71_app_version.isLiteVersion(context)) {
						// total_recording is in milliseconds, so the request gets seconds, e.g.
						// 3600000 / 1000 = 3600.
						requestImport(context, file_path, (int) (total_recording / 1000), total_records);
					}
					publishProgress();
					return null;
				}

				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
					if (toast) {
						Toast t = Toast.makeText(
								context,
								context.getResources().getString(R.string.text_recording_saved) + " " + file_path,
								Toast.LENGTH_SHORT);
						t.show();
					}
				}
			}.execute();
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to store recording to " + file_path + " (" + e + ")");
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... args) {
					publishProgress();
					return null;
				}

				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
					if (toast) {
						Toast t = Toast.makeText(
								context,
								context.getResources().getString(R.string.text_recording_saved_failed) + " " + file_path,
								Toast.LENGTH_SHORT);
						t.show();
					}
				}
			}.execute();
		}
	}

	int getRecordingRefreshRate() {
		return refresh_rate;
	}

	int getRecordingLength() {
		return recording_length;
	}

	boolean hasMemoryRecording() {
		return has_mem_recording;
	}

	/**
	 * Reads only the fourth line, the total in 10 ms units, and divides by 100 to get seconds, so
	 * 360000 becomes 3600. Any failure, including a short file, gives "N/A".
	 */
	static String getRecordingDuration(String file_path) {
		String duration;
		try {
			BufferedReader in = new BufferedReader(new FileReader(file_path), 1024);
			in.readLine();
			in.readLine();
			in.readLine();
			String size_str = in.readLine();
			in.close();

			int recording_length = Integer.parseInt(size_str.substring(size_str.indexOf(": ") + 2)) / 100;
			duration = ccc71_utils.getDuration(recording_length);
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to load recording: " + e.getMessage());
			duration = "N/A";
		}
		return duration;
	}

	Date getRecordingStart() {
		return recording_start;
	}

	/**
	 * Fills this viewer instance from the live recorder under the lock: states are copied without
	 * an aggregate series, processes with one, and temperatures are converted to the chosen unit.
	 */
	public void loadLiveRecording(Context ctx) {
		synchronized (lock) {
			if (receiver != null) {
				tempUnit = pmw_settings.getTemperatureUnit(ctx);
				recording_start = receiver.recording_start;
				refresh_rate = pmw_settings.getRecordRate(ctx);
				recording_length = (int) ((new Date().getTime() - recording_start.getTime()) / 1000);
				Log.d("process_monitor_widget", "Recording start time:" + recording_start.toString());
				Log.d("process_monitor_widget", "Recording refresh rate:" + refresh_rate + " length:" + recording_length);
				recorded_states = copyData(receiver.recorded_states, false);
				recorded_processes = copyData(receiver.recorded_processes, true);
				// The snapshot count is taken from the first copied series; the length is then
				// rate times count, e.g. 10 s * 361 = 3610 s, replacing the wall-clock estimate
				// computed above.
				int maxRecords = recorded_processes.values().iterator().next().cpu_consumed.size();
				recording_length = refresh_rate * maxRecords;
				// Passing a null output asks the exporter for history covering the live period
				// instead of naming a saved file.
				if (pmw_settings.getImportBMW(ctx) && !ccc71_app_version.isLiteVersion(ctx))
					receiver.requestImport(ctx, null, recording_length, maxRecords);
			}
		}
	}

	/**
	 * Replaces the imported battery series with new ones built from the arrays, each value also
	 * added to its total. Plugged and screen go into recorded_states because their ids fall in the
	 * state range, and screen is skipped when its array is null.
	 */
	void loadLiveBatteryRecording(Context ctx, int[] r_levels, int[] r_currents, int[] r_temps, int[] r_plugged, int[] r_screen) {
		imported_battery.clear();
		pmw_recorder_process levels = new pmw_recorder_process();
		levels.name = "%";
		levels.pid = PID_BATTERY_DATA;
		for (int i = 0; i < r_levels.length; i++) {
			int value = r_levels[i];
			levels.total_cpu_consumed += value;
			levels.cpu_consumed.add(value);
		}
		imported_battery.put(PID_BATTERY_DATA, levels);
		pmw_recorder_process currents = new pmw_recorder_process();
		currents.name = "mA";
		currents.pid = PID_BATTERY_CURRENT;
		for (int i = 0; i < r_currents.length; i++) {
			int value = r_currents[i];
			currents.total_cpu_consumed += value;
			currents.cpu_consumed.add(value);
		}
		imported_battery.put(PID_BATTERY_CURRENT, currents);
		pmw_recorder_process temps = new pmw_recorder_process();
		temps.name = "Temperature";
		temps.pid = PID_BATTERY_TEMPERATURE;
		for (int i = 0; i < r_temps.length; i++) {
			int value = r_temps[i];
			temps.total_cpu_consumed += value;
			temps.cpu_consumed.add(value);
		}
		imported_battery.put(PID_BATTERY_TEMPERATURE, temps);
		pmw_recorder_process plugged = new pmw_recorder_process();
		plugged.name = "Plugged";
		plugged.pid = PID_PLUG;
		for (int i = 0; i < r_plugged.length; i++) {
			int value = r_plugged[i];
			plugged.total_cpu_consumed += value;
			plugged.cpu_consumed.add(value);
		}
		recorded_states.put(PID_PLUG, plugged);
		if (r_screen != null) {
			pmw_recorder_process screen = new pmw_recorder_process();
			screen.name = "Screen";
			screen.pid = PID_SCREEN_BAT;
			for (int i = 0; i < r_screen.length; i++) {
				int value = r_screen[i];
				screen.total_cpu_consumed += value;
				screen.cpu_consumed.add(value);
			}
			recorded_states.put(PID_SCREEN_BAT, screen);
		}
	}

	/**
	 * Builds new series from data, merging entries that share a name by summing per index,
	 * converting temperatures, and adding every positive-id value into one summed CPU series. The
	 * source series are not changed.
	 */
	private HashMap<Integer, pmw_recorder_process> copyData(HashMap<Integer, pmw_recorder_process> data, boolean add_cpu) {
		HashMap<Integer, pmw_recorder_process> new_data = new HashMap<Integer, pmw_recorder_process>();
		Log.i("process_monitor_widget", "Copying " + data.keySet().size() + " recording sets");
		pmw_recorder_process cpu = new pmw_recorder_process();
		if (context != null)
			cpu.name = context.getResources().getString(R.string.text_cpu_analyzer);
		else
			cpu.name = "CPU";
		cpu.pid = PID_CPU;
		Iterator<Integer> id_iter = data.keySet().iterator();
		while (id_iter.hasNext()) {
			Integer id = id_iter.next();
			pmw_recorder_process prp = data.get(id);
			pmw_recorder_process new_prp = null;
			// The name match is a linear scan over series already copied, so two processes with
			// the same name end up as one series under the first one's id.
			Iterator<Integer> j = new_data.keySet().iterator();
			while (j.hasNext()) {
				Integer tmp_id = j.next();
				final pmw_recorder_process tmp_prp = new_data.get(tmp_id);
				if (tmp_prp.name.equals(prp.name)) {
					new_prp = tmp_prp;
					break;
				}
			}
			if (new_prp == null) {
				new_prp = new pmw_recorder_process();
				new_prp.color = BASE_COLOR + (BASE_SHIFT * new_data.size());
				new_prp.name = prp.name;
				new_prp.pid = prp.pid;
			}
			final int N = prp.cpu_consumed.size();
			for (int snapshot_index = 0; snapshot_index < N; snapshot_index++) {
				// Temperature values become tenths in the chosen unit through
				// getActualTemperature; every other value is copied as stored.
				int snapshot = (int)((prp.pid == pmw_recorder.PID_TEMPERATURE) ? (10 * pmw_settings.getActualTemperature(tempUnit,
						(int) prp.cpu_consumed.get(snapshot_index))) : prp.cpu_consumed.get(snapshot_index));
				if (new_prp.cpu_consumed.size() > snapshot_index) {
					new_prp.cpu_consumed.set(snapshot_index,
							new_prp.cpu_consumed.get(snapshot_index) + snapshot);
					if (prp.mem_consumed.size() > snapshot_index && new_prp.mem_consumed.size() > snapshot_index) {
						new_prp.mem_consumed.set(snapshot_index,
								new_prp.mem_consumed.get(snapshot_index)
										+ prp.mem_consumed.get(snapshot_index));
					}
				} else {
					new_prp.cpu_consumed.add(snapshot);
					if (prp.mem_consumed.size() > snapshot_index)
						new_prp.mem_consumed.add(prp.mem_consumed.get(snapshot_index));
				}
				new_prp.total_cpu_consumed += snapshot;

				// Only real processes feed the summed CPU series; frequency, temperature and state
				// ids are zero or below and are left out.
				if (prp.pid > PID_CPU) {
					if (cpu.cpu_consumed.size() > snapshot_index) {
						cpu.cpu_consumed.set(snapshot_index, cpu.cpu_consumed.get(snapshot_index)
								+ snapshot);
						if (prp.mem_consumed.size() > snapshot_index && cpu.mem_consumed.size() > snapshot_index) {
							cpu.mem_consumed.set(snapshot_index,
									cpu.mem_consumed.get(snapshot_index)
											+ prp.mem_consumed.get(snapshot_index));
						}
					} else {
						cpu.cpu_consumed.add(snapshot_index, snapshot);
						if (prp.mem_consumed.size() > snapshot_index)
							cpu.mem_consumed.add(snapshot_index, prp.mem_consumed.get(snapshot_index));
					}
					cpu.total_cpu_consumed += snapshot;
				}
			}
			if (!new_data.containsKey(new_prp.pid))
				new_data.put(new_prp.pid, new_prp);
		}
		// The summed series is added only when asked, and its color is taken after the insert, so
		// it counts itself.
		if (add_cpu) {
			new_data.put(PID_CPU, cpu);
			cpu.color = BASE_COLOR + (BASE_SHIFT * new_data.size());
		}
		return new_data;
	}

	/**
	 * Parses a saved file into this viewer instance. Any parse or I/O failure is logged and leaves
	 * whatever was read so far in place.
	 */
	void loadRecording(Context ctx, String file_path) {
		context = ctx;
		tempUnit = pmw_settings.getTemperatureUnit(context);
		try {
			Log.d("process_monitor_widget", "Loading recording file:" + file_path);
			// The substring starts at the last slash, so the next step drops that slash and the
			// four characters of ".txt", leaving the date text that recording_start was written
			// with.
			String record_start_txt = file_path.substring(file_path.lastIndexOf('/'));
			record_start_txt = record_start_txt.substring(1, record_start_txt.length() - 4);
			DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			recording_start = dfmt.parse(record_start_txt);
			BufferedReader in = new BufferedReader(new FileReader(file_path), 8192);
			in.readLine();
			in.readLine();
			String refresh_str = in.readLine();
			String size_str = in.readLine();
			refresh_str = refresh_str.substring(refresh_str.indexOf(": ") + 2);
			size_str = size_str.substring(size_str.indexOf(": ") + 2);
			// Header values are in 10 ms units, so dividing by 100 gives seconds: 1000 becomes a
			// 10 s rate.
			refresh_rate = Integer.parseInt(refresh_str) / 100;
			recording_length = Integer.parseInt(size_str) / 100;
			Log.d("process_monitor_widget", "Recording refresh rate:" + refresh_rate + " length:" + recording_length);
			pmw_recorder_process cpu = new pmw_recorder_process();
			if (context != null)
				cpu.name = context.getResources().getString(R.string.text_cpu_analyzer);
			else
				cpu.name = "CPU";
			has_mem_recording = false;
			while (true) {
				String process_str = in.readLine();
				if (process_str == null)
					break;
				// Splitting on single spaces gives name, pid and the colon at indexes 0 to 2, so
				// values start at index 3 and value index i - 3 is the snapshot number.
				String process_data[] = process_str.split(" ");
				pmw_recorder_process prp = new pmw_recorder_process();
				prp.color = BASE_COLOR + (BASE_SHIFT * recorded_processes.size());
				prp.name = process_data[0];
				prp.pid = Integer.parseInt(process_data[1]);
				final int N = process_data.length;
				for (int i = 3; i < N; i++) {
					String process_data_split[] = process_data[i].split("\\|");
					int consumed = Integer.parseInt(process_data_split[0]);
					int memory = 0;
					// State values have no |mem part, so memory stays zero for them; one process
					// value with two parts marks the whole file as having memory data.
					if (process_data_split.length == 2)
						memory = Integer.parseInt(process_data_split[1]);
					if (process_data_split.length == 2)
						has_mem_recording = true;
					// Temperature gets no memory entry, while other series get one per value so
					// mem_consumed keeps the same length as cpu_consumed.
					if (prp.pid == pmw_recorder.PID_TEMPERATURE) {
						int temp = 10 * (int) pmw_settings.getActualTemperature(tempUnit, consumed);
						prp.total_cpu_consumed += temp;
						prp.cpu_consumed.add(temp);
					} else {
						prp.total_cpu_consumed += consumed;
						prp.cpu_consumed.add(consumed);
						prp.mem_consumed.add(memory);
					}
					// Raw consumed values of positive ids are summed per snapshot into the CPU
					// series, growing it as longer lines appear.
					if (prp.pid > PID_CPU) {
						if (cpu.cpu_consumed.size() > i - 3) {
							cpu.cpu_consumed.set(i - 3, cpu.cpu_consumed.get(i - 3) + consumed);
							cpu.mem_consumed.set(i - 3, cpu.mem_consumed.get(i - 3) + memory);
						} else {
							cpu.cpu_consumed.add(consumed);
							cpu.mem_consumed.add(memory);
						}
						cpu.total_cpu_consumed += consumed;
					}
				}
				// merge into an already loaded process of the same name
				if (prp.pid > PID_CPU) {
					// Only indexes present in both series are summed, so a longer duplicate's
					// extra values are dropped from the merged series but still counted in its
					// total.
					Iterator<pmw_recorder_process> i = recorded_processes.values().iterator();
					while (i.hasNext()) {
						pmw_recorder_process prp_tmp = i.next();
						int prpN = prp.cpu_consumed.size();
						int tmpN = prp_tmp.cpu_consumed.size();
						if (prp_tmp.name.compareTo(prp.name) == 0) {
							for (int j = 0; j < prpN && j < tmpN; j++) {
								prp_tmp.cpu_consumed.set(j, prp_tmp.cpu_consumed.get(j)
										+ prp.cpu_consumed.get(j));
								prp_tmp.mem_consumed.set(j, prp_tmp.mem_consumed.get(j)
										+ prp.mem_consumed.get(j));
							}
							prp_tmp.total_cpu_consumed += prp.total_cpu_consumed;
							prp = null;
							break;
						}
					}
				}
				// Unmerged series are routed by id range: state ids to recorded_states, battery
				// ids to imported_battery, and all others, including frequency and temperature, to
				// recorded_processes.
				if (prp != null) {
					if (isStateData(prp.pid))
						recorded_states.put(prp.pid, prp);
					else if (isBatteryData(prp.pid))
						imported_battery.put(prp.pid, prp);
					else recorded_processes.put(prp.pid, prp);
				}
			}
			// The summed CPU series is stored under id zero after all lines are read, and its
			// color is computed after the insert.
			recorded_processes.put(PID_CPU, cpu);
			cpu.color = BASE_COLOR + (BASE_SHIFT * recorded_processes.size());
			in.close();
		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to load recording: " + e.getMessage());
		}
	}

	/**
	 * Counts series, not snapshots, in the live recorder's process map, or zero when nothing
	 * records.
	 */
	static int getRecordedLength() {
		synchronized (lock) {
			int result;
			if (receiver != null)
				result = receiver.recorded_processes.size();
			else
				result = 0;
			return result;
		}
	}

}
