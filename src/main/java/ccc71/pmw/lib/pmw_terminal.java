/*
 * Runs shell commands typed by the user, optionally through su, and shows each run's output
 * stacked newest first in a list of text rows. A run click does three things: it records the
 * command in a deduplicated history, hands the command to a pmw_command_runner together with
 * CommandHandler, and locks the controls. The handler's message pulls the runner's output into
 * updateViewOutput, which adds the rows and unlocks the controls. History is written to shared
 * preferences on pause, merged back on resume and recalled from a context menu; scripts picked in
 * a file browser become "sh <path>" commands, and the output can be saved to a timestamped log
 * file.
 */
package ccc71.pmw.lib;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_browse;
import ccc71.utils.ccc71_browser_events;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class pmw_terminal extends pmw_activity {

	/**
	 * Commands kept oldest first with no duplicates; a list index doubles as the context-menu item
	 * id, so a menu id maps straight back to its command.
	 */
	private ArrayList<String> cmd_history = new ArrayList<String>(); 
	
	/**
	 * Runner of the latest command; CommandHandler reads its output, and onDestroy resets it to
	 * null so later messages are ignored.
	 */
	private pmw_command_runner std_runner;
	
	private Button button_run;
	private Button button_save;
	private Button button_history;
	private Button button_script;
	private LinearLayout output_table;
	private EditText edit_cmd;
	private CheckBox cb_su;
	/**
	 * Text size read from settings in initView and applied to every output row created afterwards.
	 */
	private float font_size;

	@Override
	protected int getShortcutName() {
		return R.string.activity_terminal;
    }
	
	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_terminal;
    }

	/**
	 * Registering the button on each click lets openContextMenu show the menu that
	 * onCreateContextMenu fills with history for this button's id.
	 */
	private View.OnClickListener OnHistoryClick = new View.OnClickListener(){
		public void onClick(View v) {
			registerForContextMenu(v);
			openContextMenu(v);
		}
	};
	
	private View.OnClickListener OnScriptClick = new View.OnClickListener(){
		public void onClick(View v) {
			// Callbacks for the file browser: picking a file turns it into an sh command and
			// remembers its folder as the next starting directory.
			class browser_events implements ccc71_browser_events {

				public int getIcon(File file) {
					// A null file stands for the parent-folder entry.
					if (file == null)
						return R.drawable.up_folder;
					else {
						if (file.isDirectory()) {
							return R.drawable.folder;

						}
						else {
							return R.drawable.file;
						}
					}

				}

				public void onSelected(File file) {
					edit_cmd.setText("sh " + file.getAbsolutePath());
					// Storing the parent folder makes the next browse open where this script was
					// found.
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(pmw_terminal.this);
					if (sp != null) {
						SharedPreferences.Editor editor = sp.edit();
						if (editor != null) {
							editor.putString(getResources().getString(R.string.PREFSKEY_SCRIPT_DIRECTORY), file.getParent());
							ccc71_levels.newInstance().commitEditorChanges(editor);
						}
					}
				}

				public int getIcon(boolean directory, String full_path) {
					if (directory)
						return R.drawable.folder;
					else 
						return R.drawable.file;
				}
			}
			
			browser_events browserEvents = new browser_events();
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(pmw_terminal.this);
			// Falls back to the root directory when no script folder has been saved yet.
			String s = "/";
			if (sp != null) {
				s = sp.getString(getResources().getString(R.string.PREFSKEY_SCRIPT_DIRECTORY), "/");
			}
			ccc71_browse browser = new ccc71_browse(pmw_terminal.this,
					getString(R.string.text_select_script),
					s,
					false, pmw_command_runner.root_available, browserEvents);
			browser.show();

		}
	};
	
	private View.OnClickListener OnRunClick = new View.OnClickListener(){
		public void onClick(View v) {
			String cmd = edit_cmd.getText().toString();
			// Only a command not seen before is appended, so rerunning an old command keeps its
			// original position; an empty command is stored too, but loadHistory drops blanks.
			if (!cmd_history.contains(cmd))
				cmd_history.add(cmd);
			
			// The su flag is read here and the checkbox is then disabled, so the label built later
			// in updateViewOutput shows the same su state the command ran with.
			std_runner = new pmw_command_runner(cmd,CommandHandler, cb_su.isChecked());
		
			// disable all buttons while command is running
			edit_cmd.setEnabled(false);
			button_run.setEnabled(false);
			cb_su.setEnabled(false);
			button_save.setEnabled(false);
			button_history.setEnabled(false);
			button_script.setEnabled(false);
		}
    };

    private View.OnClickListener OnSaveClick = new View.OnClickListener(){
		public void onClick(View view) {
			// save terminal output
			String path = pmw_settings.getLogLocation(pmw_terminal.this);
        	try {
        		// make sure we can write to the directory
        		File d = new File(path);
        		// If the folder is missing, creation is attempted once; when that fails a toast is
        		// shown, the write below is still tried, and its exception lands in the catch.
        		if (!d.isDirectory() || !d.exists()) {
        			d.mkdirs();
        			if (!d.isDirectory() || !d.exists()) {
        	    		Toast t = Toast.makeText(pmw_terminal.this, getResources().getString(R.string.text_log_location_pb) + " " + path, Toast.LENGTH_SHORT);
        	    		t.show();
        			}
        		}
        		
        		// Names the log after the current local time, year down to seconds, so each save
        		// makes a new file; the writer is opened with append set to false.
        		DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    			path += "/"+dfmt.format(new Date())+".log";
       			// open log & output data
        		Log.w("process_monitor_widget", "Saving logs to " + path);
        		BufferedWriter out = new BufferedWriter(new FileWriter(path, false), 8192);
        		out.write("System Tuner (terminal)\r\n");
        		out.write("=======================\r\n");
        		// Walks the rows top to bottom, newest run first: text rows, command lines
        		// included, are written as their text, and the plain separator view, whose class
        		// is not exactly TextView, becomes a line of equals signs.
        		int N = output_table.getChildCount();
        		for (int i=0; i<N; i++) {
        			View v = output_table.getChildAt(i);
        			if (v.getClass() == TextView.class) {
        				TextView tv = (TextView) v;
        				out.write((String) tv.getText());
        			}
        			else {
        				out.write("=======================\r\n");        				
        			}
        			out.write("\r\n");
        		}

        		out.close();

        		// finally write a message
        		Toast t = Toast.makeText(pmw_terminal.this, getResources().getString(R.string.text_terminalsaved) + " " + path, Toast.LENGTH_SHORT);
        		t.show();
			}
			catch(Exception ex) {
        		Log.e("process_monitor_widget", "Failed to store log to " + path + " message:" + ex);
        		
	    		Toast t = Toast.makeText(pmw_terminal.this, getResources().getString(R.string.text_log_location_pb) + " " + path, Toast.LENGTH_SHORT);
	    		t.show();
			}
		}
    };
    
    private View.OnClickListener onCmdClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// somebody clicked the last command, and we want to copy it into the command line
			String cmd = (String) ((TextView)v).getText();
			// Example: the row " > ls (su)" gives "ls", since its first three characters are
			// dropped and then " (su)" is removed.
			if (cmd != null) {
				// start by removing the leading " >" if present
				if (cmd.length() > 3)
					edit_cmd.setText(cmd.substring(3).replace(" (su)", ""));
				else
					edit_cmd.setText(cmd.replace(" (su)", ""));
			}
		}
	};

    /**
     * Each message is taken as a signal that the current runner's output is ready; the message
     * contents themselves are not read.
     */
    private Handler CommandHandler = new Handler() {
        public void handleMessage(Message message) {
    		// After onDestroy nulls the runner, a late message is dropped here instead of reaching
    		// views that were cleared.
    		if (std_runner == null)
    			return;
    		ArrayList<String> output = std_runner.getOutput();
    		Log.d("process_monitor_widget", "Received message with " + output.size() + " lines");
    		updateViewOutput(output);
        }
    };     

	/**
	 * Inflating the layout again rebinds every view field, so later output goes to the new views;
	 * rows added before the change belong to the old layout and are not copied over.
	 */
	public void onConfigurationChanged(Configuration c)
	{
		super.onConfigurationChanged(c);
        initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("process_monitor_widget", "pmw_terminal - onCreate()");
		super.onCreate(savedInstanceState);
		// Views are built only if the base class has not already begun finishing the activity.
		if (!isFinishing()) {
	        initView();
		}
	}

	@Override
    protected void onDestroy() {
    	Log.d("process_monitor_widget", "pmw_terminal - onDestroy()");
    	super.onDestroy();
    	// A command still running is cancelled when the screen is destroyed.
    	if (std_runner != null) {
    		std_runner.cancel();
    	}
    	std_runner = null;
		button_run = null;
		button_save = null;
		button_history = null;
		button_script = null;
		output_table = null;
		edit_cmd = null;
		cb_su = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		Log.d("process_monitor_widget", "pmw_terminal - onPause()");
		super.onPause();
    	// History is persisted on each pause, so it survives the activity being killed in the
    	// background.
    	saveHistory();
	}

	@Override
	protected void onResume() {
		Log.d("process_monitor_widget", "pmw_terminal - onResume()");
		super.onResume();
    	// Merges stored history into the in-memory list on every resume; duplicates are skipped,
    	// so repeated resumes do not grow it.
    	loadHistory();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the history button gets a menu; entries are added newest first with their list
		// index as item id, and a single item with id -1 stands for an empty history.
		if (v.getId() == R.id.button_cmd_history) {
			if (cmd_history.size() == 0)
				menu.add(0, -1, 0, getResources().getString(R.string.text_no_history));
			else {
				for (int i=cmd_history.size()-1; i>=0; i--)
					menu.add(0, i, 0, cmd_history.get(i));			
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menu_id = item.getItemId();
		// The range check ignores the -1 placeholder and any id that no longer matches a history
		// entry.
		if (edit_cmd != null && menu_id < cmd_history.size() && menu_id >= 0) {
			edit_cmd.setText(cmd_history.get(menu_id));
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the layout and binds every view field and click listener; called from onCreate and
	 * again on each configuration change.
	 */
	private void initView() {
		setContentView(R.layout.pmw_terminal);
		button_run = (Button) findViewById(R.id.button_run);
	    button_run.setOnClickListener(OnRunClick);
		button_save = (Button) findViewById(R.id.button_save);
	    button_save.setOnClickListener(OnSaveClick);
		button_history = (Button) findViewById(R.id.button_cmd_history);
	    button_history.setOnClickListener(OnHistoryClick);
		button_script = (Button) findViewById(R.id.button_script);
	    button_script.setOnClickListener(OnScriptClick);
	    	
	    font_size = pmw_settings.getFontSize(this);
	    output_table  = (LinearLayout) findViewById(R.id.output_table);
		edit_cmd = (EditText) findViewById(R.id.terminal_cmd);
		cb_su = (CheckBox) findViewById(R.id.checkbox_freeze);
		// The su option is hidden when pmw_command_runner reports no root.
		if (!pmw_command_runner.root_available)
			cb_su.setVisibility(View.GONE);		
	}    

	/**
	 * Example: with older rows R already shown and output [a, b], the loop yields [a, b, R];
	 * adding the command line at 0 and the separator at 1 gives [cmd, sep, a, b, R], so each run
	 * sits above older ones with its command on top.
	 */
	private void updateViewOutput(ArrayList<String> output) {
		int N = output.size();

		// add all records at top of list
		for (int i=0; i<N; i++) {
			TextView new_txt = new TextView(this);
			new_txt.setPadding(2, 2, 2, 2);
			new_txt.setTextSize(font_size);
			new_txt.setText(output.get(i));
			new_txt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT));				
			output_table.addView(new_txt,i);
		}
		
		// add command line with separator below
		TextView new_txt = new TextView(this);
		new_txt.setPadding(2, 2, 2, 2);
		new_txt.setTextSize(font_size);
		new_txt.setBackgroundColor(0x2060FF60);
		new_txt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT));				
		// The command text is read from the input box, which stayed disabled during the run and so
		// still holds the command that produced this output.
		new_txt.setText(" > " + edit_cmd.getText().toString() + (cb_su.isChecked()?" (su)":""));
		new_txt.setOnClickListener(onCmdClicked);
		output_table.addView(new_txt,0);

		// there must be a slicker way to do it, but here's what we add below the data
		View v = new View(this);
		v.setBackgroundResource(R.drawable.usage_gradient_sep);
		v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,1));				
		output_table.addView(v,1);
		
		// before re-enabling all buttons
		edit_cmd.setEnabled(true);
		button_run.setEnabled(true);
		button_save.setEnabled(true);
		button_history.setEnabled(true);
		button_script.setEnabled(true);
		cb_su.setEnabled(true);
		
	}    

	private void saveHistory() {
		// prepare string to save
		StringBuilder sb = new StringBuilder();
		int N = cmd_history.size();
		int M = 0;
		// Keeps only the 20 newest entries: with 25 commands, M is 5 and indices 5 to 24 are
		// written, each ending with CRLF.
		if (N > 20) M = N - 20;

		for (int i=M; i<N; i++) {
			String cmd = cmd_history.get(i);
			sb.append(cmd);
			sb.append("\r\n");
		}
		
		// open preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edt = sp.edit();
    	// save terminal history (limited to 20 latest entries)
    	edt.putString(getResources().getString(R.string.PREFSKEY_TERMINAL_HISTORY), sb.toString());
    	ccc71_levels.newInstance().commitEditorChanges(edt);
	}

	private void loadHistory() {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String saved = sp.getString(getResources().getString(R.string.PREFSKEY_TERMINAL_HISTORY),"");
		// split by \n, trailing \r removed below
		String[] splitted = saved.split("\n");
	    // Lines are trimmed, and blank lines and commands already in memory are skipped; nothing
	    // is cleared first, so stored entries are appended after those already held.
	    for (int i=0, N=splitted.length; i<N; i++) {
	    	String cmd = splitted[i].trim();
	    	if (cmd.length() > 0 && cmd.charAt(cmd.length()-1) == '\r')
	    		cmd = cmd.substring(0,cmd.length()-1);
	    	cmd = cmd.trim();
	    	if (!cmd.equals("") && !cmd_history.contains(cmd))
	    		cmd_history.add(cmd);
	    }
	}

}
