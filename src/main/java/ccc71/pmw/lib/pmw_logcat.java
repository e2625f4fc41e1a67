/*
 * Shows logcat output as colored rows, either streamed live from a pmw_logcat_retriever or loaded
 * from a saved log file, and lets the user filter, search, save, clear and freeze them. The
 * retriever signals LoggingHandler, which makes updateLogContent drain its recordings and pass
 * each line to addLogRow on the activity's thread. addLogRow parses the level and inserts a
 * TextView plus a one-pixel divider at the top of logcat_table. Each TextView's id holds its level
 * (0 to 5), and applyFilter, applySearch, the save routine and initDisplay all rely on that id and
 * on rows and dividers being added in pairs. Lifecycle callbacks stop the retriever on pause and
 * restart it on resume, unless the view is frozen or a file is loaded.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_logcat_retriever;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.utils.ccc71_browse;
import ccc71.utils.ccc71_browser_events;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class pmw_logcat extends pmw_activity {
	
    /**
     * Overrides the pmw_activity hook with the string resource that names this screen's shortcut.
     */
    @Override
	protected int getShortcutName() {
		return R.string.activity_logcat;
	}

	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_history;
	}

	/**
	 * Details of the process given by the intent's pid. It is null when there is no pid, the pid
	 * isn't a number, or findProcess finds nothing. It is used for the open button's icon and
	 * launch, and for the Process header line written on save.
	 */
	private pmw_process_details process_details;
    /**
     * Pid string from the intent extra, or null. Null means all processes are shown: addLogRow
     * then keeps the tag part of each line, and the running and killed app items stay in the
     * filter menu.
     */
    private String process_id;
    /**
     * Text a row must contain while filter_type is -1. It stays set after a level filter is chosen
     * but is then ignored by applyFilter; it still marks the filter button and the menu checkmark.
     */
    private String filter_type_text = null;
    /**
     * Current search term, or null when no search is active. Rows containing it get back_color as
     * background.
     */
    private String search_text = null;
    /**
     * Minimum level id a row needs to stay visible (0 verbose, 1 info, 2 debug, 3 warn, 4 error).
     * The value -1 switches to text filtering with filter_type_text. Rows of id 5, lines with no
     * recognized level, pass every threshold.
     */
    private int filter_type;
    /**
     * Static, so the rows outlive one activity instance; initDisplay moves the previous table's
     * rows into the newly inflated one. Children alternate: each even index is a TextView row and
     * the odd index after it is that row's divider, with the newest pair first.
     */
    private static LinearLayout logcat_table;
    /**
     * Text size for new rows, reread from settings on each initDisplay.
     */
    private static float font_size;
    /**
     * Process icon rendered for the open button; recycled in onDestroy.
     */
    private Bitmap open_bitmap = null;
    /**
     * Live source of log lines. It is null while frozen, paused, showing a loaded file, or between
     * a clear and the restart.
     */
    private pmw_logcat_retriever logger;
    /**
     * Default row colors, replaced from settings in onCreate.
     */
    private int colorInfo = 0xff6060ff;
	private int colorDebug = 0xff60ff60;
	private int colorWarn = 0xffffc060;
	private int colorError = 0xffff6060;
	/**
	 * Search highlight color: each RGB channel of the configured background is shifted left by
	 * one, so a channel of 0x30 becomes 0x60, with alpha unchanged.
	 */
	private int back_color;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Stop if the base class already finished the activity, so no layout or logging is set up.
		if (isFinishing())
			return;
		
		colorInfo = pmw_settings.getLogInfoColor(this);
        colorDebug = pmw_settings.getLogDebugColor(this);
        colorWarn = pmw_settings.getLogWarnColor(this);
        colorError = pmw_settings.getLogErrorColor(this);
        int original_color = pmw_settings.getBackColor(this);
        back_color = Color.argb(Color.alpha(original_color),Color.red(original_color) << 1,Color.green(original_color) << 1, Color.blue(original_color) << 1);
        
		initDisplay();
	}
    
    /**
     * True while rows come from a loaded file. onResume then leaves the retriever stopped, and the
     * load button acts as a return to live logging.
     */
    private boolean fileLoaded = false;
    /**
     * Mirrors the freeze checkbox; while true, startLogging creates no retriever.
     */
    private boolean isFrozen = false;
    /**
     * Freezing stops the retriever so the shown rows stay fixed. Unfreezing discards those rows
     * and starts a fresh retriever, because endLogging dropped the old one. freezeView is called
     * first, while logger still exists.
     */
    CompoundButton.OnCheckedChangeListener OnCheckedFreeze =  new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			isFrozen = isChecked;
			if (logger != null) 
				logger.freezeView(isChecked);
			if (isFrozen)
				endLogging();
			else {
				try {
					logcat_table.removeAllViews();
				} catch(Exception e) {
					
				}
				startLogging();
			}
			
		}
	};
    
    protected void onResume() {
    	super.onResume();
        Log.w("process_monitor_widget","onResume - pmw_logcat");

		
        //start logging app (only if not in frozen mode and not viewing a log
		if (!fileLoaded) {
			// A frozen view with no rows has nothing to show, so it is unfrozen and live logging
			// restarts. Otherwise the frozen rows are kept and only the checkbox is synced.
			if (!isFrozen || logcat_table.getChildCount() == 0) {
				isFrozen = false;
				CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
				// The listener is detached while the box is set so that OnCheckedFreeze doesn't
				// run and start or stop logging a second time.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(false);
				cb.setOnCheckedChangeListener(OnCheckedFreeze);
				try {
					logcat_table.removeAllViews();
				} catch(Exception e) {
					
				}
				startLogging();
			} else {
				CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(true);
				cb.setOnCheckedChangeListener(OnCheckedFreeze);
			}
		}
    }
	
	protected void onPause() {
		super.onPause();
		// Stops the retriever while the screen is paused; onResume creates a new one.
		endLogging();
	}
	
    protected void onDestroy() {
    	super.onDestroy();
		// The bitmap backs the open button's icon and is freed only here.
		if (open_bitmap != null) {
			open_bitmap.recycle();
			open_bitmap = null;
		}
		endLogging();
    }
    


	private void startLogging() {
		// Keeps a single retriever in logger and starts none while frozen. The retriever gets the
		// pid filter, which may be null, and LoggingHandler to signal new lines.
		if (logger == null) {
			if (!isFrozen) {
				logger = new pmw_logcat_retriever(this, process_id, LoggingHandler);
			}
		}
	}
	
	/**
	 * Cancels and drops the retriever so the next startLogging builds a new one.
	 */
	private void endLogging() {
		if (logger != null) {
			logger.cancel();
		}
		logger = null;
	}
	

	private void initDisplay() {
		// Kept before setContentView, so the rows of the previous static table can be moved over
		// to the new one.
		LinearLayout old_logcat_table = logcat_table;
		setContentView(R.layout.pmw_logcat);

		//get log table
		logcat_table = (LinearLayout) findViewById(R.id.logcat_table);
		if(old_logcat_table != null) {
			//copy old table to new activity
			int N = old_logcat_table.getChildCount();
			for(int i = 0; i < N; i++) {
				View v = old_logcat_table.getChildAt(i);
				if(v!= null && v.getClass() == TextView.class) {
					old_logcat_table.removeView(v);
					if(v!=null) 
						logcat_table.addView(v);
					View s = new View(this);
					s.setBackgroundResource(R.drawable.usage_gradient_sep);
					s.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 1));
					if (v.getId() < filter_type) {
						v.setVisibility(View.GONE);
						s.setVisibility(View.GONE);
					}
					logcat_table.addView(s);
				}
			}
		}
		
        //clean button
        Button b = (Button) findViewById(R.id.button_reset);
        b.setOnClickListener(OnClearClick);
        // Clearing the system log needs root, so the clear button is hidden without it.
        if(!pmw_command_runner.root_available)
        	b.setVisibility(View.GONE);
        
        //save button
        b = (Button) findViewById(R.id.button_savelog);
        b.setOnClickListener(OnSaveClick);
        
        //load button
        b = (Button) findViewById(R.id.button_loadlog);
        b.setOnClickListener(OnLoadClick);
        
        //filter button
        b = (Button) findViewById(R.id.button_filter);
        b.setOnClickListener(OnFilterClick);
        
        //search button
        b = (Button) findViewById(R.id.button_search);
        b.setOnClickListener(OnSearchClick);
        
        //open button
        b = (Button) findViewById(R.id.button_open);
        b.setOnClickListener(OnOpenClick);

        //freeze checkbox
        CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
        cb.setOnCheckedChangeListener(OnCheckedFreeze);
        // If a retriever survives, the checkbox shows its frozen state. The listener is attached
        // at this point, so OnCheckedFreeze runs if the state changes.
        if (logger != null)
        	cb.setChecked(logger.isViewFrozen());

        // The pid arrives as a string extra. A non-numeric value is ignored and leaves
        // process_details null.
        process_id = getIntent().getStringExtra("ccc71.pmw.pid");
        pmw_process_list ppl = new pmw_process_list(this);
        ppl.updateAllProcessInfo(false,true);
        if(process_id != null) {
        	try {
        		process_details = ppl.findProcess(Integer.parseInt(process_id));
        	} catch(NumberFormatException err) {
        		//ignore
        	}
        }
        ppl.updateProcessInfoFull(process_details);
        

        font_size = pmw_settings.getFontSize(this);
        
        // b is still the open button here. It is shown only for a single-process view. The process
        // icon is drawn into a square bitmap of 25 times density squared pixels (density 2 gives
        // 100 px) and placed left in landscape, on top otherwise.
        if(process_id != null) {
			Log.d("process_monitor_widget", "Got a process ID: "+process_id + " process @ "+ process_details);
			if (process_details == null || process_details.drawable == null) {
				b.setCompoundDrawables(null, null, null, null);
			} else {
		        int desired_size = (int) (25 * getResources().getDisplayMetrics().density * getResources().getDisplayMetrics().density);
				open_bitmap = Bitmap.createBitmap(desired_size, desired_size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(open_bitmap);
				process_details.drawable.setBounds(0, 0, desired_size, desired_size);
				process_details.drawable.draw(canvas);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(open_bitmap), null, null, null);
				else
					b.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(open_bitmap), null, null);
			}
			b.setVisibility(View.VISIBLE);
        } else {
        	b.setVisibility(View.GONE);
        }	
	}
	
	/**
	 * The layout is rebuilt for the new configuration and the rows move over through initDisplay.
	 * The freeze box is then restored without firing its listener.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initDisplay();
		if (isFrozen) {
			CheckBox cb = (CheckBox) findViewById(R.id.checkbox_freeze);
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(true);
			cb.setOnCheckedChangeListener(OnCheckedFreeze);
		}
	}

	View.OnClickListener OnOpenClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Launches the package whose name equals the process name. Any exception from the
			// lookup or the launch is only logged.
			if (process_details != null) {
				String process_name = process_details.name;
	            try {
					PackageManager pm = getPackageManager(); 
					Intent intent = pm.getLaunchIntentForPackage(process_name); 
					startActivity(intent);
	            } catch (Exception e) {
					Log.e("process_monitor_widget", "Failed to start activity "+process_name+": "+e.getMessage());
	            }
	        }
		}
	};

	View.OnClickListener OnLoadClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The button toggles. With a file loaded it returns to live logging; otherwise it
			// opens a file browser to pick a saved log.
			if (fileLoaded) {
				fileLoaded = false;
				isFrozen = false;
		        try {
		        	//clear logs
		            logcat_table.removeAllViews();
		        } catch(Exception e) {
		        	Log.e("process_monitor_widget","Failed to clear logcat screen: "+e);
		        }         
				startLogging();
		        
		        //set button back to load
		        Button b = (Button) findViewById(R.id.button_open);
		        // Re-enables the controls that were disabled while a file was shown and restores
		        // the load label. A drawable in slot 0 means the icons sit on the left, so the new
		        // icon goes there; otherwise it goes on top.
		        b.setEnabled(true);
		        b = (Button) findViewById(R.id.button_savelog);
		        b.setEnabled(true);
		        b = (Button) findViewById(R.id.button_reset);
		        b.setEnabled(true);
		        b = (Button) findViewById(R.id.button_loadlog);
		        b.setText(R.string.button_loadlog);
		        if (b.getCompoundDrawables()[0] != null)
					b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.restore, 0, 0, 0);
				else
					b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.restore, 0, 0);
			} else {
				//class to listen to file selection
				class browser_events implements ccc71_browser_events {

					@Override
					public int getIcon(File file) {
						// A null file gets the up-folder icon.
						return file == null? R.drawable.up_folder : (file.isDirectory()? R.drawable.folder : R.drawable.file);
					}

					@Override
					public void onSelected(final File file) {
						//read selected file
						final Handler h = new Handler();
						Thread t = new Thread() {
							public void run() {
								super.run();
								try {
									// The file is read on a minimum-priority thread. For an empty
									// file, readLine returns null and tmp.contains throws, which
									// lands in the catch like any other bad file.
									BufferedReader br = new BufferedReader(new FileReader(file),8192);
									String tmp = br.readLine();
									// A saved log starts with a line containing "logcat" followed
									// by an underline line, as OnSaveClick writes them.
									if (tmp.contains("logcat")) {
										//read the next line to skip the header
										br.readLine();
										//looks good, close existing logger
										endLogging();
										final ArrayList<String> content = new ArrayList<String>();
										// A line without a level prefix is joined to the row
										// before it with a space, so "Tag(12):" followed by "msg"
										// becomes one row "Tag(12): msg". A process header line
										// is skipped.
										String row = null;
										boolean first = true;
										for(;;) {
											tmp = br.readLine();
											// Only the first body line can be the Process header
											// that OnSaveClick writes for a single-process log.
											if (first && tmp != null && tmp.startsWith("Process ")) {
												first = false;
												continue;
											}
											first = false;
											if (tmp != null && row != null && !(tmp.length() > 1 && tmp.charAt(1) == '/')) {
												row = row + " " + tmp;
												continue;
											}
											// Adds the finished row. At end of file tmp is null,
											// so the last row is added before the break.
											if (row != null) content.add(row);
											if (tmp == null) break;
											row = tmp;
										}
										//set up a new handler, to display messages
										h.post(new Runnable() {
											public void run() {
										        try {
										        	//clear logs
										            logcat_table.removeAllViews();
										        } catch(Exception e) {
										        	Log.e("process_monitor_widget","Failed to clear logcat screen: "+e);
										        }         
												int N = content.size();
									            for(int i = 0; i < N; i++) {
									            	pmw_logcat.this.addLogRow(content.get(i));
									            }
											}
										});
									} else {
										br.close();
										throw new Exception("Not a logcat file");
									}
									br.close();
								} catch(Exception err) {
									//log file was no good
									Log.e("process_monitor_widget","Failed to load log file, restarting logcat",err);
									//restart logcat (to avoid problems)
									h.post(new Runnable() {
										public void run() {
											Toast t = Toast.makeText(pmw_logcat.this, pmw_logcat.this.getResources().getString(R.string.text_bad_log), Toast.LENGTH_SHORT);
											t.show();
											startLogging();
										}
									});
									return;
								}
								// Set from the reader thread before the UI update is posted; a
								// later onResume reads it to keep the retriever stopped.
								fileLoaded = true;
								// Disables open, save and clear while a file is shown and turns
								// the load button into a return-to-live button.
								h.post(new Runnable() {
									public void run() {
										//set button as load
										Button b = (Button) findViewById(R.id.button_open);
										b.setEnabled(false);
										b = (Button) findViewById(R.id.button_savelog);
										b.setEnabled(false);
										b = (Button) findViewById(R.id.button_reset);
										b.setEnabled(false);
										b = (Button) findViewById(R.id.button_loadlog);
								        b.setText(R.string.button_livelog);			        
								        if (b.getCompoundDrawables()[0] != null)
											b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history, 0, 0, 0);
										else
											b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.history, 0, 0);
									}
								});
							}
						};
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
					@Override
					public int getIcon(boolean directory, String full_path) {
						return directory ? R.drawable.folder : R.drawable.file; 
					}
				}
			
				browser_events browserEvents = new browser_events();
				// The browser starts in the configured log folder and lists files only; onSelected
				// above runs for the chosen file.
				ccc71_browse browser = new ccc71_browse(pmw_logcat.this, pmw_logcat.this.getString(R.string.text_select_log), pmw_settings.getLogLocation(pmw_logcat.this), false, false, browserEvents); 
				browser.setShowDirectories(false);
				browser.show();
			}
		}
	};

	View.OnClickListener OnSaveClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Row texts and level ids are copied on the UI thread before the writer thread starts,
			// so that thread never touches views. Dividers at odd indexes are skipped.
			final ArrayList<String> texts = new ArrayList<String>();
			final ArrayList<Integer> ints = new ArrayList<Integer>();
			int N = logcat_table.getChildCount();
			for (int i = 0; i < N; i++) {
				if (i % 2 == 0) {
					TextView v = (TextView) logcat_table.getChildAt(i);
					ints.add(v.getId());
					texts.add(v.getText().toString());
				}
			}
			
			final Handler h = new Handler();
			Thread t = new Thread() {
				public void run() {
					super.run();
					String path = pmw_settings.getLogLocation(pmw_logcat.this);
					try {
						File d = new File(path);
						if (!d.isDirectory() || !d.exists()) {
							d.mkdirs();
							if (!d.isDirectory() || !d.exists()) {
								Toast t = Toast.makeText(pmw_logcat.this, pmw_logcat.this.getResources().getString(R.string.text_log_location_pb)+" "+path, Toast.LENGTH_SHORT);
								t.show();
							}
						}
						//get current date
						DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
						// The file name is the current local time as yyyy-MM-dd_HH-mm-ss plus
						// .log, so saves made in different seconds get different files.
						path = path+"/"+dfmt.format(new Date())+".log";
						Log.w("process_monitor_widget", "Saving logs to "+path);
						BufferedWriter out = new BufferedWriter(new FileWriter(path, false),8192);
						// The header matches what the loader checks: the first line contains
						// "logcat", the second is skipped, and an optional Process line follows
						// for a single-process view.
						out.write("System Tuner (logcat)\r\n");
						out.write("=====================\r\n");
						if (pmw_logcat.this.process_details != null)
							out.write("Process "+pmw_logcat.this.process_details.friendly_name+"("+pmw_logcat.this.process_details.name+")\r\n");
						int N = texts.size();
						for(int i = 0; i < N; i++) {
							int tag = ints.get(i);
							String txt = texts.get(i);
							// Each row gets back its level letter and a slash, so the loader's
							// check for a slash at index 1 finds a new row. Ids 0 to 4 map to V,
							// I, D, W and E. Id 5 rows are written bare and on reload join the row
							// before them, unless their own second character is a slash. A row
							// holding the CRLF that addLogRow inserts spans two lines and is
							// joined back with a space.
							switch(tag) {
								case 0:
									out.write("V/"+txt);
									break;
								case 1:
									out.write("I/"+txt);
									break;
								case 2:
									out.write("D/"+txt);
									break;
								case 3:
									out.write("W/"+txt);
									break;
								case 4:
									out.write("E/"+txt);
									break;
							}
							out.write("\r\n");
						}
						out.close();
						final String finalPath = path;
						// The confirmation toast is posted through h, which was created on the
						// clicking thread.
						h.post(new Runnable() {
							public void run() {
								Toast t = Toast.makeText(pmw_logcat.this, pmw_logcat.this.getResources().getString(R.string.text_log_saved)+" "+finalPath, Toast.LENGTH_SHORT);
								t.show();
							}
						});
						
					}
					catch(Exception err) {
						Log.e("process_monitor_widget", "Failed to store log to "+path+" message:"+err);
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	};	
	
	View.OnClickListener OnClearClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Logging stops first. A thread then clears the system log and only afterwards starts
			// a new retriever, while the shown rows are removed right away on the UI thread.
			endLogging();
			Thread t = new Thread() {
				public void run() {
					super.run();
					pmw_logcat_retriever.clearLogs();
					startLogging();
				}
			};
			t.start();
            try {
            	//clear logs
                logcat_table.removeAllViews();
            } catch(Exception e) {
            	Log.e("process_monitor_widget","Failed to clear logcat screen: "+e);
            }         
		}
	};

	View.OnClickListener OnFilterClick = new View.OnClickListener() {
		public void onClick(View view) {
			// A plain click opens the button's context menu. The view must be registered before
			// openContextMenu can show it, and onCreateContextMenu fills the menu by view id.
			pmw_logcat.this.registerForContextMenu(view);
			pmw_logcat.this.openContextMenu(view);
		}
	};
	
	View.OnClickListener OnSearchClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Without an active search the click goes straight to the search prompt; with one, the
			// menu offers next, cancel and new search.
			if (search_text == null)
				askSearchString();
			else {
				pmw_logcat.this.registerForContextMenu(view);
				pmw_logcat.this.openContextMenu(view);
			}
		}
	};
	
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Branches that only set filter_type fall through to the applyFilter at the end. Branches
		// that open a dialog return early and filter once the dialog is answered.
		if (id == R.id.menu_running_app) {
			// Lists current processes by name. Choosing one filters rows by its pid followed by
			// ')', so pid 123 matches any row containing "123)".
			final pmw_process_list ppl = new pmw_process_list(pmw_logcat.this);
			ppl.updateProcessInfoMinimal();
			int N = ppl.size();
			String [] process_names = new String[N];
			for(int i = 0; i < N; i++) {
				process_names[i] = ppl.get(i).name;
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);  
			alert.setTitle(getResources().getString(R.string.text_select_app));  
			alert.setMultiChoiceItems(process_names, null, new DialogInterface.OnMultiChoiceClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// which indexes process_names, built in ppl order, so ppl.get(which) is the
					// chosen process. The dialog closes on the first tick.
					pmw_process_details ppd = ppl.get(which);
					
					filter_type = -1;
					filter_type_text = ppd.int_pid+")";
					applyFilter();
					
					dialog.dismiss();
				}
			});
			alert.show();
			return true;
		} else if (id == R.id.menu_killed_app) {
			final ArrayList<String> pids = new ArrayList<String>();
			final ArrayList<String> names = new ArrayList<String>();
			
			// Scans the row texts for death notices and extracts name and pid. For "Process com.a
			// (pid 321) has died", the name is "com.a" (up to the next space) and the pid is "321"
			// (up to ')').
			int N = logcat_table.getChildCount();
			for(int i = 0; i < N; i++) {
				if (i%2 == 0) {
					TextView tv = (TextView) logcat_table.getChildAt(i);
					if (tv!=null) {
						String txt = tv.getText().toString();
						if(txt.contains("has died")) {
							int idx1 = txt.indexOf("Process ");
							int idx2 = txt.indexOf("pid ");
							if (idx1 != -1 && idx2 != -1) {
								String name = txt.substring(idx1+8);
								String pid = txt.substring(idx2+4);
								name = name.substring(0,name.indexOf(" "));
								pid = pid.substring(0,pid.indexOf(")"));
								pids.add(pid);
								names.add(name);
							}
						}
					}
				}
			}
			
			// When no death notice is found, only a toast is shown.
			if (names.size() != 0) {
				
				final String [] process_names = names.toArray(new String[0]);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);  
				alert.setTitle(getResources().getString(R.string.text_select_app));  
				alert.setMultiChoiceItems(process_names, null, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					
						filter_type = -1;
						// pids shares its index with names, so which picks the matching pid.
						filter_type_text = pids.get(which)+")";
						applyFilter();
						
						dialog.dismiss();
					}
				});
				alert.show();
			} else {
				Toast.makeText(pmw_logcat.this, getResources().getString(R.string.no_killed_app), Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (id == R.id.menu_verbose) {
			// Level choices only set the threshold; applyFilter below then hides every row whose
			// id is lower.
			filter_type = 0;
		} else if (id == R.id.menu_info) {
			filter_type = 1;
		} else if (id == R.id.menu_debug) {
			filter_type = 2;
		} else if (id == R.id.menu_warn) {
			filter_type = 3;
		} else if (id == R.id.menu_err) {
			filter_type = 4;
		} else if (id == R.id.menu_text_filter) {
			AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);  
			alert.setTitle(getResources().getString(R.string.text_select_filter));  
			
			final EditText input = new EditText(pmw_logcat.this);
			// The dialog starts with the current filter text so it can be edited.
			input.setText(filter_type_text);
			alert.setView(input);
			
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{  
				public void onClick(DialogInterface dialog, int whichButton) 
				{  
					// Confirming switches to text mode; cancel leaves the filter as it was.
					filter_type = -1;
					filter_type_text = input.getText().toString();
					applyFilter();
				}  
			});
			
			alert.setNegativeButton(android.R.string.cancel, null);  
			alert.show();
			
			input.setFocusable(true);
			input.requestFocus();
			return true;
		} else if(id == R.id.menu_text_cancel_search) {
			//reset current search and remove highlight of all items
			search_text = null;
			// Only even children are rows; odd ones are dividers and keep their drawable.
			int N = logcat_table.getChildCount();
		    for(int i = 0; i < N; i += 2) {
		    	TextView tv = (TextView) logcat_table.getChildAt(i);
		    	tv.setBackgroundColor(0);
		    }
		} else if(id == R.id.menu_text_next_search) {
			//jump to next displayed search result
			ScrollView sv = (ScrollView) findViewById(R.id.scrolling_text);
			// The current scroll offset becomes the point below which applySearch looks for the
			// next match.
			int position = sv.getScrollY();
			applySearch(position);
		} else if (id == R.id.menu_text_search){
			askSearchString();
		} else {
			return super.onContextItemSelected(item);
		}
		applyFilter();
		return true;
	}
	
	/**
	 * Prompts for the search term, prefilled with the current one. Confirming searches from the
	 * top through applySearch(0).
	 */
	private void askSearchString() {
		AlertDialog.Builder alert = new AlertDialog.Builder(pmw_logcat.this);  
		alert.setTitle(getResources().getString(R.string.text_search_text));  
		
		final EditText input = new EditText(pmw_logcat.this);
		input.setText(search_text);
		alert.setView(input);
		
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{  
			public void onClick(DialogInterface dialog, int whichButton) 
			{  
				search_text = input.getText().toString();
				Log.d("process_monitor_widget","Text search:"+search_text);
				applySearch(0);
			}  
		});
		
		alert.setNegativeButton(android.R.string.cancel, null);  
		alert.show();
		
		input.setFocusable(true);
		input.requestFocus();
	}

	/**
	 * Highlights each visible row containing search_text, clears the highlight on visible rows
	 * that don't match, and scrolls to one match; offsets are measured from the table top in
	 * window coordinates. A position of 0 means a first search, so the first match, the newest,
	 * wins. Otherwise a later match below position replaces it: with scroll 500 and matches at
	 * 100, 800 and 1200, the row at 800 replaces the one at 100, sets MAX_VALUE, and 1200 is
	 * ignored.
	 */
	private void applySearch(int position) {
		//compute location for the table
		int table_location[] = new int[2];
		logcat_table.getLocationInWindow(table_location);
			
		//find visible text with search tag
		TextView firstTV = null;
		int N = logcat_table.getChildCount();
		for(int i = 0; i < N; i +=2) {
			TextView tv = (TextView) logcat_table.getChildAt(i);
			if (tv.getVisibility() == View.VISIBLE) {
				String txt = tv.getText().toString();
				if (txt.contains(search_text)) {
					tv.setBackgroundColor(back_color);

					//find if it is first displayed
					int location[] = new int[2];
					tv.getLocationInWindow(location);
					if (firstTV == null) {
						firstTV = tv;
						if (position == 0) position = Integer.MAX_VALUE;
					}
					else {
						//check if location between best so far
						if (location[1] - table_location[1] > position) {
							firstTV = tv;
							position = Integer.MAX_VALUE;
						}
					}
				}
				else
					tv.setBackgroundColor(0);
			}
		}
			
		// With no visible match, a toast says nothing was found and the scroll position stays.
		if (firstTV != null) {
			int location[] = new int[2];
			firstTV.getLocationInWindow(location);
			ScrollView sv = (ScrollView) pmw_logcat.this.findViewById(R.id.scrolling_text);
			sv.scrollTo(0, location[1] - table_location[1]);			
		} else {
			Toast t = Toast.makeText(pmw_logcat.this, pmw_logcat.this.getResources().getString(R.string.text_search_nothing_found), Toast.LENGTH_SHORT);
			t.show();
		}
	}

	/**
	 * The filter button shows as pressed while a level above verbose or any filter text is set.
	 * This method runs again when the context menu closes.
	 */
	private void setFilterButton() {
		Button b = (Button) findViewById(R.id.button_filter);
		if (b != null) {
			if (filter_type > 0 || filter_type_text != null)
				b.setPressed(true);
			else 
				b.setPressed(false);
		}

	}
	
	/**
	 * Re-evaluates all rows with the rule addLogRow uses for new ones. A row is shown when its id
	 * is at least filter_type and, in text mode (-1), it contains filter_type_text; its divider
	 * follows the row. For example, filter_type 3 shows warn (3), error (4) and unmarked (5) rows.
	 */
	private void applyFilter() {
		setFilterButton();
		
		//loop through all textview and apply or remove filter
	    int N = logcat_table.getChildCount();
	    for(int i = 0; i < N; i += 2) {
	    	//every item is a string and a divider
	    	TextView tv = (TextView) logcat_table.getChildAt(i);
	    	View v = logcat_table.getChildAt(i+1);
		    if (tv != null) {
		    	if (tv.getId() >= filter_type && (filter_type != -1 ||
		    			filter_type_text == null || tv.getText().toString().contains(filter_type_text))) {
		    		tv.setVisibility(View.VISIBLE);
		    		if (v != null) v.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		tv.setVisibility(View.GONE);
		    		if (v != null) v.setVisibility(View.GONE);
		    	}
		    }
	    }
	}
	
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		setFilterButton();
	}
	
	/**
	 * Both buttons share this method: the filter button gets the filter menu, and any other view
	 * gets the search menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int id = v.getId();
		if (id == R.id.button_filter) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pmw_menu_filter, menu);
			if (process_id != null) {//remove items only when in specific process view mode
				menu.removeItem(R.id.menu_killed_app);
				menu.removeItem(R.id.menu_running_app);
			}
			
			// The checkmark goes on the text item when filter text is set, otherwise on the item
			// for the current level. A filter_type of -1 with no text checks nothing.
			if (filter_type_text != null) {
				MenuItem mi = menu.findItem(R.id.menu_text_filter);
				mi.setCheckable(true);
				mi.setChecked(true);
			}
			else {
				MenuItem mi = null;
				switch(filter_type) {
					case 0:
						mi = menu.findItem(R.id.menu_verbose);
						break;
					case 1:
						mi = menu.findItem(R.id.menu_info);
						break;
					case 2:
						mi = menu.findItem(R.id.menu_debug);
						break;
					case 3:
						mi = menu.findItem(R.id.menu_warn);
						break;
					case 4:
						mi = menu.findItem(R.id.menu_err);
						break;	
				}
					
				if (mi != null) {
					mi.setCheckable(true);
					mi.setChecked(true);
				}
			}
		}
		else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.pmw_menu_search, menu);
			// Next and cancel are hidden until a search term exists, since applySearch needs one.
			if (search_text != null) {
				MenuItem mi = menu.findItem(R.id.menu_text_search);
				mi.setCheckable(true);
				mi.setChecked(true);
			} else {
				menu.findItem(R.id.menu_text_next_search).setVisible(false);
				menu.findItem(R.id.menu_text_cancel_search).setVisible(false);
			}
		}
	}
	
	/**
	 * Parses one log line into a colored TextView and inserts it, with its divider, at the top of
	 * logcat_table. It accepts three forms. A line longer than 21 characters without a slash at
	 * index 1 has its level at index 19 and characters 6 to 17 as a prefix. An "X/text" line is
	 * the form OnSaveClick writes. Anything else becomes level 'U' (id 5) and is shown as is; a
	 * null line gives an empty 'U' row.
	 */
	private TextView addLogRow(String line) {
    	if(line == null) line = "";
    	//get type
    	char type;
    	String final_txt;
    	if ( line.length() > 21 && line.charAt(1) != '/') {
    		//if msg contains a ): tag it may have a multi-line continuation
    		int idx = line.indexOf("):");
			type = line.charAt(19);
			//add process name
			final_txt = line.substring(6,18)+" ";
			//add process indirectly listed
			if (process_id == null) {
				if (idx != -1 && idx >= 21) {
					final_txt += line.substring(21, idx+1);
					final_txt += "\r\n"+line.substring(idx+3);
				}
				else 
					final_txt += line.substring(21);
			}
			else {//add indirectly listed process
				if (idx != -1) //this is the only part that is specific to a process 
					final_txt += line.substring(idx+3);
				else
					final_txt += line.substring(21);
			}
		} else if (line.length() > 2 && line.charAt(1) == '/') {
			// For example, "W/Tag(5): hi" gives level 'W' and text "Tag(5): hi".
			type = line.charAt(0);
			final_txt = line.substring(2);
		} else {
			type = 'U';
			final_txt = line;
		}

		TextView new_txt = new TextView(pmw_logcat.this);
		new_txt.setPadding(2,2,2,2);
		new_txt.setTextSize(font_size);

		switch(type) {
		case 'W':
			new_txt.setId(3);
			new_txt.setTextColor(colorWarn);
			break;
    	case 'E':
    	case 'F':
    		new_txt.setId(4);
    		new_txt.setTextColor(colorError);
			break;
    	case 'I':
    		new_txt.setId(1);
			new_txt.setTextColor(colorInfo);
			break;
    	case 'D':
    		new_txt.setId(2);
			new_txt.setTextColor(colorDebug);
    		break;
    	default:
    		new_txt.setId(0);
    		break;
		case 'U':
			new_txt.setId(5);
		}
        				
		new_txt.setText(final_txt);
		// New rows pick up an active search highlight and the current filter when created, so
		// applyFilter and applySearch need not rerun for each line.
		if (search_text != null && final_txt.contains(search_text)) {
			new_txt.setBackgroundColor(back_color);
		}
        
		//set divider
		View v = new View(pmw_logcat.this);
		v.setBackgroundResource(R.drawable.usage_gradient_sep);
		v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 1));
		
		//hide if it won't be displayed
		if (new_txt.getId() < filter_type || (filter_type == -1 && filter_type_text != null &&
				!final_txt.contains(filter_type_text))) {
			new_txt.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}		
		// Inserting at 0 and 1 keeps the newest pair on top and preserves the row-then-divider
		// order that other methods step through by two.
		if (logcat_table != null) {
			logcat_table.addView(new_txt, 0);
			logcat_table.addView(v, 1);
		}
		return new_txt;
	}

	/**
	 * Takes the retriever's recordings list and posts one task per entry from a background thread.
	 * Each task removes the head of that same list, and each added row lands on top of the table.
	 */
	private void updateLogContent() {
    	if (logger != null) {
    		final ArrayList<String> all_records = logger.getRecordings();
    		final Handler h = new Handler();
    		Thread t = new Thread() {
    			public void run() {
    				super.run();
					// N is fixed when the thread starts. If the list shrinks before a task runs,
					// remove(0) throws IndexOutOfBoundsException, which is ignored.
					for (int i = 0, N = all_records.size(); i < N; i++) {
						h.post(new Runnable() {
							public void run() {
								try {
									addLogRow(all_records.remove(0));
									//remove extra lines (to avoid memory problems)
									int cnt = logcat_table.getChildCount();
									// Rows are newest first, so the last two children are the
									// oldest row and its divider.
									if (cnt > 5000) {
										// Above 5000 children, which is 2500 rows with their
										// dividers, each added row pushes out the oldest pair.
										logcat_table.removeViews(cnt-2, 2);
									}									
								} catch(OutOfMemoryError e) {
									Log.e("process_monitor_widget","Out of memory error adding logcat data");
						            // Running out of memory discards all rows so that logging can
						            // continue.
						            logcat_table.removeAllViews();
								} catch(IndexOutOfBoundsException e) {
									//ignored
								} catch(Exception e) {
									Log.e("process_monitor_widget","Error add logcat data: "+e.getMessage());
								}
							}
						});
					}
					// Runs once all tasks are posted, not after they have run.
					System.gc();
    			}
    		};
    		t.setPriority(Thread.MIN_PRIORITY);
    		t.start();
    	}
    }
	
    /**
     * Created when the activity is constructed, so it delivers messages to that thread. Any
     * message from the retriever triggers a drain of its recordings.
     */
    private Handler LoggingHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
			updateLogContent();
    	}
    };    
}
