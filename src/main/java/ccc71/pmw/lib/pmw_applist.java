/*
 * Activity that lists installed apps, either user or system ones depending on the "user" intent
 * extra, in a table. Each app gets a TableRow with an icon, a label, the size of its package files
 * and the size of its data directory; a version line is added below the row once it is loaded.
 * onResume decides in the background whether to rebuild. updateAppList creates the rows, and
 * updateAppData fills labels, sizes, versions, icons and frozen state in stages posted to the UI
 * thread. Row clicks set selected_rows, selected_row and selected_ai, which drive enableButtons
 * and the action listeners. Batch backup, clear and uninstall share static result lists and
 * mProgressDialog with their handlers.
 */
package ccc71.pmw.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_share;
import ccc71.utils.ccc71_utils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * View ids carry data here. A TableRow's id is its index in ais. A version line's id is the backup
 * code minus the installed code. A label's id is 1 when the app is frozen and -1 otherwise. A size
 * cell's id is its accumulated size.
 */
public class pmw_applist extends pmw_activity {
	/**
	 * Background for selected rows; deselecting restores the alternating stripe color instead of a
	 * plain one.
	 */
	private static int SELECTED_COLOR = 0x70A0A0FF;
	/**
	 * Child indexes inside each app's TableRow: icon, label, package-file size, data-directory
	 * size. getRows also accepts the last three as sort keys and reads that child's id.
	 */
	private static int ROW_IMAGE = 0;
	private static int ROW_NAME = 1;
	private static int ROW_USED_BIN = 2;
	private static int ROW_USED_CACHE = 3;	
	/**
	 * Negative sort codes for getRows, so they cannot collide with the non-negative child indexes
	 * above.
	 */
	private static int SORT_FROZEN = -1;
	private static int SORT_BACKUP = -2;
	static int SORT_INSTALL = -3;
	
	/**
	 * Static flags that force the next onResume to rebuild the user or the system list; onResume
	 * clears both after starting a rebuild.
	 */
	static boolean needSystemRefresh = true;
	static boolean needUserRefresh = true;
	/**
	 * Shared by a batch operation and its handler: the apps submitted, the apps reported back,
	 * their results in matching order, and the dialog that shows progress. A new batch replaces
	 * the three lists before it submits any work.
	 */
	private static ArrayList<ApplicationInfo> selectedAppList = null;
	private static ArrayList<ApplicationInfo> processedAppList = null;
	private static ArrayList<Boolean> processedResultList = null;
	private static ProgressDialog mProgressDialog = null;
	/**
	 * Set when any uninstall result in a batch asks for a reboot; reset at the start of each
	 * multi-app uninstall.
	 */
	private static boolean needReboot = false;
	
	/**
	 * Package cache for labels, icons and backup records; each updateAppData run creates a new
	 * one.
	 */
	private pmw_package_cache ppc;
	/**
	 * Filtered app list. The id of each TableRow is its index here, so removing an app must
	 * renumber the ids of later rows. Null forces a rebuild on the next resume.
	 */
	private List<ApplicationInfo> ais = null;
	/**
	 * selected_row is set only when exactly one row is selected; selected_rows holds every
	 * selected TableRow in either selection mode.
	 */
	private View selected_row = null;
	private ArrayList<View> selected_rows = new ArrayList<View>(); 
	private Handler msgHandler = new Handler();
	public ApplicationInfo selected_ai = null;
	private PackageManager pm = null;
	/**
	 * Bitmap currently shown on the open button; it is recycled when replaced or on destroy.
	 */
	private Bitmap old_open_bitmap = null;
	/**
	 * True for the user-app list and false for the system-app list; it is read again from the
	 * launching intent on every resume.
	 */
	private boolean user = true;
	/**
	 * Set between onPause and onResume. The list-building loops and their posted runnables stop
	 * and set ais to null when they see it.
	 */
	private boolean paused = false;
	private boolean multi_select = false;
	/**
	 * Scroll offset saved on pause and restored at the end of updateAppData.
	 */
	private int scrollPosition = 0;	
	
	/**
	 * Locale-aware ordering used for every label comparison in sorting and in the insertion by
	 * label.
	 */
	private static Collator stringComparator = Collator.getInstance(Locale.getDefault()); 
	
	private View b_backup;
	private View b_uninstall;
	private View b_open;
	private View b_settings;
	private View b_clear;
	private View b_details;	
	private Button b_freeze;
	private View b_open_log;
	private View b_move;
	private Button b_share;
	private Button b_multi;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;
		pmw_init.initAll(this, initHandler);

		//tell the user to enable usb debugging
		if (!pmw_app_manager.isDebugEnabled(this)) {
			Toast toast = Toast.makeText(this,getString(R.string.text_enable_usb_debugging),
					                     Toast.LENGTH_SHORT);
			toast.show();			
		}
		
    	scrollPosition = 0;
		pm = getPackageManager();
	}	
	
	@Override
	protected void onPause() {
		// Remember the scroll position so updateAppData can restore it after a rebuild.
		ScrollView sv = (ScrollView) findViewById(R.id.scroller);
		if (sv != null) {
			scrollPosition = sv.getScrollY();
		}
		
		super.onPause();
		// The flag is set after super, and the list loops and posted runnables check it to abandon
		// their work.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		
		// The list kind comes from the intent on every resume.
		user = getIntent().getBooleanExtra("user", true);
		
		// No refresh starts while a batch progress dialog is showing; the backup and uninstall
		// batch handlers call updateAppList themselves when they finish.
		if (mProgressDialog != null && mProgressDialog.isShowing()) return;
		
		//first check if there is any need to refresh
		new AsyncTask<Void, Void, Void>() {
		    // The rebuild is skipped when a list exists, the refresh flag for this kind is clear,
		    // and countSameAppList finds the installed apps identical to ais in order.
		    // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so the
		    // current table stays. Example: with 40 apps in ais and an unchanged device the count
		    // is 40 and nothing is redrawn. A new or removed app yields -1 or a smaller count, and
		    // the list is rebuilt.
		    protected Void doInBackground(Void...args) {
		        // verify if the app list is the same
		    	if (ais != null && ais.size() != 0 && 
		    			(!user || !needUserRefresh) &&
		    			(user || !needSystemRefresh) &&
		    			countSameAppList() == ais.size())
		    		this.cancel(false);
		    	return null;
		    }		  
		    
		    @Override
		    protected void onPostExecute(Void result) {
		    	super.onPostExecute(result);
		    	Log.d("process_monitor_widget","NOW Refreshing... user " + user);
				
				// Both flags are cleared, whichever list this activity shows.
				needUserRefresh = false;
				needSystemRefresh = false;

				// prepareView reinflates the layout, so every button reference is replaced. The
				// buttons start disabled because no row is selected yet.
				prepareView();	
	            // prepare for update
	    		b_open.setEnabled(false);
	    		b_open_log.setEnabled(false);
	        	b_backup.setEnabled(false);
	    		b_settings.setEnabled(false);
	    		b_uninstall.setEnabled(false);
	        	b_clear.setEnabled(false);
	        	b_move.setEnabled(false);			
	        	b_freeze.setEnabled(false);
	    		b_details.setEnabled(false);
	    		b_share.setEnabled(false);
			
	    		updateMultiSelect();
				
	    		// updateAppList starts the asynchronous rebuild; the sort button stays disabled
	    		// until updateAppData finishes.
	    		updateAppList();	    	
		    }	    
		}.execute();		
	}
	
	@Override
	protected void onDestroy() {
		// Detaches all rows, recycles the icon bitmap and drops the list state. The static batch
		// fields are reset because static fields outlive this activity instance.
		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		if (table != null) table.removeAllViews();
		
		if (old_open_bitmap != null) {
			old_open_bitmap.recycle();
			old_open_bitmap = null;
		}
		ppc = null;
		selectedAppList = null;
		processedAppList = null;
		processedResultList = null;
		mProgressDialog = null;
		pm = null;
		selected_row = null;
		selected_rows = null;
		ais = null;
		
		System.gc();
		
		super.onDestroy();
	}
    
    /**
     * Runs when pmw_init.initAll reports back. Freeze, move and clear are shown only with root.
     * Multi-select, uninstall and backup are hidden without root only on the system list.
     * prepareView applies the same hiding rule.
     */
    private Handler initHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);

        	if (isFinishing()) return;
        	
        	if (!pmw_command_runner.root_available) {
        		b_freeze.setVisibility(View.GONE);
            	if (!user) b_multi.setVisibility(View.GONE);
				b_move.setVisibility(View.GONE);
				if (!user) b_uninstall.setVisibility(View.GONE);
	        	b_clear.setVisibility(View.GONE);
	        	if (!user) b_backup.setVisibility(View.GONE);				
        	} else {
        		b_freeze.setVisibility(View.VISIBLE);
            	if (!user) b_multi.setVisibility(View.VISIBLE);
				b_move.setVisibility(View.VISIBLE);
				if (!user) b_uninstall.setVisibility(View.VISIBLE);
	        	b_clear.setVisibility(View.VISIBLE);
	        	if (!user) b_backup.setVisibility(View.VISIBLE);
        	}
        }
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Only on screens that are not extra large: the button strip is laid out horizontally in
    	// landscape and vertically otherwise, as in prepareView.
    	if (!ccc71_levels.newInstance().isXlargeScreen(this)) {
    		View v = findViewById(R.id.buttons_layout);
    		if (LinearLayout.class.isInstance(v)) {
    			LinearLayout ll = (LinearLayout)v;
		    	if (ll != null) {
			        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			            // horizontal
			        	ll.setOrientation(LinearLayout.HORIZONTAL);
			        } else {
			            // vertical
			        	ll.setOrientation(LinearLayout.VERTICAL);
			        }
		    	}
	        }
    	}
    }
	
	/**
	 * Returns the app order for a sort key as pair indexes (row child index divided by two). It
	 * repeatedly picks the best remaining pair and clears each row's background so sortRows can
	 * restripe. ROW_NAME sorts labels ascending. SORT_BACKUP sorts version-line ids ascending and
	 * SORT_INSTALL sorts them descending, with ties broken by label. SORT_FROZEN puts label ids of
	 * 1 before -1, with ties broken by label. Any other value sorts that child's id descending.
	 */
	static ArrayList<Integer> getRows(TableLayout table, int row_num) {
    	ArrayList<Integer> positions = new ArrayList<Integer>();
    	// N counts all children; stepping by two visits only the TableRows once version lines are
    	// interleaved.
    	int N = table.getChildCount();

    	if (row_num == ROW_NAME) {
			//sort by name 
    		for (int i = 0; i < N; i +=2) {
    			TableRow v = (TableRow) table.getChildAt(i);
    			
    			if (v != null) {
    				v.setBackgroundColor(0);

    				// The first remaining name seeds the running minimum. Any later name that
    				// collates before it replaces it.
    				String max = '\u00ff' + "";
    				int pos = -1;
    				for (int j = 0; j < N; j +=2) {
    					// Pairs already placed are skipped; positions holds pair indexes, so j/2
    					// converts the child index first.
    					if (positions.contains(j/2)) continue;
    					
    					TableRow v1 = (TableRow) table.getChildAt(j);
    					String value = (String) ((TextView) v1.getChildAt(ROW_NAME)).getText();
    					if (pos < 0 || stringComparator.compare(value, max) < 0) {
    						max = value;
    						pos = j;
    					}
    				}
    				// pos/2 turns child index j into the pair index sortRows expects; for example,
    				// child 6 becomes pair 3.
    				positions.add(pos/2);
    			}
    		}
    		return positions;
    	} else if (row_num == SORT_BACKUP) {
			//sort by backup status 
    		for (int i = 0; i < N; i +=2) {
    			TableRow v = (TableRow) table.getChildAt(i);
    			v.setBackgroundColor(0);
    			
    			// Backup order: the version line below each row has the backup code minus the
    			// installed code as its id, and the smallest difference is chosen first. Equal
    			// differences fall back to label order. Example: an app at code 15 with no backup
    			// has -16 and comes before an up-to-date backup at 0.
    			int versionDiffMax = Integer.MAX_VALUE;
    			String max = '\u00ff' + "";
    			int pos = 0;
    			for (int j = 0; j < N; j +=2) {
    				if (positions.contains(j/2)) continue;
    					
    				TableRow v1 = (TableRow) table.getChildAt(j);
    				// Reads the version line as child j+1, right after the row.
    				View tv = table.getChildAt(j+1);
					int versionDiff = tv.getId();
					String value = (String) ((TextView) v1.getChildAt(ROW_NAME)).getText();
					if (versionDiff < versionDiffMax || (versionDiff == versionDiffMax && stringComparator.compare(value, max) < 0)) {
						versionDiffMax = versionDiff;
						max = value;
						pos = j;
					}				
    			}

				positions.add(pos/2);
    		}    		    		    		
    	} else if (row_num == SORT_INSTALL) {
    		for (int i = 0; i < N; i +=2) {
    			TableRow v = (TableRow) table.getChildAt(i);
    			v.setBackgroundColor(0);
    			
    			// Same scan with the comparison reversed: the largest version difference wins, so
    			// apps whose backup code is above the installed code lead.
    			int versionDiffMax = Integer.MIN_VALUE;
    			String max = '\u00ff' + "";
    			int pos = 0;
    			for (int j = 0; j < N; j +=2) {
    				if (positions.contains(j/2)) continue;
    					
    				TableRow v1 = (TableRow) table.getChildAt(j);
    				View tv = table.getChildAt(j+1);
					int versionDiff = tv.getId();
					String value = (String) ((TextView) v1.getChildAt(ROW_NAME)).getText();
					if (versionDiff > versionDiffMax || (versionDiff == versionDiffMax && stringComparator.compare(value, max) < 0)) {
						versionDiffMax = versionDiff;
						max = value;
						pos = j;
					}				
    			}

				positions.add(pos/2);
    		}    		
    	} else if (row_num == SORT_FROZEN) {
			//sort by frozen status 
    		for (int i = 0; i < N; i +=2) {
    			TableRow v = (TableRow) table.getChildAt(i);
    			v.setBackgroundColor(0);
    			
    			String max = '\u00ff' + "";
    			int pos = 0;
    			// The label's id is 1 for frozen apps and -1 otherwise. Starting below both lets
    			// the first remaining row win, so frozen apps come first and each group is ordered
    			// by label.
    			int frozenMax = -2;
    			for (int j = 0; j < N; j +=2) {
    				if (positions.contains(j/2)) continue;
    					
    				TableRow v1 = (TableRow) table.getChildAt(j);
    				
    				int frozen = v1.getChildAt(ROW_NAME).getId();
					String value = (String) ((TextView) v1.getChildAt(ROW_NAME)).getText();
					if (frozen > frozenMax || (frozen == frozenMax && stringComparator.compare(value, max) < 0)) {
						frozenMax = frozen;
						max = value;
						pos = j;
					}				
    			}

				positions.add(pos/2);
    		}    		    		
    		return positions;    	
    	} else {
			// sort by value 
    		ArrayList<Integer> values = new ArrayList<Integer>();
    		for (int j = 0; j < N; j +=2) {
    			TableRow v1 = (TableRow) table.getChildAt(j);
    			v1.setBackgroundColor(0);    			
    			int value = v1.getChildAt(row_num).getId();
    			values.add(value);
    		}

    		int M = values.size();
    		for (int i = 0; i < M; i++) {
    			// The first remaining value seeds the running maximum, and a later value wins
    			// only when it is larger.
    			int max = 0;
    			int pos = -1;
    			for (int j = 0; j < M; j++) {
    				if (positions.contains(j)) continue;
    					
    				int value = values.get(j);
					if (pos < 0 || value > max) {
						pos = j;
						max = value;
					}
    			}
				// Ties keep the earlier pair. Example: sizes 5, 20, 20 give positions 1, 2, 0.
				positions.add(pos);
    		}
    		return positions;
    	}
    	return positions;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
	    if (v == b_multi) {
	    	getMenuInflater().inflate(R.menu.pmw_menu_select_apps, menu);
	    } else if (v == b_move) {
	    	getMenuInflater().inflate(R.menu.pmw_menu_move, menu);
	    	if (pmw_app_manager.isSystem(selected_ai)) {
	    		menu.removeItem(R.id.menu_move_system);
	    	} else if (pmw_app_manager.isSD(selected_ai)) {
	    		menu.removeItem(R.id.menu_move_sd);
	    	} else {
	    		menu.removeItem(R.id.menu_move_user);
	    	}
		} else {
	    	getMenuInflater().inflate(R.menu.pmw_menu_sort_apps, menu);
			menu.removeItem(R.id.menu_sort_install);
			if (!pmw_command_runner.root_available) {
				menu.removeItem(R.id.menu_sort_cache);
				menu.removeItem(R.id.menu_sort_data);	    		
	    	}
		}
    }
    
    /**
     * Receives du output lines, with the matching list of TextViews in message.obj. Line i belongs
     * to view i because updateAppData appended one view per path in argument order. A view listed
     * several times (package, odex and dex files all feed the same column) adds each size to the
     * total kept in its id. Example: sizes 1200 then 300 for one view leave id 1500, and that
     * value is shown.
     */
    private Handler CommandUpdateSizeHandler = new Handler() {
    	
    	private int getSize(String data) {
    		// Takes the first whitespace-separated field of a du line as the size; a line that
    		// does not start with an integer counts as 0.
    		String[] splitted_data = data.split("[ \t]+");
			if ( splitted_data.length >= 1 ) {
				String size_entry = splitted_data[0];

				int size = 0;
				try { size = Integer.parseInt(size_entry); } catch(Exception e) {}
				return size;
			}
			return 0;
    	}
    	
    	@Override
        public void handleMessage(Message message) {
			Bundle data = message.getData();			
			ArrayList<String> output = data.getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT);
			@SuppressWarnings("unchecked")
			ArrayList<TextView> new_sizes = (ArrayList<TextView>)message.obj;
    		
			int N = new_sizes.size();
			Log.i("process_monitor_widget","Received app usage: " + N + " views and " + output.size() + " values");
			
    		for (int i1 = 0; i1 < N; i1++) {
    			TextView tv = new_sizes.get(i1);
    			tv.setGravity(Gravity.RIGHT);
    			// Views beyond the number of output lines keep their previous text.
    			if (output.size() > i1) {
    				int size = getSize(output.get(i1));
    				if (tv.getId() != 0) {
						int old_size = tv.getId();
						tv.setText(ccc71_utils.getAdvancedMb(size + old_size));
						tv.setId(size + old_size);
					} else {
						tv.setText(ccc71_utils.getAdvancedMb(size));
						tv.setId(size);
					}
    			}
    		}    		
    	}
    };    
    
    /**
     * Opens the sort menu through the context-menu mechanism; when ccc71_app_version.isLiteVersion
     * is true, only a toast is shown.
     */
    private View.OnClickListener sortOnClickListener = new View.OnClickListener() {
    	public void onClick(View view) {
    		
    		if (ccc71_app_version.isLiteVersion(pmw_applist.this)) {
    			Toast toast = Toast.makeText(pmw_applist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
    			toast.show();    			
    		} else {
    			registerForContextMenu(view);
    			openContextMenu(view);    			
    		}
		}
    };

    /**
     * Handles clicks on both the TableRow and its version line. In single mode the previous
     * selection gets its stripe back and only this row is selected; in multi mode the row is
     * toggled. selected_ai follows from the row id only when exactly one row is selected, and it
     * decides which buttons enableButtons turns on.
     */
    private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (view == null) return; //shouldn't be null...
        		
        	TableLayout tl = (TableLayout)view.getParent();
        	if (tl == null) return;
        	
        	int idx = tl.indexOfChild(view);
        		
        	if (TextView.class.isInstance(view)) {
        		// The version TextView sits right after its row, so the row is the child before
        		// it.
        		view = tl.getChildAt(idx - 1);
        	}

			if (!multi_select) {
				int N = selected_rows.size();
    			for (int i = 0; i < N; i++) {
    				View v = selected_rows.get(i);
    				// Stripe rule shared with sortRows and updateAppData: an even pair index
    				// (child index divided by two) gets the background color, an odd one gets
    				// none. Example: children 4 and 5 form pair 2 and are striped.
    				if ((tl.indexOfChild(v)/2)%2 == 0) {
    					int back_color = pmw_settings.getBackColor(pmw_applist.this);
						v.setBackgroundColor(back_color);
					} else {
						v.setBackgroundColor(0);		
					}
        		}
        			
    			selected_rows.clear();
				selected_rows.add(view);
				selected_row = view;
				view.setBackgroundColor(SELECTED_COLOR);    					
			} else {
				//check if this is already in the list
				if (selected_rows.contains(view)) {
					selected_rows.remove(view);
					// idx is the clicked child's index. A row's index is even and its version line
					// follows it, so idx/2 gives the same pair for either click.
					if ((idx/2)%2 == 0) {
    					int back_color = pmw_settings.getBackColor(pmw_applist.this);
						view.setBackgroundColor(back_color);
					} else {
						view.setBackgroundColor(0);		
					}					
				} else {
					selected_rows.add(view);
					view.setBackgroundColor(SELECTED_COLOR);
				}
				
				if (selected_rows.size() == 1)
					selected_row = selected_rows.get(0);
				else
					selected_row = null;
				
			}
        				        			
        	if (selected_row != null) {
        		int row_idx = selected_row.getId();
        		// The row id indexes ais; an id out of range leaves no app selected.
        		if (row_idx >= 0 && row_idx < ais.size()) {
        			selected_ai = ais.get(row_idx);        			
        		} else
        			selected_ai = null;
			} else {
				selected_ai = null;
			}
        	// Buttons are updated in a posted runnable. With no single app selected, the multi-app
        	// actions stay on only when more than one row is selected.
        	msgHandler.post(new Runnable() {
           		public void run() {
        			if (selected_ai != null) {
        				enableButtons(true, true);
        			} else {
        				enableButtons(false, selected_rows.size() > 1);
        			}
        		}
        	});
        	
			// show the app icon on the open button
			if (selected_ai != null) {			
				//get the icon 
				Drawable icon = pm.getApplicationIcon(selected_ai);
				// make it scale
				Rect origBounds = icon.copyBounds();
				
	            // The icon edge in pixels grows with the square of display density: 25 at density
	            // 1, 100 at density 2.
	            int size =(int) (25 * getResources().getDisplayMetrics().density * getResources().getDisplayMetrics().density);
	            Bitmap open_bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(open_bitmap);
	            icon.setBounds(0, 0, size, size);
	            icon.draw(canvas);
	            // The original bounds are restored so other places drawing this Drawable see it
	            // unchanged.
	            icon.setBounds(origBounds);
	            
	            ((Button)b_open).setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(open_bitmap), null, null);
	            // The previous bitmap is recycled only after the button holds the new one.
	            if (old_open_bitmap != null) {
	            	old_open_bitmap.recycle();
	            }
				old_open_bitmap = open_bitmap;
				
				//see whether the app has a runnable activity
				final Intent app_intent = pm.getLaunchIntentForPackage(selected_ai.packageName);

				final boolean frozen = pmw_app_manager.isAppFrozen(pmw_applist.this, selected_ai.packageName, null);
				msgHandler.post(new Runnable() {
		           	public void run() {
		           		if (app_intent==null) {
		           			b_open.setEnabled(false);
		           			b_open_log.setEnabled(false);
						} else {
							b_open.setEnabled(true);
							b_open_log.setEnabled(true);
						}
        			
						if (frozen) {
							b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unfreeze, 0, 0);
							b_freeze.setText(R.string.button_unfreeze);					
						} else {
							b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeze, 0, 0);
							b_freeze.setText(R.string.button_freeze);					
						}
					}
				});
			}
        }
    };	
	
    /**
     * Inflates the layout and wires every button; the share button is set to GONE here. Without
     * root, the root-only buttons are hidden using the same rule as initHandler. The selection is
     * cleared because setContentView replaced the old rows.
     */
    private void prepareView() {
		setContentView(R.layout.pmw_applist);

		b_open = findViewById(R.id.button_open);
		b_open.setOnClickListener(openOnClickListener);
		b_settings = findViewById(R.id.button_settings);
		b_settings.setOnClickListener(settingsOnClickListener);
		b_uninstall = findViewById(R.id.button_uninstall);
		b_uninstall.setOnClickListener(uninstallOnClickListener);
		b_clear = findViewById(R.id.button_clear_data);
		b_clear.setOnClickListener(clearOnClickListener);		
		b_open_log = findViewById(R.id.button_open_log);
		b_open_log.setOnClickListener(openLogOnClickListener);
		b_details = findViewById(R.id.button_details);
		b_details.setOnClickListener(detailsOnClickListener);
		b_multi = (Button) findViewById(R.id.button_multi);
		b_multi.setOnClickListener(multiOnClickListener);
		b_multi.setOnLongClickListener(multiOnLongClickListener);
		b_backup = findViewById(R.id.button_backup);
		b_backup.setOnClickListener(backupOnClickListener);
		b_move = findViewById(R.id.button_move);
		b_move.setOnClickListener(moveOnClickListener);
		b_freeze = (Button) findViewById(R.id.button_freeze);
		b_freeze.setOnClickListener(freezeOnClickListener);
		b_freeze.setOnLongClickListener(freezeOnLongClickListener);
		b_share = (Button) findViewById(R.id.button_share);
		b_share.setOnClickListener(shareOnClickListener);		
		b_share.setVisibility(View.GONE);
		
		if (!pmw_command_runner.root_available) {
    		b_freeze.setVisibility(View.GONE);
        	if (!user) b_multi.setVisibility(View.GONE);
			b_move.setVisibility(View.GONE);
			if (!user) b_uninstall.setVisibility(View.GONE);
        	b_clear.setVisibility(View.GONE);
        	if (!user) b_backup.setVisibility(View.GONE);				
    	}
		
		if (!ccc71_levels.newInstance().isXlargeScreen(this)) {
	    	View v = findViewById(R.id.buttons_layout);
	    	if (LinearLayout.class.isInstance(v)) {
	    		LinearLayout ll = (LinearLayout)v;
		    	if (ll != null) {
			        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			            // horizontal
			        	ll.setOrientation(LinearLayout.HORIZONTAL);
			        } else {
			            // vertical
			        	ll.setOrientation(LinearLayout.VERTICAL);
			        }
		    	}
	        }
		}
		
		selected_rows.clear();
    }  
    
    /**
     * Starts the selected app's launch activity; a failure to start is only logged.
     */
    protected View.OnClickListener openOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (selected_ai != null) {
        		try {
	        		Intent intent = pm.getLaunchIntentForPackage(selected_ai.packageName);
	        		startActivity(intent);
        		} catch(Exception e) {
        			Log.e("process_monitor_widget","Could not launch package " + selected_ai.packageName);
        		}
        	}
        }
    }; 
    
    /**
     * Launches the app. A low-priority thread then polls the running processes for one named after
     * the package and opens this package's pmw_logcat activity with that pid. Polling stops at the
     * first match or after ten tries 500 ms apart.
     */
    protected View.OnClickListener openLogOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (selected_ai != null) {
	        	try {
	        		Intent intent = pm.getLaunchIntentForPackage(selected_ai.packageName);
	        		startActivity(intent);
        		} catch(Exception e) {
        			Log.e("process_monitor_widget","Could not launch package " + selected_ai.packageName);
        			return;
        		}
        	}

        	// Created here on the UI thread, so the log activity is started from that thread.
        	final Handler startLog = new Handler();
 
        	// Copied to a local, so the thread keeps this app even if the selection changes
        	// meanwhile.
        	final ApplicationInfo ai = selected_ai;
        	Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					// wait up to 5 seconds for the process to show up
					int ct = 10;
					while (ct-- > 0) {
						List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
						int N = procInfos.size();
						for (int i = 0; i < N; i++) {
							final ActivityManager.RunningAppProcessInfo rapi = procInfos.get(i);
							if (rapi.processName.equals(ai.packageName)) {
								//start new activity to show logcat...
								startLog.post(new Runnable() {
									public void run() {
										try {
											Intent intent = new Intent();
											intent.setClassName(getPackageName(), getPackageName() + ".pmw_logcat");
											intent.putExtra("ccc71.pmw.pid", String.valueOf(rapi.pid));
											startActivity(intent);
										} catch (Exception e) {
											Log.e("process_monitor_widget","Failed to start log activity: " + e.getMessage());
										}
									}
								});
																		
								return;
							}
						}
						
						SystemClock.sleep(500);
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
        }
    };     

    /**
     * From API 9 the application-details settings action with a package URI is used. Older
     * releases get an explicit settings component, with the package passed under "pkg" on API 8
     * and under the longer key before that.
     */
    protected View.OnClickListener settingsOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (selected_ai != null) {
        		Intent intent = new Intent();
				if (ccc71_sdk.isMinSDKVersion(9)) {
					// value of ACTION_APPLICATION_DETAILS_SETTINGS
					intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					Uri uri = Uri.fromParts("package", selected_ai.packageName, null);
					intent.setData(uri);
				} else {
					String key = "com.android.settings.ApplicationPkgName";
					if (ccc71_sdk.isMinSDKVersion(8))
						key = "pkg";
					
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
					intent.putExtra(key, selected_ai.packageName);
				}
				try {
					startActivity(intent);        		
				} catch(Exception e) {
					Log.e("process_monitor_widget","Could not launch package " + selected_ai.packageName + " settings");
				}
        	}
        }
    };     
    
    /**
     * Receives messages from a single-app uninstall. A backup message updates the cache on
     * success. On failure it asks whether to uninstall anyway, calling uninstallApp again with
     * false. An uninstall message picks a toast, then removes the app's row and version line,
     * renumbers later row ids and drops the selection if it was this app.
     */
    private Handler CommandSingleUninstallHandler = new Handler() {
		@Override
        public void handleMessage(Message message) {
			final pmw_am_msg msg = (pmw_am_msg) message.obj;
        	if (msg.op_type == pmw_am_msg.MsgType.OP_BACKUP) {
        		if (msg.success) {
        			if (pmw_settings.getAutoBackup(pmw_applist.this)) {
	        			Toast toast = Toast.makeText(pmw_applist.this,
	        					                     getString(R.string.text_backup_ok),
	        					                     Toast.LENGTH_SHORT);
	        			toast.show();
        			}
        			    			
        			ppc.updateBackupData(msg.appInfo, msg.path);
        		} else {
        			try {
	        			new AlertDialog.Builder(pmw_applist.this)
	           			.setMessage(R.string.text_backup_ko_install_anyway)
	           		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	           			        public void onClick(DialogInterface dialog, int which) {
	           			        	pmw_app_manager.uninstallApp(pmw_applist.this, msg.appInfo, CommandSingleUninstallHandler, false);
	           			        }
	           			})
	           			.setNegativeButton(android.R.string.no, null)
	           			.show();
        			} catch (Exception ex) {
        				Toast toast = Toast.makeText(pmw_applist.this,
		                                             getString(R.string.text_uninstall_ko),
		                                             Toast.LENGTH_SHORT);
		        		toast.show();        				
        			}
        		}
        	} else {
	        	if (msg.success) {
	        		try {
	        			// A thrown lookup means the package is gone, which the catch reports. If
	        			// the package still exists, the reboot toast is shown on the system list,
	        			// or on the user list when the app is not flagged system. A user-list app
	        			// that is now flagged system gets the other toast.
	        			ApplicationInfo ai = pm.getApplicationInfo(msg.appInfo.packageName, 0);
	        			if (!user || (user && (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM))) { 
	        				Toast toast = Toast.makeText(pmw_applist.this,
			                                             getString(R.string.text_uninstall_ok_reboot),
			                                             Toast.LENGTH_SHORT);
				        	toast.show();
	        			} else {
	        				Toast toast = Toast.makeText(pmw_applist.this,
		                                                 getString(R.string.text_uninstall_ok_system),
		                                                 Toast.LENGTH_SHORT);
			        		toast.show();
	        			}
	        		} catch (Exception ex) {
	        			Toast toast = Toast.makeText(pmw_applist.this,
				                                     getString(R.string.text_uninstall_ok),
				                                     Toast.LENGTH_SHORT);
				        toast.show();		        			
	        		}

	        		if (ais == null) return;
	        		int idx = ais.indexOf(msg.appInfo); 
        			TableLayout table = (TableLayout) findViewById(R.id.apps_table);
            		int N = table.getChildCount();
            		// Rows are every other child. A match removes the row and then the version
            		// line that slid into its place, and steps back two so the loop revisits that
            		// index. N is not reduced; past the new end getChildAt returns null, which the
            		// null check skips.
            		for (int i = 0; i < N; i += 2) {
            			TableRow v = (TableRow) table.getChildAt(i);
            			if (v != null) {
	            			int aidx = v.getId();
	            			if (aidx == idx) {
	            				selected_rows.remove(v);
	            				table.removeViewAt(i);
	            				table.removeViewAt(i);
	            				i -=2 ; //because of the removal of the 2 rows
	            			}
	            			// Later rows get ids one lower, matching ais after the removal below.
	            			// Example: removing index 3 turns row ids 4 and 5 into 3 and 4.
	            			if (aidx >= idx) {
	            				v.setId(aidx-1);
	            			}	    					
            			}
            		}
            		ais.remove(msg.appInfo);
            		if (selected_ai == msg.appInfo) {
            			selected_ai = null;
            			selected_row = null;
            		}
            		
			        // In multi mode the remaining selection count decides. In single mode
			        // everything turns off unless a row is still selected.
			        if (multi_select) {
			        	enableButtons(selected_rows.size() == 1, selected_rows.size() > 1);
	    			} else {
	    				enableButtons(selected_row != null, selected_row != null);
	    			}
	        	} else {
	        		Toast toast = Toast.makeText(pmw_applist.this,
	        				                     getString(R.string.text_uninstall_ko),
	        				                     Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
        	}
        }
    };
	
	/**
	 * Collects the results of a multi-app uninstall. The completion test expects two entries per
	 * selected app: the bar shows the entry count halved, and the batch ends when the count
	 * reaches twice the selected count. Example: 3 apps finish at 6 entries. At the end the dialog
	 * closes and a summary lists the failed packages, with a reboot note only when nothing failed
	 * and needReboot is set. The owner activity then rebuilds its list.
	 */
	private Handler CommandUninstallHandler = new Handler() {
		@Override
        public void handleMessage(Message message) {
			pmw_am_msg msg = (pmw_am_msg) message.obj;
        	if (msg.success) {
        		processedResultList.add(true);
        		needReboot |= msg.reboot;
        	} else {
        		if (msg.op_type == pmw_am_msg.MsgType.OP_BACKUP) {
        			ppc.updateBackupData(msg.appInfo, msg.path);
        			// A failed backup stores its app and result an extra time so the count for that
        			// app still advances by two.
        			processedAppList.add(msg.appInfo);
        			processedResultList.add(false);
        		}
            	processedResultList.add(false);
        	}
        	processedAppList.add(msg.appInfo);

        	mProgressDialog.setMessage(msg.pkg_name);
        	mProgressDialog.setProgress(processedAppList.size() >> 1);
        	// While the batch is still running, the message carried by this result is shown.
        	if (selectedAppList.size()<<1>processedAppList.size()) {
        		mProgressDialog.setMessage(msg.message);
        	} else {
        		StringBuilder results = new StringBuilder();
        		int N = processedAppList.size();
        		for (int i = 0; i < N; i++) {
        			// Failed entries are listed by package; an app with a failed backup appears
        			// twice.
        			if (processedResultList.get(i) == false) {
        				results.append(processedAppList.get(i).packageName + "\r\n");
        			}
        		}
		        
        		// The activity is taken from the dialog, where setOwnerActivity stored it at batch
        		// start; any exception in this block is ignored.
        		try {
        			mProgressDialog.dismiss();
        			if (results.length() == 0) {
        				if (needReboot) {
		        			new AlertDialog.Builder(mProgressDialog.getContext())
								.setMessage(R.string.text_all_succeeded_reboot)
								 .setIcon(R.drawable.clear)
								.setNeutralButton(android.R.string.ok, null)
								.show();
        				} else {
        					new AlertDialog.Builder(mProgressDialog.getContext())
							.setMessage(R.string.text_all_succeeded)
							 .setIcon(R.drawable.clear)
							.setNeutralButton(android.R.string.ok, null)
							.show();        					
        				}
		        	} else {
		        		new AlertDialog.Builder(mProgressDialog.getContext())
		        		.setTitle(R.string.text_partially_failed)
		        		.setMessage(results)
		        		.setIcon(R.drawable.clear)
		        		.setNeutralButton(android.R.string.ok, null)
		        		.show();
		        	}
        			((pmw_applist)mProgressDialog.getOwnerActivity()).updateAppList();
        		} catch (Exception ex) {}
        		
        	}
        }
    };

    /**
     * Reorders the table by the pair indexes from getRows. A low-priority thread gathers each
     * pair's row and version line. The UI thread then removes all children and re-adds them in
     * order, restriping by pair. Example: positions 2, 0, 1 give children 4, 5, 0, 1, 2, 3. Null
     * children are skipped.
     */
    static void sortRows(final Handler msgHandler, final TableLayout table, final ArrayList<Integer> positions) {
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			super.run();
    			// each app uses two children: its row followed by its version line
    			final ArrayList<View> sorted = new ArrayList<View>();
    			int N = positions.size();
    			for (int i = 0; i < N; i++) {
    				int pos = positions.get(i);
    				sorted.add(table.getChildAt(pos * 2));
    				sorted.add(table.getChildAt(pos * 2 + 1));
    			}
    			
    			msgHandler.post(new Runnable() {
    				public void run() {
    					int back_color = pmw_settings.getBackColor(table.getContext());
    					table.removeAllViews();
    					int M = sorted.size();
    					for (int i = 0; i < M; i++) {
    						View v = sorted.get(i);
    						if (v == null) continue;
    						table.addView(v);
    						if ((i / 2) % 2 == 0) {
    							v.setBackgroundColor(back_color);
    						} else {
    							v.setBackgroundColor(0);
    						}
    					}
    				}
    			});
    		}
    	};
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }	
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		int N = table.getChildCount();
		
    	if (item.getItemId() == R.id.menu_backup_all ||
    		item.getItemId() == R.id.menu_backup_app ||
			item.getItemId() == R.id.menu_backup_settings) {
    		// left to the default handling
    	} else if (item.getItemId() == R.id.menu_move_sd) {	
    		if (selected_rows.size() != 1) return super.onContextItemSelected(item);
        	boolean isSystem = pmw_app_manager.isSystem(selected_ai);
        	if (isSystem) {
        		new AlertDialog.Builder(this)
        		.setMessage(R.string.text_move_sd_confirm)
        		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				Thread t = new Thread() {
        					@Override
                            public void run() {
                            	super.run();
                            	pmw_app_manager.moveSD(pmw_applist.this, selected_ai, CommandMoveHandler);
                            }
                        };
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
        			}
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        	} else {
        		pmw_app_manager.moveSD(this, selected_ai, CommandMoveHandler);
        	}
    	} else if (item.getItemId() == R.id.menu_move_system) {
    		if (selected_rows.size() != 1) return super.onContextItemSelected(item);
	    	new AlertDialog.Builder(this)
	    	.setMessage(R.string.text_move_system_confirm)
	    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			Thread t = new Thread() {
        				@Override
                        public void run() {
                        	super.run();
                        	pmw_app_manager.moveSystem(pmw_applist.this, selected_ai, CommandMoveHandler);
                        }
                    };
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
        		}
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    	} else if (item.getItemId() == R.id.menu_move_user) {
    		if (selected_rows.size() != 1) return super.onContextItemSelected(item);
        	boolean isSystem = pmw_app_manager.isSystem(selected_ai);
        	if (isSystem) {
        		new AlertDialog.Builder(this)
        		.setMessage(R.string.text_move_user_confirm)
        		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				Thread t = new Thread() {
        					@Override
                            public void run() {
                            	super.run();
                            	pmw_app_manager.moveUser(pmw_applist.this, selected_ai, CommandMoveHandler);
                            }
                        };
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
        			}
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        	} else {
        		pmw_app_manager.moveUser(this, selected_ai, CommandMoveHandler);
        	}
    	} else if (item.getItemId() == R.id.menu_sort_data) {
    		Button b_sort = (Button) findViewById(R.id.button_sort);
			b_sort.setText(R.string.button_sort_data);
    		selected_rows.clear();
			enableButtons(false, false);
    		sortRows(msgHandler, table, getRows(table, ROW_USED_BIN));
    		return true;
    	} else if (item.getItemId() == R.id.menu_sort_cache) {        		
    		Button b_sort = (Button) findViewById(R.id.button_sort);
			b_sort.setText(R.string.button_sort_cache);
    		selected_rows.clear();
			enableButtons(false, false);
        	sortRows(msgHandler, table, getRows(table, ROW_USED_CACHE));
        	return true;
    	} else if (item.getItemId() == R.id.menu_sort_name) {        		
    		Button b_sort = (Button) findViewById(R.id.button_sort);
			b_sort.setText(R.string.button_sort_name);
			selected_rows.clear();
			enableButtons(false, false);
        	sortRows(msgHandler, table, getRows(table, ROW_NAME));
        	return true;
    	} else if (item.getItemId() == R.id.menu_sort_frozen) {
    		Button b_sort = (Button) findViewById(R.id.button_sort);
			b_sort.setText(R.string.button_sort_frozen);
			selected_rows.clear();
			enableButtons(false, false);
			sortRows(msgHandler, table, getRows(table, SORT_FROZEN));
        	return true;
    	} else if (item.getItemId() == R.id.menu_sort_backedup) {
    		Button b_sort = (Button) findViewById(R.id.button_sort);
			b_sort.setText(R.string.button_sort_backedup);
			selected_rows.clear();
			enableButtons(false, false);
			sortRows(msgHandler, table, getRows(table, SORT_BACKUP));
        	return true;    		
    	} else if (item.getItemId() == R.id.menu_select_all) {
			selected_rows.clear();
    		// Select-all takes every TableRow with more than one child, which is every app row,
    		// and marks it selected.
    		for (int i = 0; i < N; i++) {
    			View row = table.getChildAt(i);
    			if (TableRow.class.isInstance(row)) {
		    		TableRow tr = (TableRow) row;
		    		if (tr.getChildCount() <= 1) continue;
		    		selected_rows.add(tr);
		    		tr.setBackgroundColor(SELECTED_COLOR);
    			}
    		}
			enableButtons(selected_rows.size() == 1, selected_rows.size() > 1);
        	return true;
    	} else if (item.getItemId() == R.id.menu_select_none) {
			selected_rows.clear();
			// Clearing resets every child to no background, which also removes the stripes.
			for (int i = 0; i < N; i++) {
    			table.getChildAt(i).setBackgroundColor(0);
    		}
			enableButtons(false, false);
        	return true;    		
    	} else if (item.getItemId() == R.id.menu_select_non_backuped_up) {
    		selected_rows.clear();
    		// Selects rows whose version-line id is negative: a backup code below the installed
    		// code, or no backup at all (-1 minus the installed code). Rows with equal or newer
    		// backups are unmarked.
    		for (int i = 0; i < N; i++) {
    			View row = table.getChildAt(i);
    			if (TableRow.class.isInstance(row) == false) continue;
    			
    			View tv = table.getChildAt(i+1);
        		TableRow tr = (TableRow) row;
        		if (tr.getChildCount() <= 1) continue;
        		        		
        		if (tv.getId() < 0) {
        			selected_rows.add(tr);
        			tr.setBackgroundColor(SELECTED_COLOR);
        		} else {
        			tr.setBackgroundColor(0);
        		}
    		}
			enableButtons(selected_rows.size() == 1, selected_rows.size() > 1);
        	return true;    				
    	}
	    return super.onContextItemSelected(item);
    }	    

    /**
     * Re-reads the installed apps, keeps those of the current kind, and compares them in order
     * with ais by uid and package name. It returns the number matched. It returns -1 at the first
     * mismatch, or when the device has more apps of that kind than ais. Fewer apps give a count
     * below ais.size(). It runs off the UI thread, from onResume.
     */
    private int countSameAppList() {
    	List<ApplicationInfo> tmp_ais = pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
    	
    	int cnt = 0;
    	int N = tmp_ais.size();
    	for (int i = 0; i < N; i++) {
    		ApplicationInfo tmp_ai = tmp_ais.get(i);
     		boolean isSystem = pmw_app_manager.isSystem(tmp_ai);
     		if ((isSystem && user) || (!isSystem && !user))
     			continue;
     		
     		if (ais.size() > cnt) {
	     		ApplicationInfo ai = ais.get(cnt);    		    		    			    		
	    		if (tmp_ai.uid != ai.uid) return -1;
	    		if (tmp_ai.packageName.equals(ai.packageName) == false) return -1;
	    		cnt++;
     		} else {
     			return -1;
     		}
    	}
    	return cnt;
    }
    
    /**
     * Rebuilds the table. The installed list is read off the UI thread; onPostExecute filters it
     * to the current kind and adds one placeholder row per app, with a loading icon and the
     * package name. Labels, sizes, versions and icons come later from updateAppData. If the
     * activity pauses during the build, ais is dropped so the next resume starts over.
     */
    private void updateAppList() {
    	((Button)findViewById(R.id.button_sort)).setEnabled(false);
        new AsyncTask<Void, Void, Void>() {
    		
    		@Override
        	protected Void doInBackground(Void... unused) {
            	ais = pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
            	return null;
        	}
    		
    	    @Override
    	    protected void onPostExecute(Void unused) {
    	    	super.onPostExecute(unused);
    	    	float font_size = pmw_settings.getFontSize(pmw_applist.this);
                // Icon column width: (6 + font size) scaled by density; for example, font 12 at
                // density 1.5 gives 27 pixels.
                int size = (int) ((6.0f + font_size) * getResources().getDisplayMetrics().density);
                
                int system_color = pmw_settings.getSystemColor(pmw_applist.this);
         		int user_color = pmw_settings.getUserColor(pmw_applist.this);    	    		
         		
         		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
        		table.removeAllViews();
        		// Only the label column shrinks, so the icon and size columns keep their width.
        		table.setColumnShrinkable(0, false);
        		table.setColumnShrinkable(2, false);
        		table.setColumnShrinkable(1, true);
        		
        		int N = ais.size();
        		for (int i = 0; i < N && !paused; i++) {
        			ApplicationInfo ai = ais.get(i);
        			boolean isSystem = pmw_app_manager.isSystem(ai);
        			boolean isSD = pmw_app_manager.isSD(ai);
        			if ((isSystem && user) || (!isSystem && !user)) {
        				// Removing in place and stepping i and N back keeps i equal to the app's
        				// index in the filtered ais, and that index becomes the row id.
        				ais.remove(ai);
        				i--;
        				N--;
        				continue;
                	}
        			
        			TableRow new_row = new TableRow(pmw_applist.this);
        			// Row id equals the index into ais; every later lookup of an app from a row
        			// uses it.
        			new_row.setId(i);        			

        			ImageView img = new ImageView(pmw_applist.this);
        			img.setImageResource(R.drawable.loading);
        			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        			new_row.addView(img, new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT));
        			        			
        			TextView new_txt = new TextView(pmw_applist.this);
        			new_txt.setPadding(4, 2, 4, 2);
        			new_txt.setTextSize(2.0f + font_size);        		
        			new_txt.setText(ai.packageName);
        			if (isSystem) {
        				new_txt.setTextColor(system_color);
        			} else {
        				new_txt.setTextColor(user_color);
        				if (isSD)
        					new_txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sd, 0);
        			}
        			new_row.addView(new_txt, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                   LayoutParams.WRAP_CONTENT,
                                                                   1));

                    // Two empty size cells: package files first, then the data directory.
                    // CommandUpdateSizeHandler fills them later, or the data cell is set to zero
                    // when no data directory exists.
                    TextView new_txt1 = new TextView(pmw_applist.this);
        			new_txt1.setPadding(4, 2, 4, 2);
        			new_txt1.setTextSize(font_size-2);
        			new_txt1.setMaxLines(1);        			
        			new_row.addView(new_txt1, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));        			

        			new_txt = new TextView(pmw_applist.this);
        			new_txt.setPadding(4, 2, 4, 2);
        			new_txt.setTextSize(font_size-2);  
        			new_txt.setMaxLines(1);
        			
        			new_row.addView(new_txt, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        			
        			new_row.setOnClickListener(rowOnClickListener);
        			table.addView(new_row);
        		}

        		if (!paused) {
        			updateAppData();
        		} else {
        			ais = null;
        		}
    	    }	  
    	}.execute();        
    }    
    
	/**
	 * Fills in the rows in three stages on a low-priority thread. Each stage posts its view
	 * changes to msgHandler, which runs them in the order posted: labels and name order, then
	 * version lines, then icons and frozen state. It also starts one du command through
	 * pmw_command_runner for all collected paths. Any stage that sees paused drops ais and stops.
	 * The last post enables sorting and restores the scroll position.
	 */
	private void updateAppData() {
    	// Snapshot of ais. The table still holds one row per app in this order, so child i belongs
    	// to appList i.
    	final List<ApplicationInfo> appList = ais;
    	Thread t = new Thread() {
        	public void run() {
        		super.run();

        		final String duCmd = pmw_command_runner.installCmdFile(pmw_applist.this, "du");
        		
        		final int back_color = pmw_settings.getBackColor(pmw_applist.this);
        		
        		final List<TableRow> new_list = new ArrayList<TableRow>();
        		final List<String> new_names = new ArrayList<String>();        		
        		final List<ApplicationInfo> new_ais = new ArrayList<ApplicationInfo>();
                final ArrayList<TextView> new_sizes = new ArrayList<TextView>();
                final ArrayList<TextView> lost_sizes = new ArrayList<TextView>();
                StringBuilder duCmdFiles = new StringBuilder();	
        		ppc = new pmw_package_cache(pmw_applist.this, pm);
        		final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
    	        if (table == null) return;
    	        
        		int N = appList.size();
        		for (int i = 0; i < N; i++) {
        			if (paused) {
        				ais = null;
        				return;
        			}
        			ApplicationInfo ai = appList.get(i);
        			TableRow tr = (TableRow) table.getChildAt(i);
        			try {
        				if (tr != null) {
        					TextView tv1 = (TextView) tr.getChildAt(ROW_USED_BIN);
	        				TextView tv2 = (TextView) tr.getChildAt(ROW_USED_CACHE);
	        				
	        				// Size paths are collected only with root. Each existing path appends
	        				// one quoted du argument and one target view, so both lists stay in
	        				// the same order for CommandUpdateSizeHandler.
	        				if (pmw_command_runner.root_available) {
	        					if (new File(ai.sourceDir).exists()) {
		        					duCmdFiles.append(" ");
		        					duCmdFiles.append("'");
		        					duCmdFiles.append(ai.sourceDir);
		        					duCmdFiles.append("'");
		        					new_sizes.add(tv1);
		        				}
	        					
	        					// The odex path replaces the last four characters of the package
	        					// path; for example, /data/app/x.apk becomes /data/app/x.odex.
	        					String odex_file = ai.sourceDir.substring(0, ai.sourceDir.length()-4) + ".odex";
			    				if (new File(odex_file).exists()) {
		        					duCmdFiles.append(" ");
		        					duCmdFiles.append("'");
		        					duCmdFiles.append(odex_file);
		        					duCmdFiles.append("'");
		        					new_sizes.add(tv1);
	        					}
			    				
								String dex_file = "/data/dalvik-cache/" + ai.sourceDir.replaceAll("/", "@").substring(1) + "@classes.dex";
			    				if (new File(dex_file).exists()) {
		        					duCmdFiles.append(" ");
		        					duCmdFiles.append("'");
		        					duCmdFiles.append(dex_file);
		        					duCmdFiles.append("'");
		        					new_sizes.add(tv1);
	        					}	        					
			    				
			    				String data_dir = "/data/data/" + ai.packageName;
			    				if (new File(data_dir).exists()) {
		        					duCmdFiles.append(" ");
		        					duCmdFiles.append("'");
		        					duCmdFiles.append(data_dir);
		        					duCmdFiles.append("'");
		        					new_sizes.add(tv2);
	        					} else {
	        						// Apps without a data directory get a size of zero instead of
	        						// a du entry.
	        						lost_sizes.add(tv2);
	        					}
	        				}
	        				
	        				// Insertion by label: the app goes before the first label that
	        				// collates after it, so equal labels keep load order. Example:
	        				// inserting B into A, C gives A, B, C.
	        				final String label = ppc.getName(ai);
	        				int M = new_names.size();
	        				boolean inserted = false;
	        				for (int j = 0; j < M; j++) {
	        					if (stringComparator.compare(new_names.get(j), label) > 0) {
	        						inserted = true;
	        						new_names.add(j, label);
	        						new_list.add(j, tr);
	        						new_ais.add(j, ai);
	        						break;
	        					}
	        				}
	        				
	        				if (inserted == false) {
	        					new_names.add(label);
	        					new_list.add(tr);
	        					new_ais.add(ai);
	        				}
        				}
        			} catch (Exception e) {        				
        			} 
        		}

        		msgHandler.post(new Runnable() {
                	public void run() {
                		if (paused) {
                			ais = null;
                			return;
                		}
                		// The table is emptied and the rows are re-added in label order, with even
                		// positions striped. The label replaces the package name unless it is
                		// blank.
                		table.removeAllViews();
                		int M = new_list.size();
                		for (int j = 0; j < M && !paused; j++) {
                			TableRow tr = new_list.get(j);
                			table.removeView(tr);
                			table.addView(tr);
                			if (j%2 == 0) tr.setBackgroundColor(back_color);
                			
                			String label = new_names.get(j);
                			View v = tr.getChildAt(ROW_NAME);
                			if (TextView.class.isInstance(v)) {
                				TextView tv = (TextView) v;
                				if (label != null && !label.trim().equals(""))
                					tv.setText(label);
                			}
                		}
                		
                		int N = lost_sizes.size();
                		for (int i = 0; i < N; i++) {
                			TextView tv = lost_sizes.get(i);
                			tv.setText(ccc71_utils.getAdvancedMb(0));
                		}
                	}
                });

        		// display version info
                final float font_size = pmw_settings.getFontSize(pmw_applist.this);
                // Strings for the version line are read once here, off the UI thread, for the
                // whole list.
                final String backup_path = pmw_settings.getBackupLocation(pmw_applist.this);
                final String notA = getString(R.string.text_n_a); 
                final String notB = getString(R.string.text_no_backup);
                final String currentV = getString(R.string.text_current_version);
                final String backupV = getString(R.string.text_backup_version);  
                
        		final ArrayList<Object[]> data = new ArrayList<Object[]>();
        		int M = new_ais.size();
				for (int i = 0; i < M; i++) {
					if (paused) {
        				ais = null;
        				return;
        			}
        			ApplicationInfo ai = new_ais.get(i);
        			TableRow tr = new_list.get(i);
        			if (tr != null && ai != null) {
        				//app version
        				String found_version = null;
        				int found_code = 0;
        				String backup_version;
        				int backup_code;
        				try {
        					PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
        					found_version = pi.versionName;
        					found_code = pi.versionCode;	        			
        				} catch (PackageManager.NameNotFoundException e) {}
        				
        				// A cached backup record is used when one exists. Otherwise the backup
        				// folder is checked for backup_path/package/package.apk, which is read
        				// with getPackageArchiveInfo. The result is cached, with no backup stored
        				// as code -1.
        				pmw_backup_data bd = ppc.getBackupData(ai.packageName);
        				if (bd != null) {
    	        			backup_version = bd.version != null ? bd.version : notA;
    	        			backup_code = bd.code;
        				} else {
        					//is there a backup?
	        				PackageInfo pi = null;
	        				File apk = new File(backup_path + "/" + ai.packageName + "/" + ai.packageName + ".apk");
	    					if (apk.exists()) {
	    						pi = pm.getPackageArchiveInfo(backup_path + "/" + ai.packageName + "/" + ai.packageName + ".apk" , 0);
	    					}
	        				
	        				if (pi != null)
	        					backup_version = pi.versionName != null ? pi.versionName : notA;
	    					else
	    						backup_version = notB;
	        				
	        				backup_code = pi != null ? pi.versionCode : -1;
			                
	        				// caching
	        				pmw_backup_data bd1 = new pmw_backup_data();
	        				bd1.code = backup_code;
	        				bd1.name = new_names.get(i);
	        				bd1.version = backup_version;
	        				bd1.destination = null;
	        				
	        				ppc.setBackupData(ai.packageName, bd1);              						
        				}
				            		
        				// Version difference is the backup code minus the installed code. Example:
        				// backup 12 and installed 15 give -3 (yellow); equal codes give 0 (green);
        				// no backup with installed 15 gives -16. An installed package that cannot
        				// be found counts as code 0.
        				int versionDiff = backup_code - found_code;
        				// Target child index for app i's version line. The lines are inserted in
        				// increasing i, which puts row i at 2i, so its line goes at 2i+1. Example:
        				// i=0 goes to 1 and i=1 goes to 3.
        				int pos = 2 * i + 1;
        				data.add(new Object[]{found_version != null ? found_version : notA, backup_version, Integer.valueOf(versionDiff), Integer.valueOf(pos)});
        			}
        		}

        		msgHandler.post(new Runnable() {
                	public void run() {
                		if (paused) {
                			ais = null;
                			return;
                		}
                		int N;
                		// The number of lines added is limited by both the data size and the
                		// current child count.
                		if (table.getChildCount() > data.size())
                			N = data.size();
                		else
                			N = table.getChildCount(); 
                		for (int i = 0; i < N; i++) {
                			Object[] objs = data.get(i);
                			String version = (String) objs[0];
                			String backup_version = (String) objs[1];
                			int versionDiff = (Integer) objs[2];
                			int pos = (Integer) objs[3];
                			
                			TextView new_txt = new TextView(pmw_applist.this);
                			new_txt.setPadding(2, 2, 2, 2);
    	        			new_txt.setTextSize(font_size-2);
    	        			new_txt.setHorizontallyScrolling(true);
    	        			new_txt.setText(currentV + " " + version + " - " + backupV + " " + backup_version);
    	        			// The id keeps the version difference for backup sorting, for
    	        			// selecting apps without a current backup, and for the uninstall
    	        			// argument.
    	        			new_txt.setId(versionDiff);
    	        			// Striped like its row: child pos-1 is the row, in pair (pos-1)/2.
    	        			if (((pos-1)/2)%2 == 0)
    	        				new_txt.setBackgroundColor(back_color);
    	        			if (versionDiff == 0) {
    	        				new_txt.setTextColor(Color.GREEN);
    	        			} else if (versionDiff < 0) {
    	        				new_txt.setTextColor(Color.YELLOW);    	        				
    	        			} else {
    	        				new_txt.setTextColor(Color.RED);
    	        			}    	        			
    	        			// Clicks on the line select its row through rowOnClickListener.
    	        			new_txt.setOnClickListener(rowOnClickListener);
    	        			
    	        			if (pos <= table.getChildCount())
    	        				table.addView(new_txt, pos);    					
                		}
                	}
                });

        		// check which apps are frozen
                final ArrayList<Object[]> data2 = new ArrayList<Object[]>();
        		M = new_ais.size();
				for (int i = 0; i < M; i++) {
					if (paused) {
        				ais = null;
        				return;
        			}
        			ApplicationInfo ai = new_ais.get(i);
        			TableRow tr = new_list.get(i);
        			if (tr != null && ai != null) {
        				try {
        					// The icon lookup and frozen check run here off the UI thread; only
        					// their results are applied in the posted runnable.
        					TextView tv = (TextView) tr.getChildAt(ROW_NAME);
    				        ImageView iv = (ImageView) tr.getChildAt(ROW_IMAGE);			        					
					
							Drawable d = ppc.getIcon(ai);
							boolean frozen = pmw_app_manager.isAppFrozen(pmw_applist.this, ai.packageName, null);
							data2.add(new Object[]{tv, iv, d, frozen});
						} catch (Exception e) {}
        			}
        		}        		
        		
				final String frozenText = getString(R.string.text_frozen);
        		msgHandler.post(new Runnable() {
                	public void run() {
                		if (paused) {
                			ais = null;
                			return;
                		}
                		int N;
                		if (table.getChildCount() > data2.size())
                			N = data2.size();
                		else
                			N = table.getChildCount();
                		
                		for (int i = 0; i < N; i++) {
                			Object[] objs = data2.get(i);
                			TextView tv = (TextView) objs[0];
                			ImageView iv = (ImageView) objs[1];
                			Drawable d = (Drawable) objs[2];
                			boolean frozen = (Boolean)objs[3];

                			if (frozen) {
    				        	//change text and color
    				        	tv.setTextColor(Color.RED);
    				        	tv.setText(tv.getText() + " " + frozenText);
    				        	// A label id of 1 marks a frozen app and -1 an unfrozen one;
    				        	// getRows reads it for SORT_FROZEN.
    				        	tv.setId(1);
                			} else {
    				        	tv.setId(-1);
                			}

    				        iv.setImageDrawable(d);
                		}
                	}
            	});

        		// One du -s call covers all the quoted paths; its output lines and new_sizes go to
        		// CommandUpdateSizeHandler.
        		if (duCmdFiles.length() != 0){
    	        	new pmw_command_runner(duCmd + " -s " + duCmdFiles.toString(), CommandUpdateSizeHandler, true, new_sizes, true);
    	        } 
        		
        		// Posted last, so sorting is enabled only after the earlier stages have applied
        		// their views.
        		msgHandler.post(new Runnable() {
        			public void run() {            				    					
    					Button b_sort = (Button) findViewById(R.id.button_sort);
    					b_sort.setEnabled(true);
    					b_sort.setOnClickListener(sortOnClickListener);                	        			
    					
    					if (scrollPosition != 0) {
	        				ScrollView sv = (ScrollView) findViewById(R.id.scroller);
	        				if (sv != null) {
	        					sv.scrollTo(0, scrollPosition);
	        				}
        				}
        			}
                });
    		}
    	};
    	t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }    
    
    /**
     * Single-app actions (details, open, open-with-log, settings, freeze, move) follow single.
     * Backup, clear and share follow multiple. Uninstall follows multiple with root and single
     * without. With single set, selected_rows must hold at least one row: the first becomes
     * selected_row, and its id picks selected_ai. Freeze is disabled when the selected app is this
     * package.
     */
    private void enableButtons(boolean single, boolean multiple) {
    	b_details.setEnabled(single);    	
    	
    	b_open.setEnabled(single);
    	b_open_log.setEnabled(single);
    	b_settings.setEnabled(single);
    	b_backup.setEnabled(multiple);	        	

    	if (pmw_command_runner.root_available) {
    		b_uninstall.setEnabled(multiple);
    	} else {
    		b_uninstall.setEnabled(single);
    	}
    	b_clear.setEnabled(multiple);
    	
    	b_freeze.setEnabled(single);
    	b_move.setEnabled(single);
    	b_share.setEnabled(multiple);
    	
    	if (single) {
			selected_row = selected_rows.get(0);
    		
			int idx = selected_row.getId(); 
			if (idx >= 0 && ais != null && idx < ais.size()) {
				selected_ai = ais.get(idx);
			}
			
			if (selected_ai.packageName.compareTo(getPackageName()) == 0) {
				b_freeze.setEnabled(false);
			}
		}
    }
    
    /**
     * Shows the multi-select state on the multi button's icon and text.
     */
    private void updateMultiSelect() {
    	if (multi_select) {
			b_multi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.multi_on, 0, 0);
			b_multi.setText(R.string.button_multi_on);
		} else {
			b_multi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.multi_off, 0, 0);
			b_multi.setText(R.string.button_multi_off);
		}
    }
    
    /**
     * Toggles multi-select mode unless ccc71_app_version.isLiteVersion is true, in which case only
     * a toast is shown.
     */
    protected View.OnClickListener multiOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (ccc71_app_version.isLiteVersion(pmw_applist.this)) {
        		Toast toast = Toast.makeText(pmw_applist.this,
        				                     getString(R.string.pro_version_only),
        				                     Toast.LENGTH_SHORT);
        		toast.show();	        			
        	} else {
    			multi_select = !multi_select;
    			updateMultiSelect();
    		}
		}
    };   
    
    /**
     * A long press opens the selection menu (all, none, not backed up) under the same version
     * check.
     */
    private View.OnLongClickListener multiOnLongClickListener = new View.OnLongClickListener() { 
        public boolean onLongClick(View view) {
        	if (ccc71_app_version.isLiteVersion(pmw_applist.this)) {
				Toast toast = Toast.makeText(pmw_applist.this,
						                     getString(R.string.pro_version_only),
						                     Toast.LENGTH_SHORT);
				toast.show();				
			} else {
				registerForContextMenu(view);
				openContextMenu(view);
			}
        	return true;
        }
    };      
    
    /**
     * Opens this package's pmw_process activity for the selected package.
     */
    protected View.OnClickListener detailsOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	Intent intent = new Intent();
        	intent.setClassName(getPackageName(), getPackageName() + ".pmw_process");
        	intent.putExtra("ccc71.pmw.packagename", selected_ai.packageName);
        	try {
        		startActivity(intent);
        	} catch(Exception e) {
        		Log.e("process_monitor_widget","Could not launch package process details");
        	}            	
        }
    };  
    
    /**
     * A long press opens the same process activity with the activities extra set.
     */
    protected View.OnLongClickListener freezeOnLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
        	Intent intent = new Intent();
        	intent.setClassName(getPackageName(), getPackageName() + ".pmw_process");
        	intent.putExtra("ccc71.pmw.packagename", selected_ai.packageName);
        	intent.putExtra("ccc71.pmw.activities", true);
        	try {
        		startActivity(intent);
        	} catch(Exception e) {
        		Log.e("process_monitor_widget","Could not launch package process details");
        	}
        	
        	return true;
        }
    }; 
    
    /**
     * Requires USB debugging as reported by isDebugEnabled. It then freezes or unfreezes the
     * selected app according to its current state and reports to CommandFreezeHandler.
     */
    protected View.OnClickListener freezeOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {        	
    		//check if we have root and USB debugging going on
    		if (!pmw_app_manager.isDebugEnabled(pmw_applist.this)) {
    			Toast toast = Toast.makeText(pmw_applist.this,
    					getString(R.string.text_enable_usb_debugging_required),
                        Toast.LENGTH_SHORT);
    			toast.show();
        	} else {
        		if (pmw_app_manager.isAppFrozen(pmw_applist.this, selected_ai.packageName, null)) {
                	pmw_app_manager.unfreezeApp(pmw_applist.this, selected_ai, null, CommandFreezeHandler);
                } else {
	        		pmw_app_manager.freezeApp(pmw_applist.this, selected_ai, null, CommandFreezeHandler);
                }
        	}
        }
    };
    
    /**
     * On success, re-reads the frozen state, finds the row whose id is the app's ais index, and
     * updates its label. A frozen app's label turns red and gets the frozen suffix; otherwise it
     * gets the list color and loses the suffix. If the app is the selected one, the freeze and
     * open buttons are updated too, and open stays off for a frozen app. Failures change nothing.
     */
    private Handler CommandFreezeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        	pmw_am_msg msg = (pmw_am_msg) message.obj;
			// A non-null launch intent is required to re-enable the open buttons after unfreezing.
			Intent app_intent = pm.getLaunchIntentForPackage(msg.pkg_name);
        	if (msg.success) {
                boolean frozen = pmw_app_manager.isAppFrozen(pmw_applist.this, msg.pkg_name, null);

                int idx = ais.indexOf(msg.appInfo);
                
                String frozenText = " " + getString(R.string.text_frozen);
                TableLayout table = (TableLayout) findViewById(R.id.apps_table);
            	int N = table.getChildCount();
            	for (int i = 0; i < N; i += 2) {
            		TableRow v = (TableRow) table.getChildAt(i);
            		if (v != null) {
                		int aidx = v.getId();
                		if (aidx == idx) {
    	                    TextView tv = (TextView) v.getChildAt(ROW_NAME);
    	                    //update the list
    	                	String text = tv.getText().toString();        	                	
    	                	if (frozen) {
    	                		tv.setTextColor(Color.RED);
    	                		text+=frozenText;
    	                	} else {
    	                		if (user) {
                    				tv.setTextColor(pmw_settings.getUserColor(pmw_applist.this));
    	                		} else {
                    				tv.setTextColor(pmw_settings.getSystemColor(pmw_applist.this));
    	                		}
    	                		text = text.replace(frozenText, "");
    	                	}
    	                	tv.setText(text);
    	                	break;
                		}
            		}
                }
            	
            	//update the selected view, if existing
            	if (selected_ai == msg.appInfo) {
                    if (frozen) {
					    b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unfreeze, 0, 0);
					    b_freeze.setText(R.string.button_unfreeze);
					    b_open.setEnabled(false);
					    b_open_log.setEnabled(false);
    				} else {
    					b_freeze.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeze, 0, 0);
    					b_freeze.setText(R.string.button_freeze);
    					if (app_intent!=null) {
    						b_open.setEnabled(true);
    						b_open_log.setEnabled(true);
    					}
    				}
            	}
            }
        }
    }; 
    
    /**
     * Offers the share targets from array_share. The chosen index decides the content in the
     * background while a spinner shows, then ccc71_share sends it. Index 3 builds text with a
     * details link for each selected app's package; the other indexes pass a file URI with the
     * same intro text.
     */
    protected View.OnClickListener shareOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
    		new AlertDialog.Builder(pmw_applist.this)
    		.setMessage(R.string.text_share_with)
        	.setItems(R.array.array_share, 
                new DialogInterface.OnClickListener() { 
        			public void onClick(DialogInterface dialog, final int which) {
        				new AsyncTask<Void, Void, Void>() {
        					ProgressDialog pd;
        					Uri uri = null;
        					String text = null;
        					
        		            protected Void doInBackground(Void...args) {
        		            	
        		            	int N = selected_rows.size();        			
        		            		
    		            		switch(which) {
	    		            	case 1:
	    		            		uri = Uri.fromFile(new File(""));
	    		            		text = getString(R.string.text_share_using);
	    		            		break;
	    		            	case 2:
	    		            		uri = Uri.fromFile(new File(""));
	    		            		text = getString(R.string.text_share_using);
	    		            		break;
	    		            	case 3: //links to the apps
	    		            		text = getString(R.string.text_share_using);
	    		            		for (int i = 0; i < N; i++) {
	    		            			int idx = selected_rows.get(i).getId(); 
	    		            			if (idx >= 0 && idx < ais.size()) {
		    		            			final ApplicationInfo ai = ais.get(idx);
		    		            			text+="\nmarket://details?id=" + ai.packageName;
	    		            			}
		            		    	}
	    		            		break;
		            		    default:
		            		    	uri = Uri.fromFile(new File(""));
		            		    	text = getString(R.string.text_share_using);
	    		            	}
        		            	
        		            	return null;
        		            }
        		            
        		            @Override
        		            protected void onPostExecute(Void result) {
        		            	super.onPostExecute(result);
        		            	
        		            	try { pd.dismiss(); } catch(Exception e) {}        		            	
        		            	ccc71_share sharing = new ccc71_share();
        		            	sharing.shareData(pmw_applist.this, uri, text);
        		            }
        		            
        		            @Override
        		            protected void onPreExecute() {
        		            	pd = new ProgressDialog(pmw_applist.this);
        		            	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		            	pd.setMessage(getString(R.string.text_analyzing_prepare));
        		            	pd.setCancelable(false);
        		            	pd.show();
        		            	
        		            	super.onPreExecute();	
        		            }    		            
        		        }.execute();        		    		            			    		            				        				            								
        			}
    			}
        	)
        	.show();
    	}
    };
    
    /**
     * With one selected row, the selected app's data is cleared on a background thread without
     * progress reporting. With several rows, the app list is built from row ids, a horizontal
     * progress dialog is shown, and every app is submitted with CommandClearDataHandler after the
     * static lists are reset. After submitting, the first package is shown and the selection is
     * cleared on the UI thread.
     */
    protected View.OnClickListener clearOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	final int N = selected_rows.size();
        	new AlertDialog.Builder(pmw_applist.this)
        	.setMessage(R.string.text_clear_data_confirm)
        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			if (N == 1) {
	    		    	Thread t = new Thread() {
	    		    		@Override
	                        public void run() {
	                        	super.run();
	                        	pmw_app_manager.clearData(pmw_applist.this, selected_ai);
	                        }
	                    };
	                    t.setPriority(Thread.MIN_PRIORITY);
	                    t.start();
        			} else {
        				//get selected apps
        				final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
                		for (int i = 0; i < N; i++) {
        					int idx = selected_rows.get(i).getId(); 
        					if (idx >= 0 && idx < ais.size()) {
        						selectedAIs.add(ais.get(idx));
        					}
        		    	}
                		
                		final int M = selectedAIs.size();
                		mProgressDialog = new ProgressDialog(pmw_applist.this);
                		mProgressDialog.setOwnerActivity(pmw_applist.this);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setTitle(R.string.title_clear_apps_data);
						mProgressDialog.setMessage(getString(R.string.text_preparing));
						mProgressDialog.setCancelable(false);
						mProgressDialog.setIcon(R.drawable.clear);
						mProgressDialog.setMax(N);
						mProgressDialog.setProgress(0);
						mProgressDialog.show();
						TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
						if (mTV != null) {
							mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
							mTV.setLines(2); //max two
						}
						
    	        		Thread t = new Thread() {
    	                    @Override
                            public void run() {
                                super.run();
                                
                                selectedAppList = new ArrayList<ApplicationInfo>();
                		        processedAppList = new ArrayList<ApplicationInfo>();
                		        processedResultList = new ArrayList<Boolean>();                                

                                for (int i = 0; i < M; i++) {
                                	// selected_ai is overwritten for each submitted app, so after
                                	// the loop it is the last one.
                                	selected_ai = selectedAIs.get(i);  
	                        		selectedAppList.add(selected_ai);
	                        		pmw_app_manager.clearData(pmw_applist.this, selected_ai, CommandClearDataHandler);
                                }
                                
                                msgHandler.post(new Runnable() {
                                	public void run() {
                                		mProgressDialog.setMessage(selectedAppList.get(0).packageName);

                                		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
                                		int M = table.getChildCount();
                    					for (int i = 0; i < M; i++) {
                    						View v = table.getChildAt(i);
                    			    		if (selected_rows.contains(v)) {
                    			    			selected_rows.remove(v);
                    			    			v.setBackgroundColor(0);
                    			    		}
                    			    	}
                    					selected_rows.clear();
            		    			}
                                });
                            }
                        };
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();	    				        			
        			}
        		}
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
        }
    }; 
    
    /**
     * One result per app: progress equals the number of results received, and while fewer results
     * than apps have arrived, the next pending package is shown. When all are in, the dialog
     * closes and either reports that all succeeded or lists the failures. This handler does not
     * rebuild the list.
     */
    private static Handler CommandClearDataHandler = new Handler() {
    	@Override
        public void handleMessage(Message message) {
    		pmw_am_msg msg = (pmw_am_msg) message.obj;
        	if (msg.success) {
        		processedResultList.add(true);
        	} else {
            	processedResultList.add(false);
        	}
        	processedAppList.add(msg.appInfo);

        	mProgressDialog.setMessage(msg.pkg_name);
        	mProgressDialog.setProgress(processedAppList.size());
        	if (selectedAppList.size() != processedAppList.size()) {
        		ApplicationInfo nextAI = selectedAppList.get(processedAppList.size());
        		mProgressDialog.setMessage(nextAI.packageName);
        	} else {
        		StringBuilder results = new StringBuilder();
        		int N = processedAppList.size();
        		for (int i = 0; i < N; i++) {
        			if (processedResultList.get(i) == false) {
        				results.append(processedAppList.get(i).packageName + "\r\n");
        			}
        		}
		        
        		mProgressDialog.dismiss();
        		try {
        			if (results.length() == 0) {
		        		new AlertDialog.Builder(mProgressDialog.getContext())
						.setMessage(R.string.text_all_succeeded)
						.setIcon(R.drawable.clear)
						.setNeutralButton(android.R.string.ok, null)
						.show();
		        	} else {
		        		new AlertDialog.Builder(mProgressDialog.getContext())
		        		.setTitle(R.string.text_partially_failed)
		        		.setMessage(results)
		        		.setIcon(R.drawable.clear)
		        		.setNeutralButton(android.R.string.ok, null)
		        		.show();
		        	}
        		} catch (Exception ex) {}
        	}        	    		
        }
    };
    
    /**
     * With root, builds a confirmation that lists the packages. A count other than one goes to a
     * batch with progress and CommandUninstallHandler; one row goes to
     * CommandSingleUninstallHandler. The version-line id sets the last uninstallApp argument: true
     * when the difference is zero or below. With auto-backup off it is forced to false. Without
     * root, the platform uninstall screen is opened for the selected package.
     */
    protected View.OnClickListener uninstallOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	final int N = selected_rows.size();
        	if (pmw_command_runner.root_available) {
        		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
        		String message = getString(user ? R.string.text_uninstall_multiple_confirm : R.string.text_system_uninstall_multiple_confirm);
        		
        		if (N != 1) {
        			//get selected apps
            		final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
            		final ArrayList<Integer> selectedVersions = new ArrayList<Integer>();
            		for (int i = 0; i < N; i++) {
    					int idx = selected_rows.get(i).getId(); 
    					if (idx >= 0 && idx < ais.size()) {
							ApplicationInfo ai = ais.get(idx);
    						selectedAIs.add(ai);
    						message+="\n    " + ai.packageName;
		        			Class<TextView> c = TextView.class;
		        			TableRow tr = (TableRow)selected_rows.get(i);
		        			// The version line is the child after the row; if it is not a
		        			// TextView, 0 is used.
		        			View v = table.getChildAt(table.indexOfChild(tr) + 1);
	        				if (c.isInstance(v)) {
	        					selectedVersions.add(v.getId());
	        				} else {
	        					selectedVersions.add(0);
	        				}
    					}
    		    	}
		    		new AlertDialog.Builder(pmw_applist.this)
		    		.setMessage(message)
		    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			pmw_easy_apps.needRefresh = true;
		        			pmw_event_apps.needRefresh = true;
		        		    pmw_backuplist.needRefresh = true;
		        		    
    		            	mProgressDialog = new ProgressDialog(pmw_applist.this);
    		            	mProgressDialog.setOwnerActivity(pmw_applist.this);
    						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    						mProgressDialog.setTitle(R.string.title_uninstall_apps);
    						mProgressDialog.setMessage(getString(R.string.text_preparing));
    						mProgressDialog.setCancelable(false);
    						mProgressDialog.setIcon(R.drawable.exclude_active);
    						mProgressDialog.setMax(N);
    						mProgressDialog.setProgress(0);
    						mProgressDialog.show();
    						TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
    						if (mTV != null) {
    							mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    							mTV.setLines(2); //max two
    						}
    						
    				      	Thread t = new Thread() {
    		              		@Override
    		                    public void run() {
    		              		  super.run();
    		              		  int M = selectedAIs.size();
    		              		  
    		              		  selectedAppList = new ArrayList<ApplicationInfo>(selectedAIs);
    		              		  processedAppList = new ArrayList<ApplicationInfo>();
    		              		  processedResultList = new ArrayList<Boolean>();                                
    				                
    		              		  needReboot = false;
    		              		  for (int i = 0; i < M; i++) {
    		              			  int versionDiff = 1; //default is don't backup
    		              			  if (pmw_settings.getAutoBackup(pmw_applist.this))
    		              				  versionDiff = selectedVersions.get(i);
				        			  
				        			  selected_ai = selectedAIs.get(i);
        	                		  // The flag is true only for a backup at the same or a lower
        	                		  // code, or no backup, and only with auto-backup on.
        	                		  pmw_app_manager.uninstallApp(pmw_applist.this, selected_ai, CommandUninstallHandler, versionDiff <= 0);
    		              		  }
    		              		  
    		              		  msgHandler.post(new Runnable() {
    		              			  public void run() {
    		              				mProgressDialog.setMessage(selectedAppList.get(0).packageName);
    		              				
    		              				TableLayout table = (TableLayout) findViewById(R.id.apps_table);
    		              				int M = table.getChildCount();
    		              				for (int i = 0; i < M; i++) {
    		              					View v = table.getChildAt(i);
    		              					if (selected_rows.contains(v)) {
    		              						selected_rows.remove(v);
    		              						v.setBackgroundColor(0);
    		              					}
    		              				}
    		              				selected_rows.clear();
    		  	            		}
    		  	                });
    	                	  }
    	                  };
    	                  t.setPriority(Thread.MIN_PRIORITY);
    	                  t.start();
		        		}
		    		}).setNegativeButton(android.R.string.no, null).show();        			
        		} else {
        			Class<TextView> c = TextView.class;
        			TableRow tr = (TableRow) selected_rows.get(0);
        			int version = 0;
        			View v = table.getChildAt(table.indexOfChild(tr) + 1);
    				if (c.isInstance(v)) {
    					version = v.getId();
    				}
    				if (!pmw_settings.getAutoBackup(pmw_applist.this))
    					version = 1; //default is don't backup
    				final int versionDiff = version;
    				
    				final int idx = tr.getId(); 
    				selected_ai = ais.get(idx);
    				message += "\n    " + selected_ai.packageName;
    				
    				new AlertDialog.Builder(pmw_applist.this)
    				.setMessage(message)
    				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    	        		public void onClick(DialogInterface dialog, int which) {
    	        			pmw_easy_apps.needRefresh = true;
    	        		    pmw_backuplist.needRefresh = true;
    	        		    pmw_event_apps.needRefresh = true;
    	        			
    				        Thread t = new Thread() {
    	                        @Override
    	                        public void run() {
    	                        	super.run();
    	                    		pmw_app_manager.uninstallApp(pmw_applist.this, selected_ai, CommandSingleUninstallHandler, versionDiff <= 0);
    	                        }
    	                    };
    	                    t.setPriority(Thread.MIN_PRIORITY);
    	                    t.start();
    		        		}
    		            }).setNegativeButton(android.R.string.no, null).show();
        		}
        	} else {
        		// ACTION_DELETE with a package: URI asks the system to uninstall the app through
        		// its own screen.
        		Intent intent = new Intent(Intent.ACTION_DELETE);
        		intent.setData(Uri.parse("package:" + selected_ai.packageName));
        		startActivity(intent);
    		}
        }
    }; 
   
    /**
     * With USB debugging, the move menu is offered. Otherwise exactly one selected app is moved
     * between system and user after confirmation, with the direction chosen by whether it is a
     * system app now.
     */
    protected View.OnClickListener moveOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (pmw_app_manager.isDebugEnabled(pmw_applist.this)) {
        		registerForContextMenu(view);
        		openContextMenu(view);
        	} else {
        		if (selected_rows.size() != 1) return;
            	final boolean isSystem = pmw_app_manager.isSystem(selected_ai);
            	new AlertDialog.Builder(pmw_applist.this)
            	.setMessage(isSystem ? R.string.text_move_user_confirm : R.string.text_move_system_confirm)
            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			Thread t = new Thread() {
            				@Override
                            public void run() {
                            	super.run();
                            	if (isSystem) 
                            		pmw_app_manager.moveUser(pmw_applist.this, selected_ai, CommandMoveHandler);
                            	else
                            		pmw_app_manager.moveSystem(pmw_applist.this, selected_ai, CommandMoveHandler);
                            }
                        };
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
            		}
                }).setNegativeButton(android.R.string.no, null).show();
        		return;
        	}
        }
    };
    
    /**
     * On success, an app that leaves this list (any move on the system list, or a move to system
     * on the user list) loses its row and version line, and later row ids are renumbered as in
     * CommandSingleUninstallHandler. Otherwise the app's ApplicationInfo is reloaded into ais. Its
     * label's SD marker is cleared for a move to user and set for any other move. Failures change
     * nothing.
     */
    private Handler CommandMoveHandler = new Handler() {
		@Override
        public void handleMessage(Message message) {
			pmw_am_msg msg = (pmw_am_msg) message.obj;
        	if (msg.success) {
        		if (!user || (user && msg.op_type == pmw_am_msg.MsgType.OP_MOVE_SYSTEM)) {
        			// the app leaves this list: remove its rows
	        		int idx = ais.indexOf(msg.appInfo); 
            	    TableLayout table = (TableLayout) findViewById(R.id.apps_table);
            		int N = table.getChildCount();
            		for (int i = 0; i < N; i += 2) {
            			TableRow v = (TableRow) table.getChildAt(i);
            			if (v != null) {
	            			int aidx = v.getId();
	            			if (aidx == idx) {
	            				selected_rows.remove(v);
	            				table.removeViewAt(i);
	            				table.removeViewAt(i);
	            				i -=2 ; //because of the removal of the 2 rows
	            			}
	            			if (aidx >= idx) {
	            				v.setId(aidx-1);
	            			}
	            		}
					}
            		ais.remove(msg.appInfo);
            		if (selected_ai == msg.appInfo) {
            			selected_ai = null;
            			selected_row = null;
            		}
            		
            		if (multi_select) {
			        	enableButtons(selected_rows.size() == 1, selected_rows.size() > 1);
	    			} else {
	    				enableButtons(selected_row != null, selected_row != null);
	    			}
        		} else {
        			// the app stays in this list: reload its info and update the SD marker
            	    int idx = ais.indexOf(msg.appInfo);            			

	            	TableLayout table = (TableLayout) findViewById(R.id.apps_table);            				
	        		int N = table.getChildCount();
	        		
	        		//reload ApplicationInfo 
	        		try {
	        			// When the moved app is selected, selected_ai is replaced too, so later
	        			// actions use the reloaded flags.
	        			if (msg.appInfo == selected_ai) {
	        				selected_ai = pm.getApplicationInfo(msg.appInfo.packageName, 0);					
		        			ais.set(idx, selected_ai);
	        			} else {
	        				ais.set(idx, pm.getApplicationInfo(msg.appInfo.packageName, 0));
	        			}
	        		} catch (Exception e) {}
	        		
	        		for (int i = 0; i < N; i += 2) {
	        			TableRow v = (TableRow) table.getChildAt(i);
	        			if (v != null) {
		        			int aidx = v.getId();
		        			if (aidx == idx) {
		        				TextView tv = (TextView) ((TableRow) table.getChildAt(i)).getChildAt(ROW_NAME);
		        				if (msg.op_type == pmw_am_msg.MsgType.OP_MOVE_USER) {
		        					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		        				} else {
		        					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sd, 0);					
		        				}
		        				break;
		        			}
	        			}
	        		}
        		}
        	}
        }
    };
   
    /**
     * Flags the easy-apps and backup lists for refresh, then backs up one app with
     * CommandSingleBackupHandler, or several apps with a progress dialog and CommandBackupHandler.
     */
    protected View.OnClickListener backupOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	final int N = selected_rows.size();
        	pmw_easy_apps.needRefresh = true;
        	pmw_backuplist.needRefresh = true;
        	
        	if (N == 1) {
		    	Thread t = new Thread() {
                    @Override
                    public void run() {
                    	super.run();
            		    // Backup without uninstall
            			pmw_app_manager.backupApp(pmw_applist.this, selected_ai, CommandSingleBackupHandler, false);
                    }
                };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
        	} else {
        		//get selected apps
        		final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
        		for (int i = 0; i < N; i++) {
					int idx = selected_rows.get(i).getId(); 
					if (idx >= 0 && idx < ais.size()) {
						selectedAIs.add(ais.get(idx));
					}
		    	}
        		
        		final int M = selectedAIs.size();
        		mProgressDialog = new ProgressDialog(pmw_applist.this);
        		mProgressDialog.setOwnerActivity(pmw_applist.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setTitle(R.string.title_backup_apps);
				mProgressDialog.setMessage(getString(R.string.text_preparing));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIcon(R.drawable.backup);
				mProgressDialog.setMax(N);
				mProgressDialog.setProgress(0);
				mProgressDialog.show();
				TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
				if (mTV != null) {
					mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					mTV.setLines(2); //max two
				}
				
    			        		
        		Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        selectedAppList = new ArrayList<ApplicationInfo>(selectedAIs);
		                processedAppList = new ArrayList<ApplicationInfo>();
		                processedResultList = new ArrayList<Boolean>();                                

		                for (int i = 0; i < M; i++) {
		                	selected_ai = selectedAIs.get(i);  
                    		pmw_app_manager.backupApp(pmw_applist.this, selected_ai, CommandBackupHandler, false);
                        }
		                
		                msgHandler.post(new Runnable() {
		                	public void run() {
		                		mProgressDialog.setMessage(selectedAppList.get(0).packageName);
		                		
		                		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		                    	int M = table.getChildCount();
		                		for (int i = 0; i < M; i++) {
		                			View v = table.getChildAt(i);
		                    		if (selected_rows.contains(v)) {
		                    			selected_rows.remove(v);
		                    			v.setBackgroundColor(0);
		                    		}
		                    	}
		                		selected_rows.clear();
    	            		}
    	                });
                	}
                };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
        	}
        }
    };
    
    /**
     * On success, updates the backup cache, then finds the app's row by its ais index and rewrites
     * its version line in green. The line shows the installed version as both the current and the
     * backup version. On failure, the message is logged and shown in a toast.
     */
    private Handler CommandSingleBackupHandler = new Handler(){
    	@Override
        public void handleMessage(Message message) {
    		pmw_am_msg msg = (pmw_am_msg) message.obj;

        	if (msg.success) {			    		
        		Toast toast = Toast.makeText(pmw_applist.this,
        				                     getString(R.string.text_backup_ok),
        				                     Toast.LENGTH_SHORT);
        		toast.show();
        		
        		// update the ppc and ais arrays
        		ppc.updateBackupData(msg.appInfo, msg.path);
        		
        		//update the version text
        	    int idx = ais.indexOf(msg.appInfo); 
        	    
        	    TableLayout table = (TableLayout) findViewById(R.id.apps_table);
        		int N = table.getChildCount();
        		for (int i = 0; i < N; i += 2) {
        			TableRow v = (TableRow) table.getChildAt(i);
        			if (v != null) {
	        			int aidx = v.getId();
	        			if (aidx == idx) {
	        				Class<TextView> c = TextView.class;
	        				View tableObj = table.getChildAt(i+1);
	        				if (c.isInstance(tableObj)) {
		        				try {
		        					TextView tv = (TextView)tableObj;
		                				tv.setTextColor(Color.GREEN);
		        					PackageInfo pi = pm.getPackageInfo(msg.pkg_name, 0);
		        					String currentV = getString(R.string.text_current_version);
		        				    String backupV = getString(R.string.text_backup_version);
		        					if (pi != null && pi.versionName != null) {
		        				    	tv.setText( currentV + " " + pi.versionName + " - " + backupV + " " + pi.versionName);
		        					} else {
		                				String notA = getString(R.string.text_n_a);
		        				        tv.setText( currentV + " " + notA + " - " + backupV + " " + notA);			        				    	
		        					}
		        				} catch (PackageManager.NameNotFoundException e) {
		        				}
	        				}
	        				//done
	        				break;
	        			}
        			}
        		}        		
        	} else {
        		Log.e("process_monitor_widget","Failed to backup app: " + msg.message);
        		Toast.makeText(pmw_applist.this,
        				                     getString(R.string.text_backup_ko) + (msg.message != null ? " " + msg.message : ""),
        				                     Toast.LENGTH_SHORT).show();	        			
        	}
        }
    };
    
    /**
     * One result per app, as in CommandClearDataHandler, and successful backups update the cache.
     * After the last result the dialog is replaced by a summary, and the owner activity rebuilds
     * its list, so the version lines are read again from the updated cache.
     */
    private Handler CommandBackupHandler = new Handler() {
    	@Override
        public void handleMessage(Message message) {
    		pmw_am_msg msg = (pmw_am_msg) message.obj;
        	if (msg.success) {
        		ppc.updateBackupData(msg.appInfo, msg.path);
        		processedResultList.add(true);
        	} else {
            	processedResultList.add(false);
        	}
        	processedAppList.add(msg.appInfo);
        	
        	mProgressDialog.setMessage(msg.pkg_name);
        	mProgressDialog.setProgress(processedAppList.size());
        	if (selectedAppList.size() != processedAppList.size()) {
        		ApplicationInfo nextAI = selectedAppList.get(processedAppList.size());
        		mProgressDialog.setMessage(nextAI.packageName);
        	} else {
        		StringBuilder results = new StringBuilder();
        		int N = processedAppList.size();
        		for (int i = 0; i < N; i++) {
        			if (processedResultList.get(i) == false) {
        				results.append(processedAppList.get(i).packageName + "\r\n");
        			}
        		}
		        
        		try {
        			mProgressDialog.dismiss();
        			if (results.length() == 0) {
		        		new AlertDialog.Builder(mProgressDialog.getContext())
						.setMessage(R.string.text_all_succeeded)
						 .setIcon(R.drawable.clear)
						.setNeutralButton(android.R.string.ok, null)
						.show();
		        	} else {
		        		new AlertDialog.Builder(mProgressDialog.getContext())
		        		.setTitle(R.string.text_partially_failed)
		        		.setMessage(results)
		        		.setIcon(R.drawable.clear)
		        		.setNeutralButton(android.R.string.ok, null)
		        		.show();
		        	}
        			((pmw_applist)mProgressDialog.getOwnerActivity()).updateAppList();
        		} catch (Exception ex) {}
        	}        	    		
        }
	};
}
