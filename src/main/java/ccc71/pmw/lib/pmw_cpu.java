/*
 * Runs a CPU monitor screen that shows live load, per-core frequency, temperature, uptime and a
 * time-in-state histogram, and lets a rooted user change the governor and the min/max frequency.
 * auto_refresh(true) builds the layout and reads settings, then posts a Runnable that calls
 * updateDisplay and reposts itself through auto_refresh(false) every second until stop_refresh
 * clears refresher. Control changes run on worker threads through the pmw_cpu_control from
 * getCPUControl, record their result in boot_control_data, and post UI updates back through
 * handler; onPause saves boot_control_data. A static current_view, guarded by synch, lets
 * updateCPUData push governor and frequency refreshes into the resumed instance, and changes made
 * while the OC daemon flag is set schedule a delayed restart prompt.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.ccc71_histogram_view;
import ccc71.utils.ccc71_multi_graph_view;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class pmw_cpu extends pmw_activity {

	/**
	 * Static lock shared by every instance; it guards reads and writes of current_view.
	 */
	private static Object synch = new Object();
	/**
	 * The instance currently resumed; set in onResume, cleared in onPause and onDestroy, and read
	 * by the static updateCPUData.
	 */
	private static pmw_cpu current_view = null;

	/**
	 * Created with the activity, so runnables that worker threads post here run on the UI thread
	 * where views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Pending refresh task; null means refreshing is stopped, which is what makes
	 * auto_refresh(false) return without rescheduling.
	 */
	private Runnable refresher = null;

	/**
	 * Loaded from settings in auto_refresh(true), overwritten by every governor or frequency
	 * change, and written back to settings in onPause.
	 */
	private pmw_boot_control_data boot_control_data;

	/**
	 * Set by updateFrequencies and updateGovernors when their lists are non-empty; while false the
	 * refresh task keeps retrying to load the list.
	 */
	private boolean frequenciesVisible = false;
	private boolean governorsVisible = false;

	private pmw_system_details system_details;

	/**
	 * Two views per core: index i*2 is the used segment and i*2+1 the free segment of core i's
	 * bar.
	 */
	private TextView[] cpuFreqViews = null;
	private TextView usedCPU = null;
	private TextView freeCPU = null;
	private TextView upTime = null;
	private TextView tempView = null;

	private ccc71_multi_graph_view cpuGraph = null;
	private ccc71_multi_graph_view freqGraph = null;
	private ccc71_multi_graph_view tempGraph = null;
	private ccc71_histogram_view histoView = null;

	/**
	 * The refresh runs once every 1000 ms, so 3600 samples keep about an hour of history; each
	 * series drops its oldest sample when this is exceeded.
	 */
	private final int MAX_RECORDS = 3600;
	private pmw_recorder_process cpuData = new pmw_recorder_process(); // load graph
	/**
	 * Keyed by core index 0..max_cpu_count-1; filled once in auto_refresh and kept across
	 * re-layouts until onDestroy.
	 */
	private HashMap<Integer,pmw_recorder_process> freqData = new HashMap<Integer,pmw_recorder_process>(); //frequency graph
	private pmw_recorder_process tempData = new pmw_recorder_process();  //temp graph
	/**
	 * Read once in onCreate and passed to the temperature formatting in updateDisplay.
	 */
	private int tempUnit = 0;

	private float font_size;
	private float usage_font_size;
	/**
	 * Replaced by the localized string in onCreate; shown in the free segment of cores that are
	 * not online.
	 */
	private String offlineText = "offline";

	//states times
	private final ArrayList<ArrayList<int[]>> reset_cpu_state_times = new ArrayList<ArrayList<int[]>>();

	/**
	 * Opens the settings screen with the boot-settings extra; FLAG_ACTIVITY_SINGLE_TOP reuses that
	 * screen if it is already on top instead of stacking another.
	 */
	private OnClickListener OnBootSettingsClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(pmw_cpu.this, pmw_settings.class);	
			intent.putExtra("ccc71.pmw.boot_settings", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	};

	//---------------------------------------------------

	private OnItemSelectedListener OnGovernorSelected = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
			// Only a selection that differs from the governor currently reported starts a change,
			// so programmatic selections of the active governor do nothing.
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) parent.getAdapter();

			String gov = (String) adapter.getItem(pos);
			String actualGov = getCPUControl().getGovernor();
			if (!actualGov.equals(gov)) {
				final ArrayAdapter<?> adapter2 = adapter;
				final AdapterView<?> parent2 = parent;
				final String new_governor = gov;
				// Applies the governor off the UI thread and reads it back to verify. On mismatch
				// it toasts and moves the spinner back to the governor actually in effect; on
				// success it saves it and applies the matching tuning values from settings.
				Thread t = new Thread() {
					public void run() {
						super.run();
						getCPUControl().setGovernor(new_governor);
						final String actual_governor = getCPUControl().getGovernor();
						// Records the governor actually in effect even on failure, so the saved
						// boot settings match the device.
						boot_control_data.governor = actual_governor;
						if (!actual_governor.equals(new_governor)) {
							//failed
							handler.postDelayed(new Runnable() {
								public void run() {
									Toast t = Toast.makeText(pmw_cpu.this, R.string.text_cpu_failed, Toast.LENGTH_SHORT);
									t.show();

									// Linear search for the actual governor; if it is not in the
									// list the selection stays as it is. The reselection fires
									// onItemSelected again, but that item now equals the current
									// governor, so no new thread starts.
									for (int i = 0; i < adapter2.getCount(); i++) {
										String item = (String) adapter2.getItem(i);
										if (item.equals(actual_governor)) {
											parent2.setSelection(i);
											break;
										}
									}
								}							
							}, 0);
						}
						else {
							pmw_settings.setCpuGov(pmw_cpu.this, actual_governor);
							// The sampling value is shared by the three tuned governors; any other
							// governor receives no tuning call.
							int sampling = pmw_settings.getGovSampling(pmw_cpu.this);
							if (actual_governor.equals("ondemand")) {
								int up_threshold = pmw_settings.getGovDemandUp(pmw_cpu.this);
								int power_save = pmw_settings.getGovDemandSave(pmw_cpu.this);
								getCPUControl().setOnDemand(sampling, up_threshold, power_save);

							} else if (actual_governor.equals("interactive")) {
								int max_load = pmw_settings.getGovInteractiveMax(pmw_cpu.this);
								getCPUControl().setInteractive(sampling, max_load);
							} else if (actual_governor.equals("conservative")) {
								int up_threshold = pmw_settings.getGovConservativeUp(pmw_cpu.this);
								int down_threshold = pmw_settings.getGovConservativeDown(pmw_cpu.this);
								getCPUControl().setConservative(sampling, up_threshold, down_threshold);
							}
							// Changing the governor while the OC daemon flag is set schedules the
							// debounced restart prompt.
							if (pmw_cpu_control.ocDeamonEnabled) {
								autoRestartOCDeamon();
							}
						}
					}							
				};
				t.start();						
			}			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	//---------------------------------------------------

	private OnClickListener OnMaxFreqMinusClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Moves the maximum to the step getPreviousFrequency returns for the current maximum.
			// Unlike the seek bar path it does not read the value back, and it stores the step in
			// both boot_control_data and settings.
			Thread t = new Thread() {
				public void run() {
					super.run();						
					int currentFreq = getCPUControl().getMaxFrequency();
					final int newFreq = getCPUControl().getPreviousFrequency(currentFreq);							
					getCPUControl().setMaxFrequency(newFreq);
					boot_control_data.max_frequency = newFreq;
					pmw_settings.setCpuMax(pmw_cpu.this, newFreq);
					if (pmw_cpu_control.ocDeamonEnabled) {
						autoRestartOCDeamon();
					}
					// A delay of 0 just hands the seek bar and label update to the UI thread.
					handler.postDelayed(new Runnable() {
						public void run() {
							updateSeekBar(R.id.cpu_max_freq, R.id.text_cpu_max_freq, newFreq);
						}							
					}, 0);						
				}							
			};
			t.start();							
		}			
	};

	/**
	 * Same flow as the minus button, but the step comes from getNextFrequency.
	 */
	private OnClickListener OnMaxFreqPlusClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Thread t = new Thread() {
				public void run() {
					super.run();						
					int currentFreq = getCPUControl().getMaxFrequency();
					final int newFreq = getCPUControl().getNextFrequency(currentFreq);							
					getCPUControl().setMaxFrequency(newFreq);
					boot_control_data.max_frequency = newFreq;
					pmw_settings.setCpuMax(pmw_cpu.this, newFreq);
					if (pmw_cpu_control.ocDeamonEnabled) {
						autoRestartOCDeamon();
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							updateSeekBar(R.id.cpu_max_freq, R.id.text_cpu_max_freq, newFreq);
						}							
					}, 0);
				}							
			};
			t.start();							
		}				
	};

	//---------------------------------------------------

	private OnSeekBarChangeListener OnMaxFreqChanged = new OnSeekBarChangeListener() {
		// Holds the absolute frequency the bar last snapped to, not a progress offset; it is
		// shared between the three callbacks of this listener.
		int last_frequency;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress is an offset from frequencies[0], so the absolute value is
			// frequencies[0]+progress, snapped by getActualFrequency and written back as an
			// offset. Example: lowest 245000, progress 100000 asks for 345000; if that snaps to
			// 368640, progress becomes 123640. The nested setProgress reports fromUser false, so
			// it does not recurse.
			if ((progress != last_frequency) && fromUser) {
				last_frequency = getCPUControl().getActualFrequency(frequencies[0]+progress);
				seekBar.setProgress(last_frequency - frequencies[0]);
				TextView tv = (TextView) findViewById(R.id.text_cpu_max_freq);
				if (tv != null)
					tv.setText(ccc71_utils.getMhz(last_frequency));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Seeds last_frequency with the current maximum and blocks updateFrequencies, so the
			// one-second refresh cannot reset the bar during the drag.
			last_frequency = getCPUControl().getMaxFrequency();
			prevent_frequency_updates = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final SeekBar sb = seekBar;
			// Applies the dragged value off the UI thread and reads it back. On failure it toasts,
			// but the bar and label still show what the device reports; the setting is saved only
			// on success, while boot_control_data gets the actual value in both cases.
			Thread t = new Thread() {
				public void run() {
					super.run();						
					getCPUControl().setMaxFrequency(last_frequency);
					final int new_frequency = getCPUControl().getMaxFrequency();
					if (new_frequency != last_frequency) {
						//failed
						handler.postDelayed(new Runnable() {
							public void run() {
								Toast t = Toast.makeText(pmw_cpu.this, R.string.text_cpu_failed, Toast.LENGTH_SHORT);
								t.show();									
							}							
						}, 0);							
					}
					else
						pmw_settings.setCpuMax(pmw_cpu.this, new_frequency);
					boot_control_data.max_frequency = new_frequency;
					if (pmw_cpu_control.ocDeamonEnabled) {
						autoRestartOCDeamon();
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							sb.setProgress(new_frequency - frequencies[0]);
							TextView tv = (TextView) findViewById(R.id.text_cpu_max_freq);
							tv.setText(ccc71_utils.getMhz(new_frequency));
						}							
					}, 0);
					// Re-enables periodic frequency updates once the result has been posted to the
					// UI.
					prevent_frequency_updates = false;
				}							
			};
			t.start();							
		}					
	};

	//---------------------------------------------------

	private OnClickListener OnMinFreqMinusClicked = new OnClickListener() {
		// Steps the minimum with getPreviousFrequency; only boot_control_data records the new
		// value, and no setting is written here.
		@Override
		public void onClick(View v) {
			Thread t = new Thread() {
				public void run() {
					super.run();						
					int currentFreq = getCPUControl().getMinFrequency();
					final int newFreq = getCPUControl().getPreviousFrequency(currentFreq);							
					getCPUControl().setMinFrequency(newFreq);
					boot_control_data.min_frequency = newFreq;
					if (pmw_cpu_control.ocDeamonEnabled) {
						autoRestartOCDeamon();
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							updateSeekBar(R.id.cpu_min_freq, R.id.text_cpu_min_freq, newFreq);							
						}							
					}, 0);						
				}							
			};
			t.start();							
		}			
	};

	/**
	 * Same as the minimum minus button, but the step comes from getNextFrequency.
	 */
	private OnClickListener OnMinFreqPlusClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Thread t = new Thread() {
				public void run() {
					super.run();						
					int currentFreq = getCPUControl().getMinFrequency();
					final int newFreq = getCPUControl().getNextFrequency(currentFreq);							
					getCPUControl().setMinFrequency(newFreq);
					boot_control_data.min_frequency = newFreq;
					if (pmw_cpu_control.ocDeamonEnabled) {
						autoRestartOCDeamon();
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							updateSeekBar(R.id.cpu_min_freq, R.id.text_cpu_min_freq, newFreq);							
						}							
					}, 0);						
				}							
			};
			t.start();							
		}			
	};


	//---------------------------------------------------

	private OnSeekBarChangeListener OnMinFreqChanged = new OnSeekBarChangeListener() {
		// Absolute frequency of the minimum bar's last snap, used the same way as in the maximum
		// listener.
		int last_frequency;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same snapping as the maximum bar: offset plus frequencies[0], snapped, then written
			// back as an offset from frequencies[0].
			if ((progress != last_frequency) && fromUser) {
				last_frequency = getCPUControl().getActualFrequency(frequencies[0]+progress);
				seekBar.setProgress(last_frequency - frequencies[0]);							
				TextView tv = (TextView) findViewById(R.id.text_cpu_min_freq);
				if (tv != null)
					tv.setText(ccc71_utils.getMhz(last_frequency));								
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Seeds from the current minimum and pauses updateFrequencies until the drag result
			// has been applied.
			last_frequency = getCPUControl().getMinFrequency();
			prevent_frequency_updates = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final SeekBar sb = seekBar;
			// Applies and verifies like the maximum path, but it writes no setting; only
			// boot_control_data keeps the value the device reports.
			Thread t = new Thread() {
				public void run() {
					super.run();						
					getCPUControl().setMinFrequency(last_frequency);
					final int new_frequency = getCPUControl().getMinFrequency();
					if (new_frequency != last_frequency) {
						//failed
						handler.postDelayed(new Runnable() {
							public void run() {
								Toast t = Toast.makeText(pmw_cpu.this, R.string.text_cpu_failed, Toast.LENGTH_SHORT);
								t.show();									
							}							
						}, 0);							
					}
					boot_control_data.min_frequency = new_frequency;
					if (pmw_cpu_control.ocDeamonEnabled) {
						autoRestartOCDeamon();
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							sb.setProgress(new_frequency - frequencies[0]);
							TextView tv = (TextView) findViewById(R.id.text_cpu_min_freq);
							tv.setText(ccc71_utils.getMhz(new_frequency));								
						}							
					}, 0);
					prevent_frequency_updates = false;
				}							
			};
			t.start();							
		}					
	};

	//---------------------------------------------------

	@Override
	protected int getShortcutName() {
		return R.string.activity_cpu;
	}

	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_cpu;
	}

	/**
	 * The shortcut launches the pmw_tweaks class by name within this package with tweak id 2, not
	 * this activity.
	 */
	@Override
	protected Intent getShortCutIntent() {
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
		intent.putExtra("ccc71.pmw.tweak_id", 2);
		return intent;	
	}	

	//---------------------------------------------------

	private pmw_cpu_control cpu_control;
	/**
	 * Created lazily on first use, and created again if called after onDestroy cleared it.
	 */
	private pmw_cpu_control getCPUControl() {
		if (cpu_control == null)
			cpu_control = new pmw_cpu_control(this, true);
		return cpu_control;
	}

	//---------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Both values are read once per creation; the rest of the settings are reread on every
		// auto_refresh(true).
		tempUnit = pmw_settings.getTemperatureUnit(this);
		offlineText = getString(R.string.text_offline);
	}

	/**
	 * Registers this instance for updateCPUData, then rebuilds the whole layout and starts the
	 * refresh loop.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		synchronized(synch) {
			current_view = this;
		}
		auto_refresh(true);
	}

	/**
	 * Unregisters, stops refreshing and saves boot_control_data; when the CPU boot setting equals
	 * 2 the current values are also applied through setAtBoot. A pending restart message is
	 * removed and the prompt is shown at once, so it is not lost when the screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();		
		synchronized(synch) {
			current_view = null;
		}
		stop_refresh();
		pmw_settings.setBootSettings(this, boot_control_data);
		if (pmw_settings.getCpuBoot(this) == 2) {
			getCPUControl().setAtBoot(this);
		}
		if (restartOCDeamon.hasMessages(0)) {
			restartOCDeamon.removeMessages(0);
			doAskRestartOCDeamon();
		}
	}

	@Override
	protected void onStop() {		
		super.onStop();
		stop_refresh();
	}

	/**
	 * Drops references to data, controls and views; the next getCPUControl call would create a new
	 * control object.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		cpuData = null;
		freqData = null;
		tempData = null;
		system_details = null;
		cpu_control = null;
		boot_control_data = null;
		reset_cpu_state_times.clear();
		cpuFreqViews = null;
		governors = null;
		frequencies = null;

		usedCPU = null;
		freeCPU = null;
		upTime = null;
		tempView = null;
		cpuGraph = null;
		freqGraph = null;
		tempGraph = null;
		histoView = null;
		current_view = null;
		refresher = null;
		System.gc();
	}

	//---------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Restarts the refresh with now true, which reinflates the layout for the new
		// configuration before the superclass handles the change.
		stop_refresh();
		auto_refresh(true);
		super.onConfigurationChanged(newConfig);
	}

	//---------------------------------------------------
	private void stop_refresh() {
		// Removing the callback stops a task that has not run yet; nulling refresher also stops a
		// task already running, because its auto_refresh(false) then returns without reposting.
		if (refresher != null) {
			handler.removeCallbacks(refresher);				
		}
		refresher = null;
	}
	//---------------------------------------------------

	private String[] governors;
	private int[] frequencies;
	private boolean prevent_frequency_updates = false;

	/**
	 * With now true it reloads settings and rebuilds every view before scheduling; with now false
	 * it only schedules the next tick, and only if refresher is still set.
	 */
	private void auto_refresh(boolean now) {
		if (now) {						
			boot_control_data = pmw_settings.getBootSettings(this);

			font_size = pmw_settings.getFontSize(this);
			usage_font_size = pmw_settings.getUsageFontSize(this);

			system_details = new pmw_system_details();

			if (pmw_cpu_control.ocDeamonEnabled) {
				Toast t = Toast.makeText(pmw_cpu.this, R.string.text_oc_deamon_active_cpu, Toast.LENGTH_SHORT);
				t.show();
			}

			//main page
			setContentView(R.layout.pmw_cpu);

			TextView startTimeTitle = (TextView) findViewById(R.id.text_start_time);
			startTimeTitle.setTextSize(font_size-2);
			TextView startTime = (TextView) findViewById(R.id.start_time);
			startTime.setTextSize(font_size-2);
			startTime.setText(system_details.getStartTimeString());
			if (pmw_cpu_control.isTemperatureAvailable()) {
				TextView tempTitle = (TextView) findViewById(R.id.text_cpu_temp);
				tempTitle.setTextSize(font_size-2);
				tempView = (TextView) findViewById(R.id.cpu_temp);
				tempView.setTextSize(font_size-2);
				tempView.setText(pmw_settings.getTemperatureString(this,getCPUControl().getTemperature()));
			} 
			else {
				//hide temperature
				TextView tempTitle = (TextView) findViewById(R.id.text_cpu_temp);
				tempTitle.setVisibility(View.GONE);									
				TextView tempValue = (TextView) findViewById(R.id.cpu_temp);
				tempValue.setVisibility(View.GONE);									
			}

			TextView upTimeTitle = (TextView) findViewById(R.id.text_up_time);
			upTimeTitle.setTextSize(font_size-2);
			upTime = (TextView) findViewById(R.id.up_time);
			upTime.setTextSize(font_size-2);
			// The raw uptime and deep-sleep values are divided by 1000 before being formatted as a
			// duration.
			upTime.setText(ccc71_utils.getDuration(system_details.getUpTime() / 1000));

			TextView deepSleepTitle = (TextView) findViewById(R.id.text_deep_sleep);
			deepSleepTitle.setTextSize(font_size-2);
			final TextView deepSleep = (TextView) findViewById(R.id.deep_sleep);
			deepSleep.setTextSize(font_size-2);
			deepSleep.setText(ccc71_utils.getDuration(system_details.getDeepSleep() / 1000));

			//cpu used / free
			int color = pmw_settings.getUsageColor(this);

			usedCPU = (TextView) findViewById(R.id.used_cpu_gfx);
			usedCPU.setTextSize(usage_font_size-4);
			usedCPU.setBackgroundDrawable(ccc71_utils.getGradientUse(color));
			freeCPU = (TextView) findViewById(R.id.free_cpu_gfx);
			freeCPU.setTextSize(usage_font_size-4);
			freeCPU.setBackgroundDrawable(ccc71_utils.getGradientFree(color));

			//multiple cpus
			ViewGroup vg = (ViewGroup) findViewById(R.id.cpu_freqs);
			// One row per possible core, not per online core; updateDisplay fills in the rows of
			// cores that are not online.
			int N = getCPUControl().max_cpu_count;
			cpuFreqViews = new TextView[N*2]; //contains both used and free views

			for (int i = 0; i < N; i++) {
				LinearLayout ll = new LinearLayout(this);
				ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
				ll.setPadding(2, 2, 2, 2);

				// The per-core label is added only when there is more than one core.
				if (N > 1) {
					TextView name = new TextView(this);
					name.setTextSize(usage_font_size - 4);
					name.setText(getString(R.string.text_cpu) + i + " ");
					ll.addView(name, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				}

				TextView used = new TextView(this);
				used.setTextSize(usage_font_size - 4);
				used.setTextColor(Color.BLACK);
				used.setBackgroundDrawable(ccc71_utils.getGradientUse(color));
				used.setGravity(Gravity.CENTER);
				ll.addView(used, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));

				TextView free = new TextView(this);
				free.setTextSize(usage_font_size - 4);
				free.setBackgroundDrawable(ccc71_utils.getGradientFree(color));
				free.setGravity(Gravity.CENTER);
				free.setTextColor(Color.WHITE);
				ll.addView(free, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));

				cpuFreqViews[i*2] = used;
				cpuFreqViews[i*2+1] = free;

				vg.addView(ll);
			}

			//boot time
			TextView governorTitle = (TextView) findViewById(R.id.text_cpu_governor);
			governorTitle.setTextSize(font_size-2);
			TextView minFreqTitle = (TextView) findViewById(R.id.text_cpu_min_freq);
			minFreqTitle.setTextSize(font_size-2);
			TextView maxFreqTitle = (TextView) findViewById(R.id.text_cpu_max_freq);
			maxFreqTitle.setTextSize(font_size-2);
			TextView timingTitle = (TextView) findViewById(R.id.text_cpu_timing);
			timingTitle.setTextSize(font_size-2);

			//governors
			updateGovernors(null);

			//frequencies
			updateFrequencies();								

			Button bootSettingsButton = (Button) findViewById(R.id.button_boot_settings);
			if (bootSettingsButton != null) {
				bootSettingsButton.setOnClickListener(OnBootSettingsClicked);
				// The boot settings button is hidden only when neither governors nor frequencies
				// are available.
				if ((governors == null || governors.length == 0) &&
						(frequencies == null || frequencies.length == 0)) {
					bootSettingsButton.setVisibility(View.GONE);
				}
				else 
					bootSettingsButton.setVisibility(View.VISIBLE);
			}

			//the graphics views
			cpuGraph = (ccc71_multi_graph_view) findViewById(R.id.cpu_load_gfx);
			cpuGraph.invalidate();
			cpuData.name = getString(R.string.text_cpu);

			// The temperature series gets its name and colour once here; its samples come from
			// updateDisplay.
			tempData.name = "Temperature";
			tempData.pid = -64;
			tempData.color = 0xff8080ff;

			if (pmw_cpu_control.isFrequencyAvailable()) {
				freqGraph = (ccc71_multi_graph_view) findViewById(R.id.cpu_freq_gfx);
			} else {
				//no frequency graph
				findViewById(R.id.cpu_freq_gfx).setVisibility(View.GONE);
			}

			if (pmw_cpu_control.isTemperatureAvailable()) {
				tempGraph = (ccc71_multi_graph_view) findViewById(R.id.cpu_temp_gfx);
			} else {
				//no temperature graph
				findViewById(R.id.cpu_temp_gfx).setVisibility(View.GONE);
			}

			// Built only once, because freqData survives re-layouts. Core i gets pid -16-i (core 0
			// gets -16, core 1 gets -17). The colour offset depends on the core count, not on i;
			// with 2 cores, 0xff0000ff + 2*4096 gives 0xff0020ff for every series.
			if (freqData.size() == 0) {
				String freq = getString(R.string.text_cpu_freq);
				for (int i = 0; i < pmw_cpu_control.max_cpu_count; i++) {
					pmw_recorder_process prp = new pmw_recorder_process();
					prp.name = freq + " " + i;
					prp.pid = -16-i;

					prp.color = 0xff0000ff;    //blue
					prp.color += (pmw_cpu_control.max_cpu_count*4096);
					freqData.put(i,prp);
				}
			}

			// The histogram section is shown only when time-in-state data is available.
			View histView = findViewById(R.id.cpu_timing);
			histoView = (ccc71_histogram_view) findViewById(R.id.pmw_histo);
			if (pmw_cpu_control.isTimeInStateAvailable()) {
				histView.setVisibility(View.VISIBLE);	
			}
			else {
				//hide histogram
				histView.setVisibility(View.GONE);
			}
		}					
		else if (refresher == null) return;

		//this is either the initial display (now == true), or a refresh
		final Runnable task = refresher = new Runnable() {
			public void run() {
				updateDisplay();

				if (!governorsVisible && pmw_command_runner.root_available && governors.length == 0) {
					//check if governors got loaded
					governors = getCPUControl().getGovernors();
					if (governors.length != 0) {
						updateGovernors(null);
						findViewById(R.id.button_boot_settings).setVisibility(View.VISIBLE);
					}
				}
				if (!frequenciesVisible  && pmw_command_runner.root_available && frequencies.length == 0) {
					//check if frequencies got loaded
					frequencies = getCPUControl().getFrequencies();
					if (frequencies.length != 0) {
						updateFrequencies();
						findViewById(R.id.button_boot_settings).setVisibility(View.VISIBLE);
					}
				} else
					updateFrequencies();

				auto_refresh(false);
			}
		};

		// The first run is immediate; every later run is 1000 ms after the previous one finished.
		handler.postDelayed(task, now?0:1000);
	}

	/**
	 * Converts an absolute frequency into a bar offset from frequencies[0] and updates the
	 * matching label; it must run on the UI thread.
	 */
	private void updateSeekBar(int bar_id, int text_id, int new_frequency) {
		SeekBar sb = (SeekBar) findViewById(bar_id);
		sb.setProgress(new_frequency - frequencies[0]);
		TextView tv = (TextView) findViewById(text_id);
		tv.setText(ccc71_utils.getMhz(new_frequency));
	}

	/**
	 * Any message shows the restart prompt; exceptions thrown while showing the dialog are
	 * discarded.
	 */
	private Handler restartOCDeamon = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				doAskRestartOCDeamon();
			}
			catch(Exception e) {}
		}
	};

	/**
	 * Debounce: any pending message is removed first, so several changes within 5 s produce a
	 * single prompt 5 s after the last one. A new Message has what 0, which matches
	 * removeMessages(0). handleMessage does not read obj.
	 */
	private void autoRestartOCDeamon() {
		restartOCDeamon.removeMessages(0);
		Message msg = new Message();
		msg.obj = getApplicationContext();
		restartOCDeamon.sendMessageDelayed(msg, 5000);
	}

	/**
	 * On yes, a worker thread looks up the daemon process by path, builds a script that kills its
	 * pid if found and then relaunches it in the background, and runs the script through
	 * pmw_command_runner.
	 */
	void doAskRestartOCDeamon() {
		new AlertDialog.Builder(this)
		.setMessage(R.string.text_restart_oc_deamon)
		.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Thread t = new Thread() {
					public void run() {
						super.run();										
						pmw_process_list ppl = new pmw_process_list(pmw_cpu.this);
						ppl.updateAllProcessInfo(false, false);
						pmw_process_details ppd = ppl.findProcess("/system/xbin/virtuous_oc");
						StringBuilder sb = new StringBuilder();
						if (ppd != null) {
							sb.append("kill "+ppd.pid+"\n");
						}
						sb.append("/system/xbin/virtuous_oc &\n");
						new pmw_command_runner(sb.toString(), null, true);
					}						
				};
				t.start();	
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Posts to the resumed instance's UI thread. current_view is checked again inside the runnable
	 * because the activity may be paused between the post and the run. A non-null governor is
	 * shown instead of the one read from the device.
	 */
	static void updateCPUData(final String governor) {
		synchronized(synch) {
			if (current_view != null) {
				current_view.handler.post(new Runnable() {
					public void run() {
						if (current_view != null) {
							current_view.updateGovernors(governor);
							current_view.updateFrequencies();								

							Button bootSettingsButton = (Button) current_view.findViewById(R.id.button_boot_settings);
							if (bootSettingsButton != null) {
								bootSettingsButton.setOnClickListener(current_view.OnBootSettingsClicked);
								if ((current_view.governors == null || current_view.governors.length == 0) &&
										(current_view.frequencies == null || current_view.frequencies.length == 0)) {
									bootSettingsButton.setVisibility(View.GONE);
								}
								else 
									bootSettingsButton.setVisibility(View.VISIBLE);
							}

						}
					}
				});
			}
		}
	}

	//------------------------------------------------------------------
	// Load Governors
	//------------------------------------------------------------------

	private void updateGovernors(String override_gov) {
		//governors
		final Spinner spinner = (Spinner) findViewById(R.id.cpu_governor);
		// The list is reloaded on every call; an empty list hides the governor row.
		governors = getCPUControl().getGovernors();
		if (governors.length != 0) {
			findViewById(R.id.row_governor).setVisibility(View.VISIBLE);
			governorsVisible = true;
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, governors);
			array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(array_adapter);
			spinner.setPrompt(getResources().getString(R.string.text_select_governor));
			String selectedGovernor;
			if (override_gov != null)
				selectedGovernor = override_gov;
			else 
				selectedGovernor = getCPUControl().getGovernor();
			// The selected governor, whether overridden or read from the device, becomes the boot
			// value.
			boot_control_data.governor = selectedGovernor;
			// The listener is removed around setSelection so the programmatic selection is not
			// handled as a user choice.
			spinner.setOnItemSelectedListener(null);
			spinner.setSelection(array_adapter.getPosition(selectedGovernor));
			spinner.setOnItemSelectedListener(OnGovernorSelected);
			// Without root the spinner is disabled, so it shows the governor but cannot change it.
			if (!pmw_command_runner.root_available)
				spinner.setEnabled(false);
		} 
		else {
			governorsVisible = false;
			findViewById(R.id.row_governor).setVisibility(View.GONE);
		}
	}

	/**
	 * Skipped while a seek bar drag is in progress; otherwise it rereads the frequency list and
	 * current limits, then resets both bars and their labels.
	 */
	private void updateFrequencies() {
		if (prevent_frequency_updates)
			return;

		//frequencies
		frequencies = getCPUControl().getFrequencies();

		if (frequencies.length != 0) {
			frequenciesVisible = true;
			
			findViewById(R.id.row_max_freq).setVisibility(View.VISIBLE);
			findViewById(R.id.row_min_freq).setVisibility(View.VISIBLE);

			//get current values
			int min_freq = getCPUControl().getMinFrequency();
			int max_freq = getCPUControl().getMaxFrequency();
			boot_control_data.min_frequency = min_freq;
			boot_control_data.max_frequency = max_freq;							

			//min frequency
			SeekBar sb2 = (SeekBar) findViewById(R.id.cpu_min_freq);
			// The first entry is taken as the lowest frequency and the last as the highest.
			// Example: 245000..998400 gives a max of 753400, and a minimum of 500000 gives
			// progress 255000.
			sb2.setMax(frequencies[frequencies.length-1] - frequencies[0]);
			sb2.setProgress(min_freq - frequencies[0]);
			TextView tv2 = (TextView) findViewById(R.id.text_cpu_min_freq);
			tv2.setText(ccc71_utils.getMhz(min_freq));
			sb2.setOnSeekBarChangeListener(OnMinFreqChanged);
			if (!pmw_command_runner.root_available)
				sb2.setEnabled(false);

			//max frequency
			sb2 = (SeekBar) findViewById(R.id.cpu_max_freq);
			sb2.setMax(frequencies[frequencies.length-1] - frequencies[0]);
			sb2.setProgress(max_freq - frequencies[0]);
			tv2 = (TextView) findViewById(R.id.text_cpu_max_freq);
			tv2.setText(ccc71_utils.getMhz(max_freq));
			sb2.setOnSeekBarChangeListener(OnMaxFreqChanged);
			if (!pmw_command_runner.root_available)
				sb2.setEnabled(false);							

			// Each plus/minus icon is null-checked because the layout may not contain it; without
			// root the icons are hidden.
			ImageView iv = (ImageView) findViewById(R.id.cpu_max_freq_minus);
			if (iv != null) {
				iv.setOnClickListener(OnMaxFreqMinusClicked);
				if (!pmw_command_runner.root_available)
					iv.setVisibility(View.GONE);
			}
			iv = (ImageView) findViewById(R.id.cpu_max_freq_plus);
			if (iv != null) {
				iv.setOnClickListener(OnMaxFreqPlusClicked);
				if (!pmw_command_runner.root_available)
					iv.setVisibility(View.GONE);
			}
			iv = (ImageView) findViewById(R.id.cpu_min_freq_minus);
			if (iv != null) {
				iv.setOnClickListener(OnMinFreqMinusClicked);
				if (!pmw_command_runner.root_available)
					iv.setVisibility(View.GONE);
			}
			iv = (ImageView) findViewById(R.id.cpu_min_freq_plus);
			if (iv != null) {
				iv.setOnClickListener(OnMinFreqPlusClicked);
				if (!pmw_command_runner.root_available)
					iv.setVisibility(View.GONE);
			}							
		} 
		else {
			frequenciesVisible = false;
			findViewById(R.id.row_max_freq).setVisibility(View.GONE);
			findViewById(R.id.row_min_freq).setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws each graph from its current series with the same start date; the frequency and
	 * temperature graphs are drawn only if their views were found.
	 */
	void updateGraphics() {
		Date start_date = new Date();
		cpuGraph.setData(cpuData, true, 1, 300, "CPU Load", start_date);

		if (freqGraph != null) {
			freqGraph.setData(freqData, false, 1, 300, "CPU Frequencies", start_date);					
		}

		if (tempGraph != null) {
			tempGraph.setData(tempData, false, 1, 300, "CPU Temperatures", start_date);					
		}
	}

	void updateDisplay() {

		// usage
		int load = getCPUControl().getLoad();
		cpuData.cpu_consumed.add(load*100);
		if (cpuData.cpu_consumed.size() > MAX_RECORDS)
			cpuData.cpu_consumed.remove(0);			

		final LinearLayout.LayoutParams params1 = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT, load);				
		usedCPU.setLayoutParams(params1);
		// The percentage text goes in the used segment only above 10, otherwise in the free
		// segment; "." fills the other segment.
		if (load > 10) 
			usedCPU.setText(load+"%");
		else
			usedCPU.setText(".");

		final LinearLayout.LayoutParams params2 = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT, 100 - load);                    
		freeCPU.setLayoutParams(params2);
		if (load > 10) 
			freeCPU.setText(".");
		else 
			freeCPU.setText(load+"%");


		// N is the number of online cores and K the number of possible cores; rows N..K-1 are
		// drawn as offline below.
		int N = getCPUControl().getCPUCount();
		int K = getCPUControl().max_cpu_count;
		//multicore processors here
		for (int i = 0; i < N; i++) {

			int freq = getCPUControl().getFrequency(i);
			if (freqGraph != null) {
				pmw_recorder_process prp = freqData.get(i);
				// Frequencies are stored divided by 10 in the per-core series.
				prp.cpu_consumed.add(freq/10);
				if (prp.cpu_consumed.size() > MAX_RECORDS)
					prp.cpu_consumed.remove(0);			
			}								

			// Same split per core; the MHz text goes on the wider side, with 50 as the threshold.
			int freq_percent = getCPUControl().getFrequencyPercent(i);

			TextView gfxv = cpuFreqViews[i*2];
			((ViewGroup) gfxv.getParent()).setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, freq_percent);				
			gfxv.setLayoutParams(params);
			if (freq_percent > 50)
				gfxv.setText(ccc71_utils.getMhz(freq));
			else
				gfxv.setText(".");

			gfxv = cpuFreqViews[i*2+1];

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 100 - freq_percent);				
			gfxv.setLayoutParams(params);
			if (freq_percent <= 50)
				gfxv.setText(ccc71_utils.getMhz(freq));
			else
				gfxv.setText(".");
		}

		if (tempGraph != null) {
			int originalTemp = getCPUControl().getTemperature();
			tempView.setText(pmw_settings.getTemperatureString(tempUnit, originalTemp));

			// The cast applies to the converted temperature before the multiplication, so the
			// fraction is dropped first: 41.7 becomes 41, then 410.
			tempData.cpu_consumed.add((int) pmw_settings.getActualTemperature(tempUnit, originalTemp) * 10);
			if (tempData.cpu_consumed.size() > MAX_RECORDS)
				tempData.cpu_consumed.remove(0);			
		}

		//and we need to handle non-present cpu's 
		for (int i = N; i < K; i++) {
			TextView gfxv = cpuFreqViews[i*2];
			gfxv.setText(".");			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 0);				
			gfxv.setLayoutParams(params);

			gfxv = cpuFreqViews[i*2+1];
			gfxv.setText(offlineText);
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 100);				
			gfxv.setLayoutParams(params);
		}

		//update graphs
		updateGraphics();

		//uptimes
		upTime.setText(ccc71_utils.getDuration(system_details.getUpTime() / 1000));

		// Collects time-in-state lists for the online cores and skips null results, so list
		// positions can shift relative to core numbers. The click listener is set again on every
		// tick and opens pmw_tweaks with tweak id 3.
		if (pmw_cpu_control.isTimeInStateAvailable()) {
			ArrayList<ArrayList<int[]>> cpu_state_times = new ArrayList<ArrayList<int[]>>();
			N = getCPUControl().getCPUCount();
			for (int i = 0; i < N; i++) {
				// Reads the field directly; the getCPUControl calls above have already created it.
				ArrayList<int[]> cti = cpu_control.getTimeInState(i);
				if (cti != null) {
					cpu_state_times.add(cti);
				}
			}
			histoView.setTimes(cpu_state_times, reset_cpu_state_times);
			histoView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
					intent.putExtra("ccc71.pmw.tweak_id", 3);
					startActivity(intent);
				}					
			});
		}
	}
}
