/*
 * Lists the recording files in the configured folder, newest first. Tapping a row opens it in the
 * analyzer, and the context menu deletes one file, all files, or files older than a chosen number
 * of days. The list is built by an AsyncTask: the background step reads the folder and each file's
 * duration, and each row is published to the UI thread. A row's id is its index in the sorted
 * recordings array, or -1 for the live-recording row. Clicks and deletes use that id to index back
 * into recordings, so the array must match the rows on screen.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.utils.ccc71_app_version;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class pmw_analyzer_list extends pmw_activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pmw_analyzer_list);
	    updateRecordingList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the file name array when the screen is destroyed.
		recordings = new String[0];
	    System.gc();
	}
	private View.OnTouchListener rowOnTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Highlights the touched row and clears the previous one. Returning false lets the
			// click and long press still reach the row.
			if (selected_row != null && selected_row != v) {
				selected_row.setBackgroundColor(0);
			}
			selected_row = v;
			selected_row.setBackgroundColor(0x40ffffff);
			return false;
		}
	};
	
	private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.setBackgroundColor(0x408080ff);
			try {
				int idx = v.getId();
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName()+".pmw_analyzer");
				// Id -1 is the live-recording row. It launches the analyzer with no recording
				// extra, except in the lite version, which shows a toast and returns before
				// finish.
				if (idx != -1)
					intent.putExtra("ccc71.pmw.recording", pmw_settings.getRecordLocation(pmw_analyzer_list.this)+"/"+recordings[v.getId()]);
				else if (ccc71_app_version.isLiteVersion(pmw_analyzer_list.this)) {
					Toast toast = Toast.makeText(pmw_analyzer_list.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				    toast.show();
					return;
				}
				startActivity(intent);
			} catch (Exception e) {
				Log.e("process_monitor_widget","Error launching process details:"+e.getMessage());
			}
			// Runs after a launch and after a caught launch error alike, so the list screen always
			// closes unless the lite-version toast returned first.
			finish();
		}
	};
	
	private void AddRecording(TableLayout recordings_table, String name, int id, float font_size) {
    	TableRow new_row = new TableRow(this);

    	TextView new_txt = new TextView(this);    
    	new_txt.setPadding(2, 2, 2, 2);
    	new_txt.setTextSize(font_size);
    	new_txt.setText(name);
    	new_txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    	new_row.addView(new_txt);
        new_row.setId(id);
        new_row.setOnClickListener(rowOnClickListener);
        new_row.setOnTouchListener(rowOnTouchListener);
        // The live row gets no context menu, so a delete never indexes recordings with -1.
        if (id != -1) {
        	registerForContextMenu(new_row);
        }
    	recordings_table.addView(new_row);
	}
	
	private String [] recordings = new String[0];
	
	private View selected_row = null;
	private void updateRecordingList() {
		final TableLayout table = (TableLayout)pmw_analyzer_list.this.findViewById(R.id.recording_table);
		// Clears the old rows before the task republishes them.
		table.removeAllViews();
		
		final float font_size = pmw_settings.getFontSize(this);
		
		new AsyncTask<Void, Object, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				File dir_location = new File(pmw_settings.getRecordLocation(pmw_analyzer_list.this));
				// list() returns null when the folder is missing or cannot be read; it is replaced
				// by an empty array.
				recordings = dir_location.list();
				if (recordings == null)
					recordings = new String[0];
				if (pmw_recorder.recorder_running()) {
					// The live row is published first, and onProgressUpdate adds a separator after
					// it.
					publishProgress(getString(R.string.text_live_recording), -1);
				}
				try {
					if (recordings != null) {
						String current_recording = pmw_recorder.getCurrentRecordingName();
						// Names are a timestamp of the form yyyy-MM-dd_HH-mm-ss plus a
						// four-character extension, so sorting by text also sorts by start time.
						Arrays.sort(recordings);
						// newest first, skipping the recording still in progress
						for (int i = recordings.length - 1; i >= 0; --i) {
							// Drops the last four characters, the extension, to compare with the
							// current recording name. A name shorter than four characters throws,
							// and the catch below ends the listing.
							String name = recordings[i].substring(0, recordings[i].length()-4);
							if (!name.equals(current_recording))
								publishProgress(name+" ("+pmw_recorder.getRecordingDuration(pmw_settings.getRecordLocation(pmw_analyzer_list.this)+"/"+recordings[i])+")", i);
						}
					}				
				} catch (Exception e) {}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				String name = (String)values[0];
				int id = (Integer)values[1];
				// Recording rows use text two points larger than the configured font size.
				AddRecording(table, name, id, font_size+2);
				if (id == -1) {
					View sep = new View(pmw_analyzer_list.this);
					sep.setBackgroundResource(R.drawable.usage_gradient_sep);
					sep.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
					table.addView(sep);
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// An empty folder adds a placeholder row; the live row, if any, stays above it.
				if (recordings == null || recordings.length == 0) {
					TableRow new_row = new TableRow(pmw_analyzer_list.this);    	
			    	TextView new_txt = new TextView(pmw_analyzer_list.this);    
			    	new_txt.setPadding(2, 2, 2, 2);
			    	new_txt.setTextSize(font_size);
			    	new_txt.setText("no recording found");
			    	new_txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			    	new_row.addView(new_txt);
			    	table.addView(new_row);
				}
			}
		}.execute();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId ==  R.id.menu_record_delete) {
			if (selected_row != null) {
				// The context menu is opened by a long press, so selected_row is the row last
				// touched, and its id indexes recordings.
				String file_name = pmw_settings.getRecordLocation(this)+"/"+recordings[selected_row.getId()];
				File selected_file = new File(file_name);
				selected_file.delete();
				
				updateRecordingList();
			}
			return true;
		} else {
			File dir_location = new File(pmw_settings.getRecordLocation(this));
			File recording_files[] = dir_location.listFiles();
			int files_count = recording_files.length;
			Date d = new Date();
			// The age limit is in seconds, and it stays at one day when the item matches none of
			// the options below.
			long max_diff = 24 * 60 * 60;
			if (item.getItemId() == R.id.menu_record_delete_all) {
				for (int i = 0; i < files_count; i++) {
					recording_files[i].delete();
				}
				updateRecordingList();
				return true;
			} else if (item.getItemId() == R.id.menu_record_delete_past_1_day) {
				max_diff = 24 * 60 * 60;
			} else if (item.getItemId() == R.id.menu_record_delete_past_2_days) {
				max_diff = 24 * 60 * 60 * 2;
			} else if (item.getItemId() == R.id.menu_record_delete_past_7_days) {
				max_diff = 24 * 60 * 60 * 7;
			} else if (item.getItemId() == R.id.menu_record_delete_past_14_days) {
				max_diff = 24 * 60 * 60 * 14;
			} else if (item.getItemId() == R.id.menu_record_delete_past_28_days) {
				max_diff = 24 * 60 * 60 * 28;
			}
			for (int i = 0; i < files_count; i++) {
				File rec_file = recording_files[i];
				String tmp_name = rec_file.getName();
				// Each file name without its extension is parsed as a start time. Files whose
				// names do not parse are left in place.
				DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				try {
					Date rec_start = fmt.parse(tmp_name.substring(0,tmp_name.length()-4));
					long rec_diff_mls = (d.getTime() - rec_start.getTime());
					// The age in milliseconds is turned into seconds. With the 7-day option the
					// limit is 604800 seconds, so a file started 8 days ago is 691200 seconds old
					// and is deleted.
					long rec_diff = rec_diff_mls / 1000;
					if (rec_diff > max_diff) {
						rec_file.delete();
					}
						
				} catch (ParseException e) {
				}
				
			}
			updateRecordingList();
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// The same menu is inflated for every row registered in AddRecording.
		inflater.inflate(R.menu.pmw_menu_recording_list, menu);
	
	}
	
}
