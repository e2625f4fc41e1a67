/*
 * Shows a saved or live recording of per-process CPU use as linked graphs: CPU, memory, state and,
 * when battery data was imported, battery. Beside the graphs are tables of processes sorted by CPU
 * consumed. onCreate loads the recording off the UI thread, then prepareView binds each graph to
 * the loaded recorder and calls updateProcessList, which rebuilds the tables asynchronously.
 * Options, context menus and row clicks change the shared selection, hidden set, hide level and
 * zoom, then feed data to the graphs again or rebuild the list. The OnEvent listener keeps scroll
 * shift and zoom in step across the graphs and saves the zoom through pmw_settings.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_batterygraphview;
import ccc71.utils.ccc71_graph_view_listener;
import ccc71.utils.ccc71_multi_graph_view;
import ccc71.utils.ccc71_state_graph_view;
import ccc71.utils.ccc71_utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class pmw_analyzer extends pmw_activity {
	/**
	 * CPU graph; its selected range drives cropping, and its length and grid strings feed the info
	 * line under the graphs.
	 */
	private ccc71_multi_graph_view graph_view = null; //graphic view
	/**
	 * Memory graph, with its time axis turned off in prepareView; it is shown or hidden depending
	 * on whether the recording has memory data and on screen size.
	 */
	private ccc71_multi_graph_view mem_graph_view = null; //graphic view

	private ccc71_state_graph_view state_graph_view = null; //states graph view

	/**
	 * Battery graph, looked up only when the recording carries imported battery data, which is why
	 * the code checks it for null before use.
	 */
	private ccc71_batterygraphview bmw_view = null; //battery graphic view
	private pmw_recorder recorder = new pmw_recorder();
	/**
	 * Pid of the highlighted row; -1 means none. It is reset to -1 when the view is rebuilt and at
	 * the start of every context item.
	 */
	private int selected_process_pid = -1;
	/**
	 * Id of the row whose context menu was last opened, read later by the hide action.
	 */
	private int context_process_pid = -1;

	private String recording_title;
	private String mem_recording_title;
	private String freq_recording_title;
	private String temp_recording_title;
	/**
	 * Length of the loaded recording, used as the base for hide thresholds, pid 0 percentages and
	 * all graph data.
	 */
	private int recording_length;
	private float font_size;
	/**
	 * Name TextView of the highlighted row and, in selected_color, its colour before highlighting,
	 * restored when another row is picked; -1 is opaque white.
	 */
	private TextView selected_view;
	private int selected_color = -1;
	private int back_color;
	/**
	 * When true, the value column shows percentages instead of durations.
	 */
	private boolean show_percent = false;
	/**
	 * Extra-large screen flag; on such screens the memory and battery graphs can both be visible,
	 * otherwise they take turns.
	 */
	private boolean xlarge = false;

	/**
	 * Pids the user hid from the context menu; skipped when building the table and handed to the
	 * CPU and memory graphs.
	 */
	private ArrayList<Integer> hidden_processes = new ArrayList<Integer>();
	/**
	 * Fraction multiplied by recording_length to get the CPU total below which a positive pid is
	 * left out of the table; 0 lists every process.
	 */
	private float hide_level;
	/**
	 * CPU total of pid 0, the divisor for other rows' percentages; set to 1 before each build so
	 * the divisor stays nonzero when no pid 0 entry is listed.
	 */
	private int cpu_consumed;
	/**
	 * Set when the hide level dropped at least one process, which reveals the table holding the
	 * "show hidden" link.
	 */
	private boolean auto_hidden;
	/**
	 * Imported battery series keyed by the negative ids read below: -256 is titled "% available",
	 * -257 "(dis)charge (mA)" and -258 "temperature".
	 */
	private HashMap<Integer, pmw_recorder_process> batteryData = null;

	private final Handler handler = new Handler();
	private Runnable refresher = null;
	private File recordDirectory = null;
	/**
	 * File names in the record directory, sorted so previous and next follow name order; null when
	 * the directory cannot be listed.
	 */
	private String[] recordings = null;
	/**
	 * Full path of the loaded file, or null while the live recording is shown.
	 */
	private String currentFile;
	
	@Override
	protected int getShortcutName() {
		return R.string.activity_analyzer;
	}

	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_graphic;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The superclass may already have ended the activity; stop before inflating anything.
		if (isFinishing())
			return;

		setContentView(R.layout.pmw_analyzer);
		
		// Directory listing and recording loading run in the background. onPostExecute then builds
		// the views on the UI thread, so nothing may read the recorder's data before it runs.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				xlarge = ccc71_levels.newInstance().isXlargeScreen(pmw_analyzer.this);

				Intent intent = getIntent();

				recordDirectory = new File(pmw_settings.getRecordLocation(pmw_analyzer.this));
				// File.list returns null when the path is not a readable directory.
				recordings = recordDirectory.list();
				if (recordings != null)
					Arrays.sort(recordings);
				// A recording path in the intent wins. Without one, live data is used only when
				// the recorder is running and this is not the lite version; otherwise the
				// recording list opens and this screen closes.
				currentFile = intent.getStringExtra("ccc71.pmw.recording");
				if (currentFile != null) {
					recorder.loadRecording(pmw_analyzer.this, currentFile);
				}
				else {
					if (pmw_recorder.recorder_running() == false || ccc71_app_version.isLiteVersion(pmw_analyzer.this)) {
						Intent newIntent = new Intent();
						newIntent.setClassName(getPackageName(), getPackageName() + ".pmw_analyzer_list");
						startActivity(newIntent);
						finish();
						return null;
					}
					recorder.loadLiveRecording(pmw_analyzer.this);
				}

				// Titles and display settings are cached in fields for the views built after
				// loading.
				recording_title = getResources().getString(R.string.title_graphic);
				mem_recording_title = getResources().getString(R.string.title_graphic_mem);
				freq_recording_title = getResources().getString(R.string.title_graphic_freq);
				temp_recording_title = getResources().getString(R.string.title_graphic_temp);
				font_size = pmw_settings.getFontSize(pmw_analyzer.this);
				back_color = pmw_settings.getBackColor(pmw_analyzer.this);

				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				prepareView();
				//refresh menu icons
				ccc71_levels.newInstance().invalidateOptionsMenu(pmw_analyzer.this);
			}
		}.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Battery history arrives as parallel int arrays. Level, current, temp and plugged must
		// all be present; screen may be null and is passed on as it is.
		int [] levels = intent.getIntArrayExtra("level");
		int [] currents = intent.getIntArrayExtra("current");
		int [] temps = intent.getIntArrayExtra("temp");
		int [] pluggeds = intent.getIntArrayExtra("plugged");
		int [] screens = intent.getIntArrayExtra("screen");
		if (levels == null || currents == null || temps == null || pluggeds == null)
			return;
		recorder.loadLiveBatteryRecording(this, levels, currents, temps, pluggeds, screens);
		prepareView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//stop refresher
		if (refresher != null)
			handler.removeCallbacks(refresher);
		refresher = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the lists and swaps in an empty recorder so the loaded recording can be collected,
		// then asks for a garbage collection.
		hidden_processes = null;
		batteryData = null;
		recorder = new pmw_recorder();
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w("process_monitor_widget","pmw_analyzer - onConfigurationChanged");
		// Rebuilding inflates the layout again, so the selection, shift and hidden table state
		// shown before the change are reset.
		prepareView();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pmw_main_menu_analyzer, menu);
		
		// With no recordings, all file navigation items go.
		if (recordings == null || recordings.length == 0) {
			menu.removeItem(R.id.menu_load_next);
			menu.removeItem(R.id.menu_load_previous);
			menu.removeItem(R.id.menu_load);
		}
		else {
			// endsWith is used because currentFile is a full path while recordings holds bare
			// names. The first file loses "previous" and the last loses "next". The live view
			// keeps only "previous", which loads the newest file.
			if (currentFile != null) {
				if (currentFile.endsWith(recordings[0]))
					menu.removeItem(R.id.menu_load_previous);
				if (currentFile.endsWith(recordings[recordings.length - 1]))
					menu.removeItem(R.id.menu_load_next);
			}
			else
				menu.removeItem(R.id.menu_load_next);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_value = false;
		
		// Every action here needs a listable record directory; when recordings is null nothing is
		// handled, not even superclass items, and false is returned.
		if (recordings != null) {
			int N = recordings.length;

			if (item.getItemId() == R.id.menu_reload) {
				// A fresh recorder is created before loading so nothing from the previous load
				// remains.
				recorder = new pmw_recorder();
				if (currentFile != null) {
					recorder.loadRecording(this, currentFile);
				}
				else
					recorder.loadLiveRecording(this);
				prepareView();

				//refresh menu icons
				ccc71_levels.newInstance().invalidateOptionsMenu(this);

				return_value = true;
			}
			else if (item.getItemId() == R.id.menu_load_previous) {
				if (currentFile != null) {
					// Finds the current file in the sorted names and loads the one before it. At
					// the first file nothing happens, and a neighbour named like the recording in
					// progress plus ".txt" is not loaded.
					for(int i = 0; i < N; i++) {
						if (currentFile.endsWith(recordings[i])) {
							if (i <= 0)
								break;
							if (recordings[i-1].equals(pmw_recorder.getCurrentRecordingName() + ".txt"))
								continue;
							recorder = new pmw_recorder();
							currentFile = recordDirectory.getAbsolutePath() + "/" + recordings[i-1];
							recorder.loadRecording(this, currentFile);
							prepareView();

							//refresh menu icons
							ccc71_levels.newInstance().invalidateOptionsMenu(this);

							break;
						}
					}
				}
				else if (N != 0) {
					recorder = new pmw_recorder();
					currentFile = recordDirectory.getAbsolutePath() + "/" + recordings[recordings.length-1];
					recorder.loadRecording(this, currentFile);
					prepareView();

					//refresh menu icons
					ccc71_levels.newInstance().invalidateOptionsMenu(this);
				}
					
				return_value = true;
			}
			else if (item.getItemId() == R.id.menu_load_next) {
				if (currentFile != null) {
					// Mirror of the previous branch: loads the following name, doing nothing at
					// the last file or for the recording in progress.
					for(int i = 0; i < N; i++) {
						if (currentFile.endsWith(recordings[i])) {
							if (i >= N-1)
								break;
							if (recordings[i+1].equals(pmw_recorder.getCurrentRecordingName() + ".txt"))
								continue;
							recorder = new pmw_recorder();
							currentFile = recordDirectory.getAbsolutePath() + "/" + recordings[i+1];
							recorder.loadRecording(this, currentFile);
							prepareView();

							//refresh menu icons
							ccc71_levels.newInstance().invalidateOptionsMenu(this);

							break;
						}
					}
				}
				else if (N != 0) {
					recorder = new pmw_recorder();
					currentFile = recordDirectory.getAbsolutePath() + "/" + recordings[0];
					recorder.loadRecording(this, currentFile);
					prepareView();

					//refresh menu icons
					ccc71_levels.newInstance().invalidateOptionsMenu(this);
				}
					
				return_value = true;
			}
			else if (item.getItemId() == R.id.menu_load) {
				// Load goes back to the recording list and closes this screen.
				Intent newIntent = new Intent();
				newIntent.setClassName(getPackageName(), getPackageName() + ".pmw_analyzer_list");
				startActivity(newIntent);
				finish();
				return_value = true;
			}
			else
				return_value = super.onOptionsItemSelected(item);
		}
		
		return return_value;
	}
	
	public void prepareView() {
		// Inflating the layout again replaces every view, so each reference below is looked up
		// anew and earlier listeners and visibility are dropped.
		setContentView(R.layout.pmw_analyzer);

		HashMap<Integer, pmw_recorder_process> recording = recorder.getRecording();
		// Positive pids with zero total CPU are removed from the recorder's own map. Pids are
		// gathered first and removed afterwards, because removing while iterating the values would
		// break the iterator. Pid 0 and negative ids are kept.
		if (recording != null) { //Remove idle processes
			Iterator<pmw_recorder_process> i = recording.values().iterator();
			pmw_recorder_process prp;
			ArrayList<Integer> process_to_remove = new ArrayList<Integer>();
			while(i.hasNext()) {
				prp = i.next();
				if (prp.total_cpu_consumed == 0) {
					if (prp.pid > 0)
						process_to_remove.add(prp.pid);
				}
			}
			
			int N = process_to_remove.size(); 
			for(int index=0; index<N; index++) {
				recording.remove(process_to_remove.get(index));
			}
		}
		
		graph_view = (ccc71_multi_graph_view)findViewById(R.id.pmw_graph);
		mem_graph_view = (ccc71_multi_graph_view)findViewById(R.id.pmw_graph_mem);
		mem_graph_view.setShowTime(false);
		state_graph_view = (ccc71_state_graph_view)findViewById(R.id.pmw_state_graph);
		// All graphs share the OnEvent listener, which keeps their shift and zoom in step.
		registerForContextMenu(graph_view);
		graph_view.setOnEvent(OnEvent);
		registerForContextMenu(mem_graph_view);
		mem_graph_view.setOnEvent(OnEvent);
		registerForContextMenu(state_graph_view);
		state_graph_view.setOnEvent(OnEvent);

		recording_length = recorder.getRecordingLength();
		hide_level = pmw_settings.getRecordingHideLevel(this);
		// Selection is cleared before the list is rebuilt, so no row starts highlighted.
		selected_process_pid = -1;
		updateProcessList();

		// Every graph starts unshifted and at the saved zoom.
		graph_view.setShift(0f);
		graph_view.setData(recorder.getRecording(), false, recorder.getRecordingRefreshRate(), recording_length, recording_title, recorder.getRecordingStart());
		graph_view.setZoomFactor(pmw_settings.getGraphZoom(this));
		graph_view.setAutoMax(pmw_settings.getGraphAutoMax(this));
		graph_view.setHideLevel(hide_level);

		mem_graph_view.setShift(0f);
		mem_graph_view.setData(recorder.getRecording(), false, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
		mem_graph_view.setZoomFactor(pmw_settings.getGraphZoom(this));
		mem_graph_view.setAutoMax(pmw_settings.getGraphAutoMax(this));

		state_graph_view.setStateData(recorder.getStateData(), recorder.getRecordingRefreshRate(), recording_length);	
		state_graph_view.setShift(0f);
		state_graph_view.setZoomFactor(pmw_settings.getGraphZoom(this));
		
		batteryData = recorder.getImportedBattery();
		// The battery graph appears only with imported battery data. It starts on the -256 series,
		// and clicking it cycles through the others.
		if (batteryData.size() != 0) {
			bmw_view = (ccc71_batterygraphview)findViewById(R.id.pmw_batterygraph);
			bmw_view.setVisibility(TextView.VISIBLE);
			bmw_view.setData(batteryData.get(-256), recorder.getRecordingRefreshRate(), recording_length, "% available", recorder.getRecordingStart());
			bmw_view.setZoomFactor(pmw_settings.getGraphZoom(this));
			bmw_view.setShift(0f);
			bmw_view.setOnEvent(OnEvent);
			bmw_view.setOnClickListener(bmwOnClickListener);
			registerForContextMenu(bmw_view);
			
			// On smaller screens battery and memory share one slot, so clicking the memory graph
			// switches to battery.
			if (!xlarge)
				mem_graph_view.setOnClickListener(bmwOnClickListener);
			
			if (xlarge) {
				if (recorder.hasMemoryRecording()) {
					mem_graph_view.setVisibility(TextView.VISIBLE);
				}
			}
		}
		else if (recorder.hasMemoryRecording()) {
			mem_graph_view.setVisibility(TextView.VISIBLE);
		}
		
		// Checked after the branches above, so a recording without memory data always ends with
		// the memory graph gone.
		if (!recorder.hasMemoryRecording()) {
			mem_graph_view.setVisibility(TextView.GONE);
		}

		updateZoomInfo();

	}

	//this one updates list of processes
	public void updateProcessList() {
		// The background pass filters, sorts and looks up details; onPostExecute then creates rows
		// on the UI thread. auto_hidden and cpu_consumed are reset here, then written by the task.
		final ArrayList<pmw_recorder_process> process_list = new ArrayList<pmw_recorder_process>();
		final ArrayList<pmw_process_details> process_detail_list = new ArrayList<pmw_process_details>();
		auto_hidden = false;
		cpu_consumed = 1;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HashMap<Integer,pmw_recorder_process> full_recording = recorder.getRecording(); 
				if (full_recording == null) {
					// With no recording, both lists stay empty and onPostExecute only clears the
					// tables.
					return null; //just close
				}
		
				Iterator<pmw_recorder_process> i = full_recording.values().iterator();
				pmw_recorder_process prp;

				while(i.hasNext()) {
					prp = i.next();
					if (pmw_recorder.isStateData(prp.pid))
						continue;
					// Example: recording_length 6000 and hide_level 0.01 give a threshold of 60. A
					// process that used 45 is skipped and auto_hidden is set. Pid 0 and negative
					// ids are never dropped this way.
					if (prp.total_cpu_consumed < (recording_length * hide_level) && prp.pid > 0) {
						auto_hidden = true;
						continue;
					}
					//Insert it sorted in the array...
					if (!hidden_processes.contains(prp.pid)) {
						if (prp.pid == 0) {
							cpu_consumed = prp.total_cpu_consumed;
						}
						// Insertion keeps the list in descending order of total CPU: a new entry
						// goes before the first smaller one. For example, 500,200 plus 300 gives
						// 500,300,200, and an equal value lands after the existing ones.
						int j, N;
						boolean inserted = false;
						N = process_list.size();
						for(j=0;j<N;j++) {
							if (process_list.get(j).total_cpu_consumed < prp.total_cpu_consumed) {
								inserted = true;
								process_list.add(j, prp);
								break;
							}
						}
						if (!inserted) {
							process_list.add(prp);
						}
					}
				}
		
				//Find the details for each listed process
				pmw_recorder_process prp2;
				pmw_process_details ppd;
				int N = process_list.size();
				for (int k = 0; k < N; k++) {
					prp2 = process_list.get(k);
					// Details are found by process name, and the pid is copied onto them so rows
					// can be told apart. Index k in both lists refers to the same process.
					ppd = pmw_process_list.getProcessInfo(pmw_analyzer.this,prp2.name);
					ppd.int_pid = prp2.pid;
					process_detail_list.add(ppd);
				}
				return null;
			}
			
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				TableLayout cpu_table = (TableLayout)findViewById(R.id.cpu_table);
				// Both tables are emptied first, since each call builds every row again.
				cpu_table.removeAllViews();
				TableLayout table = (TableLayout)findViewById(R.id.process_table);
				table.removeAllViews();

				TableRow view_frequencies = null;
				int total_frequencies = 0;
				int count_frequencies = 0;
	
				TableRow view_temperatures = null;
				float total_temperature = 0f;
				
				TableRow new_row;
				TextView new_txt;
				
				pmw_process_details ppd;
				pmw_recorder_process prp;
				int N = process_list.size();
				for(int i=0;i<N;i++) {
					prp = process_list.get(i);

					ppd = process_detail_list.get(i);
					
					new_row = new TableRow(pmw_analyzer.this);
					
					ImageView iv = new ImageView(pmw_analyzer.this);
					// Icon order: the app's own drawable, then a generic icon for real processes,
					// then the CPU icon for pid 0.
					if (ppd.drawable != null) {
						iv.setImageDrawable(ppd.drawable);
					} else if (prp.pid > 0) {
						iv.setImageResource(R.drawable.icon32);
					} else if (prp.pid == 0)
						iv.setImageResource(R.drawable.cpu);

					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setLayoutParams(new TableRow.LayoutParams(32,TableRow.LayoutParams.FILL_PARENT));
					new_row.addView(iv);
					
					new_txt = new TextView(pmw_analyzer.this);
					if (ppd.friendly_name != null)
						new_txt.setText(ppd.friendly_name);
					else
						new_txt.setText(ppd.name);						
					new_txt.setPadding(5,2,2,5);
					new_txt.setTextSize(font_size);
					
					// The selected row and the pid 0 row are drawn white (-1); others use the
					// process's graph colour.
					if (!(ppd.int_pid == selected_process_pid || ppd.int_pid == 0))
						new_txt.setTextColor(prp.color);
					else
						new_txt.setTextColor(-1);
							
					new_row.addView(new_txt);
					
					new_txt = new TextView(pmw_analyzer.this);
					new_txt.setPadding(2, 2, 2, 2);
					new_txt.setTextSize(font_size);
					new_txt.setGravity(Gravity.RIGHT);
					
					switch(ppd.int_pid)
					{
						case 0:
							// Pid 0 is measured against recording length: 3000 over 6000 gives
							// 3000*100/6000 = 50 for getPercentage. Otherwise it shows a duration
							// of total/100, so 250 becomes 2.5.
							if (show_percent && recording_length != 0)
								new_txt.setText(ccc71_utils.getPercentage((prp.total_cpu_consumed * 100) / recording_length));
							else
								new_txt.setText(ccc71_utils.getDuration(prp.total_cpu_consumed/100f));
							break;
						default:
							// Ids -48 to -16 are frequency series and get no value cell of their
							// own. Each adds its average total*10/samples to a sum; 12000 over 60
							// samples adds 2000. Only the last such row is kept, to become the
							// single combined row after the loop.
							if (ppd.int_pid <= -16 && ppd.int_pid >= -48 && prp.cpu_consumed.size() != 0) {
								total_frequencies += (prp.total_cpu_consumed*10)/prp.cpu_consumed.size();
								count_frequencies++;
								view_frequencies = new_row;
							}
							else if (ppd.int_pid == -64 && prp.cpu_consumed.size() != 0) {
								total_temperature = (float)prp.total_cpu_consumed/(prp.cpu_consumed.size()*10);
								view_temperatures = new_row;
							}
							else {
								// Other rows are measured against the pid 0 total, scaled by
								// 10000L so the product is computed in long: 150 of 3000 gives
								// 150*10000/3000 = 500.
								if (show_percent && cpu_consumed != 0)
									new_txt.setText(ccc71_utils.getPercentage((prp.total_cpu_consumed * 10000L) / cpu_consumed));
								else
									new_txt.setText(ccc71_utils.getDuration(prp.total_cpu_consumed/100f));
								new_row.addView(new_txt);
								// The row id is the pid; the click listener and context menu read
								// it back.
								new_row.setId(ppd.int_pid);
								new_row.setOnClickListener(rowOnClickListener);
								if (i%2 == 0)
									new_row.setBackgroundColor(back_color);
								
								// Pid 0 and negative ids go to cpu_table. The first row is
								// followed by a separator, and later rows are inserted at
								// child_cnt-1, so the separator stays last. Only positive pids
								// register a context menu here.
								if (ppd.int_pid <= 0) {
									int child_cnt = cpu_table.getChildCount();
									if (child_cnt == 0) {
										cpu_table.addView(new_row);
										
										//Add separator
										View v = new View(pmw_analyzer.this);
										v.setBackgroundResource(R.drawable.usage_gradient_sep);
										v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 2));
										cpu_table.addView(v);
									}
									else
										cpu_table.addView(new_row, child_cnt-1);
								}
								else {
									registerForContextMenu(new_row);
									table.addView(new_row);
								}
							}
							// continue skips the shared row code below, which therefore runs only
							// for pid 0.
							continue;
					}

					new_row.addView(new_txt);

					// Same placement as the branch above: id set, even rows shaded, and rows with
					// pid 0 or less put above the cpu_table separator.
					new_row.setId(ppd.int_pid);
					new_row.setOnClickListener(rowOnClickListener);
					if (i%2 == 0)
						new_row.setBackgroundColor(back_color);
					if (ppd.int_pid <= 0) {
						int child_cnt = cpu_table.getChildCount();
						if (child_cnt == 0) {
							cpu_table.addView(new_row);
							
							//Add separator
							View v = new View(pmw_analyzer.this);
							v.setBackgroundResource(R.drawable.usage_gradient_sep);
							v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 2));
							cpu_table.addView(v);
						}
						else
							cpu_table.addView(new_row, child_cnt-1);
					}
					else {
						registerForContextMenu(new_row);
						table.addView(new_row);
					}
				}
				
				if (view_frequencies != null && count_frequencies != 0) {
					// The kept frequency row's last child is its name, since no value was added.
					// It is replaced by the fixed label and the average of averages in MHz. The
					// row gets id -16, so a click shows all frequency series, and it is placed
					// above the separator.
					view_frequencies.removeViewAt(view_frequencies.getChildCount()-1);
					new_txt = new TextView(pmw_analyzer.this);
					new_txt.setText(getString(R.string.text_cpu_freq));
					new_txt.setPadding(5,2,2,5);
					new_txt.setTextSize(font_size);
					new_txt.setTextColor(-1);
					view_frequencies.addView(new_txt);
					
					new_txt = new TextView(pmw_analyzer.this);
					new_txt.setPadding(2, 2, 2, 2);
					new_txt.setTextSize(font_size);
					new_txt.setGravity(Gravity.RIGHT);
					new_txt.setText(ccc71_utils.getMhz(total_frequencies/count_frequencies));
					view_frequencies.addView(new_txt);
					view_frequencies.setId(-16);
					view_frequencies.setOnClickListener(rowOnClickListener);
					registerForContextMenu(view_frequencies);
					cpu_table.addView(view_frequencies, cpu_table.getChildCount()-1);
				}
				if (view_temperatures != null && total_temperature != 0) {
					// Same rebuild for the temperature row, skipped when the average is exactly 0.
					view_temperatures.removeViewAt(view_temperatures.getChildCount()-1);
					new_txt = new TextView(pmw_analyzer.this);
					new_txt.setText(getString(R.string.text_cpu_temperature));
					new_txt.setPadding(5,2,2,5);
					new_txt.setTextSize(font_size);
					new_txt.setTextColor(-1);
					view_temperatures.addView(new_txt);
					
					new_txt = new TextView(pmw_analyzer.this);
					new_txt.setPadding(2, 2, 2, 2);
					new_txt.setTextSize(font_size);
					new_txt.setGravity(Gravity.RIGHT);
					new_txt.setText(String.format("%.1f", total_temperature)+ "\u00B0C");
					view_temperatures.addView(new_txt);
					view_temperatures.setId(-64);
					view_temperatures.setOnClickListener(rowOnClickListener);
					registerForContextMenu(view_temperatures);
					cpu_table.addView(view_temperatures, cpu_table.getChildCount()-1);
				}

				TextView tv = (TextView)findViewById(R.id.show_hidden_processes);
				tv.setOnClickListener(rowOnShowAllListener);
				tv.setTextSize(font_size);
				TableLayout more_table = (TableLayout)findViewById(R.id.more_table);
				// The "show hidden" table is visible only when the hide level actually dropped a
				// process.
				if (auto_hidden)
					more_table.setVisibility(TableLayout.VISIBLE);
				else
					more_table.setVisibility(TableLayout.GONE);
			}
		}.execute();
		
	}
	
	public void updateZoomInfo() {
		// Builds the info line from graph_view's length, grid length and sampling interval; called
		// after each rebuild, zoom or resize.
		TextView tv = (TextView)findViewById(R.id.pmw_graphic_length);
		tv.setText(getResources().getString(R.string.text_graphic_length) + graph_view.getLengthString(pmw_analyzer.this) + 
		" (" + getResources().getString(R.string.text_grid_length) + " " + graph_view.getGridLengthString(pmw_analyzer.this) + ")"
		+ " - " +
		getResources().getString(R.string.text_graphic_sampling) + ccc71_utils.getDuration(graph_view.getRefreshRate()));
	}
	
	private void setHidLevel(float value) {
		// Only the CPU graph receives the new level; the table is rebuilt with it through the
		// hide_level field.
		graph_view.setHideLevel(value);
		hide_level = value;					
		updateProcessList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean return_value = true;
		
		// Before prepareView has run there are no graphs to act on, so the superclass handles the
		// item.
		if (graph_view == null)
			return super.onContextItemSelected(item);
		selected_process_pid = -1;
		
		// Cut keeps only the range selected on the CPU graph. The graphs are cleared before
		// cropping so they stop drawing the old data. Every graph is then refilled and reset to
		// zoom 1, which is also saved as the default.
		if (item.getItemId() == R.id.menu_graph_cut) {
			int begin = graph_view.getRangeBegin();
			int end = graph_view.getRangeEnd();
			graph_view.clearData();
			graph_view.invalidate();
			mem_graph_view.clearData();
			mem_graph_view.invalidate();
			recorder.cropData(begin, end);
			recording_length = recorder.getRecordingLength();
			updateProcessList();
			graph_view.setData(recorder.getRecording(), false, recorder.getRecordingRefreshRate(), recording_length, recording_title, recorder.getRecordingStart());
			mem_graph_view.setData(recorder.getRecording(), false, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
			pmw_settings.setGraphZoom(this, 1f);
			graph_view.setZoomFactor(1f);
			graph_view.setAutoMax(pmw_settings.getGraphAutoMax(this));
			graph_view.setHideLevel(hide_level);
			graph_view.resetInternalZoom();
			mem_graph_view.setZoomFactor(1f);
			mem_graph_view.setAutoMax(pmw_settings.getGraphAutoMax(this));
			mem_graph_view.resetInternalZoom();
			
			batteryData = recorder.getImportedBattery();
			if (batteryData.size() != 0) {
				bmw_view = (ccc71_batterygraphview)findViewById(R.id.pmw_batterygraph);
				bmw_view.setData(batteryData.get(-256), recorder.getRecordingRefreshRate(), recording_length, "% available", recorder.getRecordingStart());
				bmw_view.setZoomFactor(1f);
				bmw_view.resetInternalZoom();
			}
			state_graph_view.setStateData(recorder.getStateData(), recorder.getRecordingRefreshRate(), recording_length);
			state_graph_view.setZoomFactor(1f);
			state_graph_view.resetInternalZoom();

			updateZoomInfo();				
		}
		else if (item.getItemId() == R.id.menu_process_percent) {
			// Toggles the value column between durations and percentages.
			show_percent = !show_percent;
			updateProcessList();
		}
		else if (item.getItemId() == R.id.menu_show_batt) {
			// Swaps the shared slot between the battery and memory graphs.
			if (bmw_view != null)
				bmw_view.setVisibility(TextView.VISIBLE);
			mem_graph_view.setVisibility(TextView.GONE);
		}
		else if (item.getItemId() == R.id.menu_show_mem) {
			if (bmw_view != null)
				bmw_view.setVisibility(TextView.GONE);
			mem_graph_view.setVisibility(TextView.VISIBLE);
		}
		else if (item.getItemId() == R.id.menu_process_hide) {
			// Hides the row whose context menu was opened; the pid stays in hidden_processes until
			// reset.
			hidden_processes.add(this.context_process_pid);
			graph_view.setHiddenProcesses(hidden_processes);
			mem_graph_view.setHiddenProcesses(hidden_processes);
			updateProcessList();
		}
		else if (item.getItemId() == R.id.menu_process_reset) {
			// Clears every user-hidden pid and rebuilds.
			selected_process_pid = 0;
			selected_view = null;
			hidden_processes.clear();
			graph_view.setHiddenProcesses(hidden_processes);
			mem_graph_view.setHiddenProcesses(hidden_processes);
			updateProcessList();
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_001) { //Set hide level to a certain percent
			// Each hide item sets the fraction of recording length; with 6000 samples, 0.001 hides
			// processes below 6.
			setHidLevel(0.001f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_005) { //Set hide level to a certain percent
			setHidLevel(0.005f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_010) { //Set hide level to a certain percent
			setHidLevel(0.01f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_050) { //Set hide level to a certain percent
			setHidLevel(0.05f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_100) { //Set hide level to a certain percent
			setHidLevel(0.1f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_500) { //Set hide level to a certain percent
			setHidLevel(0.5f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_1) { //Set hide level to a certain percent
			setHidLevel(1f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_5) { //Set hide level to a certain percent
			setHidLevel(5f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_10) { //Set hide level to a certain percent
			setHidLevel(10f);
		}
		else if (item.getItemId() == R.id.menu_process_set_percent_20) { //Set hide level to a certain percent
			setHidLevel(20f);
		}
		else if (item.getItemId() == R.id.menu_process_show_hidden) { //Show all processes
			// Toggles between showing everything (level 0) and the saved default level.
			selected_process_pid = 0;
			selected_view = null;
			if (hide_level != 0f)
				setHidLevel(0f);
			else
				setHidLevel(pmw_settings.getRecordingHideLevel(this));
		}
		else if (item.getItemId() == R.id.menu_graph_minmax) {
			// The CPU graph's new min/max state is saved; the memory graph is flipped with it
			// without saving its result.
			pmw_settings.setGraphAutoMax(this, graph_view.invertVisibleMinMax());
			mem_graph_view.invertVisibleMinMax();
		}
		else if (item.getItemId() == R.id.menu_graph_zoom_x1) {
			// Fixed zoom items apply to every graph, then refresh the info line.
			updateZoom(1f);
			updateZoomInfo();
		}
		else if (item.getItemId() == R.id.menu_graph_zoom_x2) {
			updateZoom(2f);
			updateZoomInfo();
		}
		else if (item.getItemId() == R.id.menu_graph_zoom_x3) {
			updateZoom(3f);
			updateZoomInfo();
		}
		else if (item.getItemId() == R.id.menu_graph_zoom_x4) {
			updateZoom(4f);
			updateZoomInfo();
		}
		else if (item.getItemId() == R.id.menu_graph_zoom_x5) {
			updateZoom(5f);
			updateZoomInfo();
		}
		else
			return_value = super.onContextItemSelected(item);
		
		return return_value;
	}
	
	private void updateZoom(float factor) {
		// Applies one factor to all graphs and saves it, so prepareView starts from it next time.
		graph_view.setZoomFactor(factor);
		mem_graph_view.setZoomFactor(factor);
		if (bmw_view != null)
			bmw_view.setZoomFactor(factor);
		if (state_graph_view != null)
			state_graph_view.setZoomFactor(factor);
		pmw_settings.setGraphZoom(this, factor);
	}

	/**
	 * Row ids are pids. Clicking a new row highlights it and redraws with that pid selected.
	 * Clicking the same row again while more than two series are drawn narrows the graphs to that
	 * process alone. Any other click restores the full view.
	 */
	View.OnClickListener rowOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pid = v.getId();
			if (selected_process_pid != pid) {
				selected_process_pid = pid;
				graph_view.setSelectedProcess(pid);
				mem_graph_view.setSelectedProcess(pid);
				if (selected_view != null) {
					selected_view.setTextColor(selected_color);
				}
				TableRow row = (TableRow)v;
				// Child 0 is the icon and child 1 the name; the name's current colour is saved so
				// it can be restored later.
				TextView tv = (TextView)row.getChildAt(1);
				selected_color = tv.getTextColors().getDefaultColor();
				selected_view = tv;
				tv.setTextColor(Color.WHITE);
				// Negative ids are special series. -16 draws every frequency series from -48 to
				// -16, and any other negative id is drawn alone under the temperature title. The
				// memory graph gets the full recording with the flag set.
				if (pid < 0) {
					if (pid == -16) { //Frequencies
						HashMap<Integer,pmw_recorder_process> frequencies = new HashMap<Integer,pmw_recorder_process>();
						pmw_recorder_process prp;
						for(int freq=-48;freq<=-16;freq++) {
							prp = recorder.getRecording().get(freq);
							if (prp != null) {
								// Spreads colours across the series: -48 gets 0xFF0000FF, and each
								// step up adds 0x10000 (4096*16) to the red byte, so -16 gets
								// 0xFF2000FF.
								prp.color = 0xFF0000FF + ((freq+48) * 4096 * 16) ;
								frequencies.put(freq, prp);
							}
						}
						graph_view.setData(frequencies, false, recorder.getRecordingRefreshRate(), recording_length, freq_recording_title, recorder.getRecordingStart());
						graph_view.setSelectedProcess(-16);
						mem_graph_view.setData(recorder.getRecording(), true, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
						return;
					}
					graph_view.setData(recorder.getRecording().get(pid), false, recorder.getRecordingRefreshRate(), recording_length, temp_recording_title, recorder.getRecordingStart());
					mem_graph_view.setData(recorder.getRecording(), true, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
				}
				else {
					// Positive pids and pid 0 keep the full recording, passing pid==0 as the graph
					// flag.
					graph_view.setData(recorder.getRecording(), pid==0, recorder.getRecordingRefreshRate(), recording_length, recording_title, recorder.getRecordingStart());
					mem_graph_view.setData(recorder.getRecording(), pid==0, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
				}
			}
			else if (graph_view.getProcessCount() > 2) {
				// Repeat click on the frequency row redraws the same frequency set rather than a
				// single series.
				if (pid == -16) { //Frequencies
					HashMap<Integer,pmw_recorder_process> frequencies = new HashMap<Integer,pmw_recorder_process>();
					pmw_recorder_process prp;
					for(int freq=-48;freq<=-16;freq++) {
						prp = recorder.getRecording().get(freq);
						if (prp != null) {
							prp.color = 0xFF0000FF + ((freq+48) * 4096 * 16) ;						
							frequencies.put(freq, prp);
						}
					}
					graph_view.setData(frequencies, false, recorder.getRecordingRefreshRate(), recording_length, freq_recording_title, recorder.getRecordingStart());
					graph_view.setSelectedProcess(-16);
					mem_graph_view.setData(recorder.getRecording(), true, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
					return;
				}
				
				//Show only current process
				graph_view.setData(recorder.getRecording().get(pid), pid==0, recorder.getRecordingRefreshRate(), recording_length, pid>=0?recording_title:temp_recording_title, recorder.getRecordingStart());
				if (pid >= 0)
					mem_graph_view.setData(recorder.getRecording().get(pid), pid==0, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
				else
					mem_graph_view.setData(recorder.getRecording(), true, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
			}
			else {
				// Restoring the full view also clears a pid 0 selection.
				if (selected_process_pid == 0)
					selected_process_pid = -1;
				graph_view.setData(recorder.getRecording(), false, recorder.getRecordingRefreshRate(), recording_length, recording_title, recorder.getRecordingStart());
				mem_graph_view.setData(recorder.getRecording(), false, recorder.getRecordingRefreshRate(), recording_length, mem_recording_title, recorder.getRecordingStart());
			}
		}
	};
	
	View.OnClickListener rowOnShowAllListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clears the selection and sets the hide level to 0, listing every process.
			selected_process_pid = 0;
			selected_view = null;
			setHidLevel(0.0f);
		}
	};
	
	View.OnClickListener bmwOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The first key of the battery graph's data shows which series is drawn. Clicks cycle
			// -256, -257, -258 and back to -256. On a smaller screen with memory data, -258 hands
			// the slot to the memory graph instead. Empty data restarts at -256.
			if (v == bmw_view) {
				Iterator<Integer> i = bmw_view.mDataArray.keySet().iterator();
				if (i.hasNext()) {
					switch(i.next()) {
					case -256:
						bmw_view.setData(batteryData.get(-257), recorder.getRecordingRefreshRate(), recording_length, "(dis)charge (mA)", recorder.getRecordingStart());
						break;
					case -257:
						Log.d("process_monitor_widget", "Battery view set to temperature");
						bmw_view.setData(batteryData.get(-258), recorder.getRecordingRefreshRate(), recording_length, "temperature", recorder.getRecordingStart());
						Log.d("process_monitor_widget", "Battery view ready");
						break;
					case -258:
						if (recorder.hasMemoryRecording() && !xlarge) {
							bmw_view.setVisibility(TextView.GONE);
							mem_graph_view.setVisibility(TextView.VISIBLE);
						}
						else
							bmw_view.setData(batteryData.get(-256), recorder.getRecordingRefreshRate(), recording_length, "% available", recorder.getRecordingStart());
						break;
					default:
						break;
					}
				}
				else {
					bmw_view.setData(batteryData.get(-256), recorder.getRecordingRefreshRate(), recording_length, "% available", recorder.getRecordingStart());
				}
			}
			else {
				// Click came from the memory graph, so battery takes the slot again on its first
				// series.
				bmw_view.setData(batteryData.get(-256), recorder.getRecordingRefreshRate(), recording_length, "% available", recorder.getRecordingStart());
				bmw_view.setVisibility(TextView.VISIBLE);
				mem_graph_view.setVisibility(TextView.GONE);
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The four graph views get the graph menu; any other view is a process row, whose id is
		// kept for the hide action.
		if (v.getId() == R.id.pmw_graph || v.getId() == R.id.pmw_state_graph
				|| v.getId() == R.id.pmw_batterygraph
				|| v.getId() == R.id.pmw_graph_mem) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pmw_menu_graphs, menu);
			menu.getItem(0).setVisible(true);
			// On smaller screens only one of battery and memory is visible, so only switching to
			// the hidden one is offered.
			if (!xlarge) {
				if (v.getId() == R.id.pmw_batterygraph)
					menu.removeItem(R.id.menu_show_batt);
				else if (v.getId() == R.id.pmw_graph_mem)
					menu.removeItem(R.id.menu_show_mem);
				else {
					if (bmw_view == null || bmw_view.isShown())
						menu.removeItem(R.id.menu_show_batt);
					if (mem_graph_view.isShown())
						menu.removeItem(R.id.menu_show_mem);
				}
			}
			// The memory item goes when there is no memory data, and the battery item when there
			// is no battery graph or it is already visible.
			if (!recorder.hasMemoryRecording())
				menu.removeItem(R.id.menu_show_mem);
			
			if (bmw_view == null || bmw_view.isShown())
				menu.removeItem(R.id.menu_show_batt);
		}
		else {
			this.context_process_pid = v.getId();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pmw_menu_analyzer, menu);
			// Reset is offered only when something is hidden, and "show hidden" only when the hide
			// level is already 0.
			if (this.hidden_processes.size() == 0)
				menu.findItem(R.id.menu_process_reset).setVisible(false);
			if (this.hide_level != 0f)
				menu.findItem(R.id.menu_process_show_hidden).setVisible(false);
		}
	}
	
	ccc71_graph_view_listener OnEvent = new ccc71_graph_view_listener() {
		// The graph that moved is found by reference and every other existing graph gets the same
		// shift; the last branch covers the state graph.
		public void OnMove(View v, int shift) {
			if (v == graph_view) {
				if (bmw_view != null)
					bmw_view.setShift(shift);
				if (state_graph_view != null)
					state_graph_view.setShift(shift);
				if (mem_graph_view != null)
					mem_graph_view.setShift(shift);
			}
			else if (v == bmw_view) {
				if (graph_view != null)
					graph_view.setShift(shift);
				if (state_graph_view != null)
					state_graph_view.setShift(shift);
				if (mem_graph_view != null)
					mem_graph_view.setShift(shift);
			}
			else if (v == mem_graph_view) {
				if (graph_view != null)
					graph_view.setShift(shift);
				if (state_graph_view != null)
					state_graph_view.setShift(shift);
				if (bmw_view != null)
					bmw_view.setShift(shift);
			}
			else {
				if (bmw_view != null)
					bmw_view.setShift(shift);
				if (graph_view != null)
					graph_view.setShift(shift);
				if (mem_graph_view != null)
					mem_graph_view.setShift(shift);
			}
		}
		// Same pattern for zoom, after which the factor is saved and the info line refreshed.
		public void OnZoom(View v, float factor) {
			if (v == graph_view) {
				if (bmw_view != null)
					bmw_view.setZoomFactor(factor);
				if (state_graph_view != null)
					state_graph_view.setZoomFactor(factor);
				if (mem_graph_view != null)
					mem_graph_view.setZoomFactor(factor);
			}
			else if (v == bmw_view) {
				if (graph_view != null)
					graph_view.setZoomFactor(factor);
				if (mem_graph_view != null)
					mem_graph_view.setZoomFactor(factor);
				if (state_graph_view != null)
					state_graph_view.setZoomFactor(factor);				
			}
			else if (v == mem_graph_view) {
				if (graph_view != null)
					graph_view.setZoomFactor(factor);				
				if (state_graph_view != null)
					state_graph_view.setZoomFactor(factor);
				if (bmw_view != null)
					bmw_view.setZoomFactor(factor);
			}
			else {
				if (graph_view != null)
					graph_view.setZoomFactor(factor);				
				if (mem_graph_view != null)
					mem_graph_view.setZoomFactor(factor);
				if (bmw_view != null)
					bmw_view.setZoomFactor(factor);
			}
			pmw_settings.setGraphZoom(pmw_analyzer.this, factor);
			updateZoomInfo();
		}
		// A resize changes the visible span, so the info line is rebuilt.
		public void OnSize(View v, int w, int h) {
			updateZoomInfo();
		}
	};
}
