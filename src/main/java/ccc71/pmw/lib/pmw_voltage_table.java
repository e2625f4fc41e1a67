/*
 * Shows the CPU voltage table and lets the user edit it. onResume reads the table through
 * pmw_cpu_control and builds one row per frequency: a seek bar, minus and plus icons when root is
 * available, and a button that shows the value. Each seek bar, icon and value button uses its row
 * index as its view id, so the shared listeners can find their row from the view. Edits go into
 * newVoltages, and updateVoltages applies them on a background task and then refreshes the rows
 * from the table it gets back. onPause saves newVoltages into the boot settings.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.ccc71_utils;

public class pmw_voltage_table extends pmw_activity {
	
	@Override
	protected int getShortcutName() {
		return R.string.activity_voltage_table;
	}
	
	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_voltage;
	}
	
	@Override
	protected Intent getShortCutIntent() {
    	Intent intent = new Intent();
    	// The shortcut does not open this activity directly; it opens pmw_tweaks in the same
    	// package and selects tweak 4 through the extra.
    	intent.setClassName(getPackageName(), getPackageName()+".pmw_tweaks"); 
    	intent.putExtra("ccc71.pmw.tweak_id", 4);
    	return intent;
	}	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
   		// The layout is built in onResume instead, so the table is read again and rebuilt on every
   		// resume.
   		if (this.isFinishing()) return;
	}
    	
	private pmw_cpu_control pcc;
	/**
	 * Passed as the index to updateVoltages to make onPostExecute refresh every row instead of
	 * one; negative so it can never clash with a row index.
	 */
	private final int ALL_VOLTAGES = -1;
	/**
	 * Like ALL_VOLTAGES, but also makes doInBackground reset the table instead of writing
	 * newVoltages.
	 */
	private final int RESET_VOLTAGES = -2;
	private Button[] buttons;
	private SeekBar[] seekBars;
	private int[] frequencies;
	private int[][] voltages;
	/**
	 * Values waiting to be applied, shaped like voltages. A zero entry means no value is set, so
	 * the handlers fall back to the matching entry of voltages and copy its column 0 as well.
	 */
	private int[][] newVoltages;
	/**
	 * Step size used by the seek bars and the plus and minus handlers. The row loop in onResume
	 * sets it to 25 or 12500, so 125 stays only if the table has no rows.
	 */
	private int minSteps = 125;
	private boolean microV = false;
	/**
	 * Seek bar origin, so progress = voltage - minVoltage. It is set from the column selected when
	 * onResume runs.
	 */
	private int minVoltage = Integer.MAX_VALUE;
	private int maxVoltage = Integer.MIN_VALUE;
	/**
	 * Column of each row that is shown and edited. Column 0 holds the frequency-side value, and
	 * the spinner picks column 1 upward.
	 */
	private int currentVoltageIdx = 1;
	
	@Override
    protected void onResume() {
    	super.onResume();
    	if (!this.isFinishing()) {
    		pcc = new pmw_cpu_control();
    		// A null table means voltage control is unavailable, and the else branch below shows a
    		// message instead of rows.
    		voltages = pcc.getVoltages();
    		frequencies = pcc.getFrequencies();
        	if (voltages != null) {
        		setContentView(R.layout.pmw_voltage_table);
        		    		
    	        if (pmw_cpu_control.ocDeamonEnabled) {
    	        	Toast t = Toast.makeText(this, R.string.text_oc_deamon_active_voltage, Toast.LENGTH_SHORT);
    	        	t.show();
    	        }
    			// Multi-CPU and HAVS tables carry several voltage columns per row. Both use the
    			// same spinner, whose position picks currentVoltageIdx through onIdSelected.
    			if (pmw_cpu_control.isMultiCPUVoltage()) {
    	        	this.findViewById(R.id.implementation).setVisibility(View.VISIBLE);
    	        	TextView tv = (TextView)this.findViewById(R.id.implementation_type);
    	        	tv.setText(R.string.text_voltage_multi);
    	        	Spinner s = (Spinner)this.findViewById(R.id.implementation_id);
    	        	String [] cpu_cores = new String[pmw_cpu_control.max_cpu_count];
    	        	int N = pmw_cpu_control.max_cpu_count;
    	        	for(int i=0;i<N;i++) {
    	        		cpu_cores[i] = "CPU" + i;
    	        	}
            		ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cpu_cores);
            		array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        			s.setAdapter(array_adapter);
        			s.setPrompt(getResources().getString(R.string.text_voltage_multi));
        			
        			s.setOnItemSelectedListener(onIdSelected);
    			} else if (pmw_cpu_control.isHAVSVoltage()) {
    	        	this.findViewById(R.id.implementation).setVisibility(View.VISIBLE);
    	        	TextView tv = (TextView)this.findViewById(R.id.implementation_type);
    	        	tv.setText(R.string.text_voltage_havs);
    	        	Spinner s = (Spinner)this.findViewById(R.id.implementation_id);
    	        	String [] min_max = new String[] {"Min", "Max"};
            		ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, min_max);
            		array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        			s.setAdapter(array_adapter);
        			s.setPrompt(getResources().getString(R.string.text_voltage_multi));
        			
        			s.setOnItemSelectedListener(onIdSelected);    				
    			} else {
    	        	this.findViewById(R.id.implementation).setVisibility(View.GONE);
    			}
        		TableLayout ll = (TableLayout)this.findViewById(R.id.voltage_table);
        		float font_size = pmw_settings.getFontSize(this);
        		int N = voltages.length;
      			buttons = new Button[N];
      			// Pending values start from what pcc reports as current, not from the table read
      			// above.
      			newVoltages = pcc.getCurrentVoltages();
        		seekBars = new SeekBar[N];
        		minVoltage = Integer.MAX_VALUE;
    			for(int i=0;i<N;i++) {
    				if (minVoltage > voltages[i][currentVoltageIdx]) minVoltage = voltages[i][currentVoltageIdx];
    			}
    			
    			maxVoltage = Integer.MIN_VALUE;
    			for(int i=0;i<N;i++) {
    				if (maxVoltage < voltages[i][currentVoltageIdx]) maxVoltage = voltages[i][currentVoltageIdx];
    			}
    			
    			// Values above 10000 are treated as microvolts. The range is padded by 200000 µV
    			// or 200 mV on each side so the seek bars can move past the table's extremes. For
    			// example, 800 to 1200 mV gives a range of 600 to 1400 and a seek bar max of 800.
    			if (minVoltage > 10000) {
         			microV = true;
         			minVoltage = minVoltage - 200000;
         			maxVoltage = maxVoltage + 200000;
    			} else {
    				microV = false;
         			minVoltage = minVoltage - 200;
         			maxVoltage = maxVoltage + 200;    				
    			}

        		for(int i=0;i<N;i++) {

        			TableRow singleRow = new TableRow(this);
        			// show frequencies
        			LinearLayout firstCol = new LinearLayout(this);
        			firstCol.setOrientation(LinearLayout.VERTICAL);
        			LinearLayout topRow = new LinearLayout(this);
        			topRow.setOrientation(LinearLayout.HORIZONTAL);
        			TextView tv = new TextView(this);
    				// The frequency label comes from the frequency list only when it lines up
    				// one-to-one with the rows; otherwise it comes from column 0 of the row.
    				if (frequencies.length == voltages.length) {
    					tv.setText(ccc71_utils.getMhz(frequencies[i]));
    				} else {
    					tv.setText(ccc71_utils.getMhz(voltages[i][0]));
    				}
    				tv.setGravity(Gravity.CENTER);
    				tv.setTextSize(font_size - 2);
    				topRow.addView(tv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
    				firstCol.addView(topRow, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        			LinearLayout topRow1 = new LinearLayout(this);
        			topRow1.setOrientation(LinearLayout.HORIZONTAL);    				

        			// Without root the fine-step icons are not created at all, and the seek bar
        			// and value button below are disabled, so the rows are read-only.
        			if (pmw_command_runner.root_available) {
        				// first decrease
        				ImageView b = new ImageView(this);
        				b.setId(i);
        				b.setImageResource(R.drawable.minus); 
        				b.setPadding(0, 0, 0, 0);
        				b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        				b.setOnClickListener(onDecreaseSingleClicked);
        				topRow1.addView(b, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        			}
        			SeekBar sb = new SeekBar(this);
        			sb.setId(i);
        			if (microV) {
        				minSteps = 12500;
        			} else {
        				minSteps = 25;
        			}
        			if (!pmw_command_runner.root_available) {
        				sb.setEnabled(false);
        			}
        			sb.setMax(maxVoltage-minVoltage);
        			// The starting position comes from the read table. updateSingleValue at the
        			// end of the row moves it to the pending value.
        			sb.setProgress(getSeek(voltages[i][currentVoltageIdx]));
        			// The step used for key presses matches the step used by the plus and minus
        			// handlers.
        			sb.setKeyProgressIncrement(minSteps);
        			sb.setOnSeekBarChangeListener(onVoltageSeekListener);
        			seekBars[i] = sb;
        			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        			lp.setMargins(10, 0, 10, 0);
        			topRow1.addView(sb, lp);
        			if (pmw_command_runner.root_available) {
        				// then increase
        				ImageView b = new ImageView(this);
        				b.setId(i);
        				b.setImageResource(R.drawable.plus); 
        				b.setPadding(0, 0, 0, 0);
        				b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        				b.setOnClickListener(onIncreaseSingleClicked);
        				topRow1.addView(b, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        			}
    				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
            		lp1.setMargins(10, 0, 10, 10);
    				firstCol.addView(topRow1, lp1);
    				singleRow.addView(firstCol);
        			
        			// on the second column - voltage button
        			LinearLayout lbutton = new LinearLayout(this);
        			
        			Button but = new Button(this);
        		    but.setId(i);
        		    but.setText(ccc71_utils.getMV(voltages[i][currentVoltageIdx]));
        		    but.setTextSize(font_size-2);
    				but.setGravity(Gravity.CENTER);
        		    but.setOnClickListener(onManualClicked);
        		    buttons[i] = but;
        		    
        		    if (!pmw_command_runner.root_available) {
        		    	but.setEnabled(false);
        		    }
    				lbutton.setGravity(Gravity.CENTER);
					lbutton.addView(but, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					singleRow.addView(lbutton);
				
    				ll.addView(singleRow);
        			// Called after the row's seek bar and button are stored in the arrays, because
        			// it writes to both through index i.
        			updateSingleValue(i);
				}
				
				// When a reset voltage is available, a click resets. If it can also be cleared,
				// the button reads as clear, and a long press removes it. Otherwise the same
				// button saves a reset script first, and onSaveClicked then switches it into reset
				// mode.
				if (pmw_cpu_control.isResetVoltageAvailable(this)) {
					Button b = (Button)findViewById(R.id.button_reset_voltage);
					
					if (pmw_cpu_control.canResetResetVoltage()) {
						b.setText(R.string.button_reset_clear_voltage);
						b.setOnLongClickListener(onClearResetClicked);
					}	
					b.setOnClickListener(onResetClicked);
				} else {
					Button b = (Button)findViewById(R.id.button_reset_voltage);
					b.setText(R.string.button_save_voltage);
					b.setOnClickListener(onSaveClicked);
				}
				
 				// Only millivolt tables relabel the bulk buttons as 25 mV steps; microvolt tables
 				// keep the labels from the layout.
 				if (microV) {
					Button b = (Button)findViewById(R.id.button_increase_voltage);
	 				b.setOnClickListener(onIncreaseClicked);
	 				Button b1 = (Button)findViewById(R.id.button_decrease_voltage);
	 				b1.setOnClickListener(onDecreaseClicked);
	 			} else {
	 				Button b = (Button)findViewById(R.id.button_increase_voltage);
	 				b.setOnClickListener(onIncreaseClicked);
	 				b.setText("+" + getString(R.string.button_voltage_25mv));
	 				Button b1 = (Button)findViewById(R.id.button_decrease_voltage);
	 				b1.setOnClickListener(onDecreaseClicked);
	 				b1.setText("-" + getString(R.string.button_voltage_25mv));
	 			}
        	} else {
    			setContentView(R.layout.pmw_voltage_table);
        		float font_size = pmw_settings.getFontSize(this);
    			LinearLayout ll = (LinearLayout)this.findViewById(R.id.voltage_table);
            	TextView tv = new TextView(this);
            	tv.setText(R.string.prefs_record_na);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(14 + font_size);
				tv.setPadding(20, 20, 20, 20);
				ll.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		}
        	
    		// The boot settings button is wired in both branches, so it works even when no table
    		// could be read.
    		Button b = (Button)findViewById(R.id.button_boot_settings);
 			b.setOnClickListener(onBootSettingsClicked);
    	}
    }
	
	private View.OnClickListener onBootSettingsClicked = new View.OnClickListener() {			
		public void onClick(View v) {
			Intent intent = new Intent(pmw_voltage_table.this, pmw_settings.class);
    		intent.putExtra("ccc71.pmw.boot_settings", true);
    		startActivity(intent);
		}
	};
	
	private View.OnClickListener onSaveClicked = new View.OnClickListener() {
		public void onClick(View v) {
			final Handler h = new Handler();
			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					// Writing the script runs off the UI thread. The button is then switched to
					// reset mode through the Handler, which was created on the UI thread when the
					// click arrived.
					pcc.createResetVoltageScript(pmw_voltage_table.this);
					h.post(new Runnable() {
						public void run() {
							Button b = (Button)findViewById(R.id.button_reset_voltage);
							b.setText(R.string.button_reset_clear_voltage);
							b.setOnClickListener(onResetClicked);
						}
					});
				};
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	};
	
	private View.OnLongClickListener onClearResetClicked = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			Thread t = new Thread() {
				@Override
				public void run() {
					pmw_cpu_control.clearResetVoltage(pmw_voltage_table.this);
				};
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			Button b = (Button)findViewById(R.id.button_reset_voltage);
			b.setText(R.string.button_save_voltage);
			b.setOnClickListener(onSaveClicked);
			b.setOnLongClickListener(null);
			// Returning true consumes the long press, so the click listener does not also fire.
			return true;
		}
	};
	
	private View.OnClickListener onResetClicked = new View.OnClickListener() {
		public void onClick(View v) {
			updateVoltages(RESET_VOLTAGES);
		}
	};	
	
	@Override
	protected void onPause() {
		pmw_boot_control_data boot_control_data = pmw_settings.getBootSettings(this);
		// The pending table is stored in the boot settings on every pause, whether or not it was
		// applied.
		boot_control_data.frequency_voltage_table = newVoltages;
		pmw_settings.setBootSettings(this, boot_control_data);
    	if (pmw_settings.getCpuBoot(this) == 2) {
    		final Context ctx = getApplicationContext();
    		// pcc is copied into a local because onDestroy may set the field to null before the
    		// thread runs; the application context is used for the same lifetime reason.
    		final pmw_cpu_control boot_pcc = pcc;
    		Thread t = new Thread() {
    			@Override
    			public void run() {
    				boot_pcc.setAtBoot(ctx);
    				super.run();
    			}
    		};
    		t.setPriority(Thread.MIN_PRIORITY);
    		t.start();
    	}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the large arrays and views lets them be collected after the activity ends.
		frequencies = null;
		voltages = null;
		newVoltages = null;
		buttons = null;
		seekBars = null;
		pcc = null;
		System.gc();
	}	
	
	private View.OnClickListener onManualClicked = new View.OnClickListener() {
		public void onClick(View v) {
			final int id = v.getId();
        	final EditText input_voltage = new EditText(pmw_voltage_table.this);
            input_voltage.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The dialog opens with the pending value, or with the read table's value when none is
            // set yet (zero).
            if (newVoltages[id][currentVoltageIdx] != 0) {
            	input_voltage.setText(String.valueOf(newVoltages[id][currentVoltageIdx]));
            } else {
            	input_voltage.setText(String.valueOf(voltages[id][currentVoltageIdx]));
            }
            input_voltage.setFocusable(true);
            input_voltage.setFocusableInTouchMode(true);
            input_voltage.selectAll();
            // Asks for the soft keyboard to show once the dialog takes focus; onShow below asks
            // again after the dialog is on screen.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            AlertDialog ad = new AlertDialog.Builder(pmw_voltage_table.this)
				.setMessage(R.string.text_select_voltage)
				.setCancelable(true)
				.setView(input_voltage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Column 0 is copied along with the typed value, so the row is complete in
						// the same way as in the other edit handlers.
						newVoltages[id][0] = voltages[id][0];
						newVoltages[id][currentVoltageIdx] = Integer.parseInt(input_voltage.getText().toString());
						updateVoltages(id);
					}	    		
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
           
            ad.setOnShowListener(new DialogInterface.OnShowListener() {
            	public void onShow(DialogInterface dialog) {
            		input_voltage.requestFocus();
            		input_voltage.requestFocusFromTouch();
                	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);            		
            	}
            });
		}
	};
	
	private void updateSingleValue(int i) {
		// Setting progress from code calls onProgressChanged with fromUser false, so this does not
		// write back into newVoltages.
		seekBars[i].setProgress(getSeek(newVoltages[i][currentVoltageIdx]));
		// Multi-column tables list every voltage column of the row on the button and bracket the
		// one being edited. A row with columns 1 and 2 and currentVoltageIdx 2 shows the first
		// value plain and the second in brackets.
		if (pmw_cpu_control.isHAVSVoltage() || pmw_cpu_control.isMultiCPUVoltage()) {
			String txt = "";
			for(int j=1; j < newVoltages[i].length; j++) {
				if (j == currentVoltageIdx) {
					txt +=  "[" + ccc71_utils.getMV(newVoltages[i][j]) + "] ";
				} else {
					txt += ccc71_utils.getMV(newVoltages[i][j])  + " ";
				}
			}
			buttons[i].setText(txt);
		} else {
			buttons[i].setText(ccc71_utils.getMV(newVoltages[i][currentVoltageIdx]));
		}
	}
	
	private void updateAllValues() {
		int N = newVoltages.length;
		for(int i=0; i<N; i++) {
			updateSingleValue(i); 
		}	
	}
	
	private void updateVoltages(final int idx) {
		// doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the
		// UI thread. The row index travels through as the result, so the UI knows which rows to
		// refresh.
		AsyncTask<Integer, Void, Integer> updateVoltageTask = new AsyncTask<Integer, Void, Integer>() {
			private ProgressDialog pd;
			@Override
			protected Integer doInBackground(Integer... params) {
				if (params[0] == RESET_VOLTAGES) {
					newVoltages = pcc.resetVoltages(getApplicationContext());
				} else {
					// The table returned by pcc replaces the pending one, so the rows then show
					// what pcc reports after the write and not only what was asked for.
					newVoltages = pcc.setVoltages(newVoltages);
				}
				return params[0];
			}
			
			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(pmw_voltage_table.this);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(getString(R.string.text_voltage_apply));
				pd.setCancelable(false);
				pd.show();
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Integer result) {				
				try {
					pd.dismiss();
				} catch (Exception ex) {
					//already dismissed
				}
				// Both negative codes refresh every row; any other value is one row index.
				if (result == ALL_VOLTAGES || result == RESET_VOLTAGES) {
					updateAllValues();
				} else {
					updateSingleValue(result);
				}
				super.onPostExecute(result);
			}
		};		
		updateVoltageTask.execute(idx);
	}
	
	AdapterView.OnItemSelectedListener onIdSelected = new AdapterView.OnItemSelectedListener()
    {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// An ArrayAdapter reports each item's position as its id, so CPU0 or Min selects
			// column 1 and Max selects column 2. Only the display is refreshed; nothing is
			// written.
			currentVoltageIdx = (int)id + 1;
			Log.d("process_monitor_widget", "Selection: " + currentVoltageIdx);
			updateAllValues();
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			//do nothing 
		}
    };	    
	
	private View.OnClickListener onIncreaseClicked = new View.OnClickListener() {
		public void onClick(View v) {
			int N = newVoltages.length;
			int i;
			// Each row moves one step. Rows with no pending value start from the read table, so an
			// untouched 1000 mV row becomes 1025 mV in millivolt mode.
			for(i=0; i < N; i++) {
				if (newVoltages[i][currentVoltageIdx] != 0) {
					newVoltages[i][currentVoltageIdx] += minSteps;
				} else {
					newVoltages[i][0] = voltages[i][0];
					newVoltages[i][currentVoltageIdx] = voltages[i][currentVoltageIdx] + minSteps;
				}
			}
    		// All rows are written in one update, and then every row is refreshed.
    		updateVoltages(ALL_VOLTAGES);
		}
	};
	
	private View.OnClickListener onDecreaseClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The mirror of onIncreaseClicked: every row moves down one step from its pending
			// value or, when that is zero, from the read table.
			int N = newVoltages.length;
			for(int i=0; i<N; i++) {
				if (newVoltages[i][currentVoltageIdx] != 0) {
					newVoltages[i][currentVoltageIdx] -= minSteps;
				} else {
					newVoltages[i][0] = voltages[i][0];
					newVoltages[i][currentVoltageIdx] = voltages[i][currentVoltageIdx] - minSteps;
				}
			}
    		updateVoltages(ALL_VOLTAGES);			
		}
	};
	
	private View.OnClickListener onIncreaseSingleClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The icon's id is its row index, set when the row was built.
			int idx = v.getId();
			if (newVoltages[idx][currentVoltageIdx] != 0) {
				newVoltages[idx][currentVoltageIdx] += minSteps;
			} else {
				newVoltages[idx][0] = voltages[idx][0];
				newVoltages[idx][currentVoltageIdx] = voltages[idx][currentVoltageIdx] + minSteps;
			}
    		updateVoltages(idx);
		}
	};
	
	private View.OnClickListener onDecreaseSingleClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// One step down for this row only, with the same fallback to the read table when no
			// value is pending.
			int idx = v.getId();
			if (newVoltages[idx][currentVoltageIdx] != 0) {
				newVoltages[idx][currentVoltageIdx] -= minSteps;
			} else {
				newVoltages[idx][0] = voltages[idx][0];
				newVoltages[idx][currentVoltageIdx] = voltages[idx][currentVoltageIdx] - minSteps;
			}
	    	updateVoltages(idx);
		}
	};

	private int getVoltage(int seek) {
		// The value is snapped to whole steps. For example, minVoltage 750, step 25 and seek 300
		// give 300, which is 12 steps, so the voltage is 1050.
		int actualChange = getClosest25(seek);
		return minVoltage + actualChange;
	}
	
	private int getSeek(int voltage) {
		return voltage-minVoltage;
	}
	
	private int getClosest25(int change) {
		// Rounds to the nearest multiple of minSteps. With a step of 25, a change of 310 gives
		// 12.4 and so 300, while 313 gives 12.52 and so 325.
		return Math.round((float)change/(float)minSteps)*minSteps;
	}
	
	private SeekBar.OnSeekBarChangeListener onVoltageSeekListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The value is written only when the drag ends. onProgressChanged updates just the
			// pending value and the row's display while the user drags.
			int voltageId = seekBar.getId();
			updateVoltages(voltageId);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Skips changes made by setProgress in updateSingleValue and handles only user drags.
			if (fromUser) {
				//progress on runtime
				int voltageId = seekBar.getId();
				int actualVoltage = getVoltage(progress);
				// The progress is snapped to a whole step before it is stored, and storing it also
				// fills column 0 of the row from the read table.
				newVoltages[voltageId][0] = voltages[voltageId][0];
				newVoltages[voltageId][currentVoltageIdx] = actualVoltage;
				updateSingleValue(voltageId);
			}
		}
	};
}
