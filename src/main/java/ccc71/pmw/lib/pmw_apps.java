/*
 * Hosts the app-management screen as six tabs. When it is invoked to create a launcher shortcut,
 * it instead returns a shortcut that reopens this screen and finishes at once. The first tab shown
 * comes from the "ccc71.pmw.app_id" extra, both at creation and in onNewIntent. When the launching
 * intent carries a file URI, a background task unpacks the file as a zip into the backup location,
 * and the backups tab (index 5) is selected. When extraction ends, the activity is started again
 * on that tab and a toast reports success or failure.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import ccc71.utils.android.ccc71_tabhost;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class pmw_apps extends pmw_tab_activity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent inputIntent = getIntent();
		String action = inputIntent.getAction();

		// In the shortcut branch, the result intent bundles the target, label and icon for the
		// launcher, and no tabs are built.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)){
			//Creating Shortcut Intent
			Intent shortcutIntent = new Intent();
			// Targets this same activity by its class name under the app's package, so tapping the
			// shortcut opens the normal tab screen.
			shortcutIntent.setClassName(getPackageName(),getPackageName()+".pmw_apps");

			//Creating Intent which will get back the call to the previous intent for creating the shortcut.
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.activity_apps));

			//Adding shortcut for Activity on Launcher
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.hires_appdrawer);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setContentView(R.layout.pmw_apps);

			tabHost = getTabHost();

			ccc71_tabhost th = ccc71_tabhost.newInstance(pmw_settings.getFontSize(this));

			//default tab to show
			int tabId = 0;
			// Tab indices follow the order in which tabs are added below: 0 easy, 1 startup, 2
			// event, 3 user apps, 4 system apps, 5 backups.
			tabId = inputIntent.getIntExtra("ccc71.pmw.app_id", 0);
			Intent intent = null;  // Reusable Intent for each tab

			//import screen
			Uri uri = getIntent().getData();
		    if (uri != null) {
		        final String filePath = uri.getPath();
		        Toast toast = Toast.makeText(this, "Importing file "+filePath, Toast.LENGTH_LONG);
				toast.show();
				// Forces the backups tab so that the imported content is what the user sees.
				tabId=5;
				AsyncTask<Void, Void, Void> tasks = new AsyncTask<Void, Void, Void>() {

					private boolean failed = false;

					@Override
					protected Void doInBackground(Void... params) {
						try{
							String backup_path = pmw_settings.getBackupLocation(pmw_apps.this);
							// The canonical root ends with a separator so that a sibling folder
							// sharing the prefix fails the check below; for example, with
							// backup_path "/sdcard/bk", a canonical "/sdcard/bk2/x" does not start
							// with "/sdcard/bk/".
							String backup_root = new File(backup_path+"/").getCanonicalPath() + File.separator;
							FileInputStream fin = new FileInputStream(filePath);
							ZipInputStream zin = new ZipInputStream(fin);
							ZipEntry ze = null;
							while ((ze = zin.getNextEntry()) != null) {
								// ignore entries that would be written outside the backup folder
								if (!new File(backup_path+"/"+ze.getName()).getCanonicalPath().startsWith(backup_root)) {
									continue;
								}

								if(ze.isDirectory()) {
									File dir = new File(backup_path+"/"+ze.getName());
									if (dir.isDirectory() == false || dir.exists() == false) {
										dir.mkdirs();
									}
								} else {
									String full_name = backup_path+"/"+ze.getName();
									// The parent folder is everything before the last '/';
									// full_name always contains the '/' joined after backup_path,
									// so lastIndexOf cannot return -1 here.
									String full_dir = full_name.substring(0, full_name.lastIndexOf('/'));
									File dir = new File(full_dir);
									if (dir.isDirectory() == false || dir.exists() == false) {
										dir.mkdirs();
									}
									// An existing file at the same path is overwritten; data is
									// copied BUFFER bytes at a time until the entry's stream
									// returns -1.
									BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(full_name), pmw_apps.BUFFER);
									byte [] data = new byte[BUFFER];
									int count = 0;
									while ((count = zin.read(data, 0, BUFFER)) != -1) {
										bw.write(data, 0, count);
									}
									zin.closeEntry();
									bw.close();
								}

							}

						} catch (IOException ioe) {
							// Any I/O error ends the whole extraction at that point, leaves the
							// entries already written in place, and is reported through the failed
							// flag.
							Log.e("process_monitor_widget", "Failed to extract content", ioe);
							failed = true;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						Intent intent = new Intent();
						intent.setClassName(pmw_apps.this.getPackageName(),pmw_apps.this.getPackageName()+".pmw_apps");
						intent.putExtra("ccc71.pmw.app_id", 5);
						startActivity(intent);
						Toast toast = Toast.makeText(pmw_apps.this, (failed ? "Failed to import file " : "Imported successfully file ")+filePath, Toast.LENGTH_LONG);
						toast.show();
					}

				};

				tasks.execute();
		    }

			intent = new Intent().setClass(this, pmw_easy_apps.class);
			TabHost.TabSpec spec = tabHost.newTabSpec("easy");
			// The last argument tells the indicator whether this tab is the one chosen by tabId.
			th.setIndicator(this, spec, th.createIndicator(this, R.drawable.backups, R.string.text_easy_apps,tabId==0), R.string.text_easy_apps, R.drawable.ictab_easy_apps);
			spec.setContent(intent);

			tabHost.addTab(spec);

			intent = new Intent().setClass(this, pmw_startup_apps.class);
			intent.putExtra("startup", true);
			spec = tabHost.newTabSpec("startup");
			th.setIndicator(this, spec, th.createIndicator(this, R.drawable.startup, R.string.text_startup_apps, tabId==1), R.string.text_startup_apps, R.drawable.ictab_startup_apps);
			spec.setContent(intent);
			tabHost.addTab(spec);

			intent = new Intent().setClass(this, pmw_event_apps.class);
			intent.putExtra("startup", true);
			spec = tabHost.newTabSpec("event");
			th.setIndicator(this, spec, th.createIndicator(this, R.drawable.details, R.string.text_event_apps, tabId==2), R.string.text_event_apps, R.drawable.ictab_event_apps);
			spec.setContent(intent);
			tabHost.addTab(spec);
			
			intent = new Intent().setClass(this, pmw_applist.class);
			intent.putExtra("user", true);
			spec = tabHost.newTabSpec("user");
			th.setIndicator(this, spec, th.createIndicator(this, R.drawable.android_blue, R.string.text_user_apps, tabId==3), R.string.text_user_apps, R.drawable.ictab_user_apps);
			spec.setContent(intent);
			tabHost.addTab(spec);

			//tab listing system apps
			intent = new Intent().setClass(this, pmw_applist.class);
			intent.putExtra("user", false);
			spec = tabHost.newTabSpec("sys");
			th.setIndicator(this, spec, th.createIndicator(this, R.drawable.android_red, R.string.text_sys_apps, tabId==4), R.string.text_sys_apps, R.drawable.ictab_sys_apps);
			spec.setContent(intent);
			tabHost.addTab(spec);

			//tab listing backups
			intent = new Intent().setClass(this, pmw_backuplist.class);
			spec = tabHost.newTabSpec("sys");
			th.setIndicator(this, spec, th.createIndicator(this, R.drawable.backups, R.string.text_backups, tabId==5), R.string.text_backups, R.drawable.ictab_backups);
			spec.setContent(intent);
			tabHost.addTab(spec);

			// Selected only after all six tabs exist, since tabId is an index into the order in
			// which they were added.
			tabHost.setCurrentTab(tabId);
			th.setListener(tabHost);
			//Scrolling the tab strip to the current tab
			Handler advanceTabHandler = new Handler();
			// The tab strip can sit inside a HorizontalScrollView wider than the screen; this
			// scrolls it by the selected tab's left offset so that tab comes into view.
			Runnable task = new Runnable() {
				public void run() {
					TabWidget tw = tabHost.getTabWidget();
					if (tw != null) {
						if (HorizontalScrollView.class.isInstance(tw.getParent())) {
							HorizontalScrollView hsv = (HorizontalScrollView) tw.getParent();
							int x = tw.getChildAt(tabHost.getCurrentTab()).getLeft();
							hsv.scrollBy(x, 0);
						}
					}
				}
			};
			// Delayed by 500 ms because child views have no real positions before layout, so
			// getLeft would read zero if run directly from onCreate.
			advanceTabHandler.postDelayed(task, 500);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Falls back to the first tab when the extra is missing.
		int tabId = intent.getIntExtra("ccc71.pmw.app_id", 0);
		tabHost.setCurrentTab(tabId);		
	}
	
	/**
	 * Chunk size in bytes, used for both the output buffer and the read array while unzipping.
	 */
	private static int BUFFER = 2048;

}
