/*
 * Shows how installed apps compare with the backup folder, and runs bulk backup, restore, cache
 * clearing and dalvik-cache wiping from one screen. onResume rebuilds the layout with prepareView
 * and then starts updateAllSourceInformation, a background scan that fills the app and backup
 * lists; its two progress steps redraw the backup and restore counters on the UI thread. The
 * backup and restore buttons open the shared static progress dialog and start a low-priority
 * thread that queues one operation per app. Result messages reach CommandBackupHandler or
 * CommandRestoreHandler, which advance the dialog, show a summary when the count is reached, then
 * rebuild the view and rescan. Settings freshness checks started by the scan report to
 * CommandSettingsCheckHandler, which can add apps to the settings lists after the scan has drawn
 * its counters.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.newpmw.control.pmw_cache_cleaner;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.utils.ccc71_app_version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class pmw_easy_apps  extends pmw_activity {

	/**
	 * Set in onCreate and cleared by onResume once the view is built; it is static, so its value
	 * is shared by every instance of this class.
	 */
	static boolean needRefresh = false;
	
	private pmw_package_cache ppc;

    private Handler msgHandler = new Handler();
    /**
     * Every installed app, split into user and system lists by pmw_app_manager.isSystem during the
     * scan.
     */
    private final ArrayList<ApplicationInfo> allAIs = new ArrayList<ApplicationInfo>();
    private final ArrayList<ApplicationInfo> allSysAIs = new ArrayList<ApplicationInfo>();
    /**
     * User apps to back up: those with no readable backup apk, plus those whose backup versionCode
     * is lower than the installed one.
     */
    private final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
    /**
     * Apps whose live shared_prefs are newer than the backed-up copy; filled asynchronously by
     * CommandSettingsCheckHandler, not by the scan loop itself.
     */
    private final ArrayList<ApplicationInfo> settingsAIs = new ArrayList<ApplicationInfo>();
    private final ArrayList<ApplicationInfo> settingsSysAIs = new ArrayList<ApplicationInfo>();
    /**
     * Apps whose backup apk has a lower versionCode than the installed package.
     */
    private final ArrayList<ApplicationInfo> needUpdateAIs = new ArrayList<ApplicationInfo>();
    private final ArrayList<ApplicationInfo> needUpdateSysAIs = new ArrayList<ApplicationInfo>();
    
    /**
     * Backup folder names, which are also package names, split into user and system by the
     * destination read from info.txt.
     */
    private final ArrayList<String> allAPKs = new ArrayList<String>();
	private final ArrayList<String> allSysAPKs = new ArrayList<String>();
	/**
	 * Backups that are newer than the installed version or not installed at all;
	 * selectedDestinations is filled in step with it, so index i of both refers to the same
	 * backup.
	 */
	private final ArrayList<String> selectedAPKs = new ArrayList<String>();
	private final ArrayList<String> selectedDestinations = new ArrayList<String>();
	private final ArrayList<String> selectedSysAPKs = new ArrayList<String>();
	
	/**
	 * Newest lastModified time, in milliseconds, of any backup folder; stays 0 when the folder is
	 * empty or missing.
	 */
	private static long lastBackup;
	private View b_backup_sel ;
	private View b_restore_sel ;
	private View b_update_backup ;

	/**
	 * Failed restore package names joined with CRLF; reset by the restore button and shown in the
	 * summary dialog when it is not empty.
	 */
	private static String errorMsg = "";
	/**
	 * Backup bookkeeping: selectedAppList is the full queue, and processedAppList and
	 * processedResultList grow together, one entry per result message, so index i of both
	 * describes the same app.
	 */
	private static ArrayList<ApplicationInfo> selectedAppList = null;
	private static ArrayList<ApplicationInfo> processedAppList = null;
	private static ArrayList<Boolean> processedResultList = null;
	
	/**
	 * Static so that the static CommandRestoreHandler can reach it, and through getOwnerActivity
	 * the activity that started the operation.
	 */
	private static ProgressDialog mProgressDialog = null;
	
	private int system_color;
	private int user_color;
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The missing USB debugging setting only raises a warning toast; the screen still loads.
        super.onCreate(savedInstanceState);

        //make sure we have everything we need before starting
        if (!pmw_app_manager.isDebugEnabled(this)) {
			Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging), Toast.LENGTH_SHORT);
			toast.show();
        }
        
        system_color = pmw_settings.getSystemColor(this);
		user_color = pmw_settings.getUserColor(this);
		
		//make sure the OnResume call prepares the view
		needRefresh = true;
    }
	@Override
	protected void onPause() {
		super.onPause();
	}
    @Override
    protected void onResume() {
    	// A running backup or restore keeps its dialog showing, so the layout and lists are not
    	// rebuilt under it until needRefresh is set again.
    	super.onResume();
        
        //if on resume and not backing up/restoring, prepare view and update...
        if ((mProgressDialog == null || !mProgressDialog.isShowing()) && needRefresh) {
        	prepareView();
			updateAllSourceInformation();
			needRefresh = false;
		}
	}

    @Override
	protected void onDestroy() {
    	// Drops the static references so the dialog and the operation lists are not held after
    	// this activity is gone.
    	super.onDestroy();
		ppc = null;
		selectedAppList = null;
		processedAppList = null;
		processedResultList = null;
		mProgressDialog = null;
		
		allAIs.clear();
		allSysAIs.clear();
		allAPKs.clear();
		allSysAPKs.clear();
		selectedAPKs.clear();
		selectedDestinations.clear();
		selectedSysAPKs.clear();
		System.gc();
	}

	/**
	 * Rebuilds the layout from the lists already gathered instead of rescanning; prepareView
	 * disables the buttons and the two update calls enable them again when their lists are
	 * non-empty.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
		    prepareView();
		    updateBackupInfo();
		    updateRestoreInfo();
		}
	}
	
	/**
	 * Both backup buttons share backupOnClickListener, which tells them apart by view identity.
	 * Without root, cache clearing, dalvik wiping and restore are hidden. All three operation
	 * buttons start disabled and are only enabled later by the update methods or the settings
	 * handler.
	 */
	private void prepareView() {
		setContentView(R.layout.pmw_easy_apps);
		
		b_update_backup = findViewById(R.id.button_update_backup);
		b_update_backup.setOnClickListener(backupOnClickListener);
		b_backup_sel = findViewById(R.id.button_backup_selected);
		b_backup_sel.setOnClickListener(backupOnClickListener);	
		b_restore_sel = findViewById(R.id.button_restore_selected);
		b_restore_sel.setOnClickListener(restoreOnClickListener);
		if (pmw_command_runner.root_available) {
			findViewById(R.id.button_clear_cache).setOnClickListener(clearOnClickListener);
			findViewById(R.id.button_clear_dalvik).setOnClickListener(wipeOnClickListener);
		} else {
			findViewById(R.id.button_clear_cache).setVisibility(View.GONE);
			findViewById(R.id.button_clear_dalvik).setVisibility(View.GONE);
			b_restore_sel.setVisibility(View.GONE);
		}
		b_update_backup.setEnabled(false);
		b_backup_sel.setEnabled(false);
		b_restore_sel.setEnabled(false);
		findViewById(R.id.button_backup_schedule).setOnClickListener(scheduleOnClickListener);	
	}

	/**
	 * Counter text is the primary count, followed by the settings count in parentheses when that
	 * is non-zero; for example 3 selected apps and 2 settings-only apps show as "3 (2)".
	 */
	private void updateBackupInfo() {
		TextView tv = (TextView)findViewById(R.id.text_app_count);
		tv.setTextColor(user_color);
		tv.setText(String.valueOf(allAIs.size()));
        TextView tv1 = (TextView)findViewById(R.id.text_app_to_backup_count);
		tv1.setTextColor(user_color);
		if (settingsAIs.size() != 0) {
			tv1.setText(String.valueOf(selectedAIs.size())+" ("+String.valueOf(settingsAIs.size())+")");
		} else {
			tv1.setText(String.valueOf(selectedAIs.size()));
		}

		// The system line always shows the parentheses, even for zero, and only appears with root.
		if (pmw_command_runner.root_available) {
	        tv = (TextView)findViewById(R.id.text_sys_app_count);
	        tv.setTextColor(system_color);
			tv.setText(String.valueOf(allSysAIs.size()));
	        tv1 = (TextView)findViewById(R.id.text_sys_app_to_backup_count);
			tv1.setTextColor(system_color);
			tv1.setText(String.valueOf(needUpdateSysAIs.size())+" ("+String.valueOf(settingsSysAIs.size())+")");
		}

		// Buttons are only switched on here, never off; they rely on prepareView having disabled
		// them first.
		if (selectedAIs.size() != 0 || settingsAIs.size() != 0) {
			b_backup_sel.setEnabled(true);
		}
		
		if (needUpdateAIs.size() != 0 || settingsAIs.size() != 0) {
			b_update_backup.setEnabled(true);
		}
	}
	
	/**
	 * Restore counts are shown for user backups and, with root, for system backups.
	 */
	private void updateRestoreInfo() {
	    TextView tv = (TextView)findViewById(R.id.text_app_backup_count);
	    tv.setTextColor(user_color);
	    tv.setText(String.valueOf(allAPKs.size()));
    	
	    if (pmw_command_runner.root_available) {
	    	tv = (TextView)findViewById(R.id.text_sys_app_backup_count);
	    	tv.setTextColor(system_color);
	    	tv.setText(String.valueOf(allSysAPKs.size()));
	    	tv = (TextView)findViewById(R.id.text_sys_app_to_restore_count);	    	
	    	tv.setTextColor(system_color);
	    	tv.setText(String.valueOf(selectedSysAPKs.size()));
	    }
	    
    	TextView tv1 = (TextView)findViewById(R.id.text_app_to_restore_count);
    	tv1.setTextColor(user_color);
	    tv1.setText(String.valueOf(selectedAPKs.size()));
	    tv = (TextView)findViewById(R.id.text_last_backup);
	    // With no backups lastBackup is 0, which displays the start of the Unix epoch.
	    tv.setText(new Date(lastBackup).toLocaleString());
	    
	    updateScheduleInfo();
	    
	    // Only pending user restores enable the restore button, so pending system restores alone
	    // leave it disabled.
	    if (selectedAPKs.size() != 0) {
			b_restore_sel.setEnabled(true);
	    }
	}
	
	private void updateScheduleInfo() {
	    TextView tv1;
	    tv1 = (TextView)findViewById(R.id.text_next_backup);
	    pmw_backup_schedule pbs = pmw_settings.getBackupSchedule(this); 
	    // A disabled schedule shows "n/a" instead of a next run time.
	    if (pbs.isDisabled()) {
	    	tv1.setText("n/a"); //$NON-NLS-1$
	    } else {
	    	tv1.setText(pbs.nextScheduleString());
	    }
	}
	
	/**
	 * synchronized only covers starting the task; the scan itself runs on the background thread
	 * and clears and refills the member lists directly. Progress 1 follows the installed-app pass
	 * and redraws the backup side; progress 2 follows the backup-folder pass and redraws the
	 * restore side.
	 */
	private synchronized void updateAllSourceInformation() {
		new AsyncTask<Void, Integer, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				allSysAIs.clear();
				allSysAPKs.clear();
				allAIs.clear();
				allAPKs.clear();
				needUpdateSysAIs.clear();
				needUpdateAIs.clear();
				settingsSysAIs.clear();
				settingsAIs.clear();
				selectedAIs.clear();
				selectedSysAPKs.clear();
				selectedAPKs.clear();
				selectedDestinations.clear();
				
				PackageManager pm = getPackageManager();
				ppc = new pmw_package_cache(pmw_easy_apps.this, pm);
				
				// First pass: classify every installed app and compare it with its backup at
				// backup_path/<package>/<package>.apk.
				List<ApplicationInfo> ais = pm.getInstalledApplications(0);
				
				//update apps
				String backup_path = pmw_settings.getBackupLocation(pmw_easy_apps.this);
				int N = ais.size();
				for(int i=0;i<N;i++) {
					ApplicationInfo ai = ais.get(i);
					boolean isSystem = pmw_app_manager.isSystem(ai);
					if (isSystem)
	    				allSysAIs.add(ai);
					else
	    				allAIs.add(ai);
	    				
					// If getPackageInfo or reading the archive throws, the app stays in its
					// all-apps list but is not put in any selection list.
					try {
						PackageInfo curPI = pm.getPackageInfo(ai.packageName, 0);
						PackageInfo pi = null;
						//get the backup package
						if (new File(backup_path+"/"+ai.packageName+"/"+ai.packageName+".apk").exists()) {
							pi = pm.getPackageArchiveInfo(backup_path+"/"+ai.packageName+"/"+ai.packageName+".apk", 0);
						}
						// When there is no readable backup apk, user apps are selected for backup
						// and system apps are left out.
						if (pi != null && pi.applicationInfo != null) {
							// For example, a backup with versionCode 10 and an installed
							// versionCode 12 puts the app in the update list; user apps also go in
							// selectedAIs so the backup-selected button includes them.
							if (pi.versionCode < curPI.versionCode) {
								//there is a newer version of this app installed
								if (isSystem) {
								    needUpdateSysAIs.add(ai);
								} else {
								    needUpdateAIs.add(ai);
			    	    			selectedAIs.add(ai);
			    	    		}
							} else if (!ai.packageName.equals(getPackageName())){
								//check if settings should be synchronized
								String lastModCmd = pmw_command_runner.installCmdFile(pmw_easy_apps.this, "lastmod");
								StringBuilder sb = new StringBuilder();
								sb.append(lastModCmd+" "); //$NON-NLS-1$
								sb.append("/data/data/"+ai.packageName+"/shared_prefs "); //$NON-NLS-1$ //$NON-NLS-2$
								sb.append(backup_path+"/"+ai.packageName+"/"+ai.packageName+"/shared_prefs"); //$NON-NLS-1$ //$NON-NLS-2$							
								new pmw_command_runner(sb.toString(), CommandSettingsCheckHandler, true, ai, true);
							}
				    	} else if (!isSystem) {
							//package hasn't been backed-up yet
							selectedAIs.add(ai);
						}
					} catch (Exception e) {
					    // ignore
					}
				}
				// Runs updateBackupInfo on the UI thread before the slower backup-folder pass
				// begins.
				publishProgress(1);

				//update backups
				long newestBackupDate = 0;
				// Second pass: each entry in the backup folder is treated as a package name, and
				// entries without a readable <name>/<name>.apk are skipped.
				String[] apks = new File(backup_path).list();
				if (apks != null) {
					int M = apks.length;
					for (int i = 0; i < M; i++) {
						String apk_name = apks[i];
						PackageInfo pi = pm.getPackageArchiveInfo(backup_path+"/"+apk_name+"/"+apk_name+".apk", 0);
						if (pi != null && pi.applicationInfo != null) {

							//update date
							File f = new File(backup_path+"/"+apk_name);
							// The folder's modification time stands for when that package was last
							// backed up.
							long lastModified = f.lastModified();
							if (lastModified > newestBackupDate) {
								newestBackupDate = lastModified;
							}
							
							String destination = null;
							try {
								//get the destination from the info file
								BufferedReader br = new BufferedReader(new FileReader(backup_path+"/"+apk_name+"/"+"info.txt"), 128);
								br.readLine(); //discard first line
								destination = br.readLine(); //get destination

								br.close();
							} catch (Exception e) {
								Log.e("process_monitor_widget", "Failed to read package label!");
							}
							
							//is the package a system package?
							boolean isSystem = (destination != null && destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER));
							//add package to the list						    
							if (isSystem) {
									allSysAPKs.add(apk_name);
							} else {
									allAPKs.add(apk_name);
							}
							
							try {
								// Restore is needed when the installed versionCode is lower than
								// the backup's, for example 5 against 7. getPackageInfo throws
								// when the package is not installed, and the catch then selects
								// the backup too.
								if (pm.getPackageInfo(apk_name, 0).versionCode < pi.versionCode) {
									if (isSystem) { 
											selectedSysAPKs.add(apk_name);
									} else {
											selectedAPKs.add(apk_name);
											selectedDestinations.add(destination);
									}
								}
							} catch (Exception e) {
								//not installed
								if (isSystem) {
										selectedSysAPKs.add(apk_name);
								} else {
										selectedAPKs.add(apk_name);
										selectedDestinations.add(destination);
								}
							}
						} // if package info
					} // for each backup
				} // if anything backed up
				// Written before progress 2 so that updateRestoreInfo shows the newest date.
				lastBackup = newestBackupDate;
				publishProgress(2);
				
				return null;
			}
			
			// Runs on the UI thread, so touching the views is allowed here, unlike in
			// doInBackground.
			protected void onProgressUpdate(Integer ... values) {
				super.onProgressUpdate(values);
				
				switch(values[0]) {
				case 1:
						updateBackupInfo();
						break;
				case 2:
						updateRestoreInfo();
						break;
				}
				
			}
		}.execute();
	}
		
    /**
     * Each result moves the bar by one. Once the progress equals the max set by the restore button
     * (user plus system backups), the dialog closes, a summary is shown, and the owning activity
     * is rebuilt and rescanned. For example, with a max of 3, the third message ends the
     * operation. Exceptions in that step are swallowed.
     */
    private static Handler CommandRestoreHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		pmw_am_msg ret_msg = (pmw_am_msg)msg.obj;
    		
    		if (!ret_msg.success) {
    			errorMsg += ret_msg.pkg_name+"\r\n";
    		}
    		
			mProgressDialog.incrementProgressBy(1);
			mProgressDialog.setMessage(ret_msg.pkg_name);
    		
    		int N = mProgressDialog.getMax();
    		int progress = mProgressDialog.getProgress();
    	    try {
				if (N == progress) {
					mProgressDialog.dismiss();
					if (errorMsg.length() == 0)
						new AlertDialog.Builder(mProgressDialog.getContext()).setMessage(R.string.text_all_succeeded).setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();
					else
						new AlertDialog.Builder(mProgressDialog.getContext()).setTitle(R.string.text_partially_failed).setMessage(errorMsg).setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();
						
					((pmw_easy_apps)mProgressDialog.getOwnerActivity()).prepareView();
					((pmw_easy_apps)mProgressDialog.getOwnerActivity()).updateAllSourceInformation();
				}
			} catch (Exception e) {
			}
    	}
    };	
	
    /**
     * Successful backups also update the package cache with the new backup path. Progress is the
     * number of results so far, and the operation ends when that number reaches the size of
     * selectedAppList. Otherwise the dialog names the entry at that index in selectedAppList as
     * the next one, and the title follows whether this result was a settings backup.
     */
    private Handler CommandBackupHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		pmw_am_msg ret_msg = (pmw_am_msg)msg.obj;
    		
    		if (ret_msg.success) {
    			processedResultList.add(true);
    			ppc.updateBackupData(ret_msg.appInfo, ret_msg.path);
    		} else {
    			processedResultList.add(false);
    		}			
			processedAppList.add(ret_msg.appInfo);
			
			mProgressDialog.setMessage(ret_msg.appInfo.packageName);
			mProgressDialog.setProgress(processedAppList.size());
    		
    		// The summary lists only the packages whose result was false, reading both parallel
    		// lists by the same index.
    		if (selectedAppList.size() == processedAppList.size()) {
    			StringBuilder results = new StringBuilder();
    			int N = processedAppList.size();
    			for(int i=0;i<N;i++) {
    				if (!processedResultList.get(i)) {
    					results.append(processedAppList.get(i).packageName+"\r\n");
    				}
    			}
    			try {
    				mProgressDialog.dismiss();
    				if (results.length() == 0)
    					new AlertDialog.Builder(mProgressDialog.getContext()).setMessage(R.string.text_all_succeeded).setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();
    				else
    					new AlertDialog.Builder(mProgressDialog.getContext()).setTitle(R.string.text_partially_failed).setMessage(results).setIcon(R.drawable.clear).setNeutralButton(android.R.string.ok, null).show();
    				
    				((pmw_easy_apps)mProgressDialog.getOwnerActivity()).prepareView();
    				((pmw_easy_apps)mProgressDialog.getOwnerActivity()).updateAllSourceInformation();
    			} catch (Exception e) {
    			}
    		} else {
    			try {
    				mProgressDialog.setMessage(selectedAppList.get(processedAppList.size()).packageName);
    				if (ret_msg.op_type == pmw_am_msg.MsgType.OP_BACKUP_SETTINGS)
    					mProgressDialog.setTitle(R.string.title_backup_settings);
    				else
    					mProgressDialog.setTitle(R.string.title_backup_apps);
    			} catch (Exception e) {
    			}
    		}
		}
    };		
    
	/**
	 * Output is two epoch times parsed as longs: live settings first, backup copy second. For
	 * example, 1700 against 1600 means the settings changed after the backup. Apps already queued
	 * for a full backup (needUpdateSysAIs or selectedAIs) are not added again. System apps are
	 * only added with root. The counters and buttons are updated here directly because this can
	 * happen after the scan has drawn them.
	 */
	private Handler CommandSettingsCheckHandler = new Handler() {
		public void handleMessage(Message msg) {
			 ArrayList<String> output = msg.getData().getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT);
			 ApplicationInfo ai = (ApplicationInfo)msg.obj;
			 if (output != null && output.size() == 2 && ai != null) {
				try {
					long settingsDate = Long.parseLong(output.get(0));
					long backupDate = Long.parseLong(output.get(1));
					if (settingsDate > backupDate) {
						if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
							if (pmw_command_runner.root_available && ! needUpdateSysAIs.contains(ai)) {
							    settingsSysAIs.add(ai);
							    TextView tv = (TextView)findViewById(R.id.text_sys_app_to_backup_count);
								tv.setText(String.valueOf(needUpdateSysAIs.size())+" ("+String.valueOf(settingsSysAIs.size())+")");
						        b_update_backup.setEnabled(true);
							}
						} else {
							if (!selectedAIs.contains(ai)) {
							    settingsAIs.add(ai);
							    TextView tv = (TextView)findViewById(R.id.text_app_to_backup_count);
								tv.setText(String.valueOf(selectedAIs.size())+" ("+String.valueOf(settingsAIs.size())+")");
						        b_backup_sel.setEnabled(true);
						        b_update_backup.setEnabled(true);
							}
						}
					}
				} catch (Exception e) {
				    // ignore
				}
			}
		};
	};	
	
	protected View.OnClickListener restoreOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
	        // Flags the app and backup list screens to reload, since a restore changes what is
	        // installed.
	        pmw_applist.needSystemRefresh = true;
	        pmw_applist.needUserRefresh = true;
	        pmw_backuplist.needRefresh = true;
            
			mProgressDialog = new ProgressDialog(pmw_easy_apps.this);
			mProgressDialog.setOwnerActivity(pmw_easy_apps.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(R.string.title_restore_apps);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIcon(R.drawable.restore);
			mProgressDialog.setMessage(getString(R.string.text_preparing));
            mProgressDialog.setProgress(0);
            mProgressDialog.show();		
    			
            final int N = selectedAPKs.size();
            final int M = selectedSysAPKs.size();
            // The max covers user and system restores, and CommandRestoreHandler treats reaching
            // it as completion.
            mProgressDialog.setMax(N+M);

		    // Long package names are ellipsized in the middle over two lines so the dialog message
		    // stays readable.
		    TextView mTV = (TextView)mProgressDialog.findViewById(android.R.id.message);
			if (mTV != null) {
				mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				mTV.setLines(2);
		    }			
		    
     		// Reset before any restore starts, so the summary lists only this run's failures.
     		errorMsg = "";
			// User backups are restored to the destinations read from info.txt, and system backups
			// to SYSTEM_APP_FOLDER. The dialog's message is then set to the first user package
			// once every restore call has been issued.
			Thread t = new Thread() {
					public void run() {
						super.run();
						for(int i=0;i<N;i++) {
							String selected_apk = selectedAPKs.get(i);
							String selected_destination = selectedDestinations.get(i);
							pmw_app_manager.restoreApp(pmw_easy_apps.this, selected_apk, selected_destination, pmw_app_manager.AppLocation.Unknown, true, CommandRestoreHandler);
						}
	    			
						for(int i=0;i<M;i++) {
							String selected_apk = selectedSysAPKs.get(i);
	    			    	pmw_app_manager.restoreApp(pmw_easy_apps.this, selected_apk, pmw_app_manager.SYSTEM_APP_FOLDER, pmw_app_manager.AppLocation.System, true, CommandRestoreHandler);
						}
	    			
						msgHandler.post(new Runnable() {
							@Override
							public void run() {
	    						if (selectedAPKs.size() != 0)
	    							mProgressDialog.setMessage(selectedAPKs.get(0));
							}
						});
					}
	    		};
	    		t.setPriority(Thread.MIN_PRIORITY);
	    		t.start();
		}
	};
	
	protected View.OnClickListener clearOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The cache cleaner reports through enableAppBoostCompleted; after that, a root
			// command deletes the cache contents of every app's data folder. Both run on a
			// low-priority thread, away from the UI thread.
			final pmw_cache_cleaner pcc = new pmw_cache_cleaner();
			
			Thread t = new Thread() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					super.run();
					pcc.enable(enableAppBoostCompleted);
					new pmw_command_runner("rm -r /data/data/*/cache/*", null, true); //$NON-NLS-1$
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	};	
	
	/**
	 * msg.what of 0 means the cache cleaner succeeded; any other value shows the failure toast.
	 */
	Handler enableAppBoostCompleted = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 0) {
				//an error occured
				Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.text_failed), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.text_cleared_caches), Toast.LENGTH_SHORT);
				toast.show();
			}
			super.handleMessage(msg);
		}
	};
	
	protected View.OnClickListener scheduleOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The lite version only shows a toast; otherwise the scheduler dialog opens.
			if (ccc71_app_version.isLiteVersion(pmw_easy_apps.this)) {
				Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				pmw_dialog_scheduler schedule = new pmw_dialog_scheduler(pmw_easy_apps.this);
				
				schedule.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// After the scheduler closes, the next-backup text is refreshed and the boot
					// service is told to update its enabled state for the new schedule.
					public void onDismiss(DialogInterface dialog) {
						updateScheduleInfo();
						pmw_booter_service.updateServiceEnableState(pmw_easy_apps.this, false);
					}
				});
				
				schedule.show();
			}
		}
	};	
	
	protected View.OnClickListener wipeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Runs the root command that deletes the dalvik-cache files off the UI thread.
			// publishProgress shows the toast on the UI thread once the command has been issued.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {
					new pmw_command_runner("rm /data/dalvik-cache/*", null, true); //$NON-NLS-1$
					publishProgress();						
					return null;
				}

				@Override
				protected void onProgressUpdate(Void ... values) {
					super.onProgressUpdate(values);
					
					Toast toast = Toast.makeText(pmw_easy_apps.this, getString(R.string.text_wiped_dalvik), Toast.LENGTH_LONG);
					toast.show();
				}
			}.execute();
		}
	};	
	
	protected View.OnClickListener backupOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
		    pmw_applist.needSystemRefresh = true;
		    pmw_applist.needUserRefresh = true;
		    pmw_backuplist.needRefresh = true;
            
			mProgressDialog = new ProgressDialog(pmw_easy_apps.this);
			mProgressDialog.setOwnerActivity(pmw_easy_apps.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setTitle(R.string.title_backup_apps);
			mProgressDialog.setMessage(getString(R.string.text_preparing));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIcon(R.drawable.backup);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
            
    		// The backup-selected button uses selectedAIs (not yet backed up, or outdated), and
    		// the update button uses needUpdateAIs. System apps that need an update are added in
    		// both cases.
    		boolean selected = v == b_backup_sel;
		
			ArrayList<ApplicationInfo> backupAIs = new ArrayList<ApplicationInfo>();
			int N;
			if (selected)
				N = selectedAIs.size();
			else
				N = needUpdateAIs.size();
			for(int i=0;i<N;i++) {
    			if (selected)
    				backupAIs.add(selectedAIs.get(i));
    			else
    				backupAIs.add(needUpdateAIs.get(i));
   			}
			final int backupCount = N;
   			N = needUpdateSysAIs.size();
   			for(int i=0;i<N;i++) {
   				backupAIs.add(needUpdateSysAIs.get(i));
   			}
   			final int Nsys = N;
   			
   			//make a list of all the applications that need their settings backed-up
			ArrayList<ApplicationInfo> settingsBackupAIs = new ArrayList<ApplicationInfo>();
			N = settingsAIs.size();
			for(int i=0;i<N;i++) {
   				settingsBackupAIs.add(settingsAIs.get(i));
   			}
			final int M = N;
   			N = settingsSysAIs.size();
			for(int i=0;i<N;i++) {
   				settingsBackupAIs.add(settingsSysAIs.get(i));
   			}
			final int Msys = N;
			
			//setup progress dialog
			mProgressDialog.setMax(backupCount+M+Nsys+Msys);
			
		    TextView mTV = (TextView)mProgressDialog.findViewById(android.R.id.message);
			if (mTV != null) {
				mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				mTV.setLines(2);
		    }			
		    
			// The static bookkeeping lists are created and filled before any backup is queued,
			// because the handler compares against selectedAppList. Apk backups pass false and
			// settings backups pass true as the last argument. The first queued name is posted to
			// the dialog last.
			Thread t = new Thread() {
				public void run() {
					super.run();
					selectedAppList = new ArrayList<ApplicationInfo>();
					processedAppList = new ArrayList<ApplicationInfo>();
					processedResultList = new ArrayList<Boolean>();
					selectedAppList.addAll(backupAIs);
					selectedAppList.addAll(settingsBackupAIs);
					
					//first backup/update apks
			    	for(int i=0;i<backupCount+Nsys;i++) {
			    		ApplicationInfo ai = backupAIs.get(i);
		    			pmw_app_manager.backupApp(pmw_easy_apps.this, ai, CommandBackupHandler, false);
		    		}

			    	//then backup/update their settings
			    	for(int i=0;i<M+Msys;i++) {
			    		ApplicationInfo ai = settingsBackupAIs.get(i);
		    			pmw_app_manager.backupApp(pmw_easy_apps.this, ai, CommandBackupHandler, true);
		    		}
		    		
					msgHandler.post( new Runnable() {
						public void run() {
	    					if (selectedAppList.size() != 0)
	    					    mProgressDialog.setMessage(selectedAppList.get(0).packageName);
						}
					} );
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	};
}
