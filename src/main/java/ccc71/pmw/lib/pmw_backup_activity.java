/*
 * Runs one scheduled backup pass with no user input. It compares every installed app with its copy
 * in the backup location, picks apps whose whole package needs saving and apps whose settings
 * alone changed, and backs them up on a low-priority thread while a progress dialog counts
 * finished apps. prepareBackup fills selectedAIs and settingsAIs on a background task, and
 * startBackup snapshots both into selectedAppList in processing order. Each result arrives through
 * a handler in handleCommandBackup, which matches results to that list by position and finishes
 * the activity after the last one.
 */
package ccc71.pmw.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;

import java.util.ArrayList;
import java.util.List;

public class pmw_backup_activity extends Activity {

	/**
	 * Built in prepareBackup; handleCommandBackup uses it after each successful backup, so it must
	 * exist before startBackup runs.
	 */
	private pmw_package_cache ppc = null;
	/**
	 * Apps whose saved APK is current but whose live shared_prefs are newer than the backed-up
	 * copy; only their settings are backed up.
	 */
	private final ArrayList<ApplicationInfo> settingsAIs = new ArrayList<ApplicationInfo>();
	/**
	 * Apps needing a full backup: the installed version is newer than the saved one, or there is
	 * no readable backup at all.
	 */
	private final ArrayList<ApplicationInfo> selectedAIs = new ArrayList<ApplicationInfo>();
	private pmw_backup_schedule pbs = null;

	/**
	 * Full-backup apps followed by settings-only apps, the same order the worker thread processes
	 * them, so index i names the i-th expected result.
	 */
	private final ArrayList<ApplicationInfo> selectedAppList = new ArrayList<ApplicationInfo>();
	private final ArrayList<ApplicationInfo> processedAppList = new ArrayList<ApplicationInfo>();
	/**
	 * Parallel to processedAppList: entry i records whether the i-th finished backup succeeded.
	 */
	private final ArrayList<Boolean> processedResultList = new ArrayList<Boolean>();

	private ProgressDialog mProgressDialog = null;

	final Handler handlerUI = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pmw_backup_activity);
		
		// Keeps the screen on for the whole run when the schedule asks for it.
		if (pmw_settings.getBackupSchedule(this).scheduleScreenOn) {
			View main_layout = findViewById(R.id.layoutMain);
			main_layout.setKeepScreenOn(true);
		}
	}

	@Override
	protected void onResume() { 
		super.onResume();
		Log.d("process_monitor_widget", "bmw_backup_activity - onResume");
		
		// pbs doubles as a run-once flag, so resuming again after a pause does not start a second
		// pass.
		if (pbs == null) {
			pbs = pmw_settings.getBackupSchedule(this);
			
			pmw_app_manager.isOdexSystem();

			AsyncTask<Void, Void, Void> backupTask = new AsyncTask<Void, Void, Void>() {				
				@Override
				protected Void doInBackground(Void... params) {
					prepareBackup();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					
					// prepareBackup has filled both lists before this runs on the UI thread; with
					// nothing selected, the activity closes without ever showing a dialog.
					if (selectedAIs.size() + settingsAIs.size() == 0) {
						Log.i("process_monitor_widget", "Nothing to backup!");
						finish();
					} else {
						startBackup();
					}

				}
			};
			
			backupTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mProgressDialog is nulled below so that results arriving after destruction are dropped
		// by the null check in handleCommandBackup.
		ppc = null;

		settingsAIs.clear();
		selectedAIs.clear();
		selectedAppList.clear();
		processedAppList.clear();
		processedResultList.clear();
		
		mProgressDialog = null;

		System.gc();
		
		Log.d("process_monitor_widget", "bmw_backup_activity - onDestroy");
	}

	private void prepareBackup() {
		String lastModCmd = pmw_command_runner.installCmdFile(this, "lastmod"); 
		PackageManager pm = getPackageManager();
		ppc = new pmw_package_cache(this, pm);

		List<ApplicationInfo> ais = pm.getInstalledApplications(0);

		String backup_path = pmw_settings.getBackupLocation(this);
		int N = ais.size();
		for (int i = 0; i < N; i++) {
			ApplicationInfo ai = ais.get(i);
			boolean isSystem = pmw_app_manager.isSystem(ai); 
			try {
				PackageInfo curPI = pm.getPackageInfo(ai.packageName, 0);

				// The backup APK is expected at <backup location>/<package>/<package>.apk; a
				// missing or unreadable file yields null and falls to the no-backup branch.
				PackageInfo pi = pm.getPackageArchiveInfo( backup_path+"/"+ai.packageName+"/"+ai.packageName+".apk", 0);
				if (pi != null && pi.applicationInfo != null) {
					// Example: with a backup at versionCode 10 and the app installed at 12, the
					// app gets a full backup; with the app installed at 10 or lower, only the
					// settings dates are compared.
					if (pi.versionCode < curPI.versionCode) {
						// installed version is newer than the backup
						selectedAIs.add(ai);							
					} else if (!ai.packageName.equals(getPackageName())) { // (don't even test our application)
						// Runs the installed lastmod command on the app's live shared_prefs folder
						// and on its backed-up copy; handleSettingsCheck expects two timestamps
						// back.
						String s = lastModCmd + " " + "/data/data/" + ai.packageName + "/shared_prefs " + backup_path+"/"+ai.packageName + "/" + ai.packageName+"/shared_prefs";
						pmw_command_runner pcr = new pmw_command_runner(s, null, true);
						ArrayList<String> retValues = pcr.getOutput();
						handleSettingsCheck(ai, retValues);
					}
				} else if (isSystem || pbs.scheduleUpdateOnly) {
					// no usable backup: system apps and update-only schedules are skipped
				} else {
					selectedAIs.add(ai);
				}

			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	private void startBackup() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setOwnerActivity(this);

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.title_backup_apps);
		mProgressDialog.setMessage(getString(R.string.text_preparing));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIcon(R.drawable.backup);
		mProgressDialog.setProgress(0);

		// N, M and the two copies fix the work list at this moment; the worker thread reads only
		// the copies.
		final int N = selectedAIs.size(); 
		final int M = settingsAIs.size(); 
		final ArrayList<ApplicationInfo> appAIs = new ArrayList<ApplicationInfo>(selectedAIs);
		final ArrayList<ApplicationInfo> settingsOnlyAIs = new ArrayList<ApplicationInfo>(settingsAIs);
		selectedAppList.addAll(appAIs);
		selectedAppList.addAll(settingsOnlyAIs);
		// One progress step per app; for example, 3 full and 2 settings-only backups give a
		// maximum of 5.
		mProgressDialog.setMax(N+M);
		mProgressDialog.show();
		TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
		if (mTV != null) {
			mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			// Middle ellipsis over two lines keeps long package names readable in the dialog.
			mTV.setLines(2);
		}

		// Created on the UI thread, so handleCommandBackup runs there even though backupApp is
		// called from the worker thread.
		final Handler CommandBackupHandler = new Handler() {
			@Override
			public void handleMessage(Message arg0) {
				pmw_am_msg msg = (pmw_am_msg) arg0.obj;
				handleCommandBackup(msg);
			}
		};


		Thread t = new Thread(){

			public void run(){
				int i = 0;
				for (; i < N; i++) {
					ApplicationInfo ai = appAIs.get(i);
					pmw_app_manager.backupApp(pmw_backup_activity.this, ai, CommandBackupHandler, false);
				}

				for (i = 0; i < M; i++) {
					ApplicationInfo ai = settingsOnlyAIs.get(i);
					// The final true requests a settings-only backup for this list, where the loop
					// above passes false for full backups.
					pmw_app_manager.backupApp(pmw_backup_activity.this, ai, CommandBackupHandler, true);
				}

				handlerUI.post(new Runnable(){
					@Override
					public void run() {
						if (mProgressDialog == null) {
							return;
						}
						mProgressDialog.setMessage(selectedAppList.get(0).packageName);
					}
				});
			}

		};

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();


	}

	private void handleCommandBackup(pmw_am_msg msg) {
		if (mProgressDialog == null) {
			return;
		}
		// Each message counts as one finished app whatever its outcome, so a failure still
		// advances the progress bar and the completion check.
		if (msg.success) {
			processedResultList.add(true);
			ppc.deleteBackupData(msg.pkg_name);
		} else {
			processedResultList.add(false);
		}
		processedAppList.add(msg.appInfo);
		mProgressDialog.setMessage(msg.appInfo.packageName);
		mProgressDialog.setProgress(processedAppList.size());

		// The completion test relies on exactly one message per app in selectedAppList; with 5
		// selected, the fifth message dismisses the dialog and finishes.
		if (selectedAppList.size() == processedAppList.size()) {
			StringBuilder results = new StringBuilder();
			int N = processedAppList.size();
			for (int i = 0; i < N; i++) {
				if (!processedResultList.get(i)) {
					results.append(msg.message+"\r\n");
				}
			}

			// Errors from dismiss and finish are swallowed so that a message arriving late cannot
			// crash the activity.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

			try {
				finish();
			} catch (Exception e) {
			}

		} else {	
			// processedAppList.size() is the index of the next app in selectedAppList, whose name
			// is shown while it runs; the title follows the type of the operation that just
			// finished.
			mProgressDialog.setMessage(selectedAppList.get(processedAppList.size()).packageName);
			if (msg.op_type == pmw_am_msg.MsgType.OP_BACKUP_SETTINGS) {
				mProgressDialog.setTitle(R.string.title_backup_settings);
			} else {
				mProgressDialog.setTitle(R.string.title_backup_apps);
			}
		}
	}

	private void handleSettingsCheck(ApplicationInfo ai, ArrayList<String> output) {
		try {
			// Any output other than exactly two lines leaves the app out; a non-numeric line
			// throws, and the exception is swallowed with the same effect.
			if (output != null && output.size() == 2 && ai != null) {
				long settingsDate = Long.parseLong(output.get(0));
				long backupDate = Long.parseLong(output.get(1));
				// Example: output "1700" and "1600" means the live settings are newer, so the app
				// is queued for a settings backup; equal dates do not queue it.
				if (settingsDate > backupDate) {
					settingsAIs.add(ai);
				}
			}
		} catch (Exception e) {
		}

	}
}
