/*
 * Runs a task-manager screen that lists running processes as table rows. It also draws usage bars
 * for per-core CPU frequency, CPU load, memory, SD card and internal storage, plus an optional
 * live graph of recorded processes. onResume makes this instance the static monitor and calls
 * start_refresh(true), which reloads cached preferences, wires buttons, builds the bars and
 * registers the activity with pmw_monitor_handler; onPause unregisters it on a background thread
 * and clears the static reference. updateCPU and updateDisplay redraw the bars and rebuild the
 * table from one static process list shared by all instances, filtered by the exclude, kernel and
 * system toggles and ordered by sort_by. Toggle buttons and context-menu choices are saved through
 * pmw_settings and then redrawn.
 */
package ccc71.pmw.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_memory_details;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.ccc71_graph_view_listener;
import ccc71.utils.ccc71_multi_graph_view;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;

public class pmw_monitor extends pmw_activity {
	private pmw_memory_details memory_information = null;
	private pmw_storage_details storage_information = null;
	private pmw_system_details system_details = null;
	private pmw_cpu_control cpu_control = null;
	private TextView [] cpuFreqViews = null;
	private TextView used_cpu_text_view = null;
	private TextView free_cpu_text_view = null;
	private TextView used_memory_text_view = null;
	private TextView free_memory_text_view = null;
	private TextView used_sd_text_view = null;
	private TextView free_sd_text_view = null;
	private TextView used_internal_text_view = null;
	private TextView free_internal_text_view = null;
	/**
	 * Placeholder label for offline cores; start_refresh(true) replaces it with the localized
	 * string before updateCPU first uses it.
	 */
	private String offlineText = "offline";
	
	/**
	 * Shared by every instance and created lazily by getProcessList; onDestroy drops it, so the
	 * next getProcessList call builds a new list.
	 */
	private static pmw_process_list process_list = null;
	
	//cached preferences
	private boolean show_cpu = false;
	private boolean show_freq = false;
	private boolean show_memory = false;
	private boolean show_sd = false;
	private boolean show_internal = false;
	private boolean show_excluded = false;
	/**
	 * Public and static, so the value is visible outside any single instance; start_refresh and
	 * OnKernelClick keep it in step with the stored setting.
	 */
	public static boolean show_kernel = false;
	private boolean show_live_graph = false;
	private boolean exclude_system = false;
	/**
	 * Text sizes default to 16 until start_refresh(true) loads them; bar labels use
	 * usage_font_size minus 6, so 16 gives 10.
	 */
	private float font_size = 16;
	private float usage_font_size = 16;
	private int user_color;
	private int system_color;
	private int kernel_color;
	/**
	 * Index 0 to 6 picks the sort button label in start_refresh and both the sort order and the
	 * second column in updateDisplay. A value outside that range leaves the label and sort order
	 * unchanged and falls to the default column text.
	 */
	private int sort_by;
	private int max_recording;
	private int record_rate;
	private int back_color;
	private int usage_color;
	
	/**
	 * Pid of the row picked while a live graph is shown; it starts at 0 and is compared with each
	 * row id in updateDisplay and rowOnClickListener.
	 */
	private int selected_process_pid;
	
	//cached settings
	private int current_widget_id = -1;
	/**
	 * When true, the terminal, analyzer, tweaks, apps and logcat buttons are hidden instead of
	 * wired; onCreate sets it from an intent extra or the show-buttons setting.
	 */
	private boolean hide_extra_buttons = false;
	
	//currently active monitor instance
	static pmw_monitor monitor = null;
	
	/**
	 * Creates the list on first use with the given context and returns the same object afterwards,
	 * until onDestroy sets it back to null.
	 */
	public static pmw_process_list getProcessList(Context context) {
		if (process_list == null) {
			Log.d("process_monitor_widget", "Creating process list object");
			process_list = new pmw_process_list(context);
		}
		return process_list;
	}
	
	//multigraph view
	private ccc71_multi_graph_view graph_view = null;
	
	@Override
	protected int getShortcutName() {
		return R.string.activity_task_manager;
	}
	
	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_task_manager;
	}

	/**
	 * Stops the scheduler and starts it again one second later. The stop runs on a
	 * minimum-priority worker thread so the caller is not held up, while the restart is posted
	 * back through a Handler made on the calling thread. update is passed on to start_refresh, so
	 * true also rebuilds the views and reloads preferences.
	 */
	public void restart_refresh(final boolean update) {
		// Built here, outside the worker, because a Handler binds to the looper of the thread that
		// creates it; the delayed start therefore runs on the caller's thread, which must have a
		// looper.
		final Handler h = new Handler();
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				stop_refresh();
				h.postDelayed(new Runnable() {
					public void run() {
						// After the one-second wait this instance may have been paused (monitor
						// set to null) or replaced by another one. Only the still-active monitor
						// restarts, so a paused screen does not re-register itself.
						if (monitor == pmw_monitor.this)
							start_refresh(update);
					}
				},1000);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Removes the scheduler registration made by start_refresh; restart_refresh and onPause call
	 * it off the UI thread.
	 */
	private void stop_refresh() {
		pmw_monitor_handler.unregisterScheduler();
	}
	
	/**
	 * With now false it only registers this activity with pmw_monitor_handler again. With now true
	 * it first wires all buttons, reloads every cached preference, sets up the live graph and
	 * rebuilds each enabled usage bar, then draws the CPU bars once. That fuller path is the one
	 * onResume and configuration changes take, since it binds to the current layout.
	 */
	private void start_refresh(boolean now) {
		if (now) {
			Button b = (Button) findViewById(R.id.button_kill);
			if (b != null)
				b.setOnClickListener(OnKillAllClick);
	
			Button sort_button = (Button) findViewById(R.id.button_sort);
			sort_button.setOnClickListener(OnSortClick);
	
			Button button = (Button) findViewById(R.id.button_terminal);
			// Each of the five extra buttons is either hidden or given its listener, never both,
			// so a hidden button gets no click handler from this call.
			if (hide_extra_buttons)
				button.setVisibility(View.GONE);
			else
				button.setOnClickListener(OnTermClick);
			button = (Button) findViewById(R.id.button_analyzer);
			if (hide_extra_buttons)
				button.setVisibility(View.GONE);
			else
				button.setOnClickListener(OnAnalyzerClick);
			button = (Button) findViewById(R.id.button_tweaks);
			if (hide_extra_buttons)
				button.setVisibility(View.GONE);
			else
				button.setOnClickListener(OnTweaksClick);
			button = (Button) findViewById(R.id.button_apps);
			if (hide_extra_buttons)
				button.setVisibility(View.GONE);
			else
				button.setOnClickListener(OnAppsClick);
			button = (Button) findViewById(R.id.button_logcat);
			if (hide_extra_buttons)
				button.setVisibility(View.GONE);
			else
				button.setOnClickListener(OnLogClick);

			button = (Button) findViewById(R.id.button_exclude);
			button.setOnClickListener(OnExcludeClick);			
			// Toggle flags are reloaded from settings on each full start so the icons match the
			// stored values even after another screen changed them.
			show_excluded = pmw_settings.getShowExcluded(this);
			if (show_excluded)
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.exclude_active, 0, 0);
			else
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.exclude_inactive, 0, 0);

			button = (Button) findViewById(R.id.button_kernel);
			button.setOnClickListener(OnKernelClick);			
			show_kernel = pmw_settings.getShowKernel(this);
			if (show_kernel)
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kernel_active, 0, 0);
			else
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kernel_inactive, 0, 0);
		
			button = (Button) findViewById(R.id.button_system);
			button.setOnClickListener(OnSystemClick);						
			// The icon is inverted relative to the flag: exclude_system true shows the inactive
			// system icon, since system processes are then filtered out.
			exclude_system = pmw_settings.getExcludeSystem(this);
			if (exclude_system)
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.system_inactive, 0, 0);
			else
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.system_active, 0, 0);
			
			offlineText = getString(R.string.text_offline);
			font_size = pmw_settings.getTMFontSize(this);
			usage_font_size = pmw_settings.getUsageFontSize(this);
			user_color = pmw_settings.getUserColor(this);
			system_color = pmw_settings.getSystemColor(this);
			kernel_color = pmw_settings.getKernelColor(this);
			sort_by = pmw_settings.getSortBy(this);
			max_recording = pmw_settings.getMaximumRecording(this);
			record_rate = pmw_settings.getRecordRate(this);
			back_color = pmw_settings.getBackColor(this);			
			usage_color = pmw_settings.getUsageColor(this);
		
			button = (Button) findViewById(R.id.button_sort);
			// Labels only the button; updateDisplay maps the same index to a sort order. Index 6
			// has its own label here but shares sort code 1 with index 0 there.
			switch (sort_by) {
			case 0:
				button.setText(R.string.button_sort_cpu_time);
				break;
			case 1:
				button.setText(R.string.button_sort_total_cpu_time);
				break;
			case 2:
				button.setText(R.string.button_sort_total_cpu_consume);
				break;
			case 3:
				button.setText(R.string.button_sort_start);
				break;
			case 4:
				button.setText(R.string.button_sort_memory);
				break;
			case 5:
				button.setText(R.string.button_sort_name);
				break;
			case 6:
				button.setText(R.string.button_sort_cpu_percent);
				break;
			}
		
			show_live_graph = pmw_settings.getShowLiveGraphs(this);
			// The graph area is shown only when the recorder is running and live graphs are
			// enabled; otherwise it is hidden and graph_view is not looked up here.
			if (pmw_recorder.recorder_running() && show_live_graph) {
				findViewById(R.id.pmw_drawings).setVisibility(View.VISIBLE);
				graph_view = (ccc71_multi_graph_view) findViewById(R.id.pmw_graph);
				graph_view.setVisibility(View.VISIBLE);
				registerForContextMenu(graph_view);
				graph_view.setOnEvent(OnEvent);
				updateGraphics(true);
			} else {
				findViewById(R.id.pmw_drawings).setVisibility(View.GONE);
			}
			
			show_freq = pmw_settings.getShowCPUFreq(this);
			View v = findViewById(R.id.cpu_freq);
			if (show_freq) {	
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(OnClickCPU);
				registerForContextMenu(v);
				// A new control is built when none exists or when the static max_cpu_count is
				// still 0, before that count sizes the views below.
				if (cpu_control == null || pmw_cpu_control.max_cpu_count == 0)
					cpu_control = new pmw_cpu_control(this, true);
				// The row count uses the static maximum core count, not the current online count,
				// so updateCPU can later mark the extra rows offline; for example 4 gives 4 rows
				// and 8 bar views.
				int N = pmw_cpu_control.max_cpu_count;
				ViewGroup vg = (ViewGroup) findViewById(R.id.cpu_freqs);
				vg.removeAllViews();
				// one used/free pair of bars per CPU
				cpuFreqViews = new TextView[N * 2];
				// Each core gets a horizontal row holding a used bar then a free bar; updateCPU
				// later sets their weights to split the row by frequency percent.
				for (int i = 0; i < N; ++i) {
					LinearLayout ll = new LinearLayout(this);
					ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
					ll.setPadding(2, 2, 2, 2);
					
					TextView used = new TextView(this);
					used.setTextSize(usage_font_size - 6);
					used.setTextColor(Color.BLACK);
					used.setBackgroundDrawable(ccc71_utils.getGradientUse(usage_color));
					used.setGravity(Gravity.CENTER);
		
					ll.addView(used,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
					
					TextView free = new TextView(this);
					free.setTextSize(usage_font_size - 6);
					free.setBackgroundDrawable(ccc71_utils.getGradientFree(usage_color));
					free.setGravity(Gravity.CENTER);
					free.setTextColor(Color.WHITE);
					
					ll.addView(free,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
					
					// Core i uses slots 2i and 2i+1, so with 4 cores core 2 sits at slots 4 and 5;
					// updateCPU relies on this layout.
					cpuFreqViews[i * 2] = used;
					cpuFreqViews[i * 2 + 1] = free;
					
					vg.addView(ll);
				}
		
				((TextView) findViewById(R.id.text_view_cpu_freq)).setTextSize(usage_font_size);
			} else {
				v.setVisibility(View.GONE);
			}
		
			// The CPU-load, memory, SD and internal blocks follow one pattern: show the block,
			// make it clickable and give it a context menu, then style its used and free bars with
			// gradients from usage_color. When a block is disabled it is hidden and its view
			// fields are left as they were.
			show_cpu = pmw_settings.getShowCPUUsage(this);
			v = findViewById(R.id.cpu_usage);
			if (show_cpu) {	
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(OnClickCPU);
				registerForContextMenu(v);
				GradientDrawable free_gd = ccc71_utils.getGradientFree(usage_color);
				GradientDrawable used_gd = ccc71_utils.getGradientUse(usage_color);
				used_cpu_text_view = (TextView) findViewById(R.id.used_cpu_gfx);
				used_cpu_text_view.setTextSize(usage_font_size - 6);
				used_cpu_text_view.setBackgroundDrawable(used_gd);
				free_cpu_text_view = (TextView) findViewById(R.id.free_cpu_gfx);
				free_cpu_text_view.setTextSize(usage_font_size - 6);
				free_cpu_text_view.setBackgroundDrawable(free_gd);
				((TextView) findViewById(R.id.text_view_cpu)).setTextSize(usage_font_size);
			} else {
				v.setVisibility(View.GONE);
			}
		
			show_memory = pmw_settings.getShowMemoryUsage(this);
			v = findViewById(R.id.memory_usage);
			if (show_memory) {	
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(OnClickMemory);						
				registerForContextMenu(v);
				GradientDrawable free_gd = ccc71_utils.getGradientFree(usage_color);
				GradientDrawable used_gd = ccc71_utils.getGradientUse(usage_color);
				used_memory_text_view = (TextView) findViewById(R.id.used_memory_gfx);
				free_memory_text_view = (TextView) findViewById(R.id.free_memory_gfx);		
				used_memory_text_view.setTextSize(usage_font_size - 6);
				used_memory_text_view.setBackgroundDrawable(used_gd);
				free_memory_text_view.setTextSize(usage_font_size - 6);
				free_memory_text_view.setBackgroundDrawable(free_gd);
				((TextView) findViewById(R.id.text_view_memory)).setTextSize(usage_font_size);
			} else {
				v.setVisibility(View.GONE);
			}
		
			show_sd = pmw_settings.getShowSDUsage(this);
			v = findViewById(R.id.sd_usage);
			if (show_sd) {	
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(OnClickSD);						
				registerForContextMenu(v);
				GradientDrawable free_gd = ccc71_utils.getGradientFree(usage_color);
				GradientDrawable used_gd = ccc71_utils.getGradientUse(usage_color);
				used_sd_text_view = (TextView) findViewById(R.id.used_sd_gfx);
				free_sd_text_view = (TextView) findViewById(R.id.free_sd_gfx);		
				used_sd_text_view.setTextSize(usage_font_size - 6);
				used_sd_text_view.setBackgroundDrawable(used_gd);
				free_sd_text_view.setTextSize(usage_font_size - 6);
				free_sd_text_view.setBackgroundDrawable(free_gd);
				((TextView) findViewById(R.id.text_view_sd)).setTextSize(usage_font_size);
			} else {
				v.setVisibility(View.GONE);
			}
			
			show_internal = pmw_settings.getShowInternalUsage(this);
			v = findViewById(R.id.internal_usage);
			if (show_internal) {	
				v.setVisibility(View.VISIBLE);
				// The internal storage block reuses the memory click handler, so it opens the same
				// tweaks page.
				v.setOnClickListener(OnClickMemory);						
				registerForContextMenu(v);
				GradientDrawable free_gd = ccc71_utils.getGradientFree(usage_color);
				GradientDrawable used_gd = ccc71_utils.getGradientUse(usage_color);
				used_internal_text_view = (TextView) findViewById(R.id.used_internal_gfx);
				free_internal_text_view = (TextView) findViewById(R.id.free_internal_gfx);		
				used_internal_text_view.setTextSize(usage_font_size - 6);
				used_internal_text_view.setBackgroundDrawable(used_gd);
				free_internal_text_view.setTextSize(usage_font_size - 6);
				free_internal_text_view.setBackgroundDrawable(free_gd);
				((TextView) findViewById(R.id.text_view_internal)).setTextSize(usage_font_size);
			} else {
				v.setVisibility(View.GONE);
			}
			
			// Draws the CPU bars right away rather than waiting for the first scheduled refresh.
			updateCPU();
		}
			
		// Registered in both modes; a restart with now false re-registers without touching any
		// views.
		pmw_monitor_handler.registerScheduler(this);
	}
	
	/**
	 * Static entry point that redraws the graph of the active instance; when no instance is
	 * resumed, monitor is null and nothing happens.
	 */
	public static void updateGraphics() {
		if (monitor != null)
			monitor.updateGraphics(false);
	}
	
	/**
	 * Reads the recorded processes filtered by the same exclude, system and kernel flags as the
	 * table and hands them to the graph with the record rate and maximum recording length; zoomed
	 * also refreshes the length label. Nothing happens while graph_view is null, as it is after
	 * onPause.
	 */
	public void updateGraphics(boolean zoomed) {
		if (graph_view == null) return;
		graph_view.setData(pmw_recorder.getRecordedProcesses(getProcessList(this), show_excluded, !exclude_system, show_kernel),false, record_rate, max_recording, getResources().getString(R.string.title_graphic), null);
		if (zoomed)
			updateZoomInfo();
	}
	
	/**
	 * Rebuilds the label from the graph's current length and grid length strings, each after its
	 * localized prefix.
	 */
	public void updateZoomInfo() {
		if (graph_view == null) return;
		((TextView) findViewById(R.id.pmw_graphic_length)).setText(getResources().getString(R.string.text_graphic_length)+ graph_view.getLengthString(this) + " (" + getResources().getString(R.string.text_grid_length) + " " + graph_view.getGridLengthString(this) + ")");
	}

	/**
	 * Recomputes both CPU bar sets from cpu_control. It is called at the end of
	 * start_refresh(true) and, being package-private, stays reachable from other classes in the
	 * package.
	 */
	void updateCPU() {
		if (show_freq) {
			if (cpu_control == null)
				cpu_control = new pmw_cpu_control();
			// Only the first N cores get live values. N must not exceed the max_cpu_count used to
			// size cpuFreqViews in start_refresh, since slots are looked up by core index.
			int N = cpu_control.getCPUCount();
			
			for (int i = 0; i < N; ++i) {
				int freq = cpu_control.getFrequency(i);
				int freq_percent = cpu_control.getFrequencyPercent(i);
				
				TextView gfxv = cpuFreqViews[i * 2];
				((ViewGroup) gfxv.getParent()).setVisibility(View.VISIBLE);
				// The weights split the row: at 70 percent the used bar gets weight 70 and the
				// free bar 30, so the used bar takes 70 percent of the width.
				gfxv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,freq_percent));
				// The frequency text goes in the wider bar and the other bar shows a dot: at 70
				// percent the used bar shows the MHz value, while at exactly 50 the free bar shows
				// it.
				if (freq_percent > 50) {
					gfxv.setText(ccc71_utils.getMhz(freq));
				} else {
					gfxv.setText(".");
				}
				gfxv = cpuFreqViews[i * 2 + 1];
				gfxv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,100 - freq_percent));
				if (freq_percent <= 50) {
					gfxv.setText(ccc71_utils.getMhz(freq));
				} else {
					gfxv.setText(".");
				}
			}
			// CPUs not currently online are shown as offline
			int K = pmw_cpu_control.max_cpu_count;
			// Rows past the live count get weights 0 and 100, so the free bar fills the whole row
			// and shows the offline label.
			for (int i = N; i < K; ++i) {
				TextView gfxv = cpuFreqViews[i * 2];
				gfxv.setText(".");
				gfxv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0));
				gfxv = cpuFreqViews[i * 2 + 1];
				gfxv.setText(offlineText);
				gfxv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,100));
			}
			
		}
		
		// Uses the same weight split as the frequency bars, with the load as the percent. A null
		// cpu_control is created here too, since show_cpu can be on while show_freq is off.
		if (show_cpu) {
			if (cpu_control == null)
				cpu_control = new pmw_cpu_control();
			int load = cpu_control.getLoad();
			used_cpu_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,load));
			// The threshold here is 10 rather than 50: at load 8 the used bar shows a dot and the
			// free bar shows 8%, while at 40 the used bar shows 40%.
			if (load > 10)
				used_cpu_text_view.setText(String.valueOf(load) + "%");
			else
				used_cpu_text_view.setText(".");
			free_cpu_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,100 - load));
			if (load <= 10)
				free_cpu_text_view.setText(String.valueOf(load) + "%");
			else
				free_cpu_text_view.setText(".");
		}			
	}
	
	/**
	 * With update_data true it re-reads memory and storage, refreshes their bars and reapplies the
	 * sort order to the process list. With false it only rebuilds the table from the list as it
	 * stands, which the toggle handlers use for a quick redraw. The elapsed time is logged at the
	 * end.
	 */
	void updateDisplay(boolean update_data) {				
		Date dstart = new Date();
		pmw_process_list process_list = getProcessList(this);

		if (update_data) {
			if (show_memory) {
				memory_information = new pmw_memory_details(this);			
				// Used weight is 100 minus the free percent and free weight is the free percent:
				// 30 percent free gives weights 70 and 30, labelled with total minus free and with
				// free.
				used_memory_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,100 - memory_information.getPercentFree()));
				used_memory_text_view.setText(ccc71_utils.getMb(memory_information.total - memory_information.free));
				free_memory_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,memory_information.getPercentFree()));
				free_memory_text_view.setText(ccc71_utils.getMb(memory_information.free));
			}
			if (show_sd) {
				// SD values come from static fields of pmw_storage_details after updateSDInfo,
				// cast to int before formatting.
				storage_information = new pmw_storage_details();			
				storage_information.updateSDInfo();
				used_sd_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,100 - storage_information.getSDPercentFree()));
				used_sd_text_view.setText(ccc71_utils.getAdvancedMb((int) (pmw_storage_details.sd_total - pmw_storage_details.sd_free)));
				free_sd_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,storage_information.getSDPercentFree()));
				free_sd_text_view.setText(ccc71_utils.getAdvancedMb((int) pmw_storage_details.sd_free));
			}
			if (show_internal) {
				// Internal values come from the instance fields filled by updateInternalInfo.
				// storage_information is overwritten, so after both blocks it holds this internal
				// reading.
				storage_information = new pmw_storage_details();			
				storage_information.updateInternalInfo();
				used_internal_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,100 - storage_information.getInternalPercentFree()));
				used_internal_text_view.setText(ccc71_utils.getMb((int) (storage_information.internal_total - storage_information.internal_free)));
				free_internal_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,storage_information.getInternalPercentFree()));
				free_internal_text_view.setText(ccc71_utils.getMb((int) storage_information.internal_free));
			}
			// Maps sort_by to the code passed to setSortOrder; 2 and 3 also pass system_details,
			// which onResume sets. An index outside 0 to 6 leaves the previous order in place.
			switch (sort_by) {
			case 1:
				process_list.setSortOrder(8);
				break;
			case 2:
				process_list.setSortOrder(32, system_details);
				break;
			case 3:
				process_list.setSortOrder(16, system_details);
				break;
			case 4:
				process_list.setSortOrder(64);
				break;
			case 5:
				process_list.setSortOrder(128);
				break;
			// 6 and 0 sort alike; they differ only in the value shown in the second column.
			case 6:
			case 0:
				process_list.setSortOrder(1);
				break;
			}
		}
		
		// The table is rebuilt from scratch on every call, so every row and its listener binding
		// are new each time.
		TableLayout table = (TableLayout) findViewById(R.id.process_table);
		table.removeAllViews();	
		// Counts only rows actually added, so the striping keeps alternating when filtered rows
		// are skipped.
		int k = 0;
		// Uses the list from getProcessList, which builds a new one if it was cleared. This
		// iteration can run while the list is modified elsewhere; on
		// ConcurrentModificationException the loop stops and only the rows added so far are shown.
		Iterator<pmw_process_details> i = process_list.iterator();
		while (i.hasNext()) {
			pmw_process_details ppd;
			try {
				ppd = i.next();
			} catch (ConcurrentModificationException e) {
				break;
			}
			// A row is skipped when it is excluded and excluded ones are hidden, or when it is
			// kernel and kernel ones are hidden. The checks after this apply only to system
			// processes that are not kernel.
			boolean is_excluded = pmw_process_list.isExcluded(ppd.name);
			boolean is_system = pmw_process_list.isSystem(ppd);
			boolean is_kernel = ppd.kernel;
			if ((is_excluded && !show_excluded) || (is_kernel && !show_kernel))
				continue;

			// A system process whose name is not yet known is added to the excluded set on first
			// sight, then hidden only if system processes are excluded. A known one is hidden when
			// it is excluded and system processes are excluded. For example, an unknown system
			// process with exclude_system false is added and still shown.
			if (is_system && !is_kernel) {
				if (!process_list.isKnown(ppd.name)) {
					process_list.addExcluded(ppd);
					if (exclude_system) continue;
				} else if (is_excluded && exclude_system) {
					continue;
				}
			}
			
			TableRow new_row = new TableRow(this);
			
            ImageView iv = new ImageView(this);
            // The icon falls back from the process's own drawable to the kernel icon for kernel
            // processes, then to the default icon; the cell is 32 pixels wide.
            if (ppd.drawable != null) {
            	iv.setImageDrawable(ppd.drawable);
            } else if (ppd.kernel) {
            	iv.setImageResource(R.drawable.kernel_active);
            } else {
                iv.setImageResource(R.drawable.icon32);
            }
            iv.setScaleType(ScaleType.FIT_CENTER);
            new_row.addView(iv,new TableRow.LayoutParams(32,TableRow.LayoutParams.MATCH_PARENT));
            
			
			TextView new_txt = new TextView(this);
			// Falls back to the raw process name when no friendly name is set.
			if (ppd.friendly_name != null)
				new_txt.setText(ppd.friendly_name);
			else
				new_txt.setText(ppd.name);
			new_txt.setPadding(5, 2, 2, 5);			
			new_txt.setTextSize(font_size);
			
			// In live-graph mode the selected row is white and other rows take the color of their
			// pid in the recorded set; a pid with no recorded entry keeps the default color.
			// Outside that mode, colors come from the kernel, system and user settings.
			if (show_live_graph && pmw_recorder.recorder_running()) {
				if (ppd.int_pid == selected_process_pid) {
					new_txt.setTextColor(Color.WHITE);
				} else {
					// Uses the same filters as updateGraphics; the recorded set is fetched again
					// for each row.
					pmw_recorder_process prp = pmw_recorder.getRecordedProcesses(getProcessList(this), show_excluded, !exclude_system, show_kernel).get(ppd.int_pid);
					if (prp != null) {
						new_txt.setTextColor(prp.color);
					}
				}
			} else {
				// excluded processes are drawn dimmed
				if (is_kernel)
					new_txt.setTextColor(kernel_color - 0x60000000);
				else if (is_system) {
					// Subtracting 0x60000000 lowers the alpha byte by 0x60, so an opaque 0xFF
					// alpha becomes 0x9F and the text is drawn partly transparent.
					if (is_excluded)
						new_txt.setTextColor(system_color - 0x60000000);
					else
						new_txt.setTextColor(system_color);
				} else {
					if (is_excluded)
						new_txt.setTextColor(user_color - 0x60000000);
					else
						new_txt.setTextColor(user_color);
				}			
			}
			new_row.addView(new_txt);
				
			// The second column shows the value that matches the sort order, right-aligned.
			new_txt = new TextView(this);
			new_txt.setPadding(2, 2, 2, 2);
			new_txt.setTextSize(font_size);
			new_txt.setGravity(Gravity.RIGHT);
			
			switch (sort_by) {
			case 1:
				new_txt.setText(ccc71_utils.getDuration(ppd.total_time / 1000.0f));
				break;
			case 2:
				// CPU time is scaled by 10000 before dividing by run time: total_time 500 over
				// running_time 2000 gives 2500. A zero running time is shown as 0 instead of being
				// divided by.
				long running_time = system_details.getArchUpTime() - ppd.start_time;
				if (running_time != 0)
					new_txt.setText(ccc71_utils.getPercentage((int) (10000L * ppd.total_time / running_time)));
				else
					new_txt.setText(ccc71_utils.getPercentage(0L));
				break;
			case 3:
				new_txt.setText(ccc71_utils.getDuration((system_details.getUpTime() - ppd.start_time) / 1000));
				break;
			case 4:
				new_txt.setText(ccc71_utils.getAdvancedMb(ppd.memory_total));
				break;
			case 5:
				break;
			case 6:
				// Recent CPU time relative to the refresh rate, scaled by 10: new_time 200 with a
				// rate of 1000 gives 2.0, truncated to 2 before formatting.
				new_txt.setText(ccc71_utils.getPercentage((long) (10.0f * ppd.new_time / pmw_monitor_handler.getRefreshRate())));
				break;
			case 0:
			default:
				// Index 0 and any unmatched index show the latest CPU time divided by 1000 as a
				// duration.
				new_txt.setText(ccc71_utils.getDuration(ppd.new_time / 1000.0f));
				break;
			}
			new_row.addView(new_txt);
			
			// Shown rows 0, 2, 4 and so on get the configured back color; the others keep the
			// default.
			if (k++%2 == 0) {
				new_row.setBackgroundColor(back_color);
			}
			
			// The row id carries the pid, which rowOnClickListener reads back with getId.
			new_row.setId(ppd.int_pid);						
			new_row.setOnClickListener(rowOnClickListener);
			
			table.addView(new_row);
		}
		Date dend = new Date();
		Log.i("process_monitor_widget", "Processes list updated in " + String.valueOf(dend.getTime() - dstart.getTime()) + " milliseconds!");
	}

	/**
	 * Starts the background service if needed, reads the widget id and the hide-buttons flag from
	 * the launch intent, registers with the process list through addSelfOnStart and inflates the
	 * layout. Views are wired later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w("process_monitor_widget", "pmw_monitor - onCreate");
		super.onCreate(savedInstanceState);
        
    // When the activity is already finishing after the base setup, nothing else is started.
    if (isFinishing())
    	return;
			
		if (!pmw_service.service_ok(this))
			pmw_service.StartService(this);
		
		Intent intent = getIntent();
		// The default -1 is kept when the extra is absent.
		current_widget_id = intent.getIntExtra("ccc71.pmw.current_widget_id", current_widget_id);
		
		// Extra buttons are hidden when the intent asks for it or when the setting turns them off.
		hide_extra_buttons = intent.getBooleanExtra("ccc71.pmw.hide_buttons", false) || !pmw_settings.getShowButtons(this);
		
		// Without an id from the intent, the only widget is chosen when exactly one exists; with
		// zero or several the id stays -1.
		if (current_widget_id == -1) {
			ArrayList<Integer> widget_ids = pmw_widget.getWidgetIds();
			if (widget_ids.size() == 1)
				current_widget_id = widget_ids.get(0);
		}
		
		getProcessList(this).addSelfOnStart(this);
		
		setContentView(R.layout.pmw_monitor);
	}
	
	@Override
	protected void onResume() {
		Log.w("process_monitor_widget", "pmw_monitor - onResume");
		super.onResume();
		// A fresh system_details is made on each resume; sorts 2 and 3 and their second-column
		// values use it.
		system_details = new pmw_system_details();
		// Set before start_refresh so that the restart check in restart_refresh and the static
		// updateGraphics both see this instance.
		monitor = this;
		start_refresh(true);
	}
	
	/**
	 * Stops refreshing and clears graph_view and the static monitor, so static graph updates and
	 * pending restarts do nothing; then it asks all widgets to update.
	 */
	@Override
	protected void onPause() {
		Log.w("process_monitor_widget", "pmw_monitor - onPause");
		super.onPause();
		// The unregister runs on a minimum-priority worker so onPause returns without waiting for
		// it.
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				stop_refresh();
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		graph_view = null;
		monitor = null;
		pmw_widget.updateAllWidgets(this);
	}
	
	@Override
	protected void onDestroy() {
		Log.w("process_monitor_widget", "pmw_monitor - onDestroy");
		super.onDestroy();
		// Also drops the static process list shared with other instances, so the next
		// getProcessList call builds a new one.
		process_list = null;
		memory_information = null;
		storage_information = null;
		system_details = null;
		cpu_control = null;
		cpuFreqViews = null;
		used_cpu_text_view = null;
		free_cpu_text_view = null;
		used_memory_text_view = null;
		free_memory_text_view = null;
		used_sd_text_view = null;
		free_sd_text_view = null;
		used_internal_text_view = null;
		free_internal_text_view = null;
		graph_view = null;
		// Requests a garbage collection after the references above are released.
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w("process_monitor_widget", "pmw_monitor - onConfigurationChanged");
		// Inflating again replaces every view, so the cached view fields point at detached views
		// until restart_refresh(true) rebuilds them about one second later.
		setContentView(R.layout.pmw_monitor);
		restart_refresh(true);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * In live-graph mode, a tap on a row other than the selected one selects that pid, highlights
	 * it in the graph and redraws the table and graph without re-reading data. A tap on the
	 * selected row, or any tap outside that mode, opens the process details screen for the pid; a
	 * failure to start it is only logged.
	 */
	OnClickListener rowOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (show_live_graph && pmw_recorder.recorder_running() && selected_process_pid != v.getId()) {
				Log.w("process_monitor_widget", "Selecting recorded process pid " + v.getId());
				selected_process_pid = v.getId();
				if (graph_view != null)
					graph_view.setSelectedProcess(v.getId());
				updateDisplay(false);
				updateGraphics(false);
			} else {
			Log.w("process_monitor_widget", "Launching process details on pid " + v.getId());
			try {				
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_process");
				// The pid is sent as a string extra, not an int.
				intent.putExtra("ccc71.pmw.pid", String.valueOf(v.getId()));
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching process details:" + e.getMessage());
			}
			}
		}					
	};
	
	/**
	 * Opens the tweaks screen at tweak id 2; the memory and SD handlers below do the same with ids
	 * 6 and 5, logging any launch failure.
	 */
	OnClickListener OnClickCPU = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {				
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
				intent.putExtra("ccc71.pmw.tweak_id", 2);
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching process details:" + e.getMessage());
			}
		}		
	};
	
	OnClickListener OnClickMemory = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {				
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
				intent.putExtra("ccc71.pmw.tweak_id", 6);
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching process details:" + e.getMessage());
			}
		}		
	};
		
	OnClickListener OnClickSD = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
				intent.putExtra("ccc71.pmw.tweak_id", 5);
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching activity:" + e.getMessage());
			}
		}					
	};
	
	/**
	 * Runs auto_kill, then after one second calls restart_refresh(false), which re-registers the
	 * scheduler after a further second, about two seconds in all. No views are rebuilt.
	 */
	OnClickListener OnKillAllClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			pmw_tweaker.auto_kill(pmw_monitor.this, true);
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					restart_refresh(false);
				}
			}, 1000);
		}		
	};
	
	/**
	 * Registers the button for a context menu on each click and opens it; onCreateContextMenu
	 * picks the sort menu for this id and onContextItemSelected applies the choice.
	 */
	OnClickListener OnSortClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			registerForContextMenu(v);
			openContextMenu(v);
		}		
	};
	
	/**
	 * Flips exclude_system, saves it, swaps the icon and redraws the table and graph from current
	 * data; both branches mirror each other.
	 */
	OnClickListener OnSystemClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (exclude_system) {
				pmw_settings.setExcludeSystem(pmw_monitor.this, false); 
				exclude_system = false;
				Button button = (Button) findViewById(R.id.button_system);
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.system_active, 0, 0);
				updateDisplay(false);
				updateGraphics(false);
			} else {
				pmw_settings.setExcludeSystem(pmw_monitor.this, true); 
				exclude_system = true;
				Button button = (Button) findViewById(R.id.button_system);
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.system_inactive, 0, 0);
				updateDisplay(false);
				updateGraphics(false);
			}
		}		
	};
	
	/**
	 * Turning kernel processes off only redraws. Turning them on calls restart_refresh(false)
	 * instead, so the scheduler is stopped and registered again after one second, and the table is
	 * not redrawn here.
	 */
	OnClickListener OnKernelClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (show_kernel) {
				pmw_settings.setShowKernel(pmw_monitor.this, false); 
				show_kernel = false;
				Button button = (Button) findViewById(R.id.button_kernel);
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kernel_inactive, 0, 0);
				updateDisplay(false);
				updateGraphics(false);
			} else {
				pmw_settings.setShowKernel(pmw_monitor.this, true); 
				show_kernel = true;
				Button button = (Button) findViewById(R.id.button_kernel);
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.kernel_active, 0, 0);
				restart_refresh(false);
			}
		}		
	};	

	/**
	 * Same pattern as the system toggle, applied to the show-excluded flag.
	 */
	OnClickListener OnExcludeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (show_excluded) {
				pmw_settings.setShowExcluded(pmw_monitor.this, false); 
				show_excluded = false;
				Button button = (Button) findViewById(R.id.button_exclude);
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.exclude_inactive, 0, 0);
				updateDisplay(false);
				updateGraphics(false);
			} else {
				pmw_settings.setShowExcluded(pmw_monitor.this, true); 
				show_excluded = true;
				Button button = (Button) findViewById(R.id.button_exclude);
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.exclude_active, 0, 0);
				updateDisplay(false);
				updateGraphics(false);
			}
		}		
	};	
	
	/**
	 * This launcher and the four below start activities of this package by class name and only log
	 * a failure.
	 */
	OnClickListener OnLogClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_logcat");
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching activity:" + e.getMessage());
			}
		}		
	};
	
	OnClickListener OnTweaksClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching activity:" + e.getMessage());
			}
		}		
	};
	
	OnClickListener OnAppsClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_apps");
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching activity:" + e.getMessage());
			}
		}		
	};
	
	OnClickListener OnTermClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_terminal");
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching activity:" + e.getMessage());
			}
		}		
	};
	
	OnClickListener OnAnalyzerClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_analyzer_list");
				startActivity(intent);				
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Error launching activity:" + e.getMessage());
			}
		}		
	};

	/**
	 * Graph callbacks: a size change refreshes the length label, a zoom gesture saves the new
	 * factor and refreshes the label, and a move does nothing.
	 */
	ccc71_graph_view_listener OnEvent = new ccc71_graph_view_listener() {
		
		// Builds the same label text as updateZoomInfo.
		@Override
		public void OnSize(View sender, int newW, int newH) {
	        ((TextView) findViewById(R.id.pmw_graphic_length)).setText(getResources().getString(R.string.text_graphic_length)+ graph_view.getLengthString(pmw_monitor.this) + " (" + getResources().getString(R.string.text_grid_length) + " " + graph_view.getGridLengthString(pmw_monitor.this) + ")");		
		}
		
		@Override
		public void OnMove(View sender, int pix) {
		}
		
		@Override
		public void OnZoom(View sender, float x) {
			pmw_settings.setGraphZoom(pmw_monitor.this, x);			
			updateZoomInfo();
		}
	}; 
	
	/**
	 * Applies and saves a fixed zoom factor, then refreshes the label. It assumes graph_view is
	 * set, which onContextItemSelected checks before calling it.
	 */
	private void updateZoom(float zoom) {
		graph_view.setZoomFactor(zoom);
		pmw_settings.setGraphZoom(pmw_monitor.this, zoom);			
		updateZoomInfo();		
	}
	
	/**
	 * Graph menu items are handled only while graph_view is set; otherwise their ids fall through
	 * to the sort checks and then to the superclass. A sort choice stores the index, relabels the
	 * button, saves it and calls updateDisplay(true), so the new sort order is applied at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		
		if (graph_view != null) {
			if (item.getItemId() == R.id.menu_graph_zoom_x1) {
				updateZoom(1);
				return true;
			} 
			if (item.getItemId() == R.id.menu_graph_zoom_x2) {
				updateZoom(2);
				return true;
			}
			if (item.getItemId() == R.id.menu_graph_zoom_x3) {
				updateZoom(3);
				return true;
			}
			if (item.getItemId() == R.id.menu_graph_zoom_x4) {
				updateZoom(4);
				return true;
			}
			if (item.getItemId() == R.id.menu_graph_zoom_x5) {
				updateZoom(5);
				return true;
			}
			// Toggles the graph's min/max display without saving anything.
			if (item.getItemId() == R.id.menu_graph_minmax) {
				graph_view.invertVisibleMinMax();
				return true;
			}
		}
			
		if (item.getItemId() == R.id.menu_sort_cpu_time) {
			sort_by = 0;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_cpu_time);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);
			result = true;
		} else if (item.getItemId() == R.id.menu_sort_cpu_percent) {
			sort_by = 6;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_cpu_percent);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);
			result = true;		
		} else if (item.getItemId() == R.id.menu_sort_total_cpu_time) {
			sort_by = 1;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_total_cpu_time);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);
			result = true;		
		} else if (item.getItemId() == R.id.menu_sort_cpu_consume) {
			sort_by = 2;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_total_cpu_consume);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);
			result = true;		
		} else if (item.getItemId() == R.id.menu_sort_start) {
			sort_by = 3;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_start);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);			
			result = true;		
		} else if (item.getItemId() == R.id.menu_sort_memory) {
			sort_by = 4;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_memory);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);			
			result = true;		
		} else if (item.getItemId() == R.id.menu_sort_name) {
			sort_by = 5;
			((Button) findViewById(R.id.button_sort)).setText(R.string.button_sort_name);
			pmw_settings.setSortBy(this, sort_by);
			updateDisplay(true);
			result = true;
		} else {
			// Items not matched here, including those from the usage menu, go to the superclass
			// handler.
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * The menu follows the view: the sort button gets the sort menu, the graph gets the graph
	 * menu, and every other registered view, such as the usage blocks, gets the usage menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == R.id.button_sort) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pmw_menu_sort, menu);
		} else if (v.getId() == R.id.pmw_graph) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pmw_menu_graphs, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pmw_menu_usage, menu);
		}
	}		
}
