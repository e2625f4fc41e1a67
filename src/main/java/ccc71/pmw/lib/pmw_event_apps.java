/*
 * Lists installed apps that declare intent-filter actions, other than ones ending in
 * BOOT_COMPLETED, MAIN or VIEW, and lets the user freeze or unfreeze the components behind each
 * action. onResume starts a background AsyncTask that reads each APK's filters, groups the actions
 * into per-app EventInfo lists, and publishes each app that has at least one event. The UI thread
 * inserts one name-sorted row per app, followed by a separator. Tapping an app row expands or
 * collapses its event rows, and each event row has a checkbox that asks pmw_app_manager to freeze
 * or unfreeze. CommandFreezeHandler receives the result, then reverts the checkbox on failure or
 * rebuilds the app's rows on success.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_am_msg.MsgType;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_apk_reader;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.android.ccc71_levels;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class pmw_event_apps extends pmw_activity {
	
	/**
	 * Locale-aware collator used both for the background list order and the on-screen row order,
	 * so the two orders agree.
	 */
	private static Collator stringComparator = Collator.getInstance(Locale.getDefault());

	/**
	 * One intent action declared by an app; class_names collects every component class that
	 * filters on it, separated by spaces, and checkBox is the control created when the app row was
	 * last expanded.
	 */
	private class EventInfo {
		public int event_description_id;
		public String event_name;
		public String class_names;
		public CheckBox checkBox;
	}

	/**
	 * An installed app with its events; appRow is the table row created for it on the UI thread
	 * and is used later to expand or collapse its events.
	 */
	private class AppInfo {
		public ApplicationInfo ai;
		public String name;
		public String package_name;
		public Drawable drawable;
		public ArrayList<EventInfo> event_list;
		public boolean frozen;
		public TableRow appRow;
	}
	/**
	 * Parallel resource arrays: an action found at index k in event_names is described by
	 * event_descriptions[k].
	 */
	private String [] event_names;
	private String [] event_descriptions;
	/**
	 * True when pmw_app_manager reports debugging enabled; event checkboxes are only enabled when
	 * this holds.
	 */
	private boolean working;

	/**
	 * Filled by the background task and read by CommandFreezeHandler on the UI thread, so every
	 * access is synchronized on the list itself.
	 */
	private ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
	public ApplicationInfo selected_ai = null;

	private PackageManager pm = null;

	/**
	 * locker guards running_task, the scan in progress, which is null when no scan is running.
	 */
	private Object locker = new Object();
	private AsyncTask<Void,AppInfo, Void> running_task = null;
	/**
	 * Toggles an app's event rows. Event rows get id 1 and are inserted right after the app row
	 * and before its separator, so the separator, which does not have id 1, ends both the collapse
	 * loop and the run of inserted rows.
	 */
	private View.OnClickListener ShowHideListener = new View.OnClickListener() {
		public void onClick(View v) {
			AppInfo ai = (AppInfo) v.getTag();
			TableLayout table = (TableLayout) findViewById(R.id.apps_table);
			int rowId = table.indexOfChild(v)+1;
			// event rows carry id 1; if they follow the app row, collapse them
			if (table.getChildAt(rowId).getId() == 1) {
				while (table.getChildAt(rowId).getId() == 1) {
					table.removeViewAt(rowId);
				}
				return;
			}
			int back_color = pmw_settings.getBackColor(pmw_event_apps.this);
			float font_size = pmw_settings.getFontSize(pmw_event_apps.this);
			// Icon size scales with font size and screen density, e.g. font 12 at density 2 gives
			// (6+12)*2 = 36 px; event-row icons use half of this width.
			int size = (int) ((6+font_size)*getResources().getDisplayMetrics().density);
			int system_color = pmw_settings.getSystemColor(pmw_event_apps.this);
			int user_color = pmw_settings.getUserColor(pmw_event_apps.this);
			
			TableRow.LayoutParams trlp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			TableRow.LayoutParams trlp_img = new TableRow.LayoutParams(size/2, LayoutParams.MATCH_PARENT);
			trlp_img.rightMargin = (int) (10*getResources().getDisplayMetrics().density);
			
			for(int i = 0, ie=ai.event_list.size(); i<ie; ++i) {
				EventInfo ei = ai.event_list.get(i);
				
				TableRow new_row = new TableRow(pmw_event_apps.this);
				// Id 1 marks event rows for the collapse check above; they carry no tag, so the
				// sorted insert in onProgressUpdate skips them.
				new_row.setId(1);
				if (i % 2 == 0) new_row.setBackgroundColor(back_color);

				ImageView img = new ImageView(pmw_event_apps.this);
				img.setScaleType(ScaleType.FIT_CENTER);
				img.setOnClickListener(onInfoClicked);
				new_row.addView(img, new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT));
				
				img = new ImageView(pmw_event_apps.this);
				img.setScaleType(ScaleType.FIT_CENTER);
				// -1 means the action is not listed in event_names, so the custom-event icon is
				// shown instead of the info icon.
				if (ei.event_description_id == -1) {
					img.setImageResource(R.drawable.custom);
				} else {
					img.setImageResource(R.drawable.info);
				}
				// The view id stores the index into event_descriptions, which onInfoClicked reads
				// back.
				img.setId(ei.event_description_id);
				img.setOnClickListener(onInfoClicked);
				new_row.addView(img, trlp_img);

				TextView new_txt = new TextView(pmw_event_apps.this);
				new_txt.setPadding(4, 2, 4, 2);
				new_txt.setTextSize(2.0f+font_size);
				// Shows only the part after the last dot, e.g.
				// "android.intent.action.PACKAGE_ADDED" becomes "PACKAGE_ADDED"; a name without a
				// dot is shown whole, because lastIndexOf returns -1 and -1+1 is 0.
				new_txt.setText(ei.event_name.substring(ei.event_name.lastIndexOf('.')+1));
				new_txt.setGravity(Gravity.CENTER_VERTICAL);
				if (pmw_app_manager.isSystem(ai.ai)) new_txt.setTextColor(system_color);
				else new_txt.setTextColor(user_color);
				new_txt.setTag(ei);
				new_txt.setOnClickListener(onEventClicked);
				new_row.addView(new_txt, trlp);

				CheckBox cb = new CheckBox(pmw_event_apps.this);
				new_row.addView(cb, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
				
				// Checked means the event's components are running; checked is set before the
				// listener is attached, so this initial state sends no freeze or unfreeze command.
				if (pmw_app_manager.isAppFrozen(pmw_event_apps.this, ai.package_name, ei.class_names) == false)
					cb.setChecked(true);
				cb.setOnCheckedChangeListener(onCheckedListener);
				cb.setTag(new Object[]{ai, ei});
				// Toggling needs debugging enabled and root, and is never allowed for packages
				// starting with "ccc71.".
				cb.setEnabled(working && pmw_command_runner.root_available && ai.package_name.startsWith("ccc71.") == false);
				ei.checkBox = cb;
				
				// rowId advances so each event row lands after the previous one, keeping the list
				// order.
				table.addView(new_row, rowId++, trlp);
			}
		}
	};

	private View.OnLongClickListener onRowLongClick = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			AppInfo ai = (AppInfo)v.getTag();
			// open the process details for this application
			Intent intent = new Intent();
			// Targets the pmw_process class inside this app's own package and passes the package
			// name plus an activities flag.
			intent.setClassName(pmw_event_apps.this.getPackageName(), pmw_event_apps.this.getPackageName()+".pmw_process");
			intent.putExtra("ccc71.pmw.packagename", ai.package_name);
			intent.putExtra("ccc71.pmw.activities", true);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Could not launch package process details");
			}
			return true;
		}
	};

	
	/**
	 * Shows the description stored at the index held in the clicked view's id, or the custom-event
	 * text when the id is -1.
	 */
	private View.OnClickListener onInfoClicked = new View.OnClickListener() {
		public void onClick(View v) {
			int event_id = v.getId();
			if (event_id != -1) {
				String message = event_descriptions[event_id];
				Toast toast = Toast.makeText(pmw_event_apps.this, message, Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(pmw_event_apps.this, R.string.text_custom_event, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};
	
	/**
	 * Same message as onInfoClicked, but the index comes from the EventInfo tagged on the
	 * event-name text.
	 */
	private View.OnClickListener onEventClicked = new View.OnClickListener() {
		public void onClick(View v) {
			EventInfo ei = (EventInfo) v.getTag();
			if (ei.event_description_id != -1) {
				String message = event_descriptions[ei.event_description_id];
				Toast toast = Toast.makeText(pmw_event_apps.this, message, Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(pmw_event_apps.this, R.string.text_custom_event, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};

	/**
	 * The checkbox tag holds {AppInfo, EventInfo}; the result of each command comes back through
	 * CommandFreezeHandler.
	 */
	protected CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			Object [] data = (Object[]) v.getTag();
			AppInfo ai = (AppInfo) data[0];
			EventInfo ei = (EventInfo) data[1];
			// Checking unfreezes the event's component classes and unchecking freezes them.
			if (isChecked) pmw_app_manager.unfreezeApp(pmw_event_apps.this, ai.package_name, ei.class_names, CommandFreezeHandler);
			else pmw_app_manager.freezeApp(pmw_event_apps.this, ai.package_name, ei.class_names, CommandFreezeHandler);
		}
	};

	/**
	 * Static and package-visible; onResume rebuilds the view and rescans only while this is true.
	 */
	static boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		event_names = getResources().getStringArray(R.array.event_names);
		event_descriptions = getResources().getStringArray(R.array.event_descriptions);
		
    	// test if we need to activate usb debugging
		working = pmw_app_manager.isDebugEnabled(this);
    	// Warn-only checks: the list still loads, but checkboxes stay disabled.
    	if (working == false) {
			Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging_required), Toast.LENGTH_SHORT);
			toast.show();
    	}
    	if (pmw_command_runner.root_available == false) {
			Toast toast = Toast.makeText(this, getString(R.string.text_root_required), Toast.LENGTH_SHORT);
			toast.show();    		
    	}
		
        // Defers the first scan to onResume, which runs right after onCreate.
        needRefresh = true;
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared after one rebuild so later resumes keep the current list instead of rescanning.
		if (needRefresh) {
			prepareView();
			updateAppList();
			needRefresh = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt the thread; doInBackground stops at its next
		// isCancelled check, and queued progress updates return early.
		synchronized (locker) {
			if (running_task != null) {
				running_task.cancel(false);
			}
		}
		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		if (table != null) table.removeAllViews();
		appInfos.clear();
		System.gc();
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void prepareView() {
		setContentView(R.layout.pmw_startup_apps);			
	}	
	
	/**
	 * Runs the scan on a background task; rows are added incrementally through publishProgress,
	 * and a final null update hides the progress indicator.
	 */
	private void updateAppList() {
		if (pm == null) pm = getPackageManager();
		
		synchronized (locker) {
			running_task = new AsyncTask<Void,AppInfo, Void>() {
				@SuppressWarnings("deprecation")
				protected Void doInBackground(Void... params) {

					pmw_package_cache ppc = new pmw_package_cache(pmw_event_apps.this, pm);
					
					// first get a list of all apps
					synchronized (appInfos) {
						appInfos.clear();
					}

					pmw_apk_reader par = new pmw_apk_reader();
					
					// GET_DISABLED_COMPONENTS keeps apps with disabled components in the list, so
					// apps frozen through this screen still appear.
					List<ApplicationInfo> ais = pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS);
					
					// process all apps
					for (int i = 0, ie = ais.size(); i < ie; i++) {
						
						if (isCancelled()) return null;
						// Entries without an APK path have nothing to read filters from.
						if (ais.get(i).sourceDir == null) continue;
						
						AppInfo appInfo = new AppInfo();
						appInfo.ai = ais.get(i);
						appInfo.package_name =appInfo.ai.packageName;
						appInfo.event_list = new ArrayList<EventInfo>();
						
						appInfo.name = ppc.getName(appInfo.ai);
						appInfo.drawable = ppc.getIcon(appInfo.ai);
						appInfo.frozen = pmw_app_manager.isAppFrozen(pmw_event_apps.this, appInfo.package_name, null);
						synchronized (appInfos) {
						// Insertion sort: the app goes before the first entry whose name collates
						// after it, so equal names keep scan order; if none does, it is appended.
						int off = -1;
						for (int j = 0,je=appInfos.size(); j<je;++j) {
							if (stringComparator.compare(appInfos.get(j).name, appInfo.name) > 0) {
								off = j;
								appInfos.add(j, appInfo);
								break;
							}
						}
						if (off == -1) {
							off = appInfos.size();
							appInfos.add(appInfo);
						}						
						}
						appInfo.frozen = pmw_app_manager.isAppFrozen(pmw_event_apps.this, appInfo.package_name, null);

						// read the intent filters from the APK
						par.getIntents(appInfo.package_name, appInfo.ai.sourceDir);
						
						// Each filter may list several actions; checking for cancellation inside
						// both loops keeps onDestroy responsive on large APKs.
						for(int f = 0, fe=par.intent_filters.size(); f<fe; ++f) {
							if (isCancelled()) return null;
							pmw_apk_reader.IntentFilter intfilter = par.intent_filters.get(f);
							for(int ai = 0, aie = intfilter.action_list.size(); ai<aie; ++ai) {
								if (isCancelled()) return null;
								String action_name = intfilter.action_list.get(ai);
								if (action_name.endsWith(".BOOT_COMPLETED")) continue;
								if (action_name.endsWith(".MAIN")) continue;
								if (action_name.endsWith(".VIEW")) continue;
								EventInfo ei = null;
								// Linear search for an existing EventInfo with this action name,
								// so each action appears only once per app.
								for(int k = 0, ke=appInfo.event_list.size(); k<ke; ++k) {
									if (appInfo.event_list.get(k).event_name.equals(action_name)) {
										ei = appInfo.event_list.get(k);
										break;
									}
								}
								if (ei == null) {
									ei = new EventInfo();
									ei.class_names = intfilter.class_name;
									ei.event_name = action_name;
									appInfo.event_list.add(ei);
									ei.event_description_id = -1;
									// The loop has no break, so if event_names held a name twice,
									// the last index would win.
									for(int k=0,ke=event_names.length;k<ke;++k) {
										if (event_names[k].equals(ei.event_name)) {
											ei.event_description_id = k;
										}
									}
								} else {
									// The same action in another filter adds that filter's class,
									// e.g. "a.R1" becomes "a.R1 b.R2", so freezing the event
									// covers both.
									ei.class_names = ei.class_names + " " + intfilter.class_name;
								}
							}
						}
						// Apps with no remaining actions are dropped again and never shown.
						if (appInfo.event_list.size() == 0) {
							synchronized (appInfos) {
								appInfos.remove(appInfo);
							}
						} else {
							publishProgress(appInfo);
						}
					}

					return null;
				}

				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					// A null value tells onProgressUpdate that the scan finished.
					publishProgress((AppInfo)null);

					synchronized (locker) {
						running_task = null;
					}
				}
				
				protected void onProgressUpdate (AppInfo...values) {
					super.onProgressUpdate(values);
					
					// Updates queued before a cancel are ignored, so no rows are added while the
					// activity is being destroyed.
					if (isCancelled()) return;
					
					AppInfo ai = values[0];
					if (ai == null) {
						findViewById(R.id.progress_indicator).setVisibility(View.GONE);
						return;
					}
					
					// Background filtering means every published app has events; this only logs an
					// unexpected empty one.
					if (ai.event_list.size() == 0) {
						Log.e("process_monitor_widget", "Found empty app!? " + ai.package_name + " = " + ai.name);
						return;
					}
					
					TableRow.LayoutParams trlp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
					TableRow.LayoutParams trlp2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
					// The app's name spans three columns, from the second icon column through the
					// checkbox column used by event rows.
					trlp2.span=3;
					float font_size = pmw_settings.getFontSize(pmw_event_apps.this);
					int size = (int) ((6+font_size)*getResources().getDisplayMetrics().density);
					TableRow.LayoutParams trlp_img = new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT);
					trlp_img.rightMargin = (int) (10*getResources().getDisplayMetrics().density);
					
					TableLayout table = (TableLayout) findViewById(R.id.apps_table);
					// Column setup is done once, when the first row arrives: only the event-name
					// column stretches, and the icon and checkbox columns never shrink.
					if (table.getChildCount() == 0) {
						table.setColumnShrinkable(0, false);
						table.setColumnShrinkable(1, false);
						table.setColumnStretchable(1, false);
						table.setColumnStretchable(2, true);
						table.setColumnShrinkable(3, false);
					}
					
					int system_color = pmw_settings.getSystemColor(pmw_event_apps.this);
					int user_color = pmw_settings.getUserColor(pmw_event_apps.this);					
					String frozen = " " + getString(R.string.text_frozen);
					
					boolean isSystem = pmw_app_manager.isSystem(ai.ai);
					
					// Finds the first app row whose name collates after the new one; rows without
					// a tag, meaning separators and event rows, are skipped.
					int rowId = 0;
					for (int ie=table.getChildCount(); rowId<ie; ++rowId) {
						View v = table.getChildAt(rowId);
						if (v.getTag() == null) continue;
						AppInfo tmp_ai = (AppInfo) v.getTag();
						if (stringComparator.compare(tmp_ai.name, ai.name) > 0) {
							break;
						}
					}
					
					TableRow new_row = new TableRow(pmw_event_apps.this);
					new_row.setTag(ai);
					ai.appRow = new_row;
					ImageView img = new ImageView(pmw_event_apps.this);
					img.setImageDrawable(ai.drawable);
					img.setScaleType(ScaleType.FIT_CENTER);
					new_row.addView(img, new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT));
					
					TextView new_txt = new TextView(pmw_event_apps.this);
					new_txt.setPadding(4, 2, 4, 2);
					new_txt.setTextSize(2.0f+font_size);
					new_txt.setText(ai.name);
					new_txt.setGravity(Gravity.CENTER_VERTICAL);
					if (isSystem) new_txt.setTextColor(system_color);
					else new_txt.setTextColor(user_color);
					// A frozen app is shown in red with the frozen label appended, overriding the
					// system or user color.
					if (ai.frozen) {
						new_txt.setTextColor(0xFFFF0000);
						new_txt.setText(new_txt.getText()+frozen);
					}
					new_row.addView(new_txt, trlp2);

					new_row.setOnClickListener(ShowHideListener);
					new_row.setOnLongClickListener(onRowLongClick);
					
					table.addView(new_row, rowId++, trlp);
					// One-pixel separator kept directly after each app row; ShowHideListener
					// relies on it to bound the event rows.
					View s = new View(pmw_event_apps.this);
					s.setBackgroundResource(R.drawable.usage_gradient_sep);
					s.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,1));
					table.addView(s, rowId++);
				}				
			};
			ccc71_levels.newInstance().executeMulti(running_task);
		}
	}

	/**
	 * Handles freeze and unfreeze results; the message payload names the package, the class list
	 * and the operation.
	 */
	private Handler CommandFreezeHandler = new Handler() {
		public void handleMessage(Message msg0) {
			synchronized (appInfos) {
			pmw_am_msg msg = (pmw_am_msg) msg0.obj;
			// On failure, each checkbox whose class list matches exactly is restored to its state
			// before the toggle.
			if (msg.success == false) {
				for(int i=0,ie=appInfos.size();i<ie; ++i) {
					AppInfo ai = appInfos.get(i);
					if (ai.package_name.equals(msg.pkg_name) == false) continue;
					for(int j=0,je=ai.event_list.size(); j<je; ++j){
						EventInfo ei = ai.event_list.get(j);
						if (ei.class_names.equals(msg.class_names)) {
							CheckBox cb = ei.checkBox;
							// The listener is detached so restoring the state does not send a new
							// freeze or unfreeze command.
							cb.setOnCheckedChangeListener(null);
							// A failed freeze means the component still runs, so the box goes back
							// to checked; a failed unfreeze goes back to unchecked.
							if (msg.op_type == MsgType.OP_FREEZE) cb.setChecked(true);
							else cb.setChecked(false);
							cb.setOnCheckedChangeListener(onCheckedListener);
						}
					}
				}				
			} else {
				for(int i=0,ie=appInfos.size();i<ie; ++i) {
					AppInfo ai = appInfos.get(i);
					if (ai.package_name.equals(msg.pkg_name) == false) continue;
					// Two toggles rebuild an expanded app's event rows with fresh frozen states; a
					// collapsed app expands and collapses again, ending collapsed.
					ShowHideListener.onClick(ai.appRow);
					ShowHideListener.onClick(ai.appRow);
				}				
			}
			}
		}
	};
 }
