/*
 * Shows kernel sysctl settings, lets the user change them through a root shell, and records each
 * changed key's earlier value in a SQLite database so it can be marked and restored. The screen
 * has two modes. Simple mode matches `sysctl -a` output against a resource table and shows each
 * known key with a checkbox, text field or seek bar. Advanced mode groups every key under its
 * dotted prefix and expands a group into editable rows on click. Every edit runs the same
 * sequence: store the new value on the entry, rewrite the database rows, recolor the row, then run
 * `sysctl -w` in the background and roll everything back if the command's output does not confirm
 * the value. `updateSysCtl` builds both layouts, and the handlers below depend on the exact child
 * order it creates.
 */
package ccc71.pmw.lib;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.pmw.data.db.pmw_db_helper;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class pmw_sysctl extends pmw_activity {
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	
	/**
	 * Text color for names, headers and labels whose current value differs from the recorded one;
	 * unchanged text is set back to 0xFFcccccc instead.
	 */
	private static int modified_color = 0xFF8888DD;
	private pmw_db_helper DBHelper;
	private SQLiteDatabase db;
	/**
	 * Cache of table "sysctl", keyed by full sysctl name and holding the value seen before the
	 * first change. getOriginalValueFromDB fills it lazily, the delete and set helpers keep it in
	 * step with the table, and hasModifications reads it.
	 */
	private HashMap<String,String> original_values = new HashMap<String,String>();
	/**
	 * Background applied to every other expanded row in advanced mode.
	 */
	private int back_color;
	/**
	 * false shows the curated list with widgets, true shows every key grouped under headers; only
	 * advancedOnClick flips it.
	 */
	private boolean advanced = false;
	private float font_size = 16;

	private TableRow.LayoutParams lp_text, lp_img;
	private Button b_advanced;
	private Button b_reset;
	private Button b_recommended;
	private Button b_boot;
	/**
	 * Last advanced-mode EditText that gained focus, set by EditFocus; closeIME commits it and
	 * hides the keyboard for it.
	 */
	private View currentEditText = null;
	
	/**
	 * In simple mode all_entries is sorted by name ignoring case; in advanced mode it keeps sysctl
	 * output order, and sorted_entries maps each prefix to its entries sorted by last segment.
	 * Both are replaced as a pair on the UI thread in onPostExecute.
	 */
	private ArrayList<SysCtlEntry> all_entries = new ArrayList<SysCtlEntry>();
	private TreeMap<String, ArrayList<SysCtlEntry>> sorted_entries = new TreeMap<String, ArrayList<SysCtlEntry>>();

	@Override
	protected int getShortcutName() {
		return R.string.text_sysctl;
	}
	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_sysctl;
	}
	@Override
	protected Intent getShortCutIntent() {
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName()+".pmw_tweaks");
		intent.putExtra("ccc71.pmw.tweak_id", 1);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		
		// initHandler is handed over here, and its handleMessage repeats the root check below, so
		// the button setup is applied again with the root_available seen when the handler runs.
		pmw_init.initAll(this, initHandler);
		
		DBHelper = new pmw_db_helper(this);
		// If opening fails, db stays null and every database helper below does nothing;
		// getOriginalValueFromDB then returns the kernel value, so no entry shows as modified.
		try {
			db = DBHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.e("process_monitor_widget","Failed loading sysctl database!");
		}
		
		font_size = pmw_settings.getFontSize(this);
		back_color =  pmw_settings.getBackColor(this);
		setContentView(R.layout.pmw_sysctl);
		
		lp_text = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT,1);
		lp_text.gravity = Gravity.CENTER_VERTICAL;
		// Icon column width follows the font size: font 16 at density 2 gives (16+6)*2 = 44 px,
		// with a right margin of 20 px.
		int width = (int) ((font_size + 6) * getResources().getDisplayMetrics().density); 
        lp_img = new TableRow.LayoutParams(width, TableRow.LayoutParams.FILL_PARENT);
        lp_img.rightMargin = (int) (10 * getResources().getDisplayMetrics().density);
        
        b_advanced = (Button) findViewById(R.id.button_advanced);
		b_reset = (Button) findViewById(R.id.button_reset);
        b_recommended = (Button) findViewById(R.id.button_recommended);
        b_boot = (Button) findViewById(R.id.button_boot_settings);
        
        b_advanced.setOnClickListener(advancedOnClick);
        // Reset, recommended and boot buttons are wired only with root and hidden otherwise; the
        // advanced button always stays.
        if (pmw_command_runner.root_available) {
	        b_recommended.setOnClickListener(recommendedOnClick);
	        b_boot.setOnClickListener(bootOnClick);
	        b_reset.setOnClickListener(resetOnClick);
        } else {
        	b_boot.setVisibility(View.GONE);
            b_recommended.setVisibility(View.GONE);
            b_reset.setVisibility(View.GONE);
        }
        
        // The screen always starts in simple mode with a fresh read of `sysctl -a`.
        updateSysCtl(true);
	}
	
	@Override
	protected void onPause() {
		// The pending edit is committed first, so a value typed but not confirmed is written
		// before the boot configuration is saved.
		closeIME(null);
		// Only when the boot setting is 2 is the current state passed to
		// pmw_sysctl_control.setAtBoot, on a background task so leaving the screen is not held up.
		if (pmw_settings.getSysCtlBoot(this) == 2) {
			// don't wait when closing, run this in the background
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					pmw_sysctl_control pscc = new pmw_sysctl_control(pmw_sysctl.this);
					pscc.setAtBoot(pmw_sysctl.this, null);
					return null;
				}				
			}.execute();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Closing the database and nulling it turns later database helper calls from still-running
		// tasks into no-ops.
		if (db != null) {
			db.close();
			db = null;
			DBHelper = null;
		}
		
		super.onDestroy();
		
		//help cleanup
		all_entries.clear();
		// Drops the entry collections and view references after the activity is torn down.
		sorted_entries.clear();
		original_values.clear();
		b_advanced = null;
		b_recommended= null;
		b_reset = null;
		b_boot = null;
		lp_text = null;
		lp_img = null;
		System.gc();
	}
	
	/**
	 * With null, commits whatever advanced edit has focus. With a header view, acts only when the
	 * focused edit's row belongs to that header (a row's tag is its header), which headerOnClick
	 * uses before collapsing a group. After committing it hides the soft keyboard and sets the
	 * input type to TYPE_NULL, ignoring any exception.
	 */
	private void closeIME(View v) {
		if (currentEditText != null) {
			ViewGroup vg = (ViewGroup) currentEditText.getParent();
			if (v == null || vg.getTag().equals(v)) {
				// apply the edited value if it changed
				updateData(currentEditText);
				try {
					// Hide the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), 0);
					((EditText)currentEditText).setInputType(InputType.TYPE_NULL);
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Clears the table, shows a spinner and builds rows in an AsyncTask. With full_update true it
	 * runs `sysctl -a` into fresh collections; with false it skips reading and redraws from the
	 * current collections, which reset and recommended use after changing entry values in place.
	 */
	private void updateSysCtl(final boolean full_update) {
		final TableLayout tl = (TableLayout) findViewById(R.id.sysctl_list);
		tl.removeAllViews();
		
		ProgressBar pb = new ProgressBar(this);
		pb.setIndeterminate(true);
		tl.addView(pb);
		
		if (advanced) {
			new AsyncTask<Void, Void, Void>() {
				// Each task fills its own collections and publishes them on the UI thread.
				private TreeMap<String, ArrayList<SysCtlEntry>> sorted_entries = full_update ? new TreeMap<String, ArrayList<SysCtlEntry>>() : pmw_sysctl.this.sorted_entries;
				private ArrayList<SysCtlEntry> all_entries = full_update ? new ArrayList<SysCtlEntry>() : pmw_sysctl.this.all_entries;
				@Override
				protected Void doInBackground(Void... params) {
					if (full_update) {
						// Each line such as "net.ipv4.tcp_sack = 1" is split on "=" with one or
						// more spaces on both sides into name and value; lines that do not give
						// exactly two parts are skipped.
						pmw_command_runner runner = new pmw_command_runner("sysctl -a", null, false);
						ArrayList<String> list = runner.getOutput();
						
						sorted_entries.clear();
						all_entries.clear();
						
						int count = list.size();
						for (int i = 0; i < count; i++) {
							String[] result = list.get(i).split(" += +");
							if (result.length == 2) {
								// The header is everything before the last dot and the name is
								// what follows: "net.ipv4.tcp_sack" gives header "net.ipv4" and
								// name "tcp_sack".
								int idx = result[0].lastIndexOf('.');
								String header = result[0].substring(0,idx);
								
								SysCtlEntry sce = new SysCtlEntry();
								sce.full_name = result[0];
								sce.name = result[0].substring(idx+1);
								sce.value = result[1];
								sce.original_value = result[1];
								// When a change was recorded earlier, original_value becomes the
								// stored pre-change value while value stays what the kernel
								// reports, so the two differ exactly for modified keys.
								sce.original_value = getOriginalValueFromDB(sce.full_name, sce.original_value);
								
								// Insertion sort inside the group: the entry goes before the first
								// one whose name is greater ignoring case, so "rmem" added to
								// ["ip_forward", "wmem"] lands between them; otherwise it is
								// appended.
								ArrayList<SysCtlEntry> entries = sorted_entries.get(header);
								if (entries != null) {
									boolean inserted = false;
									int J = entries.size();
									for (int j = 0; j < J; j++) {
										SysCtlEntry sce_tmp = entries.get(j);
										if (sce_tmp.name.compareToIgnoreCase(sce.name) > 0) {
											inserted = true;
											entries.add(j, sce);
											break;
										}
									}
									if (!inserted)
										entries.add(sce);
								} else {
									ArrayList<SysCtlEntry> new_entries = new ArrayList<SysCtlEntry>();
									sorted_entries.put(header, new_entries);
									new_entries.add(sce);
								}
								
								all_entries.add(sce);
							}
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					// Removes the spinner before adding rows.
					tl.removeAllViews();
					
					pmw_sysctl.this.sorted_entries = sorted_entries;
					pmw_sysctl.this.all_entries = all_entries;
					Iterator<String> i = sorted_entries.keySet().iterator();
					while (i.hasNext()) {
						String header = i.next();
						
						TextView tv = new TextView(pmw_sysctl.this);
						tv.setText(header);
						tv.setTextSize(font_size);
						// The header's tag holds its group's entry list, which headerOnClick reads
						// to build the expanded rows.
						tv.setTag(sorted_entries.get(header));
						tv.setOnClickListener(headerOnClick);
						
						if (hasModifications(header))
							tv.setTextColor(modified_color);
						
						tl.addView(tv);
						// The header's id starts at 0 and works as a modification counter that
						// updateData raises and lowers. The separator after it keeps id 0 and
						// marks the end of the group for headerOnClick.
						tv.setId(0); // 0 modifications
						
						View v = new View(pmw_sysctl.this);
						v.setBackgroundResource(R.drawable.usage_gradient_sep);
						v.setId(0);
						tl.addView(v, new TableRow.LayoutParams( TableRow.LayoutParams.FILL_PARENT, 1));
					}
				}
				
			}.execute();
			
		} else {
			new AsyncTask<Void, Void, Void>() {
				// Each task fills its own collections and publishes them on the UI thread.
				private TreeMap<String, ArrayList<SysCtlEntry>> sorted_entries = full_update ? new TreeMap<String, ArrayList<SysCtlEntry>>() : pmw_sysctl.this.sorted_entries;
				private ArrayList<SysCtlEntry> all_entries = full_update ? new ArrayList<SysCtlEntry>() : pmw_sysctl.this.all_entries;
				@Override
				protected Void doInBackground(Void... params) {
					if (full_update) {
						// Each resource line split on "|" yields name, min, max, step, format,
						// recommended and description at indexes 0 to 6; only keys found both here
						// and in `sysctl -a` output become entries.
						String[] sysctl_table = getResources().getStringArray(R.array.useful_sysctl_config);
						int J = sysctl_table.length;
						pmw_command_runner runner = new pmw_command_runner("sysctl -a", null, false);
						ArrayList<String> list = runner.getOutput();
						
						sorted_entries.clear();
						all_entries.clear();
						
						int count = list.size();
						for (int i = 0; i < count; i++) {
							String[] result = list.get(i).split(" += +");
							if (result.length == 2) {
								// The whole table is scanned for each output line, and the scan
								// stops at the first matching name.
								for (int j = 0; j < J; j++) {
									String[] sysctl_config = sysctl_table[j].split("\\|");
									String sysctl_name = sysctl_config[0];
									if (sysctl_name.equals(result[0])) {
										// A resource line with fewer than seven fields throws
										// here; the entry is logged and skipped.
										try {
											SysCtlEntry sce = new SysCtlEntry();
											sce.name = sce.full_name = result[0];
											sce.original_value = result[1];
											sce.value = result[1];
											sce.original_value = getOriginalValueFromDB(sce.full_name, sce.original_value);
											sce.format = sysctl_config[4];
											// A non-numeric min, max or step ends parsing there.
											// Fields not yet reached keep 0, which the widget
											// choice below then reads.
											try {
												sce.min = Integer.parseInt(sysctl_config[1]);
												sce.max = Integer.parseInt(sysctl_config[2]);
												sce.step = Integer.parseInt(sysctl_config[3]);
											} catch (Exception ex) {
											}
											sce.recommended = sysctl_config[5];
											sce.description = sysctl_config[6];
	
											// all_entries itself is kept sorted by name ignoring
											// case, because simple mode has no header groups.
											boolean inserted = false;
											int entry_count = all_entries.size();
											for (int k = 0; k < entry_count; k++) {
												SysCtlEntry sce_tmp = all_entries.get(k);
												if (sce_tmp.name.compareToIgnoreCase(sce.name) > 0) {
													inserted = true;
													all_entries.add(k, sce);
													break;
												}
											}
											if (!inserted)
												all_entries.add(sce);
										} catch(Exception ex) {
											Log.e("process_monitor_widget","Failed to load entry " + j + " = " + result[0]);
										}
										break;
									}
								}
							}
						}
					}
					return null;
				}
			
				@Override
				protected void onPostExecute(Void result) {
					tl.removeAllViews();
					pmw_sysctl.this.sorted_entries = sorted_entries;
					pmw_sysctl.this.all_entries = all_entries;
					
					// Each entry adds four children in order: name, description, widget row and
					// separator. simpleUpdateData relies on the name label sitting two positions
					// before the row.
					int count = all_entries.size();
					// update display
					for (int i = 0; i < count; i++) {
						SysCtlEntry sce = all_entries.get(i);
						
						TextView tv = new TextView(pmw_sysctl.this);
						tv.setText(sce.full_name);
						tv.setTextSize(font_size);
						tl.addView(tv);
						if (!sce.value.equals(sce.original_value))
							tv.setTextColor(modified_color);
						
						TextView description_tv = new TextView(pmw_sysctl.this);
						description_tv.setText(sce.description);
						description_tv.setTextSize(font_size-4);
						tl.addView(description_tv);
						
						TableRow tr = new TableRow(pmw_sysctl.this);
						
						// The icon shows only for a modified entry; clicking it restores the
						// original value through resetSimpleValueClick.
						ImageView iv = new ImageView(pmw_sysctl.this);
						if (!sce.value.equals(sce.original_value))
							iv.setImageResource(R.drawable.exclude_active);
						
						iv.setOnClickListener(resetSimpleValueClick);
						iv.setTag(sce);
						tr.addView(iv, lp_img);
						
						// Widget choice: no format with range 0 to 1 gives a checkbox, where "0"
						// is off and anything else on. No format with step 0 gives a free text
						// field. Anything else gives a seek bar, which requires an integer value
						// and a nonzero step.
						if (sce.format.equals("") && sce.min == 0 && sce.max == 1) {
							CheckBox cb = new CheckBox(pmw_sysctl.this);
							tr.addView(cb);
							TextView value_tv = new TextView(pmw_sysctl.this);
							tr.addView(value_tv);
							
							if (sce.value.equals("0")) {
								value_tv.setText(R.string.text_disabled);
								cb.setChecked(false);
							} else {
								value_tv.setText(R.string.text_enabled);
								cb.setChecked(true);
							}
							cb.setTag(new Object[]{sce, value_tv});
							cb.setOnCheckedChangeListener(simpleCheckedChanged);
						} else if (sce.format.equals("") && sce.step == 0) {
							EditText et = new EditText(pmw_sysctl.this);
							et.setText(sce.value);
							et.setTag(sce);
							tr.addView(et);
							et.setOnEditorActionListener(simpleEditAction);
							et.setOnFocusChangeListener(simpleEditFocus);
						} else {
							int intValue = Integer.parseInt(sce.value);
							SeekBar sb = new SeekBar(pmw_sysctl.this);
							// With min 0, max 100, step 10 and value 60 the bar gets max 10 and
							// progress 6; simpleSeekChanged maps back as min + step*progress = 60.
							sb.setMax((sce.max - sce.min)/sce.step);
							sb.setProgress((intValue-sce.min)/sce.step);
							tr.addView(sb);
							
							TextView value_tv = new TextView(pmw_sysctl.this);
							tr.addView(value_tv);
							
							sb.setTag(new Object[]{sce, value_tv});
							sb.setOnSeekBarChangeListener(simpleSeekChanged);
							updateTextValue(value_tv, sce, intValue);
						}
						tl.addView(tr);
						
						View v = new View(pmw_sysctl.this);
						v.setBackgroundResource(R.drawable.usage_gradient_sep);
						v.setId(0);
						tl.addView(v, new TableRow.LayoutParams( TableRow.LayoutParams.FILL_PARENT, 1));
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
	
	/**
	 * Commits an advanced-mode edit. The entry comes from the EditText's tag, and the row is laid
	 * out as [icon, name, edit] with the header TextView as its tag. Nothing happens when the text
	 * equals the current value. Otherwise it records the change, recolors, adjusts the header
	 * counter, then writes the value in the background and reverts on failure.
	 */
	private void updateData(View v) {
		final SysCtlEntry sce = (SysCtlEntry) v.getTag();
		final String value = ((EditText)v).getText().toString();
		
		final ViewGroup row = (ViewGroup) v.getParent();
		final TextView header = (TextView) row.getTag();
		final ImageView iv = (ImageView) row.getChildAt(0);
		final TextView tv = (TextView) row.getChildAt(1);
		
		if (!sce.value.equals(value)) {
			final String previous_value = sce.value;
			sce.value = value;
			
			// Rows are deleted first and re-inserted only while the value differs from the
			// original, so returning to the original leaves no rows for the key.
			deleteOriginalValueFromDB(sce.full_name);
			
			if (sce.value.equals(sce.original_value)) {
				// The counter goes down when a key returns to its original and up when it departs;
				// the header turns grey again only when the counter reaches 0.
				header.setId(header.getId()-1);
				if (header.getId() == 0)
					header.setTextColor(0xFFcccccc);
				tv.setTextColor(0xFFcccccc);
				iv.setImageResource(0);
			} else {
				setOriginalValueToDB(sce.full_name, sce.original_value, sce.value);
				header.setId(header.getId()+1);
				header.setTextColor(modified_color);
				tv.setTextColor(modified_color);
				iv.setImageResource(R.drawable.exclude_active);
			}
			
			new AsyncTask<Void, Void, Void>() {
			
				@Override
				protected Void doInBackground(Void... params) {
					// shellQuote wraps "name=value" in single quotes so the shell passes it to
					// `sysctl -w` as one argument.
					pmw_command_runner pcr = new pmw_command_runner("sysctl -w " + shellQuote(sce.full_name + "=" + sce.value), null, true);
					final ArrayList<String> output = pcr.getOutput();
					// Verification expects the first output line to read "name = value":
					// "vm.swappiness = 60" splits on "=" into a second part " 60", which trims to
					// "60". No output, not exactly one "=", or a different value calls
					// publishProgress, which runs the rollback on the UI thread.
					if (output.size() < 1)
						publishProgress();
					else {
						String[] data = output.get(0).split("=");
						if (data.length != 2)
							publishProgress();
						else {
							String value = data[1].trim();
							if (!sce.value.equals(value)) {
								Log.d("process_monitor_widget", "different values: " + sce.value + " != " + value);
								publishProgress();
							}
						}
					}
					return null;
				}
				
				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
					
					// Rollback: shows a failure toast, restores the previous value into the entry
					// and the EditText, and records and recolors it the same way as the forward
					// path.
					Toast t = Toast.makeText(pmw_sysctl.this, R.string.text_failed, Toast.LENGTH_SHORT);
					t.show();
					
					sce.value = previous_value;
					deleteOriginalValueFromDB(sce.full_name);
					((TextView)v).setText(String.valueOf(previous_value));
					
					if (sce.value.equals(sce.original_value)) {
						header.setId(header.getId()-1);
						if (header.getId() == 0)
							header.setTextColor(0xFFcccccc);
						tv.setTextColor(0xFFcccccc);
						iv.setImageResource(0);
					} else {
						setOriginalValueToDB(sce.full_name, sce.original_value, sce.value);
						header.setId(header.getId()+1);
						header.setTextColor(modified_color);
						tv.setTextColor(modified_color);
						iv.setImageResource(R.drawable.exclude_active);
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Simple-mode counterpart of updateData, without a header counter. v is any view whose parent
	 * is the entry's TableRow, and the name label is found two children before that row in the
	 * TableLayout.
	 */
	private void simpleUpdateData(View v, final SysCtlEntry sce, String value) {
		if (!sce.value.equals(value)) {
			final TableRow tr = (TableRow) v.getParent(); 
			final TableLayout tl = (TableLayout) tr.getParent();
			final ImageView iv = (ImageView) tr.getChildAt(0);
			final TextView tv = (TextView) tl.getChildAt(tl.indexOfChild(tr)-2);
			
			// previous_value is captured before overwriting so the failure path below can restore
			// it.
			final String previous_value = sce.value;
			sce.value = value;
			
			deleteOriginalValueFromDB(sce.full_name);
			
			if (sce.value.equals(sce.original_value)) {
				tv.setTextColor(0xFFcccccc);
				iv.setImageResource(0);
			} else {
				setOriginalValueToDB(sce.full_name, sce.original_value, sce.value);
				tv.setTextColor(modified_color);
				iv.setImageResource(R.drawable.exclude_active);
			}
			
			new AsyncTask<Void, Void, Void>() {
			
				@Override
				protected Void doInBackground(Void... params) {
					pmw_command_runner pcr = new pmw_command_runner("sysctl -w " + shellQuote(sce.full_name + "=" + sce.value), null, true);
					final ArrayList<String> output = pcr.getOutput();
					if (output.size() < 1)
						publishProgress();
					else {
						String[] data = output.get(0).split("=");
						if (data.length != 2)
							publishProgress();
						else {
							String value = data[1].trim();
							if (!sce.value.equals(value)) {
								Log.d("process_monitor_widget", "different values: " + sce.value + " != " + value);
								publishProgress();
							}
						}
					}
					return null;
				}
				
				@Override
				protected void onProgressUpdate(Void... values) {
					super.onProgressUpdate(values);
					
					Toast t = Toast.makeText(pmw_sysctl.this, R.string.text_failed, Toast.LENGTH_SHORT);
					t.show();
					
					sce.value = previous_value;
					deleteOriginalValueFromDB(sce.full_name);
					
					// Puts the restored value back into whichever widget the row holds.
					updateDisplayValue(tr, sce);
					
					if (sce.value.equals(sce.original_value)) {
						tv.setTextColor(0xFFcccccc);
						iv.setImageResource(0);
					} else {
						setOriginalValueToDB(sce.full_name, sce.original_value, sce.value);
						tv.setTextColor(modified_color);
						iv.setImageResource(R.drawable.exclude_active);
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Applies sce.value to the row's widget using the same widget rules as the build in
	 * updateSysCtl. The checkbox listener is removed while setting it, so the programmatic change
	 * does not call simpleUpdateData again.
	 */
	private void updateDisplayValue(TableRow tr, SysCtlEntry sce) {
		if (sce.format.equals("") && sce.min == 0 && sce.max == 1) {
			CheckBox cb = (CheckBox) tr.getChildAt(1);
			cb.setOnCheckedChangeListener(null);
			TextView tv = (TextView) tr.getChildAt(2);
			if (sce.value.equals("0")) {
				tv.setText(R.string.text_disabled);
				cb.setChecked(false);
			} else {
				tv.setText(R.string.text_enabled);
				cb.setChecked(true);
			}
			cb.setOnCheckedChangeListener(simpleCheckedChanged);
		} else if (sce.format.equals("") && sce.step == 0) {
			EditText et = (EditText) tr.getChildAt(1);
			et.setText(sce.value);
		} else {
			int intValue = Integer.parseInt(sce.value);
			SeekBar sb = (SeekBar) tr.getChildAt(1);
			sb.setProgress((intValue-sce.min)/sce.step);
		}
	}
	
	/**
	 * Formats a raw value by unit: "KB" goes to getAdvancedMb as is, "B" divided by 1024, "P"
	 * divided by 4096, and "100th" times 10 to getDurationMs (50 gives 500). "%" appends a percent
	 * sign, "NS" and "S" use the duration helpers, and "2^P" or any other format shows the plain
	 * number.
	 */
	private void updateTextValue(TextView tv, SysCtlEntry sce, int intValue) {
		if (sce.format.equals("KB"))
			tv.setText(ccc71_utils.getAdvancedMb(intValue));
		else if (sce.format.equals("B"))
			tv.setText(ccc71_utils.getAdvancedMb(intValue/1024));
		else if (sce.format.equals("P"))
			tv.setText(ccc71_utils.getAdvancedMb(intValue/4096));
		else if (sce.format.equals("2^P"))
			tv.setText(String.valueOf(intValue));
		else if (sce.format.equals("100th"))
			tv.setText(ccc71_utils.getDurationMs(intValue*10));
		else if (sce.format.equals("%"))
			tv.setText(String.valueOf(intValue)+"%");
		else if (sce.format.equals("NS"))
			tv.setText(ccc71_utils.getDurationNS(intValue));
		else if (sce.format.equals("S"))
			tv.setText(ccc71_utils.getDuration(intValue));
		else
			tv.setText(String.valueOf(intValue));
	}
	
	/**
	 * True when some cached key sits directly under this header: for "net.ipv4" the search prefix
	 * is "net.ipv4." (9 chars). "net.ipv4.tcp_sack" has no dot from index 11 on and matches, while
	 * "net.ipv4.conf.all" has a dot at 13 and does not.
	 */
	private boolean hasModifications(String header) {
		String search = header + ".";
		Iterator<String> i = original_values.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			if (key.startsWith(search) && (key.indexOf(".", search.length()+2) == -1))  {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the recorded pre-change value for a key, or defaultValue when there is no database
	 * or no record.
	 */
	private String getOriginalValueFromDB(String name, String defaultValue) {
		if (db != null) {
			// The cache loads only while it is empty, so with no recorded changes every call
			// queries the table again.
			if (original_values.size() == 0) { // delayed load
				original_values = new HashMap<String, String>();
				
				Cursor c = db.query("sysctl", new String[]{KEY_NAME, KEY_VALUE}, null, null, null, null, null);
				if (c != null) {
					while (c.moveToNext())
						original_values.put(c.getString(c.getColumnIndex(KEY_NAME)), c.getString(c.getColumnIndex(KEY_VALUE)));
					c.close();
				}
			}
			if (original_values.containsKey(name))
				return original_values.get(name);
		}
		return defaultValue;
	}
	
	/**
	 * Removes the key from both tables and the cache; the reset and recommended tasks also call it
	 * from a background thread.
	 */
	private void deleteOriginalValueFromDB(String name) {
		if (db != null) {
			original_values.remove(name);
			db.delete("sysctl", KEY_NAME + " = ?", new String[]{name});
			db.delete("sysctl_values", KEY_NAME + " = ?", new String[]{name});
		}
	}
	
	/**
	 * Inserts name to value into "sysctl" and name to new_value into "sysctl_values". Callers
	 * delete first, so the inserts do not stack. If an exception is thrown it is dropped and the
	 * cache is not updated.
	 */
	private void setOriginalValueToDB(String name, String value, String new_value) {
		if (db != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(KEY_NAME, name);
				cv.put(KEY_VALUE, value);
				db.insert("sysctl", null, cv);
				
				cv = new ContentValues();
				cv.put(KEY_NAME, name);
				cv.put(KEY_VALUE, new_value);
				db.insert("sysctl_values", null, cv);
				
				original_values.put(name, value);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Single-quotes a string for the shell, turning each quote into '\'' : a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	/**
	 * One sysctl key. full_name is the complete key; name is its last segment in advanced mode and
	 * the full key in simple mode. original_value is the value before the first recorded change.
	 * format, min, max, step, recommended and description are filled only in simple mode.
	 */
	private class SysCtlEntry {
		public String full_name;
		public String name;
		public String value;
		public String original_value;
		public String format;
		public int min;
		public int max;
		public int step;
		public String recommended;
		public String description;
	}
	
	/**
	 * Expands or collapses an advanced-mode group in place below the clicked header.
	 */
	private View.OnClickListener headerOnClick = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			TableLayout tl = (TableLayout) findViewById(R.id.sysctl_list);
			
			int pos = tl.indexOfChild(v);
			pos++;
			Log.d("process_monitor_widget","headerOnClick on row " + pos);
			
			// The child after the header is the separator (id 0) when collapsed, or the first
			// inserted row (id 1) when expanded.
			if (tl.getChildAt(pos).getId() == 0) {
				ArrayList<SysCtlEntry> list = (ArrayList<SysCtlEntry>) v.getTag();
				if (list != null) {
					int count = list.size();
					for (int i = 0; i < count; i++) {
						final SysCtlEntry sce = list.get(i);
						// Each row is [icon, name, edit] with the header as its tag and id 1.
						// updateData, resetValueClick and the collapse loop rely on this layout.
						final TableRow tr = new TableRow(pmw_sysctl.this);
						ImageView iv = new ImageView(pmw_sysctl.this);
						if (!sce.value.equals(sce.original_value))
							iv.setImageResource(R.drawable.exclude_active);
						
						iv.setOnClickListener(resetValueClick);
						iv.setTag(sce);
						tr.addView(iv, lp_img);
						
						TextView tv = new TextView(pmw_sysctl.this);
						tv.setText(sce.name);
						tv.setTextSize(font_size);
						tr.addView(tv, lp_text);
						if (!sce.value.equals(sce.original_value)) {
							tv.setTextColor(modified_color);
							((TextView) v).setTextColor(modified_color);
						}
						
						final EditText ev = new EditText(pmw_sysctl.this);
						ev.setText(sce.value);
						ev.setTag(sce);
						ev.setOnEditorActionListener(EditAction);
						ev.setOnFocusChangeListener(EditFocus);
						tr.addView(ev);
						// Without root the values are shown read-only.
						if (!pmw_command_runner.root_available)
							ev.setEnabled(false);
						
						// Even-indexed rows get the configured background, so rows alternate.
						if (i % 2 == 0)
							tr.setBackgroundColor(back_color);
						
						tr.setTag(v);
						tr.setId(1);
						tl.addView(tr, pos++);
					}
				}
			} else {
				// Before collapsing, a pending edit in this group is committed, then rows are
				// removed until the separator with id 0 is reached.
				closeIME(v);
				while (tl.getChildAt(pos).getId() != 0)
					tl.removeViewAt(pos);
			}
		}
	};
	
	private TextView.OnEditorActionListener EditAction = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d("process_monitor_widget","onEditorAction=" + actionId + " => " + event);
			if ((actionId & EditorInfo.IME_ACTION_DONE) == EditorInfo.IME_ACTION_DONE)
				updateData(v);
			else if ((actionId & EditorInfo.IME_ACTION_NEXT) == EditorInfo.IME_ACTION_NEXT)
				updateData(v);
			else if ((actionId & EditorInfo.IME_ACTION_PREVIOUS) == EditorInfo.IME_ACTION_PREVIOUS)
				updateData(v);
			return false;
		}
	};
	
	private View.OnFocusChangeListener EditFocus = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus commits the text, and gaining focus makes this the edit that closeIME
			// targets.
			if (!hasFocus)
				updateData(v);
			else
				currentEditText = v;
		}
	};
	
	private View.OnClickListener advancedOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The lite version only shows a toast, and the mode stays as it is.
			if (ccc71_app_version.isLiteVersion(pmw_sysctl.this)) {
				Toast toast = Toast.makeText(pmw_sysctl.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				closeIME(null);
				// Recommended is disabled in advanced mode because advanced entries carry no
				// recommended value.
				advanced = !advanced;
				
				if (advanced) {
					b_recommended.setEnabled(false);
					b_advanced.setText(R.string.button_simple);
				} else {
					b_recommended.setEnabled(true);
					b_advanced.setText(R.string.button_advanced);
				}
				updateSysCtl(true);
			}
		}
	};
	
	private View.OnClickListener resetValueClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Puts the original value into the row's EditText at child 2 and commits it through
			// the normal edit path, including verification.
			final SysCtlEntry sce = (SysCtlEntry) v.getTag();
			
			final ViewGroup row = (ViewGroup) v.getParent();
			EditText et = (EditText) row.getChildAt(2);
			// directly change value
			et.setText(sce.original_value);
			// run update
			updateData(et);
		}
	};
	
	private View.OnClickListener resetSimpleValueClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Passes the icon as the view so simpleUpdateData finds the row through its parent,
			// then refreshes the widget to the original value.
			final SysCtlEntry sce = (SysCtlEntry) v.getTag();
			
			final TableRow row = (TableRow) v.getParent();
			final ImageView iv = (ImageView) row.getChildAt(0);
			
			simpleUpdateData(iv, sce, sce.original_value);
			updateDisplayValue(row, sce);
		}
	};
	
	private View.OnClickListener resetOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog pd;
				@Override
				protected Void doInBackground(Void... params) {
					// Writes every modified value back to its original, then removes their rows from both tables.
					// The list is redrawn from the cached entries.
					int count = all_entries.size();
					for (int i = 0; i < count; i++) {
						SysCtlEntry sce = all_entries.get(i);
						// Unlike single edits, the command output is not checked here, and the
						// database rows are removed for every entry, changed or not.
						if (!sce.value.equals(sce.original_value)) {
							sce.value = sce.original_value;
							new pmw_command_runner("sysctl -w " + shellQuote(sce.full_name + "=" + sce.value), null, true);
						}
						deleteOriginalValueFromDB(sce.full_name);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					closeIME(null);
					// Redraws from the entries just changed, without reading `sysctl -a` again.
					updateSysCtl(false);
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
				}

				@Override
				protected void onPreExecute() {
					// A non-cancelable spinner stays up while the task writes values, and it is
					// dismissed in onPostExecute with any exception ignored.
					pd = new ProgressDialog(pmw_sysctl.this);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);					
					pd.setMessage(getString(R.string.text_voltage_apply));
					pd.setCancelable(false);
					pd.show();
					super.onPreExecute();
				}	
			}.execute();
		}
	};
	
	private View.OnClickListener recommendedOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog pd;
				@Override
				protected Void doInBackground(Void... params) {
					// Sets each entry that differs from its recommended value. The database keeps
					// a record only when the result still differs from the original, matching the
					// edit path.
					int count = all_entries.size();
					for (int i = 0; i < count; i++) {
						SysCtlEntry sce = all_entries.get(i);
						if (!sce.value.equals(sce.recommended)) {
							sce.value = sce.recommended;
							new pmw_command_runner("sysctl -w " + shellQuote(sce.full_name + "=" + sce.value), null, true);
							deleteOriginalValueFromDB(sce.full_name);
							if (!sce.value.equals(sce.original_value)) {
								setOriginalValueToDB(sce.full_name, sce.original_value, sce.value);
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					closeIME(null);
					updateSysCtl(false);
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
				}

				@Override
				protected void onPreExecute() {
					pd = new ProgressDialog(pmw_sysctl.this);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);					
					pd.setMessage(getString(R.string.text_voltage_apply));
					pd.setCancelable(false);
					pd.show();
					super.onPreExecute();
				}	
			}.execute();
		}
	};
	
	private View.OnClickListener bootOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the settings screen on its boot section; single-top reuses an instance already
			// on top of the stack.
			Intent intent = new Intent(pmw_sysctl.this, pmw_settings.class);
			intent.putExtra("ccc71.pmw.boot_settings", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener simpleCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The checkbox tag is {entry, label}; checked writes "1" and unchecked writes "0".
			Object[] data = (Object[]) buttonView.getTag();
			TextView tv = (TextView) data[1];
			SysCtlEntry sce = (SysCtlEntry) data[0];
			if (isChecked) {
				tv.setText(R.string.text_enabled);
				simpleUpdateData(buttonView, sce, "1");
			} else {
				tv.setText(R.string.text_disabled);
				simpleUpdateData(buttonView, sce, "0");
			}
		}
	};
	
	private TextView.OnEditorActionListener simpleEditAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d("process_monitor_widget","onEditorAction=" + actionId + " => " + event);
			// Same action handling as EditAction, but commits through the simple-mode path with
			// the text field's current text.
			if ((actionId & EditorInfo.IME_ACTION_DONE) == EditorInfo.IME_ACTION_DONE)
				simpleUpdateData(v, (SysCtlEntry) v.getTag(), v.getText().toString());
			else if ((actionId & EditorInfo.IME_ACTION_NEXT) == EditorInfo.IME_ACTION_NEXT)
				simpleUpdateData(v, (SysCtlEntry) v.getTag(), v.getText().toString());
			else if ((actionId & EditorInfo.IME_ACTION_PREVIOUS) == EditorInfo.IME_ACTION_PREVIOUS)
				simpleUpdateData(v, (SysCtlEntry) v.getTag(), v.getText().toString());
			return false;
		}
	};
	
	private View.OnFocusChangeListener simpleEditFocus = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs on both gaining and losing focus; on gain the text still equals the value, so
			// simpleUpdateData does nothing.
			simpleUpdateData(v, (SysCtlEntry) v.getTag(), ((EditText)v).getText().toString());
		}
	};
	
	private SeekBar.OnSeekBarChangeListener simpleSeekChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Object[] data = (Object[]) seekBar.getTag();
			TextView tv = (TextView) data[1];
			SysCtlEntry sce = (SysCtlEntry) data[0];
			int intValue = sce.min+sce.step*progress;
			updateTextValue(tv, sce, intValue);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the bar commits the value computed as min + progress*step.
			Object[] data = (Object[]) seekBar.getTag();
			TextView tv = (TextView) data[1];
			SysCtlEntry sce = (SysCtlEntry) data[0];
			int intValue = sce.min+seekBar.getProgress()*sce.step;
			updateTextValue(tv, sce, intValue);
			
			simpleUpdateData(seekBar, sce, String.valueOf(intValue));
		}
	};
	
	/**
	 * Reapplies the root-dependent button setup when a message arrives, unless the activity is
	 * already finishing.
	 */
	private Handler initHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing())
				return;

			if (pmw_command_runner.root_available) {
				b_recommended.setOnClickListener(recommendedOnClick);
		        b_boot.setOnClickListener(bootOnClick);
		        b_reset.setOnClickListener(resetOnClick);
	        } else {
	        	b_boot.setVisibility(View.GONE);
	            b_recommended.setVisibility(View.GONE);
	            b_reset.setVisibility(View.GONE);
	        }
		}
	};
}
