/*
 * Shows storage usage for the internal or external SD card as a used/free bar, a pie chart and a
 * clickable folder table, and lets rooted users change the SD read cache size and I/O scheduler.
 * Each navigation runs updateData, which first rebuilds the tweak spinners, then scans the chosen
 * folder on a background thread and posts a Runnable to the main-thread handler that redraws the
 * bar, table and chart. storage_information and current_folder hold the last scan that found
 * folders and are shared between the scan thread, the posted Runnable and the click listeners.
 * Tweak changes go to boot_control_data, which onPause saves.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_io_control;
import ccc71.newpmw.control.pmw_sd_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.utils.ccc71_piechartitem;
import ccc71.utils.ccc71_piechartview;
import ccc71.utils.ccc71_utils;

import java.io.File;
import java.util.ArrayList;

public class pmw_sd extends pmw_activity {
	protected int getShortcutName() {
	    return R.string.activity_sd;
    }
	protected int getShortcutIcon() {
		return R.drawable.hires_microsd;
	}
	/**
	 * Builds the shortcut as an explicit intent for the package's pmw_tweaks activity with tweak
	 * id 5, not for this activity.
	 */
	protected Intent getShortCutIntent() {
		Intent intent = new Intent();
		intent.setClassName(this.getPackageName(), this.getPackageName() + ".pmw_tweaks");
		intent.putExtra("ccc71.pmw.tweak_id", 5);
		return intent;
	}

	/**
	 * Opaque ARGB start colour for pie slices and row text; TOTAL_SHIFT is spread across the
	 * slices by index.
	 */
	public static int BASE_COLOR = 255 << 24 | 85 << 16 | 85 << 8 | 255;
	public static int TOTAL_SHIFT = 136 << 16 | 136 << 8 | 0;

	private pmw_boot_control_data boot_control_data;
	private float font_size;
	private float usage_font_size;

	// auto-update 
	private final Handler handler = new Handler(); 
	/**
	 * Holds the pending UI-update Runnable so onDestroy can remove it; the Runnable sets it back
	 * to null when it finishes.
	 */
	private Runnable refresher = null;
	private pmw_storage_details storage_information = null;
	/**
	 * Scan currently running, kept so onDestroy can cancel it.
	 */
	private pmw_storage_details new_storage_information;

	/**
	 * Folder of the last adopted scan; null means the root of the selected storage.
	 */
	private String current_folder = null;

	private pmw_sd_control sdc = null;
	private pmw_io_control ioc = null;
	private ccc71_piechartview pie_chart_view = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}

		boot_control_data = pmw_settings.getBootSettings(this);
		font_size = pmw_settings.getFontSize(this);
		usage_font_size = pmw_settings.getUsageFontSize(this);

		sdc = new pmw_sd_control();
		ioc = new pmw_io_control();
		
		prepareView();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops an unfinished background scan and drops a queued redraw so neither runs against a
		// destroyed activity.
		if (new_storage_information != null)
			new_storage_information.cancelUpdateSDFull();
		if (refresher != null)
			handler.removeCallbacks(refresher);
		refresher = null;
		storage_information = null;
		sdc = null;
		ioc = null;
		boot_control_data = null;
		pie_chart_view = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists the spinner choices, then reapplies them through setAtBoot only when the SD
		// boot setting equals 2.
		pmw_settings.setBootSettings(this, boot_control_data);
		
		if (pmw_settings.getSDBoot(this) == 2) {
			sdc.setAtBoot(this, boot_control_data.sd_read_cache_size, setSDTweakCompleted);
			ioc.setAtBoot(this, boot_control_data.sd_io_scheduler, setSDTweakCompleted);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reinflates the layout for the new configuration and rescans the folder already shown.
		prepareView();
	}

	void prepareView() {
		setContentView(R.layout.pmw_sd);

		TextView title_view = (TextView) findViewById(R.id.text_memory_title);
		title_view.setTextSize(font_size);
		
		int colors = pmw_settings.getUsageColor(this);
		
		TextView gfx_used = (TextView) findViewById(R.id.used_memory_gfx);
		gfx_used.setTextSize(usage_font_size - 4);
		gfx_used.setBackgroundDrawable(ccc71_utils.getGradientUse(colors));
		
		TextView gfx_free = (TextView) findViewById(R.id.free_memory_gfx);
		gfx_free.setTextSize(usage_font_size - 4);
		gfx_free.setBackgroundDrawable(ccc71_utils.getGradientFree(colors));

		TextView text_view = (TextView) findViewById(R.id.text_sd_cache);
		text_view.setTextSize(font_size - 2);

		text_view = (TextView) findViewById(R.id.text_sd_scheduler);
		text_view.setTextSize(font_size - 2);

		Button button = (Button) findViewById(R.id.button_switch_sd);
		button.setOnClickListener(onSwitchSD);

		button = (Button) findViewById(R.id.button_boot_settings);
		button.setOnClickListener(onBootSettings);

		// Passing current_folder keeps the user in the same folder after a configuration change.
		updateData(current_folder);
	}

	private View.OnClickListener onBootSettings = new View.OnClickListener() {
		public void onClick(View v) {
			Intent boot_settings_activity = new Intent(pmw_sd.this, pmw_settings.class);
			boot_settings_activity.putExtra("ccc71.pmw.boot_settings", true);
			startActivity(boot_settings_activity);
		}
	};

	private View.OnClickListener onSwitchSD = new View.OnClickListener() {
		public void onClick(View v) {
			// A null folder makes updateData scan the default storage root, so this toggles
			// between it and the external card.
			if (storage_information.isExternal())
				updateData(null);
			else
				updateData(storage_information.getExternalSDPath());
		}
	};

	private View.OnClickListener rowOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			// Highlights the tapped row until the rescan clears the table.
			v.setBackgroundColor(0x404040FF);
			int selected_folder = v.getId();
			// Id -1 marks the loading and parent-folder rows; other rows carry their index into
			// folder_path_list.
			if (selected_folder == -1) {
				if (current_folder != null) {
					File path = new File(current_folder);
					String parent = path.getParent();

					// Going up to the external storage directory passes null, so the view shows
					// the storage root and not a plain folder path.
					updateData(parent.equals(Environment.getExternalStorageDirectory().getPath()) ? null : parent);
				}
			}
			else {
				if (storage_information != null) {
					if (storage_information.folder_path_list != null && selected_folder < storage_information.folder_path_list.length) {
						String folder = storage_information.folder_path_list[selected_folder];
						updateData(folder);
					}
				}
			}
		}    		
	};

	private void updateData(final String folder) {
		// The tweak spinners are rebuilt on every navigation, before the scan starts.
		updateDataSD();

		// Put a loading row at the top of the folder listing
		TableLayout folder_table_layout = (TableLayout) findViewById(R.id.table_folder);
		TextView new_txt = new TextView(this);
		new_txt.setPadding(2, 2, 2, 2);
		new_txt.setTextSize(font_size - 3);
		new_txt.setText(R.string.text_loading_sd);
		new_txt.setGravity(Gravity.CENTER);
		// Id -1 makes a tap here act as "go to parent".
		new_txt.setId(-1);
		new_txt.setOnClickListener(rowOnClickListener);
		folder_table_layout.addView(new_txt, 0);

		// Refresh data
		final Handler dataHandler = new Handler();
		// The scan fills a copy, so the shown data stays intact until the scan is adopted.
		final pmw_storage_details scan_information = new pmw_storage_details(storage_information);
		new_storage_information = scan_information;

		Thread dataThread = new Thread() {
			public void run() {super.run();
			scan_information.updateSDFullFromPath(pmw_sd.this, folder, dataHandler);
			// The static cancel flag is checked after the scan and again after adopting it, so a
			// cancelled scan never posts a redraw.
			if (pmw_storage_details.cancel)
				return;
			
			// A scan is adopted only if it found folders or nothing has been shown yet; an empty
			// folder leaves the previous listing and current_folder in place.
			if (scan_information.folder_list != null && scan_information.folder_list.length != 0 || storage_information == null) {
				storage_information = scan_information;
				current_folder = folder;
			}
			if (pmw_storage_details.cancel)
				return;
			
			
			// Snapshots of the adopted arrays, with empty arrays for null, so the Runnable never
			// sees null lists.
			final String [] folder_list_f;
			if (storage_information.folder_list != null)
				folder_list_f = storage_information.folder_list;
			else
				folder_list_f = new String [0];
			
			
			final Long [] folder_usage_f;
			if (storage_information.folder_usage != null)
				folder_usage_f = storage_information.folder_usage;
			else
				folder_usage_f = new Long[0];

			// snapshot of the lists for the UI runnable
			handler.post(refresher = new Runnable() {

				public void run() {
					TextView current_memory = (TextView) findViewById(R.id.text_memory_title);
					current_memory.setText(storage_information.current_path);
					if (storage_information.hasExternalSD())
						findViewById(R.id.button_switch_sd).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.button_switch_sd).setVisibility(View.GONE);

					if (storage_information.isExternal()) {
						TextView used_view = (TextView) findViewById(R.id.used_memory_gfx);
						// Layout weights are the used and free percentages, so the two bars split
						// the width in proportion; with 30 percent free the weights are 70 and 30.
						used_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100 - storage_information.getESDPercentFree()));
						used_view.setText(ccc71_utils.getAdvancedMb((int) (pmw_storage_details.esd_total - pmw_storage_details.esd_free)));

						TextView free_view = (TextView) findViewById(R.id.free_memory_gfx);
						free_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, storage_information.getESDPercentFree()));
						free_view.setText(ccc71_utils.getAdvancedMb((int) pmw_storage_details.esd_free));
					}
					else {
						TextView used_view = (TextView) findViewById(R.id.used_memory_gfx);
						used_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100 - storage_information.getSDPercentFree()));
						used_view.setText(ccc71_utils.getAdvancedMb((int) (pmw_storage_details.sd_total - pmw_storage_details.sd_free)));

						TextView free_view = (TextView) findViewById(R.id.free_memory_gfx);
						free_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, storage_information.getSDPercentFree()));
						free_view.setText(ccc71_utils.getAdvancedMb((int) pmw_storage_details.sd_free));
					}


					TableLayout folder_table_layout = (TableLayout) findViewById(R.id.table_folder);
					// Clears the loading row and the previous listing before rebuilding the table.
					folder_table_layout.removeAllViews();

					// No back button when we show all roots
					if (!storage_information.isAnyRoot()) {
						TextView new_txt = new TextView(pmw_sd.this);
						new_txt.setPadding(2, 2, 2, 2);
						new_txt.setTextSize(font_size);
						new_txt.setText(getResources().getString(R.string.text_parent_folder));
						new_txt.setGravity(Gravity.CENTER);
						new_txt.setId(-1);
						new_txt.setOnClickListener(rowOnClickListener);
						folder_table_layout.addView(new_txt);
					}

					pie_chart_view =  (ccc71_piechartview) findViewById(R.id.pie_chart);
					ArrayList<ccc71_piechartitem> data = new ArrayList<ccc71_piechartitem>();
					int i;
					final int count = folder_list_f.length;

					for (i = 0; i < count; i++) {
						// Stops at the shorter of the name and usage arrays, so a folder without a
						// usage entry gets neither a row nor a slice.
						if (i >= folder_usage_f.length)
							break;
						
						ccc71_piechartitem item = new ccc71_piechartitem();
						item.Count = folder_usage_f[i] / 1024;
						// Slice colours step evenly from BASE_COLOR towards BASE_COLOR +
						// TOTAL_SHIFT; with count 2, slice 1 adds 0x888800 / 2 = 0x444400, giving
						// 0xFF9999FF.
						item.Color = BASE_COLOR + (TOTAL_SHIFT * i) / count; 
						data.add(item);

						TableRow new_row = new TableRow(pmw_sd.this);

						// Text turns dark grey while pressed and otherwise uses the slice colour,
						// linking each row to its slice.
						ColorStateList f = new ColorStateList(
								new int[][]{
										new int[]{ android.R.attr.state_pressed},
										new int[]{ }
								},
								new int[] {Color.DKGRAY, item.Color}
								);

						TextView new_txt = new TextView(pmw_sd.this);
						new_txt.setPadding(2, 2, 2, 2);
						new_txt.setTextSize(font_size);
						new_txt.setText(folder_list_f[i]);
						new_txt.setTextColor(f);
						new_txt.setGravity(Gravity.LEFT);
						new_row.addView(new_txt);


						new_txt = new TextView(pmw_sd.this);
						new_txt.setPadding(2, 2, 2, 2);
						new_txt.setTextSize(font_size);

						new_txt.setText(ccc71_utils.getAdvancedMb((int) (folder_usage_f[i] / 1024)));
						new_txt.setTextColor(f);
						new_txt.setGravity(Gravity.RIGHT);
						new_row.addView(new_txt);

						// The row id is the folder index that rowOnClickListener looks up in
						// folder_path_list.
						new_row.setId(i);

						// Only folders with subfolders get a click listener, so leaf folders
						// cannot be opened.
						if (storage_information.getSubFoldersCount(storage_information.current_path + "/" + folder_list_f[i]) != 0) {
							new_row.setOnClickListener(rowOnClickListener);
						}
						folder_table_layout.addView(new_row);
					}

					pie_chart_view.setData(data, false);
					refresher = null;
				}

			});
			}
		};
		dataThread.start();
	}


	private void updateDataSD() { 
		if (!pmw_command_runner.root_available) {
			// Without root, neither tweak can be applied, so the whole tweak group is hidden.
			findViewById(R.id.sd_tweaks_group).setVisibility(View.GONE);
		}
		else {
			if (sdc.supportedCache) {
				int cache_size = sdc.getCacheSize();
				String cache_sizes[] = new String [] {"", "128", "256", "512", "1024", "2048", "3072", "4096", "5120", "6144"};
				// Entry 0 holds the current cache size, so the spinner's default first selection
				// matches the device value and the listener, seeing no change, applies nothing.
				cache_sizes[0] = String.valueOf(cache_size);

				Spinner new_spinner = (Spinner) findViewById(R.id.sd_cache);

				ArrayAdapter<String> cache_adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, cache_sizes);
				cache_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				new_spinner.setAdapter(cache_adapter);
				new_spinner.setPromptId(R.string.text_select_sd_cache);
				new_spinner.setOnItemSelectedListener(OnCacheSizeSelected);
			}
			else {
				findViewById(R.id.cache_size_group).setVisibility(View.GONE);
			}

			if (ioc.supportedScheduler) {
				String scheduler = ioc.getIOScheduler();
				String io_scheduler[] = ioc.getAvailableIOSchedulers();


				Spinner new_spinner = (Spinner) findViewById(R.id.sd_scheduler);
				ArrayAdapter<String> scheduler_adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, io_scheduler);
				scheduler_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				new_spinner.setAdapter(scheduler_adapter);
				new_spinner.setPromptId(R.string.text_select_sd_schedule);
				int count = io_scheduler.length;
				for (int i = 0; i < count; i++) {
					if (scheduler.equals(io_scheduler[i])) {
						// Preselects the active scheduler so the listener's first call matches it
						// and changes nothing.
						new_spinner.setSelection(i);
					}
				}
				new_spinner.setOnItemSelectedListener(OnIOSchedulerSelected);
			}
			else {
				findViewById(R.id.io_scheduler_group).setVisibility(View.GONE);
			}
		}

	}

	private AdapterView.OnItemSelectedListener OnCacheSizeSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) parent.getAdapter(); 
			String new_cache_size = (String) adapter.getItem(pos);
			// Applies and records the size only when it differs from the device value, which skips
			// the initial callback from setting the adapter.
			int i = Integer.parseInt(new_cache_size);
			
			if (sdc.getCacheSize() != i) {
				sdc.enable(i, setSDTweakCompleted);
				boot_control_data.sd_read_cache_size = i;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemSelectedListener OnIOSchedulerSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) parent.getAdapter(); 
			String new_io_scheduler = (String) adapter.getItem(pos);
			if (!ioc.getIOScheduler().equals(new_io_scheduler)) {
				ioc.enable(new_io_scheduler, setSDTweakCompleted);
				// Recording the choice in boot_control_data lets onPause save it and reapply it at
				// boot.
				boot_control_data.sd_io_scheduler = new_io_scheduler;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	Handler setSDTweakCompleted = new Handler() {   
		@Override
		public void handleMessage(Message msg) {		
			// A nonzero what from a tweak or boot call is treated as failure and shown as a short
			// toast.
			if (msg.what != 0) {
				Toast toast = Toast.makeText(pmw_sd.this, getString(R.string.text_failed), Toast.LENGTH_SHORT);
				toast.show();
			}
			super.handleMessage(msg);   
		}   
	};

}
