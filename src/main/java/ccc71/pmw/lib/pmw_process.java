/*
 * Shows a details screen for one process, picked by a pid or package name taken from the launching
 * intent, and offers actions on it. onResume calls auto_refresh(true), which runs prepareView: it
 * inflates the layout and wires the buttons, then an AsyncTask finds the process details off the
 * main thread. Its onPostExecute configures the buttons, fills the static fields and loads package
 * components through updatePackageData. It then posts a Runnable that calls updateDisplay and
 * reschedules itself once a second through auto_refresh(false). The static process field points at
 * the resumed instance so the static updateGraphics can feed its graph; onPause clears it and
 * stop_refresh removes the pending Runnable under the handler lock. Button listeners hand kill,
 * exclude, uninstall, clear data, move and freeze to the process list and app manager, and
 * Handlers receive pmw_am_msg results to update buttons or close the screen.
 */
package ccc71.pmw.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.pmw.data.pmw_apk_reader;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_graph_view_listener;
import ccc71.utils.ccc71_multi_graph_view;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class pmw_process extends pmw_activity {
	/**
	 * Set in onResume and cleared in onPause and onDestroy. The static updateGraphics reaches the
	 * graph through it, and the refresh setup compares against it to drop a lookup that finishes
	 * after the screen was paused.
	 */
	private static pmw_process process = null;
	/**
	 * Shared by all instances and filled lazily by the open click, the lookup's onPostExecute and
	 * updatePackageData; it stays null until one of these runs.
	 */
	private static PackageManager packageMgr = null;
	
	/**
	 * Created with the activity, so its callbacks run on the thread that built the activity. The
	 * object also serves as the lock guarding refresher.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runnable for the next scheduled refresh. Null means no refresh loop is active, and
	 * auto_refresh(false) reschedules only while it is non-null.
	 */
	private Runnable refresher = null;
	
	/**
	 * Pid string from the intent extra; when it is null the process is looked up by process_name
	 * instead.
	 */
	private String process_id = null;
	private String process_name = null;	
	/**
	 * Written by the background lookup in prepareView and read by every listener afterwards; the
	 * listeners assume the lookup has completed.
	 */
	private pmw_process_details process_details = null;
	/**
	 * Icon rendered at a fixed size for the open button; recycled in onDestroy.
	 */
	private Bitmap open_bitmap = null;
	private Button freeze_button = null;
	private ccc71_multi_graph_view graph_view = null;
	
	/**
	 * Base text size from settings; labels use offsets from it, such as font_size-2 for values.
	 */
	private float font_size = 16;
	private int back_color = Color.BLACK;
	
	/**
	 * Layout for component name cells; onResume sets span to 2 so the name covers the icon and
	 * text columns of the event rows below it.
	 */
	private TableRow.LayoutParams trlp;
	/**
	 * Layout for event icons, (font_size+6) dp wide with a 10 dp right margin.
	 */
	private TableRow.LayoutParams trlp_img;
	/**
	 * Parallel to event_descriptions: index n in one matches index n in the other, and that index
	 * becomes the view id of the event icon and text.
	 */
	private String [] event_names;
	private String [] event_descriptions;
	
    /**
     * Adds the process to the exclusion list, swaps the exclude button for the include button and
     * changes the indicator beside the pid. Fresh layout params are set because the include button
     * may have been GONE.
     */
    private View.OnClickListener OnExcludeClick = new View.OnClickListener() {
    	public void onClick(View v) {
			pmw_monitor.getProcessList(pmw_process.this).addExcluded(process_details);
    		View b = findViewById(R.id.button_process_include);
    		b.setVisibility(View.VISIBLE);
    		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			findViewById(R.id.button_process_exclude).setVisibility(View.GONE);
    		TextView tv = (TextView) findViewById(R.id.process_id);
    		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.excluded, 0);
    	}
    };
    
    /**
     * Mirror of the exclude listener: removes the exclusion, shows the exclude button again and
     * restores the included indicator.
     */
    private View.OnClickListener OnIncludeClick = new View.OnClickListener() {
    	public void onClick(View v) {
			pmw_monitor.getProcessList(pmw_process.this).removeExcluded(process_details);
    		View b = findViewById(R.id.button_process_exclude);
    		b.setVisibility(View.VISIBLE);
    		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			findViewById(R.id.button_process_include).setVisibility(View.GONE);
    		TextView tv = (TextView) findViewById(R.id.process_id);
    		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.included, 0);
    	}
    };

    /**
     * Kills through the shared process list and closes the screen at once, without waiting for the
     * process to disappear.
     */
    private View.OnClickListener OnKillClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		pmw_monitor.getProcessList(pmw_process.this).killProcess(process_details);
    		finish();
    	}
    };
    
    /**
     * Asks for confirmation, with separate wording for system apps, then uninstalls. The
     * auto-backup setting is passed along, and the results arrive in
     * CommandSingleUninstallHandler.
     */
    private View.OnClickListener OnUnInstallClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		new AlertDialog.Builder(pmw_process.this)
    			.setMessage(pmw_process_list.isSystem(process_details)?R.string.text_system_uninstall_confirm:R.string.text_uninstall_confirm)
    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			    		pmw_app_manager.uninstallApp(pmw_process.this, CommandSingleUninstallHandler, process_details.pkg_name, pmw_settings.getAutoBackup(pmw_process.this));
					}
				}).setNegativeButton(android.R.string.no, null).show();
		}
    };
	
    /**
     * Receives backup and uninstall results as pmw_am_msg objects. A successful backup stores its
     * path in the package cache. A failed backup offers to uninstall anyway by calling
     * uninstallApp again with false as the last argument. Any message that is not OP_BACKUP is
     * treated as the uninstall result.
     */
    private Handler CommandSingleUninstallHandler = new Handler() {
    	@Override
		public void handleMessage(Message message) {
			final pmw_am_msg msg = (pmw_am_msg) message.obj;
			if (msg.op_type == pmw_am_msg.MsgType.OP_BACKUP) {
				if (msg.success) {
					// The backup-done toast appears only when auto backup is on, but the cache is
					// updated on every successful backup.
					if (pmw_settings.getAutoBackup(pmw_process.this)) {
						Toast toast = Toast.makeText(pmw_process.this, getString(R.string.text_backup_ok), Toast.LENGTH_SHORT);
						toast.show();
					}
			    	pmw_package_cache ppc = new pmw_package_cache(pmw_process.this, packageMgr);
			    	ppc.updateBackupData(msg.appInfo, msg.path);
				}
				else {
	    			new AlertDialog.Builder(pmw_process.this)
	    				.setMessage(R.string.text_backup_ko_install_anyway)
	    				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
					    		pmw_app_manager.uninstallApp(pmw_process.this, msg.appInfo, CommandSingleUninstallHandler, false);
							}
    				}).setNegativeButton(android.R.string.no, null).show();
					// This toast is shown while the uninstall-anyway dialog is still open.
					Toast toast = Toast.makeText(pmw_process.this, getString(R.string.text_backup_ko), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else {
				if (msg.success) {
					Toast toast = Toast.makeText(pmw_process.this, getString(R.string.text_uninstall_ok), Toast.LENGTH_SHORT);
					toast.show();
					// Closes the screen after a successful uninstall.
					finish();
				}
				else {
					Toast toast = Toast.makeText(pmw_process.this, getString(R.string.text_uninstall_ko), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
    };

    /**
     * Clears the package's data after confirmation; no handler is passed, so this screen gets no
     * result back.
     */
    private View.OnClickListener OnClearDataClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		new AlertDialog.Builder(pmw_process.this)
    			.setMessage(R.string.text_clear_data_confirm)
    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
			    		pmw_app_manager.clearData(pmw_process.this, process_details.pkg_name);
					}
				}).setNegativeButton(android.R.string.no, null).show();
		}
    };

    private View.OnClickListener OnMoveClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		// With USB debugging enabled, the button becomes a context menu anchor and
    		// onCreateContextMenu offers the move targets. Otherwise the move is a two-way toggle:
    		// a system app goes to user, anything else goes to system.
    		if (pmw_app_manager.isDebugEnabled(pmw_process.this)) {
    			//pass through context menu
    			pmw_process.this.registerForContextMenu(v);
    			pmw_process.this.openContextMenu(v);
    		}
    		else {
 	    		// Captured as final so the dialog's inner listener can pick the direction chosen
 	    		// when the dialog opened.
 	    		final boolean b = pmw_process_list.isSystem(process_details);
 	    		new AlertDialog.Builder(pmw_process.this)
 	    			.setMessage(b?R.string.text_move_user_confirm:R.string.text_move_system_confirm)
 	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (b) {
							pmw_app_manager.moveUser(pmw_process.this, process_details.pkg_name, CommandMoveHandler);
						}
						else {
							pmw_app_manager.moveSystem(pmw_process.this, process_details.pkg_name, CommandMoveHandler);
						}
					}
 					}).setNegativeButton(android.R.string.no, null).show();
 	    	}
    	}
    };

    /**
     * Closes the screen after a successful move; a failed move leaves it open without a message.
     */
    private Handler CommandMoveHandler = new Handler() {
    	@Override
		public void handleMessage(Message message) {
			pmw_am_msg msg = (pmw_am_msg) message.obj;
			if (msg.success) {
    			finish();
			} 
		} 
    };

    private View.OnClickListener OnFreezeClick = new View.OnClickListener() {
    	public void onClick(View v) {
			// Freezing needs USB debugging enabled. When it is enabled, the button toggles on the
			// package's current frozen state, and a null class name makes the action cover the
			// whole package.
			if (!pmw_app_manager.isDebugEnabled(pmw_process.this)) {
				Toast toast = Toast.makeText(pmw_process.this, getString(R.string.text_enable_usb_debugging_required), Toast.LENGTH_SHORT);
				toast.show();
			}
			else {
				if (!pmw_app_manager.isAppFrozen(pmw_process.this, process_details.pkg_name, null))
					pmw_app_manager.freezeApp(pmw_process.this, process_details.pkg_name, null, CommandFreezeHandler);
				else
					pmw_app_manager.unfreezeApp(pmw_process.this, process_details.pkg_name, null, CommandFreezeHandler);
			}
		}
    };

    /**
     * Acts only on whole-package results (class_names null). Component results from the checkboxes
     * also arrive here but change nothing. Freezing the package closes the screen, while
     * unfreezing resets the button to Freeze.
     */
    private Handler CommandFreezeHandler = new Handler () {
    	@Override
		public void handleMessage(Message message) {
			pmw_am_msg msg = (pmw_am_msg) message.obj;
			if (msg.success) {
	    		if (msg.class_names == null) {
    				if (pmw_app_manager.isAppFrozen(pmw_process.this, msg.pkg_name, null)) {
        				freeze_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unfreeze, 0, 0);
        				freeze_button.setText(R.string.button_unfreeze);
        				finish();
    				}
    				else {
        				freeze_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeze, 0, 0);
        				freeze_button.setText(R.string.button_freeze);
    				}
	    		}
			} 
		} 
    };

    private View.OnClickListener OnOpenClick = new View.OnClickListener() {
    	public void onClick(View v) {
			try {
				if (packageMgr == null)
					packageMgr = getPackageManager();
				// The launch intent is looked up by process name, not pkg_name. prepareView hides
				// this button when that lookup returns null, and any failure here is only logged.
				Intent intent = packageMgr.getLaunchIntentForPackage(process_details.name);
				startActivity(intent);
			}
			catch(Exception ex) {
				Log.e("process_monitor_widget", "Failed to start activity " + process_details.name + ": " + ex.getMessage());
			}
    	}
    };

    private View.OnClickListener OnSettingsClick = new View.OnClickListener() {
    	public void onClick(View v) {
			try {
				// openSettings catches start failures itself. This catch covers errors before that
				// call, such as process_details being null, which the null check below separates
				// in the log.
				openSettings(process_details.pkg_name);
			}
			catch(Exception ex) {
				if (process_details != null)
					Log.e("process_monitor_widget", "Failed to start settings activity for " + process_details.pkg_name + ": " + ex.getMessage());
				else
					Log.e("process_monitor_widget", "Failed to start settings activity for unknown package: " + ex.getMessage());
			}
    	}
    };
    
    private View.OnClickListener OnMarketClick = new View.OnClickListener() {
    	public void onClick(View v) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the app's store listing through a market: URI; if no activity handles it,
				// the exception is logged.
				i.setData(Uri.parse("market://details?id=" + process_details.pkg_name));
				startActivity(i);
			}
			catch(Exception ex) {
				if (process_details != null)
					Log.e("process_monitor_widget", "Failed to start settings activity for " + process_details.pkg_name + ": " + ex.getMessage());
				else
					Log.e("process_monitor_widget", "Failed to start settings activity for unknown package: " + ex.getMessage());
			}
    	}
    };

    private View.OnClickListener OnLogClick = new View.OnClickListener() {
    	public void onClick(View v) {
			try {
				Intent intent = new Intent();
				// Starts the log viewer class in this app's own package and passes the pid under
				// the same extra key this screen reads.
				intent.setClassName(getPackageName(), getPackageName() + ".pmw_logcat");	            	

				intent.putExtra("ccc71.pmw.pid", process_id);
				
				startActivity(intent);
			}
			catch(Exception ex) {
				Log.e("process_monitor_widget", "Failed to start log activity: " + ex.getMessage());
			}
    	}
    };

    private ccc71_graph_view_listener OnEvent = new ccc71_graph_view_listener() {

		public void OnMove(View v, int move) {
		}

		public void OnZoom(View v, float zoom) {
			// Zoom changes from pinch gestures are saved so the next graph setup restores them.
			pmw_settings.setGraphZoom(pmw_process.this, zoom);
			updateZoomInfo();
		}

		// Rebuilds the same length and grid label as updateZoomInfo whenever the graph view is
		// resized.
		public void OnSize(View v, int w, int h) {
			((TextView)findViewById(R.id.pmw_graphic_length)).setText(getResources().getString(R.string.text_graphic_length) + 
					graph_view.getLengthString(pmw_process.this) + " (" +
					getResources().getString(R.string.text_grid_length) + " " + graph_view.getGridLengthString(pmw_process.this) + ")");
		}
    };
    
    private View.OnClickListener onInfoClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The view id is either an index into event_descriptions or -1 for an action not found
			// in event_names. For example, an action equal to event_names[3] has id 3 and shows
			// event_descriptions[3].
			int event_id = v.getId();
			if (event_id != -1) {
				String message = event_descriptions[event_id];
				Toast toast = Toast.makeText(pmw_process.this, message, Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				Toast toast = Toast.makeText(pmw_process.this, R.string.text_custom_event, Toast.LENGTH_LONG);
				toast.show();
			}
		}
    };

    protected CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
    	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
    		// The tag is set in addPackageContent as {checkbox, package name, class name}. Checked
    		// means enabled, so checking unfreezes that one component and unchecking freezes it.
    		Object [] data = (Object []) v.getTag();
    		String pkg_name = (String) data[1];
    		String class_names = (String) data[2];
    		if (isChecked) 
    			pmw_app_manager.unfreezeApp(pmw_process.this, pkg_name, class_names, CommandFreezeHandler);
    		else
    			pmw_app_manager.freezeApp(pmw_process.this, pkg_name, class_names, CommandFreezeHandler);
		}
    };
    
    @Override   
    protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);
	    
	    // Only the event arrays are loaded here; the layout is built in onResume so that changed
	    // settings apply each time the screen returns.
	    event_names = getResources().getStringArray(R.array.event_names);  
	    event_descriptions = getResources().getStringArray(R.array.event_descriptions);
	}

    @Override   
    protected void onResume() {  
	    super.onResume();
	    
	    back_color = pmw_settings.getBackColor(this);
		 font_size = pmw_settings.getFontSize(this);
	     // For example, font_size 16 at density 2 gives (16+6)*2 = 44 px for the icon column.
	     final int px = (int)((font_size+6) * getResources().getDisplayMetrics().density);
		 trlp_img = new TableRow.LayoutParams(px, TableRow.LayoutParams.MATCH_PARENT);
		 trlp_img.rightMargin = (int)(10*getResources().getDisplayMetrics().density);
	     trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
	     trlp.span = 2;

		// Must be set before auto_refresh: the lookup's onPostExecute starts the refresh loop only
		// while process still equals this instance.
		process = this;

		// Rebuilds the whole view and repeats the process lookup on each resume.
		auto_refresh(true);
    }
 
    @Override   
    protected void onPause() {
		// Clearing process makes a lookup still running in the background skip starting the
		// refresh loop. Clearing graph_view stops updateGraphics from drawing into this paused
		// screen.
		process = null;
		graph_view = null;
		stop_refresh();
		super.onPause();
    }

    @Override  
    protected void onStop() {
		super.onStop();
		// stop_refresh tolerates a null refresher, so calling it again after onPause is harmless.
		stop_refresh();
    }
    
    @Override   
	protected void onDestroy() {
		// Recycled here because the bitmap was created in this activity; it is nulled so it cannot
		// be used again.
		if (open_bitmap != null) {
			open_bitmap.recycle();
			open_bitmap = null;	
		}
		super.onDestroy();
		process = null;
		refresher = null;
		process_id = null;
		process_name = null;
		process_details = null;
		freeze_button = null;
		graph_view = null;
	    event_names = null;
	    event_descriptions = null;
	    trlp = null;
	    trlp_img = null;
	    // Every reference is dropped before requesting a collection.
	    System.gc();
	}
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) {
    	// Stops the running loop, then rebuilds the layout and repeats the lookup, so views
    	// inflated for the new configuration replace the old ones.
    	stop_refresh();
    	auto_refresh(true);
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override  
	public boolean onContextItemSelected(MenuItem item) {
    	// Graph menu items are handled only while a graph is shown. Zoom items set the factor,
    	// save it and refresh the label; the min/max item toggles and saves the result.
    	if (graph_view != null) {
	    	if (item.getItemId() == R.id.menu_graph_minmax) {
	    		boolean auto_max = graph_view.invertVisibleMinMax();
	    		pmw_settings.setGraphAutoMax(this, auto_max);
	    		return true;
	    	}
	    	else if (item.getItemId() == R.id.menu_graph_zoom_x1) {
	    		graph_view.setZoomFactor(1.0f);
	    		pmw_settings.setGraphZoom(this, 1.0f);
	    		updateZoomInfo();
	    		return true;
	    	}
	    	else if (item.getItemId() == R.id.menu_graph_zoom_x2) {
	    		graph_view.setZoomFactor(2.0f);
	    		pmw_settings.setGraphZoom(this, 2.0f);
	    		updateZoomInfo();
	    		return true;
	    	}
	    	else if (item.getItemId() == R.id.menu_graph_zoom_x3) {
	    		graph_view.setZoomFactor(3.0f);
	    		pmw_settings.setGraphZoom(this, 3.0f);
	    		updateZoomInfo();
	    		return true;
	    	}
	    	else if (item.getItemId() == R.id.menu_graph_zoom_x4) {
	    		graph_view.setZoomFactor(4.0f);
	    		pmw_settings.setGraphZoom(this, 4.0f);
	    		updateZoomInfo();
	    		return true;
	    	}
	    	else if (item.getItemId() == R.id.menu_graph_zoom_x5) {
	    		graph_view.setZoomFactor(5.0f);
	    		pmw_settings.setGraphZoom(this, 5.0f);
	    		updateZoomInfo();
	    		return true;
	    	}
    	}
		try {
			// Move items need the ApplicationInfo. If the package is not found, the exception is
			// ignored and the item falls through to super.
			final ApplicationInfo ai = getPackageManager().getApplicationInfo(process_details.pkg_name, 0);	    					
			if (item.getItemId() == R.id.menu_move_sd) {
				boolean system = pmw_app_manager.isSystem(ai);
				// Moving a system app to SD asks first and runs on a minimum-priority thread. A
				// non-system app moves directly on the calling thread, and the result comes back
				// through CommandMoveHandler either way.
				if (system) {
					new AlertDialog.Builder(pmw_process.this)
			    		.setMessage(R.string.text_move_sd_confirm)
			    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Thread t = new Thread() {
									public void run() {
										super.run();
							    		pmw_app_manager.moveSD(pmw_process.this, ai, CommandMoveHandler);
									}
								};
								t.setPriority(Thread.MIN_PRIORITY);
								t.start();
							}
			    }).setNegativeButton(android.R.string.no, null).show();
				}
				else {
					pmw_app_manager.moveSD(pmw_process.this, ai, CommandMoveHandler);
				}
				
			}
			else if (item.getItemId() == R.id.menu_move_system) {
				// Moving to system is confirmed in all cases and then runs on a minimum-priority
				// background thread.
				new AlertDialog.Builder(pmw_process.this)
		    		.setMessage(R.string.text_move_system_confirm)
		    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Thread t = new Thread() {
								public void run() {
									super.run();
						    		pmw_app_manager.moveSystem(pmw_process.this, ai, CommandMoveHandler);
								}
							};
							t.setPriority(Thread.MIN_PRIORITY);
							t.start();
						}
		    }).setNegativeButton(android.R.string.no, null).show();
			}
			else if (item.getItemId() == R.id.menu_move_user) {
				boolean system = pmw_app_manager.isSystem(ai);
				// Moving a system app to user storage is confirmed and run in the background; a
				// non-system app moves directly.
				if (system) {
					new AlertDialog.Builder(pmw_process.this)
			    		.setMessage(R.string.text_move_user_confirm)
			    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Thread t = new Thread() {
									public void run() {
										super.run();
							    		pmw_app_manager.moveUser(pmw_process.this, ai, CommandMoveHandler);
									}
								};
								t.setPriority(Thread.MIN_PRIORITY);
								t.start();
							}
			    }).setNegativeButton(android.R.string.no, null).show();
				}
				else {
    				pmw_app_manager.moveUser(pmw_process.this, ai, CommandMoveHandler);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
		}
	    // Move items do not return true themselves, so they also reach this call, as do items
	    // handled by no branch.
	    return super.onContextItemSelected(item);
	}

    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// The move menu drops the entry for the app's current location: system apps lose
    	// move-to-system, apps on SD lose move-to-SD, and the rest lose move-to-user. A lookup
    	// failure leaves the menu as it was at that point.
    	if (v.getId() == R.id.button_move) {
			try {
				final ApplicationInfo ai = getPackageManager().getApplicationInfo(process_details.pkg_name, 0);

		    	MenuInflater inflater = getMenuInflater();
		    	inflater.inflate(R.menu.pmw_menu_move, menu);
		    	if (pmw_app_manager.isSystem(ai)) {
		    		menu.removeItem(R.id.menu_move_system);
		    	}
		    	else if (pmw_app_manager.isSD(ai)) {
		    		menu.removeItem(R.id.menu_move_sd);
		    	}
		    	else {
		    		menu.removeItem(R.id.menu_move_user);
		    	}
			}
			catch (Exception e) {
			}
		}
		else {
	    	MenuInflater inflater = getMenuInflater();
	    	// The graph is the only other view registered for a context menu here.
	    	inflater.inflate(R.menu.pmw_menu_graphs, menu);
		}
	}

    /**
     * Runs on each refresh tick. It asks the process list for fresh details and fills the time,
     * CPU and memory fields; if the process can no longer be found it closes the screen.
     */
    void updateDisplay() {
		final Date dstart = new Date();
		
		pmw_process_list ppl = pmw_monitor.getProcessList(this);
		// ppd holds the refreshed values, while the type, importance and package rows below read
		// process_details.
		final pmw_process_details ppd = ppl.updateProcessInfoFull(process_details);
		
		if (ppd != null) {
    	    final pmw_system_details psd = new pmw_system_details();
    	    // Despite its name this is the elapsed time since the process started, in
    	    // milliseconds: system uptime minus the process start time.
    	    final long start_time = (psd.getArchUpTime() - ppd.start_time);
    	    
    	    Calendar calendar = Calendar.getInstance();
			// Turns the elapsed time into a wall-clock start time; for example, 90,000 ms elapsed
			// subtracts 90 seconds from now.
			calendar.add(Calendar.SECOND, (int)(-(start_time/1000)));
			Date start_date = calendar.getTime();
			
			DateFormat dtfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			TextView tv = (TextView) findViewById(R.id.process_start_time);
			tv.setText(dtfmt.format(start_date));
			
			tv = (TextView) findViewById(R.id.process_started_since);
			tv.setText(ccc71_utils.getDuration(start_time/1000));
			
			tv = (TextView) findViewById(R.id.process_cpu_time);
			tv.setText(ccc71_utils.getDuration(ppd.total_time/1000.0f));
			
			tv = (TextView) findViewById(R.id.process_cpu_consumption);
			// The CPU share in hundredths of a percent, computed in long to avoid overflow. For
			// example, 3,000 ms of CPU over 60,000 ms elapsed gives 500, that is 5%.
			final int result = (int)(10000L*ppd.total_time/start_time);
			tv.setText(ccc71_utils.getPercentage(result));
			
			tv = (TextView) findViewById(R.id.memory_total);
			tv.setText(ccc71_utils.getAdvancedMb(ppd.memory_total));
			
			tv = (TextView) findViewById(R.id.memory_data);
			tv.setText(ccc71_utils.getAdvancedMb(ppd.memory_data));
			
			tv = (TextView) findViewById(R.id.memory_shared2);
			tv.setText(ccc71_utils.getAdvancedMb(ppd.memory_shared));
			
			tv = (TextView) findViewById(R.id.memory_virtual);
			tv.setText(ccc71_utils.getAdvancedMb(ppd.memory_virtual));
			
			tv = (TextView) findViewById(R.id.memory_rss);
			tv.setText(ccc71_utils.getAdvancedMb(ppd.memory_rss));
			
			String importance = "";
			if (process_details.running_app != null) {
				TextView ps = (TextView) findViewById(R.id.process_type);
				ps.setText("Process");
				
				// Importance levels not listed here all show as Internal.
				switch (process_details.running_app.importance) {
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:

					importance = "Foreground";
					
					break;
					
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
					
					importance = "Visible";
					
					break;
					
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
	
					importance = "Background";
					
					break;
	
				case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
	
					importance = "Service";
					
					break;
					
					default:
					importance = "Internal";
					break;
				}
				
				String pkg_list = "";
				// Packages are joined one per line, and the trailing newline is cut off when the
				// list has any entries.
				final int N = process_details.running_app.pkgList.length;
				for (int i = 0; i < N; ++i)
					pkg_list += process_details.running_app.pkgList[i] + "\n";
				if (process_details.running_app.pkgList.length != 0)
					pkg_list = pkg_list.substring(0, pkg_list.length()-1);
				
				TextView pkgs = (TextView) findViewById(R.id.package_list);
				pkgs.setText(pkg_list);
			}
						
			if (process_details.running_svc != null) {
				TextView ps = (TextView) findViewById(R.id.process_type);
				if (process_details.running_app != null)
					ps.setText("Process & Service");
				else
					ps.setText("Service");
				
				ps = (TextView) findViewById(R.id.process_importance);
				String imp = "";
				// Service flags are read through ccc71_levels and joined with commas. For example,
				// FOREGROUND plus STARTED gives "Foreground, Started", which becomes "Visible
				// (Foreground, Started)" when the process importance is Visible.
				final int flags = ccc71_levels.newInstance().get_flags(process_details.running_svc);
				if ((flags & ActivityManager.RunningServiceInfo.FLAG_SYSTEM_PROCESS) != 0)
					imp += "System";
				if ((flags & ActivityManager.RunningServiceInfo.FLAG_FOREGROUND) != 0) {
					if (imp != "") imp += ", ";
					imp += "Foreground";
				}
				if ((flags & ActivityManager.RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0) {
					if (imp != "") imp += ", ";
					imp += "Persistent";
				}
				if ((flags & ActivityManager.RunningServiceInfo.FLAG_STARTED) != 0) {
					if (imp != "") imp += ", ";
					imp += "Started";
				}
				
				if (importance.length() != 0)
					importance += " (" + imp + ")";
				else
					importance = imp;
				
			}
			
			// The field is written only when there is text, so an empty result leaves the previous
			// value on screen.
			if (importance.length() != 0) {
				TextView ps = (TextView) findViewById(R.id.process_importance);
				ps.setText(importance);
			}
			
			// The OOM group row is filled only for non-kernel processes; a null label hides the
			// row.
			if (!ppd.kernel) {
    			pmw_memory_control pmc = new pmw_memory_control(this);
    			String oom = pmc.getOOMLevelString(this, ppd.oom_adj);
    			if (oom != null) {
    				TextView group = (TextView) findViewById(R.id.process_group);
    				group.setVisibility(View.VISIBLE);
    				group.setText(oom);
    			}
    			else {
    				((TextView) findViewById(R.id.process_group)).setVisibility(View.GONE);
    			}
			}
		}
		else {
			finish();
		}

		final Date dend = new Date();
		// Logs how long this refresh took.
		Log.i("process_monitor_widget", "Process updated in " + (dend.getTime() - dstart.getTime()) + " milliseconds!");
	}

    private void stop_refresh() {
    	// Holding the handler lock keeps this from racing the reschedule in auto_refresh(false).
    	// Nulling refresher ends the loop even if a tick is already running.
    	synchronized(handler) {
	    	if (refresher != null) {
	    		handler.removeCallbacks(refresher);
	    	}
	    	refresher = null;
    	}
    }
    
    private void prepareView() {
    	// Inflating again replaces all views, so everything below re-wires the listeners and
    	// reapplies the visibility rules.
    	setContentView(R.layout.pmw_process);

    	// The content and the button bar stay hidden until the lookup's onPostExecute has filled
    	// them.
    	findViewById(R.id.scrolling_text).setVisibility(View.INVISIBLE);
    	findViewById(R.id.buttons_std).setVisibility(View.INVISIBLE);

    	View b = findViewById(R.id.button_process_exclude);
    	b.setOnClickListener(OnExcludeClick);
    	
    	b = findViewById(R.id.button_process_include);    	
    	b.setOnClickListener(OnIncludeClick);
    	
		b = findViewById(R.id.button_kill);
		b.setOnClickListener(OnKillClick);
    		
		b = findViewById(R.id.button_settings);
		b.setOnClickListener(OnSettingsClick);
    	
		b = findViewById(R.id.button_logcat);
		b.setOnClickListener(OnLogClick);
		
		b = findViewById(R.id.button_market);
		b.setOnClickListener(OnMarketClick);

		freeze_button = (Button) findViewById(R.id.button_freeze);
		freeze_button.setOnClickListener(OnFreezeClick);

		final Button uninstall_button = (Button) findViewById(R.id.button_uninstall);
		uninstall_button.setOnClickListener(OnUnInstallClick);

		final Button clear_data_button = (Button) findViewById(R.id.button_clear_data);
		clear_data_button.setOnClickListener(OnClearDataClick);

		final Button move_button = (Button) findViewById(R.id.button_move);
		move_button.setOnClickListener(OnMoveClick);
		
		// Without root, the uninstall, clear data, freeze and move actions are removed.
		if (!pmw_command_runner.root_available) {
			uninstall_button.setVisibility(View.GONE);
			clear_data_button.setVisibility(View.GONE);
			freeze_button.setVisibility(View.GONE);
			move_button.setVisibility(View.GONE);
		}
		
		final Button open_button = (Button) findViewById(R.id.button_open);
		open_button.setOnClickListener(OnOpenClick);

		Intent intent = getIntent();
		// Callers send either a pid or a package name; the pid takes precedence.
		process_id = intent.getStringExtra("ccc71.pmw.pid");
		process_name = intent.getStringExtra("ccc71.pmw.packagename");
		
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// Runs off the main thread. With a pid, the process is found by id and its name
				// copied. Without one, the full list is refreshed, the process is found by name
				// and fully updated, and an entry with no running process gets its info through
				// getProcessInfo.
				pmw_process_list ppl = pmw_monitor.getProcessList(pmw_process.this);
				//in case we do not have an id, find it using the name
				if (process_id != null) {
					process_details = ppl.findProcess(process_id);
					if (process_details != null)
						process_name = process_details.name;
				}
				else {
					ppl.updateAllProcessInfo(false, true);
					process_details = ppl.findProcess(process_name);
					if (process_details != null) {
						process_details = ppl.updateProcessInfoFull(process_details);
						if (process_details != null) {
							// Keeps the requested name on the refreshed details, since later
							// lookups such as the launch intent use process_details.name.
							process_details.name = process_name;
							// An int_pid of 0 with a null pid is how this code marks a package
							// that has no running process.
							if (process_details.int_pid == 0 && process_details.pid == null) {
								pmw_process_list.getProcessInfo(pmw_process.this, process_details);
							}
						}
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Closes the screen when the process or package was not found.
				if (process_details == null) {
					finish();
				}
				else {
					if (process_details.int_pid == 0 && process_details.pid == null) {
						updateStoppedProcess();
					}
					// Compares against this app's own package name, which gets no freeze button.
					if (getPackageName().compareTo(process_details.name) == 0) {
						//our own app cannot be frozen
						freeze_button.setVisibility(View.GONE);
					}
					if (process_details.kernel) {
						updateKernelProcess();
					}
					else {
						if (packageMgr == null)
							packageMgr = getPackageManager();
						// The freeze button text and icon show the package's current frozen state.
						if (pmw_app_manager.isAppFreezable(pmw_process.this, process_details.pkg_name)) {
							if (pmw_app_manager.isAppFrozen(pmw_process.this, process_details.pkg_name, null)) {
								freeze_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unfreeze, 0, 0);
								freeze_button.setText(R.string.button_unfreeze);
							}
							else {
								freeze_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.freeze, 0, 0);
								freeze_button.setText(R.string.button_freeze);
							}
						}
						else {
							//not freezable, hide freeze button
							freeze_button.setVisibility(View.GONE);
						}
						Intent app_intent = packageMgr.getLaunchIntentForPackage(process_details.name);
						if (app_intent == null) {
							open_button.setVisibility(View.GONE);
						}
						// Shows the include button instead of exclude when the process is already
						// excluded.
						if (pmw_process_list.isExcluded(process_details.name)) {
							View b = findViewById(R.id.button_process_exclude);
							b.setVisibility(View.GONE);
				    		View b1 = findViewById(R.id.button_process_include);
				    		b1.setVisibility(View.VISIBLE);
						}
					}
					TextView tv = (TextView) findViewById(R.id.process_friendly_name);
					tv.setText(process_details.friendly_name);
					tv = (TextView) findViewById(R.id.process_id);
					tv.setText(process_details.pid);
	
					// Kernel processes always show the excluded indicator.
					if (!pmw_process_list.isExcluded(process_details.name) && !process_details.kernel) {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.included, 0);
					}
					else {
						tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.excluded, 0);
					}
					
					tv = (TextView) findViewById(R.id.process_name);
					if (process_details.name != process_details.friendly_name) {
						tv.setText(process_details.name);
					}
					else {
						tv.setVisibility(View.GONE);
					}
					tv = (TextView) findViewById(R.id.source_directory);
					if (process_details.source != null) {
						tv.setText(process_details.source);
					}
					ImageView iv = (ImageView) findViewById(R.id.process_icon);
					
					if (process_details.drawable != null)
						iv.setImageDrawable(process_details.drawable);
					else
						iv.setImageResource(R.drawable.icon64);
					
					if (process_details.drawable != null) {
						// The icon size grows with the square of density; for example, density 2
						// gives 25*2*2 = 100 px and density 1.5 gives 56 px.
						int px = (int) (25*getResources().getDisplayMetrics().density * getResources().getDisplayMetrics().density);
	    					open_bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(open_bitmap);
								// The shared drawable is drawn into the new bitmap, which then
								// becomes the open button's top icon.
								process_details.drawable.setBounds(0, 0, px, px);
							process_details.drawable.draw(canvas);
							
						open_button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(open_bitmap), null, null);
					}
					else {
						open_button.setCompoundDrawables(null, null, null, null);
					}
	
					findViewById(R.id.scrolling_text).setVisibility(View.VISIBLE);
					findViewById(R.id.buttons_std).setVisibility(View.VISIBLE);
					
					// Components are loaded only when a process name is known; otherwise the
					// screen closes.
					if (process_details.name != null) {
						updatePackageData();
					}
					else {
						finish();
					}
					
					updateTextFonts();
					// The live graph appears only while the recorder runs and the live-graph
					// setting is on.
					if (pmw_recorder.recorder_running() && pmw_settings.getShowLiveGraphs(pmw_process.this)) {
						findViewById(R.id.pmw_drawings).setVisibility(View.VISIBLE);

						graph_view = (ccc71_multi_graph_view) findViewById(R.id.pmw_graph);
						graph_view.setVisibility(View.VISIBLE);
						graph_view.setOnEvent(OnEvent);
						registerForContextMenu(graph_view);
						updateGraphics(true);
					}

					// Under the lock, a lookup that finishes after onPause has cleared process
					// returns without starting the loop. Otherwise the first tick is posted at
					// once.
					synchronized(handler) {
						if (process != pmw_process.this)
							return;
				    	refresher = new Runnable() {
				    		public void run() {
				    			// A null window means the activity is gone, so the tick stops
				    			// without rescheduling.
				    			if (getWindow() != null) {
					    			updateDisplay();
					    			auto_refresh(false);
				    			}
				    		}
				    	};
				    	handler.post(refresher);
					}
				}
			}
		}.execute();	    
    }

    /**
     * With true, rebuilds the view, and the lookup started there begins the loop. With false,
     * schedules the next tick 1000 ms later, but only while refresher is non-null. Each tick
     * stores a new Runnable in refresher so stop_refresh removes the latest one.
     */
    private void auto_refresh(boolean now) {
		if (now)
			prepareView();
		else if (refresher != null) {
	    	synchronized(handler) {
	    		handler.postDelayed(refresher = new Runnable() {
	    			public void run() {
	    				if (getWindow() != null) {	        			
		    	    		updateDisplay();
		    	    		auto_refresh(false);
	    				}	    						
	    			}
	    		}, 1000L);
	    	}
		}
    }

    /**
     * For a package with no running process, hides the kill button and every runtime row (pid,
     * times, CPU, memory, importance, group, packages) and labels the type Stopped.
     */
    private void updateStoppedProcess() {
		findViewById(R.id.button_kill).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_process_importance)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_importance)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_process_group)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_group)).setVisibility(View.GONE);
		TextView tv = ((TextView)findViewById(R.id.process_type));
		tv.setText("Stopped");
		((TextView)findViewById(R.id.text_process_id)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_id)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_process_start_time)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_start_time)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_cpu_usage)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_process_started_since)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_started_since)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_process_cpu_time)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_cpu_time)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_process_cpu_consumption)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.process_cpu_consumption)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_memory_usage)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_memory_total)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.memory_total)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_memory_virtual)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.memory_virtual)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_memory_rss)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.memory_rss)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_memory_shared2)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.memory_shared2)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_memory_data)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.memory_data)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_package_list)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.package_list)).setVisibility(View.GONE);
    }

    /**
     * Sizes are offsets from font_size; with 16, the title is 18, values 14, and the process name
     * and package list 12.
     */
    private void updateTextFonts() {
    	((TextView) findViewById(R.id.process_friendly_name)).setTextSize(font_size+2);
    	((TextView) findViewById(R.id.process_name)).setTextSize(font_size-4);
    	((TextView) findViewById(R.id.text_process_details)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_process_id)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_id)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_process_start_time)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_start_time)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_process_type)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_type)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_process_group)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_group)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_process_importance)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_importance)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_source_directory)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.source_directory)).setTextSize(font_size-2);
    	
    	((TextView) findViewById(R.id.text_cpu_usage)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_process_started_since)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_started_since)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_process_cpu_time)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_cpu_time)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_process_cpu_consumption)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.process_cpu_consumption)).setTextSize(font_size-2);
    	
    	((TextView) findViewById(R.id.text_memory_usage)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_memory_total)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.memory_total)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_memory_virtual)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.memory_virtual)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_memory_rss)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.memory_rss)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_memory_shared2)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.memory_shared2)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.text_memory_data)).setTextSize(font_size-2);
    	((TextView) findViewById(R.id.memory_data)).setTextSize(font_size-2);

    	((TextView) findViewById(R.id.text_package_list)).setTextSize(font_size);
    	((TextView) findViewById(R.id.package_list)).setTextSize(font_size-4);
    	
    	((TextView) findViewById(R.id.text_activities)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_providers)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_receivers)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_services)).setTextSize(font_size);
    	((TextView) findViewById(R.id.text_permissions)).setTextSize(font_size);
    	((TextView) findViewById(R.id.process_permissions)).setTextSize(font_size-4);
    }

    private void updateKernelProcess() {
		// Without root, the whole button bar is hidden. With root, every action button except kill
		// is hidden, since kernel processes have no package to act on.
		if (!pmw_command_runner.root_available) {
			View std_buttons = findViewById(R.id.buttons_std);
			std_buttons.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.button_process_exclude).setVisibility(View.GONE);
			findViewById(R.id.button_process_include).setVisibility(View.GONE);
			findViewById(R.id.button_open).setVisibility(View.GONE);
			findViewById(R.id.button_settings).setVisibility(View.GONE);
			findViewById(R.id.button_logcat).setVisibility(View.GONE);
			findViewById(R.id.button_market).setVisibility(View.GONE);
			freeze_button.setVisibility(View.GONE);
			findViewById(R.id.button_uninstall).setVisibility(View.GONE);
			findViewById(R.id.button_clear_data).setVisibility(View.GONE);
			findViewById(R.id.button_move).setVisibility(View.GONE);
		}
		// Package-related rows are hidden for kernel processes in both cases.
		findViewById(R.id.source_directory).setVisibility(View.GONE);
		findViewById(R.id.text_source_directory).setVisibility(View.GONE);
		findViewById(R.id.text_process_importance).setVisibility(View.GONE);
		findViewById(R.id.process_importance).setVisibility(View.GONE);
		findViewById(R.id.text_process_group).setVisibility(View.GONE);
		findViewById(R.id.process_group).setVisibility(View.GONE);
		findViewById(R.id.text_package_list).setVisibility(View.GONE);
		findViewById(R.id.package_list).setVisibility(View.GONE);
		findViewById(R.id.process_permissions).setVisibility(View.GONE);
		findViewById(R.id.text_permissions).setVisibility(View.GONE);
		TextView tv = ((TextView)findViewById(R.id.process_type));
		tv.setText("Kernel");
    }

    /**
     * Reads the APK's intent filters and the package's components and permissions in the
     * background, then builds one table per component type. The details are captured when the task
     * is created, so a later change to process_details does not affect the background step.
     */
    private void updatePackageData() {
		if (packageMgr == null)
			packageMgr = getPackageManager();
		final pmw_apk_reader par = new pmw_apk_reader();
		
		new AsyncTask<Void, Void, PackageInfo>() {
			
			final pmw_process_details ppd = process_details;
			
			protected PackageInfo doInBackground(Void... params) {
				if (ppd != null) {
					// Fills par.intent_filters, which addPackageContent matches against each
					// component's class name.
					par.getIntents(ppd.pkg_name, ppd.source);
					try {
						return packageMgr.getPackageInfo(ppd.name, PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_INTENT_FILTERS | PackageManager.GET_PERMISSIONS);
					}
					catch (PackageManager.NameNotFoundException e) {
						// If the process name is not a package name, falls back to the process's
						// package when it runs exactly one; otherwise info stays null and the
						// tables are hidden.
						try {
							//fall back to the only package of the process
							if (ppd.running_app != null && ppd.running_app.pkgList.length == 1) {
								return packageMgr.getPackageInfo(ppd.running_app.pkgList[0], PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_INTENT_FILTERS | PackageManager.GET_PERMISSIONS);
							}
						} catch (PackageManager.NameNotFoundException e1) {
						}
					}
				}
				else {
					// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so
					// nothing below runs.
					cancel(false);
				}
				return null;
			}
			
			protected void onPostExecute(PackageInfo info) {
				super.onPostExecute(info);
				try {
					if (info != null) {
						TableLayout tl = (TableLayout) findViewById(R.id.package_content_activities);
						// A null component array hides that table, while an empty array leaves it
						// visible but with no rows.
						if (info.activities != null) {
							final int N = info.activities.length;
							for (int i = 0; i < N; ++i) {
								if (info.activities[i] != null) {
									addPackageContent(tl, par, process_details.pkg_name, info.activities[i].name);
								}
							}
						}
						else {
							tl.setVisibility(View.GONE);
						}
						tl = (TableLayout) findViewById(R.id.package_content_providers);
						if (info.providers != null) {
							final int N = info.providers.length;
							for (int i = 0; i < N; ++i) {
								if (info.providers[i] != null) {
									addPackageContent(tl, par, ppd.pkg_name, info.providers[i].name);
								}
							}
						}
						else {
							tl.setVisibility(View.GONE);
						}
						tl = (TableLayout) findViewById(R.id.package_content_receivers);
						if (info.receivers != null) {
							final int N = info.receivers.length;
							for (int i = 0; i < N; ++i) {
								if (info.receivers[i] != null) {
									addPackageContent(tl, par, ppd.pkg_name, info.receivers[i].name);
								}
							}
						}
						else {
							tl.setVisibility(View.GONE);
						}
						tl = (TableLayout) findViewById(R.id.package_content_services);
						if (info.services != null) {
							final int N = info.services.length;
							for (int i = 0; i < N; ++i) {
								if (info.services[i] != null) {
									addPackageContent(tl, par, ppd.pkg_name, info.services[i].name);
								}
							}
						}
						else {
							tl.setVisibility(View.GONE);
						}
						
						// Requested permissions are listed first, marked (uses), then declared
						// ones marked (declared), one per line. For example, one requested and one
						// declared permission give two lines.
						if (info.permissions == null && info.requestedPermissions == null) {
							TextView perms = (TextView) findViewById(R.id.process_permissions);
							perms.setText(getResources().getString(R.string.text_no_permissions));
						}
						else {
							StringBuilder perm = new StringBuilder();
							
							int i;
							if (info.requestedPermissions != null) {
								final int N = info.requestedPermissions.length;
								for (i = 0; i < N; ++i) {
									perm.append(info.requestedPermissions[i] + " (uses)\n");
								}
							}
							if (info.permissions != null) {
								final int N = info.permissions.length;
								for (i = 0; i < N; ++i) {
									perm.append(info.permissions[i].name + " (declared)\n");
								}
							}
							// Both arrays are present but empty in this case.
							if (perm.length() == 0) {
								TextView perms = (TextView) findViewById(R.id.process_permissions);
								perms.setText("No permissions found!");
							}
							else {
								// Removes the final newline added after the last entry.
								perm.delete(perm.length()-1, perm.length());
								TextView perms = (TextView) findViewById(R.id.process_permissions);
								perms.setText(perm.toString());
							}
						}
					}
					else {
						findViewById(R.id.package_content_activities).setVisibility(View.GONE);
						findViewById(R.id.package_content_providers).setVisibility(View.GONE);
						findViewById(R.id.package_content_receivers).setVisibility(View.GONE);
						findViewById(R.id.package_content_services).setVisibility(View.GONE);
					}
					
					//package loaded, scroll to the package content if requested
					if (getIntent().getBooleanExtra("ccc71.pmw.activities", false)) {
						// The offset is read now, and the scroll is posted so it runs after the
						// scroll view has laid out the new rows.
						final int yScroll = findViewById(R.id.content_package_list).getTop();
						Log.d("process_monitor_widget", "Scrolling view by " + yScroll);
						final ScrollView sv = (ScrollView) findViewById(R.id.scrolling_text);
						sv.post(new Runnable() {
							public void run() {
								sv.scrollTo(0, yScroll);
								Log.i("process_monitor_widget", "Resulting scroll=" + sv.getScrollY());
							}
						});
					}
				}
				catch (Exception e) {
					// Any error while building the tables is logged and the screen stays as built
					// so far.
					Log.e("process_monitor_widget", "Error loading package information for " + ppd.name, e);
				}
			};
		}.execute();
	}

    /**
     * Adds a separator and a row with the component name and an enabled checkbox, then one row per
     * action in the APK's intent filters for that class. Unknown actions get the custom icon and
     * id -1.
     */
    private void addPackageContent(TableLayout tl, pmw_apk_reader par, final String pkg_name, String name) {
		final String class_name = name;

		// The package prefix is stripped for display; for example, class org.sample.ui.Main in
		// package org.sample shows as ui.Main. The full name is kept in class_name for freezing.
		if (name.startsWith(pkg_name + ".")) {
			name = name.substring(pkg_name.length()+1);
		}			    	

		View s = new View(this);
		s.setBackgroundResource(R.drawable.usage_gradient_sep);
		// A separator one pixel high across the full width.
		s.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
		tl.addView(s);
			
		TableRow tr = new TableRow(this);

		TextView tv = new TextView(this);
		tv.setText(name);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextSize(font_size-2);
		tr.addView(tv, trlp);
			
		CheckBox cb = new CheckBox(this);
		tr.addView(cb, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1f));
		// Checked means the component is not frozen. The box can be changed only with root and for
		// packages not starting with ccc71.
		if (pmw_app_manager.isAppFrozen(this, process_details.pkg_name, class_name)) {
			cb.setChecked(false);
		}
		else {
			cb.setChecked(true);
		}
		cb.setEnabled(pmw_command_runner.root_available && !process_details.pkg_name.startsWith("ccc71."));
		// The listener reads the package and class name from this tag.
		cb.setTag(new Object [] { cb, process_details.pkg_name, class_name});
		cb.setOnCheckedChangeListener(onCheckedListener);
		
		tl.addView(tr, trlp);
		
		// cnt counts rows across all matching filters of this component, so the stripes continue
		// from one filter to the next: rows 0, 2 and 4 get back_color.
		int cnt = 0;
		final int I = par.intent_filters.size();
		for (int i = 0; i < I; ++i) {
			final pmw_apk_reader.IntentFilter intentFilter = par.intent_filters.get(i);
			if (intentFilter.class_name.equals(class_name)) {
				final int J = intentFilter.action_list.size();
				for (int j = 0; j < J; ++j) {
					String event_name = intentFilter.action_list.get(j);
					int event_id = -1;
					final int N = event_names.length;
					// Linear search; the first match in event_names decides the id.
					for (int n = 0; n < N; ++n) {
						if (event_names[n].equals(event_name)) {
							event_id = n;
							break;
						}
					}
					
					TableRow tr1 = new TableRow(this);
					if (cnt++ % 2 == 0)
						tr1.setBackgroundColor(back_color);
	
					ImageView iv = new ImageView(this);
					if (event_id == -1) {
						iv.setImageResource(R.drawable.custom);
					}
					else {
						iv.setImageResource(R.drawable.info);
					}
					// The icon and the text share the id, so tapping either shows the same
					// description.
					iv.setId(event_id);
					iv.setOnClickListener(onInfoClicked);
					tr1.addView(iv, trlp_img);
					
					tv = new TextView(this);
					// Shows only the text after the last dot; for example,
					// android.intent.action.BOOT_COMPLETED shows as BOOT_COMPLETED, and a name
					// with no dot shows whole.
					tv.setText(event_name.substring(event_name.lastIndexOf('.')+1));
					tv.setId(event_id);
					tv.setTextSize(font_size-3);
					tv.setOnClickListener(onInfoClicked);
					tr1.addView(tv);
					
					tl.addView(tr1);
				}
			}
		}

	}

	/**
	 * Static entry point that pushes the recorded samples for the current pid into the resumed
	 * instance's graph. It does nothing when no instance is resumed, no graph is shown or no
	 * process is loaded.
	 */
	public static void updateGraphics() {
		if (process != null && process.graph_view != null && process.process_details != null) {
			process.graph_view.setData(pmw_recorder.getRecordedProcess(process.process_details.int_pid), false, pmw_settings.getRecordRate(process),
					pmw_settings.getMaximumRecording(process), process.getResources().getString(R.string.title_graphic), null);
			process.graph_view.setZoomFactor(pmw_settings.getGraphZoom(process));
			process.graph_view.setAutoMax(pmw_settings.getGraphAutoMax(process));
		}
	}
	
	/**
	 * Instance version of the graph update; it reads zoom and auto-max through process. With
	 * zoomed set, it also refreshes the length label.
	 */
	public void updateGraphics(boolean zoomed) {
		if (process != null && graph_view != null && process_details != null) {
			graph_view.setData(pmw_recorder.getRecordedProcess(process_details.int_pid), false, pmw_settings.getRecordRate(this),
					pmw_settings.getMaximumRecording(this), getResources().getString(R.string.title_graphic), null);
			graph_view.setZoomFactor(pmw_settings.getGraphZoom(process));
			graph_view.setAutoMax(pmw_settings.getGraphAutoMax(process));
			if (zoomed)
				updateZoomInfo();
		}
	}

	public void updateZoomInfo() {
		// Writes nothing while no graph is shown.
		if (graph_view != null) {
			((TextView)findViewById(R.id.pmw_graphic_length)).setText(getResources().getString(R.string.text_graphic_length) + 
					graph_view.getLengthString(this) + " (" +
					getResources().getString(R.string.text_grid_length) + " " + graph_view.getGridLengthString(this) + ")");
		}
	}

	private void openSettings(String pkg_name) {
	 	Intent intent = new Intent();
	 	// On Gingerbread and newer, uses the app details settings action with a package: URI.
	 	// Older releases open the settings class directly, with the extra key chosen by whether
	 	// the device is at least Froyo.
	 	if (ccc71_sdk.isMinSDKVersion(Build.VERSION_CODES.GINGERBREAD)) {
	 		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	 		Uri uri = Uri.fromParts("package", pkg_name, null);
	 		intent.setData(uri);
	 	}
	 	else {
	 		final String whichPackage = ccc71_sdk.isMinSDKVersion(Build.VERSION_CODES.FROYO)?"pkg":"com.android.settings.ApplicationPkgName";
	 		intent.setAction(Intent.ACTION_VIEW);
	 		intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
	 		intent.putExtra(whichPackage, pkg_name);
	 	}
	 	try {
	 		startActivity(intent);
	 	}
	 	catch(Exception ex) {
	 		// A missing settings activity is logged, not thrown.
	 		Log.e("process_monitor_widget", "Failed to start settings activity for package " + pkg_name + ": " + ex.getMessage());
	 	}
	}
}
