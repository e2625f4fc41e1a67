/*
 * Lists the installed packages whose names start with "ccc71.pmw.icons." in one table, and lists
 * in a second table those named in a space-separated notification-packages setting; tapping rows
 * adds or removes entries and the gear icon opens a package's preferences. onResume rebuilds both
 * tables from the package manager each time and starts a low-priority thread that drops
 * uninstalled names from the setting. If no matching package loads, it opens a market search and
 * finishes. Each row's id is an index into package_list, package_names and package_icons, and
 * every listener edits the shared activated_list and writes it back through pmw_settings.
 */
package ccc71.pmw.lib;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class pmw_icon_package_list extends pmw_activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Parallel to package_list by index; only slots for matching icon packages are filled, the
	 * rest stay null.
	 */
	private String[] package_names; 
	private Drawable[] package_icons;
	private List<PackageInfo> package_list;
	/**
	 * Space-separated package names as stored in settings; set to "" rather than null, so the
	 * string calls below do not need null checks.
	 */
	private String activated_list;
	private TableLayout activated_table;
	private TableLayout installed_table;
	@Override
	protected void onResume() {
		super.onResume();
		final PackageManager pm = getPackageManager();
		
		setContentView(R.layout.pmw_icon_package_list);
		
		activated_list = pmw_settings.getNotificationPackages(this);
		if (activated_list == null)
			activated_list = "";
		
		installed_table = (TableLayout) findViewById(R.id.package_list);
		// Keeps the first two children from the layout and removes rows added by an earlier
		// resume, so returning to the screen does not duplicate rows.
		int num_children = installed_table.getChildCount();
		while (num_children > 2) {
			installed_table.removeViewAt(num_children-1);
			num_children = installed_table.getChildCount();
		}

		activated_table = (TableLayout) findViewById(R.id.package_activated);
		num_children = activated_table.getChildCount();
		while (num_children > 2) {
			activated_table.removeViewAt(num_children-1);
			num_children = activated_table.getChildCount();
		}
		boolean found = false;
		package_list = pm.getInstalledPackages(0);
		if (activated_list.length() != 0) {
			final PackageManager finalpm = pm;
			// Drop activated packages that are no longer installed
			Thread t = new Thread() {
				public void run() {
					super.run();
					boolean modified = false;
					String[] activated_pkgs = activated_list.split(" ");
			    	for (String pkg : activated_pkgs) {
			    		try {
							finalpm.getPackageInfo(pkg, 0);
						} catch (NameNotFoundException e) {
							// Only the whole entry is cut out, and single spacing is kept, for
							// example "a b c" becomes "a c".
							activated_list = (" " + activated_list + " ").replace(" " + pkg + " ", " ").trim();
							modified = true;
						}
			    	}
			    	// The setting is written only when at least one name was removed.
			    	if (modified) {
			    		pmw_settings.setNotificationPackage(pmw_icon_package_list.this, activated_list);
			    	}
				}
			};
			
			// Runs at minimum priority so the package check competes less with building the list
			// on the UI thread.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		
		int N = package_list.size();
		package_icons = new Drawable[N];
		package_names = new String[N];
		for (int i = 0; i < N; i++) {
			PackageInfo pi = package_list.get(i);
			// Only icon packages get slots filled and rows built; for any other index the arrays
			// hold null.
			if (pi.packageName.startsWith("ccc71.pmw.icons.")) {
				try {
					ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);
					package_names[i] = (String) pm.getApplicationLabel(ai);
					package_icons[i] = pm.getApplicationIcon(pi.packageName);
					
					TableRow new_row = new TableRow(this);
					ImageView iv = new ImageView(this);
					iv.setImageDrawable(package_icons[i]);
					new_row.addView(iv);
					
					TextView new_txt = new TextView(this);
					new_txt.setPadding(2, 2, 2, 2);
					new_txt.setTextSize(18);
					new_txt.setText(package_names[i]);
					new_txt.setGravity(Gravity.CENTER_VERTICAL);
					new_row.addView(new_txt);
					
					// The id is the index i into package_list, which the click, remove and config
					// listeners use to find the package again.
					new_row.setId(i);
					new_row.setOnClickListener(rowOnClickListener);
					new_row.setOnTouchListener(rowOnTouchListener);
					installed_table.addView(new_row);
					
					// This is a substring test on the whole list, so a name also matches when it
					// appears inside a longer activated name.
					if (activated_list.contains(pi.packageName)) {
						new_row = new TableRow(this);
						iv = new ImageView(this);
						iv.setImageDrawable(package_icons[i]);
						new_row.addView(iv);
						
						new_txt = new TextView(this);
						new_txt.setPadding(2, 2, 2, 2);
						new_txt.setTextSize(18);
						new_txt.setText(package_names[i]);
						new_txt.setGravity(Gravity.CENTER_VERTICAL);
						new_row.addView(new_txt);
						
						new_row.setId(i);
						new_row.setOnClickListener(rowOnRemoveListener);
						new_row.setOnTouchListener(rowOnTouchListener);
				    	
				    	ActivityInfo ainfo = null;
						try {
							// The gear icon is shown only if the package declares the activity
							// ccc71.pmw.icons.pmw_preferences; a NameNotFoundException leaves
							// ainfo null and no icon is added.
							ainfo = pm.getActivityInfo(new ComponentName(pi.packageName, "ccc71.pmw.icons.pmw_preferences"), 0);
						} catch (NameNotFoundException e) {
						}
						
						if (ainfo != null) {
							iv = new ImageView(this);
							iv.setId(i);
							iv.setImageResource(R.drawable.settings);
							iv.setOnClickListener(onConfigClickListener);
							new_row.addView(iv, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1));
						}

						activated_table.addView(new_row);
					}
					
					// Set only after a package's label and icon loaded without an exception, so a
					// package that fails is logged and does not count.
					found = true;
				} catch (Exception e) {
					Log.e("process_monitor_widget", "Failed to load application " + pi.packageName + " data: " + e.getMessage());
				}
			}
		}

		// With no usable icon package the screen would be empty, so it finishes after trying the
		// market search, whether or not that search could start.
		if (!found) {
			try {
				Intent marketIntent = new Intent("android.intent.action.VIEW");
				marketIntent.setData(Uri.parse("market://search?q=ccc71.pmw.icons"));
				marketIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(marketIntent);
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to view application market apps: " + e.getMessage());
				Toast.makeText(this, getString(R.string.text_requires_market), Toast.LENGTH_SHORT).show();
			}
			finish();
		} else {
			findViewById(R.id.button_more).setOnClickListener(rowOnMoreListener);
			findViewById(R.id.text_installed_packages).setOnClickListener(rowOnMoreListener);
		}
	}
	
	/**
	 * Highlights the touched row and clears the previous one; returning false lets the row's click
	 * listener still run.
	 */
	private OnTouchListener rowOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			if (selected_row != null && selected_row != view)
				selected_row.setBackgroundColor(Color.TRANSPARENT);
			selected_row = view;
		    selected_row.setBackgroundColor(0x40FFFFFF);
			return false;
		}

	};
	
	private View selected_row;
	
	/**
	 * Copies the tapped installed row into the activated table and appends the package name,
	 * unless the list already contains it.
	 */
	private OnClickListener rowOnClickListener = new OnClickListener() {
		public void onClick(View view) {
			final int i = view.getId();
			view.setBackgroundColor(Color.TRANSPARENT);

			PackageInfo pi = package_list.get(view.getId());
			final String selected = pi.packageName;
			if (!activated_list.contains(selected)) {
				TableRow new_row = new TableRow(pmw_icon_package_list.this);
				ImageView iv = new ImageView(pmw_icon_package_list.this);
				iv.setImageDrawable(package_icons[i]);
				new_row.addView(iv);
				
				TextView new_txt = new TextView(pmw_icon_package_list.this);
				new_txt.setPadding(2, 2, 2, 2);
				new_txt.setTextSize(18);
				new_txt.setText(package_names[i]);
				new_txt.setGravity(Gravity.CENTER_VERTICAL);
				new_row.addView(new_txt);
				
				new_row.setId(i);
				new_row.setOnClickListener(rowOnRemoveListener);
				new_row.setOnTouchListener(rowOnTouchListener);
				
		    	ActivityInfo ainfo = null;
				try {
					final PackageManager pm = getPackageManager();
					ainfo = pm.getActivityInfo(new ComponentName(pi.packageName, "ccc71.pmw.icons.pmw_preferences"), 0);
				} catch (NameNotFoundException e) {
				}
				
				if (ainfo != null) {				
					iv = new ImageView(pmw_icon_package_list.this);
					iv.setId(i);
					iv.setImageResource(R.drawable.settings);
					iv.setOnClickListener(onConfigClickListener);
					new_row.addView(iv, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1));
				}
				
				activated_table.addView(new_row);
				
				activated_list += " " + selected; 
				// trim drops the leading space when the list was empty, so "" plus " x" stores
				// "x", and replace collapses doubled spaces.
				activated_list = activated_list.trim().replace("  ", " ");
				
				Log.i("process_monitor_widget", "Added package:" + selected + " = " + activated_list);
				pmw_settings.setNotificationPackage(pmw_icon_package_list.this, activated_list);
			}
		}
	};
	
	/**
	 * Removes the tapped activated row and its entry from the list, then saves the list.
	 */
	private OnClickListener rowOnRemoveListener = new OnClickListener() {
		public void onClick(View view) {		
			activated_table.removeView(view);
			
			final PackageInfo pi = package_list.get(view.getId());
			final String selected = pi.packageName;
			
			// Padding both ends with a space makes only whole entries match, for example " a b "
			// becomes " b " and then "b".
			activated_list = (" " + activated_list + " ").replace(" " + selected + " ", " ").trim();
			Log.i("process_monitor_widget", "Removed package:" + selected + " = " + activated_list);
			pmw_settings.setNotificationPackage(pmw_icon_package_list.this, activated_list);
		}
	};
	
	/**
	 * The gear icon's id is the package index, so the preferences activity is looked up again and
	 * started by explicit class name.
	 */
	private OnClickListener onConfigClickListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				PackageInfo pi = package_list.get(v.getId());
		    	ActivityInfo ainfo = null;
				try {
					final PackageManager pm = getPackageManager();
					ainfo = pm.getActivityInfo(new ComponentName(pi.packageName, "ccc71.pmw.icons.pmw_preferences"), 0);
				} catch (NameNotFoundException e) {
				}
				if (ainfo != null) {
					Intent intent = new Intent();
					intent.setClassName(ainfo.packageName, ainfo.name);
					startActivity(intent);
				} else
					Log.e("process_monitor_widget", "Cannot launch configuration for icon package");
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to launch configuration for icon package",  e);
			}
		}
	};
	
	/**
	 * Opens the same market search as onResume, but keeps this screen open and shows no toast on
	 * failure.
	 */
	private OnClickListener rowOnMoreListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				Intent marketIntent = new Intent("android.intent.action.VIEW");
				marketIntent.setData(Uri.parse("market://search?q=ccc71.pmw.icons"));
				marketIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(marketIntent);
			} catch (Exception e) {
				Log.e("process_monitor_widget", "Failed to view application market apps: " + e.getMessage());
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
