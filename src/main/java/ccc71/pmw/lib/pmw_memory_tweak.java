/*
 * Lets the user view and set the six per-OOM-level auto-kill memory limits. onCreate reads the
 * current limit string from pmw_memory_control and converts each value to a seek bar position in
 * MB. Dragging a bar, or picking a preset from the context menu, moves the bars, and a dragged bar
 * is clamped between its neighbours. onPause converts the positions back and writes them to the
 * live setting, to the at-boot setting when that is enabled, and to the stored boot settings.
 * Tapping a level's label, value or icon toggles a table listing the processes currently at that
 * level.
 */
package ccc71.pmw.lib;

import android.content.Intent;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.utils.ccc71_utils;

import java.util.Iterator;

/**
 * Screen with one seek bar per OOM level (six) for the auto-kill limits. Bars are filled from the
 * current setting on create, and all six are written back on pause once the bars hold values.
 */
public class pmw_memory_tweak extends pmw_activity {
	/**
	 * Number of rows in view_ids and the exact count of values the limit string must have to be
	 * applied.
	 */
	private static int VIEW_ID_COUNT = 6; //6 OOM levels
	private boolean limits_loaded = false;
	/**
	 * One row per OOM level, lowest first; the columns are label text, seek bar, value text,
	 * process table and icon. The click handlers find a level by matching a view id against these
	 * rows, and the rest of the code indexes the columns 0 to 4 directly.
	 */
	private static int view_ids[][] = { 
		{R.id.text_memory_0,R.id.memory_0, R.id.edit_memory_0, R.id.process_table_0,R.id.view_memory_0},
		{R.id.text_memory_1,R.id.memory_1, R.id.edit_memory_1, R.id.process_table_1,R.id.view_memory_1},
		{R.id.text_memory_2,R.id.memory_2, R.id.edit_memory_2, R.id.process_table_2,R.id.view_memory_2},
		{R.id.text_memory_3,R.id.memory_3, R.id.edit_memory_3, R.id.process_table_3,R.id.view_memory_3},
		{R.id.text_memory_4,R.id.memory_4, R.id.edit_memory_4, R.id.process_table_4,R.id.view_memory_4}, 
		{R.id.text_memory_5,R.id.memory_5, R.id.edit_memory_5, R.id.process_table_5,R.id.view_memory_5}};
	
	//preset limits in MB, one per OOM level
	private static int very_aggressive_settings[] = {16, 32, 64, 128, 192, 256};
	/**
	 * Each preset rises from level 0 to level 5, matching the ordering the seek bar listener
	 * enforces on drags.
	 */
	private static int aggressive_settings[] = {8, 16, 32, 64, 96, 128};
	private static int medium_settings[] = {4, 8, 16, 32, 48, 64};
	private static int light_settings[] = {4, 8, 10, 16, 24, 32};
	private static int very_light_settings[] = {2, 4, 5, 8, 12, 16};
	
	@Override
	protected int getShortcutName() {
		return R.string.activity_memory_tweak;
	}
	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_mem_tweak;
	}
	@Override
	protected Intent getShortCutIntent() {
		// The shortcut opens pmw_tweaks with tweak id 7 rather than opening this class directly.
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClassName(
				getPackageName(), 
				getPackageName()+".pmw_tweaks");
		shortcutIntent.putExtra("ccc71.pmw.tweak_id", 7);
		return shortcutIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//skip initialization when the activity is already finishing
		if (isFinishing())
			return;
		
		setContentView(R.layout.pmw_memory_tweak);

		float font_size = pmw_settings.getFontSize(this);
			
		pmw_memory_control pmc = new pmw_memory_control(this);
		String rawMemoryValue = pmc.getAutoKillSettings();

		if (rawMemoryValue != null) {
			String values[] = rawMemoryValue.split(",");
			int N = values.length;
			// Only a list of exactly six entries is applied. Listeners are attached only inside
			// this branch; otherwise the bars get theirs below.
			if (N == VIEW_ID_COUNT) { //6 OOM levels
				// Marks the bars as holding real values, so that onPause writes them back.
				limits_loaded = true;
				for (int i = 0; i < N; i++) {
					// Integer.parseInt throws NumberFormatException on a non-numeric entry, and
					// nothing here catches it, so that exception ends onCreate.
					int limit = Integer.parseInt(values[i]);
					SeekBar sb = (SeekBar) findViewById(view_ids[i][1]);
					// Stored values count 4 KB units. For example, 4096 gives progress 4096*4/1024
					// = 16 (MB), and the label shows getMb(16384), which is the KB scale the
					// listener also uses with progress*1024.
					sb.setProgress(limit * 4 / 1024);
					sb.setOnSeekBarChangeListener(onSeekBarChangeListener);
					TextView tv = (TextView) findViewById(view_ids[i][2]);
					tv.setTextSize(font_size - 2);
					tv.setText(ccc71_utils.getMb(limit * 4));
					tv.setOnClickListener(OnShowAppsClicked);
					TextView tv2 = (TextView) findViewById(view_ids[i][0]);
					tv2.setTextSize(font_size - 2);
					tv2.setOnClickListener(OnShowAppsClicked);
					ImageView iv = (ImageView) findViewById(view_ids[i][4]);
					iv.setOnClickListener(OnShowAppsClicked);
				}
			}
		}
		// Unfilled bars still take a drag, which onPause then saves.
		if (!limits_loaded) {
			for (int i = 0; i < VIEW_ID_COUNT; i++)
				((SeekBar) findViewById(view_ids[i][1])).setOnSeekBarChangeListener(onSeekBarChangeListener);
		}
		Button b = (Button) findViewById(R.id.button_presets);
		// A plain tap on the presets button opens the preset menu; onCreateContextMenu inflates it
		// and onContextItemSelected applies the choice.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//for single taps we need to open the context menu
				registerForContextMenu(v);
				openContextMenu(v);
			}
		});
		Button b2 = (Button) findViewById(R.id.button_boot_settings);
		b2.setOnClickListener(OnBootSettingsClicked);
	}

	/**
	 * Toggles the process table of the level whose label, value text or icon was tapped. Showing
	 * the table starts a low-priority thread that loads the process list with OOM data. The rows
	 * are then built through a Handler created here on the UI thread, because views may only be
	 * changed there. Hiding only sets the table to GONE; its rows are cleared and rebuilt the next
	 * time it is shown.
	 */
	private OnClickListener OnShowAppsClicked = new OnClickListener() {
		public void onClick(View v) {
           	// The posted Runnable captures pmc to map each process's oom_adj to a level index.
           	pmw_memory_control pmc = new pmw_memory_control(pmw_memory_tweak.this);
			int N = view_ids.length;
            for (int i = 0; i < N; i++) {
            	if (view_ids[i][0] == v.getId() ||
           			view_ids[i][2] == v.getId() ||
           			view_ids[i][4] == v.getId()) {
            		final int id = i;
            		final TableLayout table = (TableLayout) findViewById(view_ids[id][3]);
            		if (table.getVisibility() == View.GONE) {
            			table.setVisibility(View.VISIBLE);
            			if (table != null) {
            				final Handler h = new Handler();
            				Thread t = new Thread() {
            					public void run() {
	            					super.run();
	            					int user_color = pmw_settings.getUserColor(pmw_memory_tweak.this);
	            					final int system_color = pmw_settings.getSystemColor(pmw_memory_tweak.this);
	            					final int back_color = pmw_settings.getBackColor(pmw_memory_tweak.this);            					
	            					final float font_size = pmw_settings.getFontSize(pmw_memory_tweak.this);
	            					final int kernel_color = pmw_settings.getKernelColor(pmw_memory_tweak.this);
	            					
	            					final pmw_process_list ppl = new pmw_process_list(pmw_memory_tweak.this);
		    						ppl.updateProcessInfo(true, true, false);
		    						ppl.updateAllProcessInfoOOM();
		    						ppl.setSortOrder(64);
		    						
	            					h.post(new Runnable() { public void run() {
	            						table.removeAllViews();
		    							int pos = 0;
		    							Iterator<pmw_process_details> i = ppl.iterator();
		    							while (i.hasNext()) {
		    								pmw_process_details ppd = i.next();
		    								if (ppd != null && 
		    										pmc.getOOMLevelId(pmw_memory_tweak.this, ppd.oom_adj) == id) {
		    									boolean is_excluded = pmw_process_list.isExcluded(ppd.name);
		    									boolean is_system = pmw_process_list.isSystem(ppd);
		    									boolean is_kernel = ppd.kernel;
	    										// System processes that are neither kernel nor known
	    										// are added to ppl's exclusion list while the table
	    										// is built. is_excluded was read before this call,
	    										// so such a row keeps its full colour on this pass.
	    										if (is_system && !is_kernel && !ppl.isKnown(ppd.name))
	    											ppl.addExcluded(ppd);
		    									final TableRow new_row = new TableRow(pmw_memory_tweak.this);									
												ImageView iv = new ImageView(pmw_memory_tweak.this);
												if (ppd.drawable != null)
													iv.setImageDrawable(ppd.drawable);
												else if (ppd.kernel)
													iv.setImageResource(R.drawable.kernel_active);
												else iv.setImageResource(R.drawable.icon32);
												iv.setScaleType(ScaleType.FIT_CENTER);
												// The icon column is a fixed 32 px wide and fills
												// the row height.
												new_row.addView(iv, new TableRow.LayoutParams(32, LayoutParams.FILL_PARENT));
							
												TextView new_txt = new TextView(pmw_memory_tweak.this);
												if (ppd.friendly_name != null)
													new_txt.setText(ppd.friendly_name);
												else
													new_txt.setText(ppd.name);
												new_txt.setPadding(5, 2, 2, 5);
												new_txt.setTextSize(font_size);
												
		        								// Subtracting 0x60000000 lowers the alpha byte, so
		        								// an opaque 0xFFRRGGBB becomes 0x9FRRGGBB, which
		        								// dims kernel and excluded entries.
		        								if (is_system) {
		        									if (is_kernel)
		    											new_txt.setTextColor(kernel_color-0x60000000);
		        									else if (is_excluded)
		    											new_txt.setTextColor(system_color-0x60000000);
		        									else new_txt.setTextColor(system_color); 
		        								} else {
		        									if (is_excluded)
		    											new_txt.setTextColor(user_color-0x60000000);
		        									else new_txt.setTextColor(user_color);
		        								}
		        								new_row.addView(new_txt);
		        								
		        								TextView new_txt2 = new TextView(pmw_memory_tweak.this);
		        								new_txt2.setPadding(2, 2, 2, 2);
		        								new_txt2.setTextSize(font_size);
		        								new_txt2.setGravity(Gravity.RIGHT);
		        								new_txt2.setText(ccc71_utils.getAdvancedMb(ppd.memory_total));
		        								
		        								new_row.addView(new_txt2);
		        								
		        								// Only even positions (0, 2, 4, and so on) get
		        								// back_color, which stripes the rows.
		        								if (pos++ % 2 == 0) {
		        									new_row.setBackgroundColor(back_color);
		        								}
		        								
		        								// The row id carries the pid, so rowOnClickListener
		        								// can read it back from getId().
		        								new_row.setId(ppd.int_pid);
		        								new_row.setOnClickListener(rowOnClickListener);
		        								table.addView(new_row);
		    								}
		    							}
		    							// Shows a placeholder row when no process matched this
		    							// level.
		    							if (pos == 0) {
		    								TextView new_txt = new TextView(pmw_memory_tweak.this);
											new_txt.setPadding(5, 2, 2, 5);
											new_txt.setTextSize(font_size);
		    								new_txt.setText(getString(R.string.text_no_applications));
		    								table.addView(new_txt);
		    							}
	            					}
	            				});
            		
	            				}
            				};
            				t.setPriority(Thread.MIN_PRIORITY);
            				t.start();
            			}
            		} else table.setVisibility(View.GONE);
            	}
            }
		}
	};
	
	/**
	 * Opens pmw_process for the tapped row and passes the pid (the row's view id) as a string
	 * extra. A launch failure is logged rather than thrown.
	 */
	OnClickListener rowOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {									
			Log.w("process_monitor_widget", "Launching process details on pid " + v.getId());
			try {
			    Intent i = new Intent();
			    i.setClassName(getPackageName(), getPackageName()+".pmw_process");
			    i.putExtra("ccc71.pmw.pid", String.valueOf(v.getId()));
			    startActivity(i);
			} catch (Exception e) {
			    Log.e("process_monitor_widget", "Error launching process details:" + e.getMessage());
			}
		}
	};
	
	private OnClickListener OnBootSettingsClicked = new OnClickListener() {
		public void onClick(View v) {
			Intent settings = new Intent(pmw_memory_tweak.this, pmw_settings.class);
			settings.putExtra("ccc71.pmw.boot_settings", true);
			startActivity(settings);
		}
	};
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Nothing is written until limits have come from the current setting, a preset or a drag,
	    // so an unreadable setting is never replaced by the bars' default positions.
	    if (!limits_loaded)
	    	return;

	    String valueString = "";
		
	    for (int i = 0; i < VIEW_ID_COUNT; i++) {
		    SeekBar sb = (SeekBar) findViewById(view_ids[i][1]);
		    // The MB position times 256 gives 4 KB units; for example, progress 16 writes 4096,
		    // which reverses the conversion in onCreate.
		    valueString += sb.getProgress()*256+",";
	    }
	    // Drops the trailing comma left by the loop.
	    valueString = valueString.substring(0, valueString.length()-1);
	    
	    Log.w("process_monitor_widget", "New memory limits:" + valueString);
    	pmw_memory_control pmc = new pmw_memory_control(this);
	    pmc.setAutoKill(valueString);
	    // The at-boot value is updated only when that option is already on, while the boot
	    // settings record is updated in either case.
	    if (pmc.isSetAtBoot()) {
		    pmc.setAtBoot(valueString);
	    }
	    
    	pmw_boot_control_data pbcd = pmw_settings.getBootSettings(this);
    	pbcd.memory_autokill_limits = valueString;
    	pmw_settings.setBootSettings(this, pbcd);
	}

	protected SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user are handled. The setProgress calls below and in updateValues
			// report fromUser as false, so they do not re-enter this logic.
			if (fromUser) {
				// A drag also enables saving in onPause, even when onCreate loaded nothing.
				limits_loaded = true;
				int N = view_ids.length;
				for (int i = 0; i < N; i++) {
					if (view_ids[i][1] == seekBar.getId()) {
						//keep this level at or above the previous one
						if (i > 0) {
							SeekBar sb = (SeekBar) findViewById(view_ids[i-1][1]);
							if (sb != null) {
								int min_progress = sb.getProgress();
								// For example, if level 1 sits at 32 and level 2 is dragged to 20,
								// level 2 snaps back to 32.
								if (min_progress > seekBar.getProgress())
									seekBar.setProgress(min_progress);
							}
						}
						//keep this level at or below the next one
						if (i < pmw_memory_tweak.view_ids.length-1) {
							SeekBar sb = (SeekBar) findViewById(pmw_memory_tweak.view_ids[i+1][1]);
							if (sb != null) {
								int max_progress = sb.getProgress();
								if (max_progress < seekBar.getProgress())
									seekBar.setProgress(max_progress);
							}
						}
						
						TextView tv = (TextView) findViewById(pmw_memory_tweak.view_ids[i][2]);
						int set = seekBar.getProgress();
						if (tv != null) {
							// Progress is in MB, so multiplying by 1024 gives the KB value that
							// getMb takes, the same scale as limit*4 in onCreate.
							tv.setText(ccc71_utils.getMb(set * 1024));
						}
						return;
					}
				}
			}
		}
	};
	
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Applies the preset whose menu item was chosen; any other item goes to the superclass.
        boolean res = true;

        if (item.getItemId() == R.id.menu_preset_very_light) {
            updateValues(very_light_settings);
   		} else  		
   		if (item.getItemId() == R.id.menu_preset_light) {
   			updateValues(light_settings);
   		} else  		
   		if (item.getItemId() == R.id.menu_preset_medium) {
    		updateValues(medium_settings);
    	} else  		
   		if (item.getItemId() == R.id.menu_preset_aggressive) {
   			updateValues(aggressive_settings);
   		} else  	
   		if (item.getItemId() == R.id.menu_preset_very_aggressive) {
   			updateValues(very_aggressive_settings);
   		} else  		
   			res = super.onContextItemSelected(item);
   		
   		return res;
   	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
   		// Only the presets button gets the preset items; other views still get whatever the
   		// superclass adds.
   		if (v.getId() == R.id.button_presets) {
            MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.pmw_menu_memory_presets, menu);
   		}
    }
        
    /**
     * Sets all six bars directly from preset MB values and updates their labels, so values needs
     * at least six entries. These setProgress calls bypass the neighbour clamping, which the
     * ascending presets do not need, and enable saving in onPause.
     */
    private void updateValues(int values[]) {
    	limits_loaded = true;
    	for (int i = 0; i < VIEW_ID_COUNT; i++) {
    		SeekBar sb = (SeekBar) findViewById(view_ids[i][1]);
    		if (sb != null)
    			sb.setProgress(values[i]);
    		TextView tv = (TextView) findViewById(view_ids[i][2]);
    		if (tv != null)
    			tv.setText(ccc71_utils.getMb(values[i]*1024));
    	}
    }
}
