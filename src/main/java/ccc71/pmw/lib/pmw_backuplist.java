/*
 * Shows every backup folder under the configured backup location as a table. The user can select
 * rows, restore them, delete them, share them as a ZIP or a store link, sort them, and filter them
 * to user or system apps. refreshView calls updateAppList, which builds one placeholder row per
 * folder on the UI thread. It then calls updateAppData, which works on a low-priority thread and
 * posts staged UI updates through msgHandler: sorted labels and colours, a version line under each
 * row, icons, folder sizes, and finally the sort button. Row ids index the shared apks and
 * destinations arrays. The paused flag stops background work between onPause and the next refresh.
 * Batch restore and batch delete share the static mProgressDialog.
 */
package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.newpmw.control.pmw_app_manager.AppLocation;
import ccc71.pmw.data.pmw_backup_data;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_share;
import ccc71.utils.ccc71_utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Once loaded, the table's children alternate: each TableRow at an even index is followed by its
 * version TextView. Row striping, click handling and removal all depend on this pairing.
 */
public class pmw_backuplist extends pmw_activity {
	
	/**
	 * Filter applied both by selectOnClickListener and by updateAppData when it decides which rows
	 * to hide; it cycles All, User, System, All.
	 */
	private Selection selectedTypes = Selection.All;
	/**
	 * ARGB background for highlighted rows; a partly transparent alpha lets the stripe colour show
	 * through.
	 */
	private static int SELECTED_COLOR = 0x70a0a0ff;
	/**
	 * Child positions inside each TableRow as built by updateAppList: icon, then name text, then
	 * the size text that the storage stage fills in.
	 */
	private static int ROW_IMAGE = 0;
	private static int ROW_NAME = 1;
	private static int ROW_USED = 2;
	/**
	 * Byte size for both the ZIP copy buffer and the buffered streams used when sharing.
	 */
	private static int BUFFER = 2048;

	private Button b_select;
	private View b_restore;
	private View b_delete;
	private Button b_multi;
	private Button b_share;
	/**
	 * Holds the selected TableRow views themselves. Restore, delete and share turn each one into a
	 * folder name through its id.
	 */
	private ArrayList<View> selected_rows = new ArrayList<View>();
	/**
	 * When true, a row click toggles that row in the selection; when false, the click replaces the
	 * whole selection with that row.
	 */
	private boolean multi_select = false;

	/**
	 * Created when the activity is constructed, so runnables posted to it from worker threads run
	 * on the UI thread, in the order they were posted.
	 */
	private Handler msgHandler = new Handler(); 
	/**
	 * Names returned by listing backup_path; a row's id is its index here. destinations is a
	 * parallel array filled by updateAppData and stays null where no destination is known.
	 */
	private String [] apks;
	private String [] destinations;
	/**
	 * Rebuilt on every updateAppData pass and cleared in onDestroy.
	 */
	private pmw_package_cache ppc;
	private String backup_path;
	private PackageManager pm = null;

	static boolean needRefresh = false;
	/**
	 * Set in onPause and cleared by refreshView; every background loop and posted stage checks it
	 * so that stale work stops.
	 */
	private boolean paused = false;
	/**
	 * Vertical scroll offset saved in onPause and re-applied by the last stage of updateAppData.
	 */
	private int scrollPosition;

	/**
	 * Static so that the static CommandRestoreHandler can reach it. refreshView will not rebuild
	 * the table while it is showing.
	 */
	private static ProgressDialog mProgressDialog = null;
	/**
	 * Collects the names of failed packages, one per line, during a batch restore; performRestore
	 * empties it before each batch.
	 */
	private static String errorMsg = "";
	private static boolean needReboot = false;
	/**
	 * Locale-aware comparison used to insertion-sort rows by label.
	 */
	private static Collator stringComparator = Collator.getInstance(Locale.getDefault());

	/**
	 * Receives one message per restored package during a batch restore. Failures are added to
	 * errorMsg and successful reboot flags are OR-ed together. When the progress count reaches the
	 * max (for example the third message when N is 3), it closes the dialog, shows a summary and
	 * reloads the list.
	 */
	private static Handler CommandRestoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pmw_am_msg ami = (pmw_am_msg) msg.obj;
			if (ami.success == false) {
				errorMsg += ami.pkg_name + "\r\n";
			} else {
				needReboot |= ami.reboot;
			}
			// Locks on the dialog and dereferences it, so performRestore must create
			// mProgressDialog before any restore message arrives.
			synchronized (mProgressDialog) {
				mProgressDialog.incrementProgressBy(1);
				mProgressDialog.setMessage(ami.pkg_name);
				int N = mProgressDialog.getMax();
				int progress = mProgressDialog.getProgress();
				//all restores done, close the dialog and report the result
				if (N == progress && mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
						try {
							if (errorMsg.length() == 0) {
								// The handler is static and has no activity reference, so it
								// borrows the progress dialog's context for the summary.
								new AlertDialog.Builder(mProgressDialog.getContext())
								.setMessage(needReboot ? R.string.text_all_succeeded_reboot : R.string.text_all_succeeded)
								.setIcon(R.drawable.clear)
								.setNeutralButton(android.R.string.ok, null)
								.show();
							} else {
								new AlertDialog.Builder(mProgressDialog.getContext())
								.setTitle(R.string.text_partially_failed)
								.setMessage(errorMsg)
								.setIcon(R.drawable.clear)
								.setNeutralButton(android.R.string.ok, null)
								.show();
							}
						} catch (Exception ex) {}
						((pmw_backuplist) mProgressDialog.getOwnerActivity()).updateAppList();
					} catch (Exception ex) {
						Log.e("process_monitor_widget", "Failed to close progress dialog");
					}
				}
			}
		}
	};
	
	/**
	 * With the restore-popup setting on, a click opens the restore menu. Otherwise, with root it
	 * restores to the automatic location including settings. Without root it hands the backed-up
	 * APK to the system installer.
	 */
	protected android.view.View.OnClickListener restoreOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (pmw_settings.getRestorePopup(pmw_backuplist.this)) {
    			registerForContextMenu(view);
    			openContextMenu(view);
			} else { //restore as-is
    			if (pmw_command_runner.root_available == true) {
    				performRestore(pmw_app_manager.AppLocation.Unknown, true);
    			} else { //install APK file
	    			// Only the first selected row is used on this path, even in multi-select.
	    			String apk_name = getSelectedAPK(selected_rows.get(0));
	        		// Backups follow the layout <location>/<name>/<name>.apk, which the whole
	        		// screen assumes.
	        		String apk_path = pmw_settings.getBackupLocation(pmw_backuplist.this) + "/" + apk_name +
	        			"/" + apk_name + ".apk";
	    			Log.w("process_monitor_widget", "Trying to launch installer for " + apk_path);
	        		Intent intent = new Intent(Intent.ACTION_VIEW);
	        		intent.setDataAndType(Uri.parse("file://" + apk_path), "application/vnd.android.package-archive");
	        		pmw_backuplist.this.startActivity(intent);
    			}
			}
		}
	};

	/**
	 * Handles the single result from a one-row restore. On success it finds that package's row and
	 * rewrites the version line beneath it, then it shows ami.message as a toast in either case.
	 */
	private Handler CommandSingleRestoreHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			pmw_am_msg ami = (pmw_am_msg) msg.obj;
			boolean success = ami.success;
			if (success) {
				if (ami.path != null)
					Log.w("process_monitor_widget", "Restored app to " + ami.path);
				else
					Log.w("process_monitor_widget", "Restored app " + ami.pkg_name + " settings");
				
				
				//update list item
				TableLayout table = (TableLayout) findViewById(R.id.apps_table);
				int N = table.getChildCount();
				// Steps two at a time because each row is followed by its version line; the line
				// after a matching row is taken as its version text.
				for (int i = 0; i < N; i+=2) {
					TableRow tr = (TableRow) table.getChildAt(i);
					// The bounds check keeps a row id outside apks from indexing past the array.
					if (tr.getId() < apks.length && apks[tr.getId()].equals(ami.pkg_name)) {
						//update version text
						View v1 = table.getChildAt(i+1);
						TextView tv = null;
						if (TextView.class.isInstance(v1)) {
							tv = (TextView) v1;
						}
						if (tv != null) {
	                    	String currentV = getString(R.string.text_current_version);
	                    	String backupV = getString(R.string.text_backup_version);					
						
							if (pm == null)
								pm = getPackageManager();
							
							// Reads the version from the backup archive and shows it as both
							// current and backup version in green, since the restored app now
							// matches the backup.
							PackageInfo pi = pm.getPackageArchiveInfo(backup_path + "/" + ami.pkg_name + "/" +
		                			ami.pkg_name + ".apk", 0);
							
							tv.setTextColor(0xff00ff00);
			                if (pi == null || pi.versionName == null) {
			                	String notA = getString(R.string.text_n_a);
			                    tv.setText(currentV + " " + notA + " - " + backupV + " " + notA); 
			                } else {
			                    tv.setText(currentV + " " + pi.versionName + " - " + backupV + " " + pi.versionName);
			                }
						}
						break;
					}
				}
			} else {
				Log.e("process_monitor_widget", "Failed to restore of app to " + ami.path);
			}
            Toast toast = Toast.makeText(pmw_backuplist.this, ami.message, Toast.LENGTH_SHORT);
            toast.show();
		}
	};

    
    /**
     * Asks for confirmation first. A single row is removed from the table at once and its folder
     * is deleted on a background thread. Several rows are deleted on one background thread behind
     * a progress dialog.
     */
    protected android.view.View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
        	new AlertDialog.Builder(pmw_backuplist.this)
        	.setMessage(R.string.text_delete_backup_confirm)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()  {
	            public void onClick(DialogInterface dialog, int which) {
            		int N = selected_rows.size();
	        		// Marks the easy-apps screen for a refresh, because the set of backups is
	        		// changing.
	        		pmw_easy_apps.needRefresh = true;
	        		
	        		if (N == 1) {
	        			final View row = selected_rows.get(0);
	        			final String apk = getSelectedAPK(row);
	        			final File f = new File(backup_path + "/" + apk);
	        			// The cache entry goes before the folder, so the list treats the app as
	        			// having no backup even while deletion is still running.
	        			ppc.deleteBackupData(apk);
	        			Thread t = new Thread() {
	        				public void run() {
	        					super.run();
	        					deleteDir(f);
	        				}
	        			};
	    				t.setPriority(Thread.MIN_PRIORITY);
	    				t.start();

	        			// Removing the row shifts its version line into the row's old index, so
	        			// removeViewAt(idx) removes the line. For example, with the row at 4 and
	        			// its line at 5, the line is at 4 after the first removal.
	        			TableLayout tl = (TableLayout) row.getParent();
	        			int idx = tl.indexOfChild(row);
	        			tl.removeView(row);
	        			tl.removeViewAt(idx);
	        			selected_rows.clear();
	    	    		//set buttons disabled
	    	        	b_restore.setEnabled(false);
	    	        	b_delete.setEnabled(false);
	        			
	        		} else { //dialog
	            		//delete progress
	            		mProgressDialog = new ProgressDialog(pmw_backuplist.this);
	            		mProgressDialog.setOwnerActivity(pmw_backuplist.this);
	            		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            		mProgressDialog.setTitle(R.string.title_backup_delete);
	            		mProgressDialog.setCancelable(false);
		                mProgressDialog.setIcon(R.drawable.clear);
	            		mProgressDialog.setMessage(getString(R.string.text_preparing));
	            		mProgressDialog.setProgress(0);
	            		mProgressDialog.setMax(N);
	            		mProgressDialog.show();
	            		TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
	            		if (mTV != null) {
	            			mTV.setEllipsize(TruncateAt.MIDDLE);
	            			mTV.setLines(2);
	            		}
	                	// Copies the selection and its folder names on the UI thread, because
	                	// selected_rows is cleared and changed there while the worker runs.
	                	final ArrayList<View> selectedRows = new ArrayList<View>();
	                	final ArrayList<String> selectedAPKs = new ArrayList<String>();
	                	for (int i = 0; i < N; i++) {
	                		View row= selected_rows.get(i);
	                		selectedRows.add(row);
	                		selectedAPKs.add(getSelectedAPK(row));
	                	}
	                	Thread t = new Thread() {
	                		public void run() {
	                			super.run();
	                			
								//iterate through all selected directories and delete them
								for (int i = 0; i < N; i++) {
									final View row = selectedRows.get(i); 
									final String apk = selectedAPKs.get(i);
									final File f = new File(backup_path + "/" + apk);
			        				deleteDir(f);
			        				ppc.deleteBackupData(apk);
									
									// Progress is the zero-based index, so the bar reaches N-1 of
									// N before the final runnable dismisses the dialog.
									final int progress = i;
									msgHandler.post(new Runnable() {
										@Override
										public void run() {
					        				TableLayout tl = (TableLayout) row.getParent();
					        				// A null parent or a missing row means the row has
					        				// already left the table, for example after a refresh,
					        				// so only the dialog is updated.
					        				int idx = tl != null ? tl.indexOfChild(row) : -1;
					        				if (idx != -1) { //row may already be removed
					        					tl.removeView(row);
					        					tl.removeViewAt(idx);
					        				}
											mProgressDialog.setMessage(apk);
											mProgressDialog.setProgress(progress);
										}
									});
								}
								
								// Posted after all the per-item runnables on the same handler, so
								// it runs after them and closes the dialog last.
								msgHandler.post(new Runnable() {
									@Override
									public void run() {
										//exit selection mode
										selected_rows.clear();
										try {
											mProgressDialog.dismiss();
												
											//disable buttons
											b_restore.setEnabled(false);
											b_delete.setEnabled(false);
											
										} catch (Exception ex) {}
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
     * Toggles multi-select on the full version and updates the button's icon and text; the lite
     * version only shows a toast.
     */
    protected android.view.View.OnClickListener multiOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
                Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
                toast.show();
			} else {
				multi_select = !multi_select;
				updateMultiSelect();
			}
		}
    };

    /**
     * Attached in onCreate only when the popup setting is off and root is present. It is then the
     * only way to reach the restore-location menu.
     */
    private OnLongClickListener restoreOnLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
                Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
                toast.show();
			} else {
    			registerForContextMenu(view);
    			openContextMenu(view);
			}
			return true;
		}
	};
    
    /**
     * Opens the selection menu (all, none, user, system, not installed) from the multi button.
     */
    private OnLongClickListener multiOnLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
                Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
                toast.show();
			} else {
    			registerForContextMenu(view);
    			openContextMenu(view);
			}
			return true;
		}
	};

	/**
	 * Moves to the next filter and updates the button's icon and text. It clears the selection and
	 * then shows or hides row and version-line pairs to match.
	 */
	private OnClickListener selectOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
                Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
                toast.show();
			} else {
				//change selected types based on current selection type
				switch(selectedTypes) {
				case All:
					selectedTypes = Selection.User;
					b_select.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.android_blue, 0, 0);
					b_select.setText(R.string.button_select_user);
					break;
				case User:
					selectedTypes = Selection.System;
					b_select.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.android_red, 0, 0);
					b_select.setText(R.string.button_select_system);
					break;
				case System:
					selectedTypes = Selection.All;
					b_select.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.android_gold, 0, 0);
					b_select.setText(R.string.button_select_all);
					break;
				}
				
				// Selection is cleared first so that rows about to be hidden cannot stay selected
				// and be acted on.
				selected_rows.clear();
				b_restore.setEnabled(false);
				b_delete.setEnabled(false);
				b_share.setEnabled(false);
	
	        	//show/hide based on selection type
	        	Thread t = new Thread() {
	        		public void run() {
	        			super.run();
	
						final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
						int N = table.getChildCount();
						for (int i = 0; i < N; i++) {
							View v = table.getChildAt(i);
							if (TableRow.class.isInstance(v)) {
								final View v1 = v;
								final int idx = v1.getId();
								boolean isSystem = false;
								// A row counts as system only when its stored destination starts
								// with the system app folder; a null destination counts as user.
								if (destinations[idx] != null && destinations[idx].startsWith(pmw_app_manager.SYSTEM_APP_FOLDER)) {
									isSystem = true;
								}
								final boolean hide;
								// System mode hides non-system rows, User mode hides system rows,
								// and All hides nothing.
								if ((selectedTypes == Selection.System && !isSystem) ||
										(selectedTypes == Selection.User && isSystem))
									hide = true;
								else
									hide = false;
								// Each visibility change is posted to the UI thread, one runnable
								// per row, in table order.
								msgHandler.post(new Runnable() {
									@Override
									public void run() {
										// Resetting the background removes the selection highlight
										// and also the alternating stripe on this row.
										v1.setBackgroundColor(0);
										if (hide)
											v1.setVisibility(View.GONE);
										else
											v1.setVisibility(View.VISIBLE);
										
										// Finds the row's current index at run time and updates
										// the following version line. For the last child,
										// getChildAt returns null, the type check fails, and
										// nothing happens.
										int idx = table.indexOfChild(v1);
										if (idx < table.getChildCount()) {
											View v1 = table.getChildAt(idx + 1);
											if (TextView.class.isInstance(v1)) {
												if (hide)
													v1.setVisibility(View.GONE);
												else
													v1.setVisibility(View.VISIBLE);
											}
										}
									}
								});
							}
						}
					}
				};
				
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	};
	
	/**
	 * Offers the share options. Without root the list is cut to two entries, and their positions
	 * are mapped onto the rooted choice numbers. A background task then builds a market-link text
	 * or a ZIP, and hands the result to ccc71_share.
	 */
	private OnClickListener shareOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String [] shares = getResources().getStringArray(R.array.array_share);
			if (pmw_command_runner.root_available == false) { //if no root
				shares = new String[] {getString(R.string.text_app_alone), getString(R.string.text_market_link)};
			}
			final boolean noRoot = pmw_command_runner.root_available == false;
			
			Builder dlg = new AlertDialog.Builder(pmw_backuplist.this)
			.setItems(shares, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// Choice numbers are 0 app with settings, 1 app alone, 2 settings alone, 3
					// market link. Without root, position 0 becomes 1 and position 1 becomes 3.
					final int choice = noRoot ? (which == 0 ? 1 : 3) : which;
					new AsyncTask<Void, Void, Void>() {
						ProgressDialog pd;
						Uri uri = null;
						String text = null;
						
						@Override
						protected Void doInBackground(Void... params) {
							int N = selected_rows.size();
							if (choice == 3) { //Android Market
								text = getString(R.string.text_share_using);
								for (int i = 0; i < N; i++) {
									View row= selected_rows.get(i);
									String apk = getSelectedAPK(row);
									text += "\nmarket://details?id=" + apk;
								}
							} else {
								try {
									ArrayList<String> files = new ArrayList<String>();
									for (int i = 0; i < N; i++) {
										View row= selected_rows.get(i);
										String apk = getSelectedAPK(row);
										// The default case (choice 0) adds the APK and info.txt
										// and then falls through into case 2, which also adds the
										// settings files.
										switch (choice) {
										case 1: //app alone
											files.add(backup_path + "/" + apk + "/" + apk + ".apk");
											files.add(backup_path + "/" + apk + "/info.txt");
											break;
										default: //app with its settings
											files.add(backup_path + "/" + apk + "/" + apk + ".apk");
											files.add(backup_path + "/" + apk + "/info.txt");
										case 2: //settings alone
											ArrayList<String> settingFiles = new ArrayList<String>();
											// Walks the settings folder breadth first. Children
											// are appended to the list being scanned, and the loop
											// re-reads its size on each pass, so nested folders
											// are visited too.
											settingFiles.add(backup_path + "/" + apk + "/" + apk);
											for (int j = 0; j < settingFiles.size(); j++) {
												File settings = new File(settingFiles.get(j));
												if (settings.isDirectory()) {
													String[] new_files = settings.list();
													if (new_files != null) {
														for (int k = 0, K = new_files.length; k < K; k++) {
															settingFiles.add(settings.getAbsolutePath() + "/" + new_files[k]);
														}
													}
												}
											}
											// Only existing non-directory entries are zipped. The
											// APK and info.txt are added without this check, and
											// if either is missing, opening it throws, the catch
											// logs the error, and nothing is shared.
											for (int j = 0, J = settingFiles.size(); j < J; j++) {
												File settings = new File(settingFiles.get(j));
												if (!settings.isDirectory() && settings.exists()) {
													files.add(settings.getAbsolutePath());
												}
											}
											break;
										}
									}

									// Entry names drop the backup path and its slash, so a file at
									// <location>/pkg/pkg.apk is stored as pkg/pkg.apk.
									final int pathLength = backup_path.length() + 1;
									// The archive is written into the backup folder under a fixed
									// name and is overwritten on each share.
									File output_file = new File(backup_path + "/st_share.sts");
									ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
											new FileOutputStream(output_file), BUFFER));
									byte data[] = new byte[BUFFER];
									for (int i = 0, I = files.size(); i < I; i++) {
										String file = files.get(i);
										Log.d("process_monitor_widget", "Compressing file " + file);
							    		BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER);
										ZipEntry entry = new ZipEntry(file.substring(pathLength));
										out.putNextEntry(entry);
										int count;
										while ((count = origin.read(data, 0, BUFFER)) != -1) {
											out.write(data, 0, count);
										}
										out.closeEntry();
										origin.close();
									}
									out.close();
									//prepare share data
									uri = Uri.fromFile(output_file);
									// text is set only after the ZIP is closed, so a failed build
									// leaves text null and onPostExecute shares nothing.
									text = getString(R.string.text_share_using);
								} catch (Exception e) {
									Log.e("process_monitor_widget", "Failed to prepare ZIP file", e);
								}
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							try {
								pd.dismiss();
							} catch (Exception e) {}
		    				// uri stays null for the market-link choice, so only the text is
		    				// shared.
		    				if (text != null) {
			    				ccc71_share sharing = new ccc71_share();
			    				sharing.shareData(pmw_backuplist.this, uri, text);
		    				}
						}
						
						@Override
						protected void onPreExecute() {
							// Runs on the UI thread before doInBackground, so the spinner is
							// visible for the whole preparation.
							pd = new ProgressDialog(pmw_backuplist.this);
			                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pd.setMessage(getString(R.string.text_analyzing_prepare));
			                pd.setCancelable(false);
			                pd.show();
							super.onPreExecute();
						}
					}.execute();
				}
				
			});
			dlg.show();
		}
	};
	
	/**
	 * Opens the sort menu on the full version; onCreateContextMenu treats any view other than the
	 * multi and restore buttons as the sort button.
	 */
	private OnClickListener sortOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (ccc71_app_version.isLiteVersion(pmw_backuplist.this)) {
                Toast toast = Toast.makeText(pmw_backuplist.this, getString(R.string.pro_version_only), Toast.LENGTH_SHORT);
                toast.show();
			} else {
				registerForContextMenu(view);
				openContextMenu(view);
			}
		}
	};
	
	/**
	 * A click on a version line is redirected to the row just above it. In single mode, the
	 * previous selection gets its stripe back and this row becomes the only selection. In multi
	 * mode, the row is toggled.
	 */
	private OnClickListener rowOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			TableLayout tl = (TableLayout) view.getParent();
			int idx = tl.indexOfChild(view);
			if (TextView.class.isInstance(view)) {
				view = tl.getChildAt(idx-1);
				idx--;
			}
			if (multi_select == false) {
				int N = selected_rows.size();
				for (int i = 0; i < N; i++) {
					View v = selected_rows.get(i); 
					// Stripes go by pair index: a row at table index 4 is pair 2 and gets the back
					// colour, while a row at index 2 is pair 1 and becomes transparent.
					if ((tl.indexOfChild(v) / 2) % 2 == 0) {
						int back_color = pmw_settings.getBackColor(pmw_backuplist.this);
						v.setBackgroundColor(back_color);
					} else {
						v.setBackgroundColor(0);
					}
				}
				selected_rows.clear();
				selected_rows.add(view);
				view.setBackgroundColor(SELECTED_COLOR);
			} else {
				if (selected_rows.contains(view)) {
					selected_rows.remove(view);
					if ((idx / 2) % 2 == 0) {
						int back_color = pmw_settings.getBackColor(pmw_backuplist.this);
						view.setBackgroundColor(back_color);
					} else {
						view.setBackgroundColor(0);
					}
				} else {
					selected_rows.add(view);
					view.setBackgroundColor(SELECTED_COLOR);
				}
			}
			
			// Restore, delete and share are enabled only while at least one row is selected.
			msgHandler.post(new Runnable() {
				@Override
				public void run() {
	        		if (selected_rows.size() == 0) {
			        	b_restore.setEnabled(false);
			        	b_delete.setEnabled(false);
			        	b_share.setEnabled(false);
	        		} else {
	    				b_delete.setEnabled(true);
	    				b_restore.setEnabled(true);
	    				b_share.setEnabled(true);
	        		}
				}
			});
		}
	};

	/**
	 * Passed to pmw_init.initAll; when initialisation reports back, the list is reloaded unless
	 * the activity is closing.
	 */
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isFinishing())
				refreshView();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After super.onCreate the activity may already be finishing, and then no views or
		// listeners are set up.
		if (isFinishing()) return;
		
		//initialize data
		pmw_init.initAll(pmw_backuplist.this, initHandler);
		
		setContentView(R.layout.pmw_backuplist);
		b_restore = findViewById(R.id.button_restore);		
		b_restore.setOnClickListener(restoreOnClickListener);
		// The long-click restore menu is wired only when a plain click restores directly, that is,
		// with the popup off and root present.
		if (pmw_settings.getRestorePopup(pmw_backuplist.this) == false && pmw_command_runner.root_available == true)
			b_restore.setOnLongClickListener(restoreOnLongClickListener);
		b_delete = findViewById(R.id.button_delete);		
		b_delete.setOnClickListener(deleteOnClickListener);
		
		b_multi = (Button) findViewById(R.id.button_multi);		
		b_multi.setOnClickListener(multiOnClickListener);
		b_multi.setOnLongClickListener(multiOnLongClickListener);
		b_select = (Button) findViewById(R.id.button_select);
		b_select.setOnClickListener(selectOnClickListener);
		b_share = (Button) findViewById(R.id.button_share);
		b_share.setOnClickListener(shareOnClickListener);
		
		// Warns when USB debugging is off; the restore menu also drops its SD options in that
		// state.
		if (pmw_app_manager.isDebugEnabled(this) == false) {	
			Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging), Toast.LENGTH_SHORT);
			toast.show();				
		}
		
		scrollPosition = 0;
	}

	/**
	 * Saves the scroll position before the table can be rebuilt, and sets paused so that running
	 * update stages stop.
	 */
	@Override
	protected void onPause() {
		ScrollView sv = (ScrollView) findViewById(R.id.scroller);
		if (sv != null) {
			scrollPosition = sv.getScrollY();
		}
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshView();
	}

	/**
	 * Clears paused and, unless a batch dialog is showing, resets the selection and rebuilds the
	 * table. Skipping the rebuild during a batch keeps the rows the worker refers to in place.
	 */
	private void refreshView() {
		paused = false;
		if (mProgressDialog == null || mProgressDialog.isShowing() == false) {  
			// The sort button stays disabled until the last updateAppData stage enables it again.
			findViewById(R.id.button_sort).setEnabled(false);
			//make sure we're back in non-selection mode
	    	b_restore.setEnabled(false);
	    	b_delete.setEnabled(false);
	    	b_share.setEnabled(false);
			selected_rows.clear();
			updateAppList();
		}
	}
	
	/**
	 * Empties the table and drops the arrays and the cache before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		if (table != null)
			table.removeAllViews();
		ppc = null;
		apks = null;
		destinations = null;
		selected_rows.clear();
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * One handler for the restore, selection and sort menus. Restore items map to a location and a
	 * settings flag. Selection items rebuild selected_rows from visible rows. Sort items clear the
	 * selection and reorder the table.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		int back_color = pmw_settings.getBackColor(this);
		int N = table.getChildCount();
		if (item.getItemId() == R.id.menu_restore_auto) {
			performRestore(pmw_app_manager.AppLocation.Unknown, true);
		} else if (item.getItemId() == R.id.menu_restore_user_no_settings) {
			performRestore(pmw_app_manager.AppLocation.User, false);
		} else if (item.getItemId() == R.id.menu_restore_system_no_settings) {
			performRestore(pmw_app_manager.AppLocation.System, false);
		} else if (item.getItemId() == R.id.menu_restore_sd_no_settings) {
			performRestore(pmw_app_manager.AppLocation.SD, false);
		} else if (item.getItemId() == R.id.menu_restore_sd) {
			performRestore(pmw_app_manager.AppLocation.SD, true);
		} else if (item.getItemId() == R.id.menu_restore_user) {
			performRestore(pmw_app_manager.AppLocation.User, true);
		} else if (item.getItemId() == R.id.menu_restore_system) {
			performRestore(pmw_app_manager.AppLocation.System, true);
		} else if (item.getItemId() == R.id.menu_restore_settings) {
			// Location None restores settings only; performRestore then passes no destination.
			performRestore(pmw_app_manager.AppLocation.None, true);
		} else if (item.getItemId() == R.id.menu_select_all) {
			selected_rows.clear();
			
			for (int i = 0; i < N; i++) {
				View v = table.getChildAt(i);
				// Only visible rows are selected, so the current User or System filter limits the
				// selection.
				if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
					selected_rows.add(v);
					v.setBackgroundColor(SELECTED_COLOR);
				}
			}
		} else if (item.getItemId() == R.id.menu_select_none) {
			selected_rows.clear();

			// Every child, version lines included, gets its stripe back; children at indexes 0 and
			// 1 get the back colour and children at 2 and 3 become transparent.
			for (int i = 0; i < N; i++) {
				View v = table.getChildAt(i);
				if ((i / 2) % 2 == 0) {
					v.setBackgroundColor(back_color);
				} else {
					v.setBackgroundColor(0);
				}
			}
		} else if (item.getItemId() == R.id.menu_select_all_user) {
			int user_color = pmw_settings.getUserColor(this);
			selected_rows.clear();

			for (int i = 0; i < N; i++) {
				View v = table.getChildAt(i);
				if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
					TableRow tr = (TableRow) v;
					// User and system rows are told apart only by the name colour set in
					// updateAppData, so if both colours are equal, both menus match the same rows.
					TextView tv = (TextView) tr.getChildAt(ROW_NAME);
					ColorStateList csl = tv.getTextColors();
					int clr = csl.getDefaultColor(); 
					if (clr == user_color) {
						selected_rows.add(tr);
						tr.setBackgroundColor(SELECTED_COLOR);
					} else if ((i / 2) % 2 == 0) {
						tr.setBackgroundColor(back_color);
					} else {
						tr.setBackgroundColor(0);
					}
				}
			}
		} else if (item.getItemId() == R.id.menu_select_all_system) {
			int system_color = pmw_settings.getSystemColor(this);
			selected_rows.clear();

			for (int i = 0; i < N; i++) {
				View v = table.getChildAt(i);
				if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
					TableRow tr = (TableRow) v;
					TextView tv = (TextView) tr.getChildAt(ROW_NAME);
					ColorStateList csl = tv.getTextColors();
					int clr = csl.getDefaultColor(); 
					if (clr == system_color) {
						selected_rows.add(tr);
						tr.setBackgroundColor(SELECTED_COLOR);
					} else if ((i / 2) % 2 == 0) {
						tr.setBackgroundColor(back_color);
					} else {
						tr.setBackgroundColor(0);
					}
				}
			}
		} else if (item.getItemId() == R.id.menu_select_non_installed) {
			selected_rows.clear();

			for (int i = 0; i < N; i++) {
				View v = table.getChildAt(i);
				if (TableRow.class.isInstance(v) && v.getVisibility() == View.VISIBLE) {
					TableRow tr = (TableRow) v;
					View tv = table.getChildAt(i+1);
					if (TextView.class.isInstance(tv)) {
						// The version line's id holds backupCode minus installedCode, with
						// installedCode -1 when the app is not installed. Backup 10 with nothing
						// installed gives 11 and is selected, backup 10 over installed 12 gives -2
						// and is not, and backup 10 over installed 9 gives 1 and is selected.
						if (tv.getId() > 0) {
							selected_rows.add(tr);
							tr.setBackgroundColor(SELECTED_COLOR);
						} else if ((i / 2) % 2 == 0) {
							tr.setBackgroundColor(back_color);
						} else {
							tr.setBackgroundColor(0);
						}
					}
				}

			}
		} else if (item.getItemId() == R.id.menu_sort_data) {
			((Button)findViewById(R.id.button_sort)).setText(R.string.button_sort_data);
			// Selection is cleared before sorting because the rows are about to move and their
			// stripes would no longer match.
			selected_rows.clear();
			pmw_applist.sortRows(msgHandler, table, pmw_applist.getRows(table, ROW_USED));
		} else if (item.getItemId() == R.id.menu_sort_name) {
			((Button)findViewById(R.id.button_sort)).setText(R.string.button_sort_name);
			selected_rows.clear();
			pmw_applist.sortRows(msgHandler, table, pmw_applist.getRows(table, ROW_NAME));
		} else if (item.getItemId() == R.id.menu_sort_install) {
			((Button)findViewById(R.id.button_sort)).setText(R.string.button_sort_install);
			selected_rows.clear();
			pmw_applist.sortRows(msgHandler, table, pmw_applist.getRows(table, pmw_applist.SORT_INSTALL));
		}
		
		// Only restore and delete follow the new selection here; the share button keeps its
		// previous state.
		if (selected_rows.size() == 0) {
        	b_delete.setEnabled(false);
        	b_restore.setEnabled(false);
		} else {
			b_delete.setEnabled(true);
			b_restore.setEnabled(true);
		}
		    
		return true;
	}

    /**
     * Chooses the menu by source view: the multi button gets selection items, the restore button
     * gets restore locations, and any other view gets the sort menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == b_multi) { //multi selection
    		MenuInflater inflater = getMenuInflater();
    	    inflater.inflate(R.menu.pmw_menu_select_backups, menu);
        } else if (v == b_restore) { //restore button
    		MenuInflater inflater = getMenuInflater();
    	    inflater.inflate(R.menu.pmw_menu_restore, menu);
        	// The SD restore options are offered only while USB debugging is on.
        	if (!pmw_app_manager.isDebugEnabled(this)) {
        		menu.removeItem(R.id.menu_restore_sd);
        		menu.removeItem(R.id.menu_restore_sd_no_settings);
        	}
        	// With the popup off, a plain click already restores automatically, so the auto item
        	// is left out.
        	if (pmw_settings.getRestorePopup(this) == false)
        		menu.removeItem(R.id.menu_restore_auto);
        } else { //sort button
    		MenuInflater inflater = getMenuInflater();
    	    inflater.inflate(R.menu.pmw_menu_sort_apps, menu);
    	    // These sort keys have no handler in onContextItemSelected and are removed.
    	    menu.removeItem(R.id.menu_sort_cache);
    	    menu.removeItem(R.id.menu_sort_frozen);
    	    menu.removeItem(R.id.menu_sort_backedup);
        	if (pmw_command_runner.root_available == false) {
        		// Sorting by data size is offered only with root.
        		menu.removeItem(R.id.menu_sort_data);
        	}
        }
    }

    
	/**
	 * Runs on the UI thread and builds one placeholder row per entry in the backup folder: a
	 * loading icon, the folder name and an empty size cell. The row id is the entry's index. It
	 * then starts updateAppData unless the activity paused meanwhile.
	 */
	private void updateAppList() {
		if (pm == null)
			pm = getPackageManager();

		final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
		((Button)findViewById(R.id.button_sort)).setEnabled(false);
		backup_path = pmw_settings.getBackupLocation(this);
		// list() gives null when the backup path cannot be listed; the table then stays empty and
		// no background update starts.
		apks = new File(backup_path).list(); 
		table.removeAllViews();
		table.setColumnShrinkable(0, false);
		table.setColumnShrinkable(2, false);
		table.setColumnShrinkable(3, false);
		// Only the name column may shrink, so icon and size keep their width on narrow screens.
		table.setColumnShrinkable(1, true);

        float font_size = pmw_settings.getFontSize(this);
        // Icon width in pixels scales with font size and density; for example, font 10 at density
        // 2 gives 32 pixels.
        final int size = (int)((6 + font_size) * getResources().getDisplayMetrics().density);
		
		if (apks != null) {
			int N = apks.length;
			// A fresh array of nulls; updateAppData fills the entries it can resolve.
			destinations = new String[N];
			for (int i = 0; i < N && paused == false; i++) {
				String apk_name = apks[i];

				TableRow new_row = new TableRow(this);
				new_row.setId(i);
				ImageView img = new ImageView(this);
				img.setImageResource(R.drawable.loading);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				new_row.addView(img, new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT));

				TextView new_txt = new TextView(this);
				new_txt.setPadding(4, 2, 4, 2);
				new_txt.setTextSize(2.0F+font_size);
				new_txt.setText(apk_name);
				new_row.addView(new_txt, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

				TextView new_txt1 = new TextView(this);
				new_txt1.setPadding(4, 2, 4, 2);
				new_txt1.setTextSize(font_size-2.0F);
				new_txt1.setMaxLines(1);
				new_row.addView(new_txt1, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				
				new_row.setOnClickListener(rowOnClickListener);
				table.addView(new_row);
				// Folders without an APK still get a hidden row, so that table child i stays the
				// row for apks[i], which updateAppData relies on.
				if (new File(backup_path + "/" + apk_name + "/" + apk_name + ".apk").exists() == false)
					new_row.setVisibility(View.GONE);
			}

			if (paused == false)
				updateAppData();
		}
	}
	
	/**
	 * Runs on a low-priority thread in stages, each posted to the UI thread and each skipped once
	 * paused is set. It collects and label-sorts the readable backups, reorders and colours the
	 * rows, inserts version lines, sets icons, fills folder sizes, and then re-enables sorting and
	 * restores the scroll.
	 */
	private void updateAppData() {
		final pmw_storage_details storage_information = new pmw_storage_details();
		
		Thread t = new Thread() {
			public void run() {
				super.run();
				try {
					final int back_color = pmw_settings.getBackColor(pmw_backuplist.this);
					final List<PackageInfo> new_pis = new ArrayList<PackageInfo>();
					final List<TableRow> new_list = new ArrayList<TableRow>();
					final List<pmw_backup_data> new_bd = new ArrayList<pmw_backup_data>();
					final List<String> new_names = new ArrayList<String>();
					final List<Boolean> new_systems = new ArrayList<Boolean>();
					final List<Boolean> new_sds = new ArrayList<Boolean>();
					final List<Boolean> new_hides = new ArrayList<Boolean>();
					
					if (pm == null)
						pm = getPackageManager();
					ppc = new pmw_package_cache(pmw_backuplist.this, pm);
					
					final TableLayout table = (TableLayout) findViewById(R.id.apps_table);
					int system_color = pmw_settings.getSystemColor(pmw_backuplist.this);
					int user_color = pmw_settings.getUserColor(pmw_backuplist.this);
					float font_size = pmw_settings.getFontSize(pmw_backuplist.this);
					//update the app list
					final String notA = getString(R.string.text_n_a);
					final String notB = getString(R.string.text_no_backup);
					final String currentV = getString(R.string.text_current_version);
					final String backupV = getString(R.string.text_backup_version);
					// At this point the table still holds only the placeholder rows in apks order,
					// so getChildAt(i) is the row for apks[i].
					for (int i = 0, N = apks.length; i < N; i++) {
						if (paused) return;
						String apk_name = apks[i];
						// Rows that never reach new_list (.nomedia, no APK, unreadable archive)
						// are dropped when the reorder stage clears the table.
						if (apk_name.equals(".nomedia")) continue;

						final TableRow tr = (TableRow) table.getChildAt(i);
						if (tr == null) continue;
						PackageInfo pi = null;
						if (new File(backup_path + "/" + apk_name + "/" + apk_name + ".apk").exists()) {
							try { //get info in pack file
								pi = pm.getPackageArchiveInfo(backup_path + "/" + apk_name + "/" +
							            			apk_name + ".apk", 0);
							} catch (Exception ex) {}
							
							// An archive the package manager cannot read loses its cache entry and
							// its row.
							if (pi != null && pi.applicationInfo != null) {
			                	// From SDK 8 the ApplicationInfo is pointed at the backup file, so
			                	// later lookups through it, such as the label, resolve against the
			                	// archive.
			                	if (ccc71_sdk.isMinSDKVersion(8)) {
			                		pi.applicationInfo.sourceDir = backup_path + "/" + apk_name + "/" +
				            			apk_name + ".apk";
			                		pi.applicationInfo.publicSourceDir = backup_path + "/" + apk_name + "/" +
				            			apk_name + ".apk";
			                	}
								pmw_backup_data bd = ppc.getBackupData(apk_name);
								
								String label = null;
								String destination = null;
								
								// The label comes from the cached backup data, then from
								// ppc.getName. The destination comes only from the cache unless
								// info.txt is read.
								if (bd != null) {
									label = bd.name;
									destination = bd.destination;
								}
								if (label == null)
									label = ppc.getName(apk_name);
								// If either value is missing, the label is replaced by the package
								// manager's label. info.txt is then read as label on its first
								// line and destination on its second, and the first line is used
								// only when the label is still null.
								if (label == null || destination == null) {
									label = (String) pm.getApplicationLabel(pi.applicationInfo);
									try {
										BufferedReader br = new BufferedReader(new FileReader(backup_path + "/" +
						            			apk_name + "/info.txt"), 128);
										if (label == null) 
											label = br.readLine();
										else
											br.readLine();
										destination = br.readLine();
										br.close();
									} catch (Exception ex) {}
								}
								if (label == null)
									label = apk_name;
								// A new record, so setBackupData compares it with the cached one.
								bd = new pmw_backup_data();
								bd.name = label;
								bd.destination = destination;
								// The array keeps the raw destination, possibly null; the
								// user-folder default below is only for the colour and filter
								// decisions.
								destinations[i] = destination;
								
								if (destination == null) 
									destination = pmw_app_manager.USER_APP_FOLDER;
								
								boolean isSystem;
								if (destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER))
					    			isSystem = true;
					    		else
					    			isSystem = false;
								// SD placement only adds an icon, and only for user apps.
								boolean isSD = destination.startsWith(pmw_app_manager.SD_APP_FOLDER);
								final boolean hide;
								if ((selectedTypes == Selection.System && !isSystem) ||
										(selectedTypes == Selection.User && isSystem))
										hide = true;
								else hide = false;
								
								//insert sorted by label
								boolean inserted = false;
								// Insertion sort: the label goes before the first name that
								// compares greater, so equal labels keep folder order. For
								// example, Beta goes between Alpha and Gamma at index 1. All seven
								// lists get the same index, so they stay aligned.
								for (int j = 0, M = new_names.size(); j < M; j++) {
									if (stringComparator.compare(new_names.get(j), label) > 0) {
										inserted = true;
										new_names.add(j, label);
										new_list.add(j, tr);
										new_pis.add(j, pi);
										new_bd.add(j, bd);
										new_sds.add(j, isSD);
										new_systems.add(j, isSystem);
										new_hides.add(j, hide);
										break;
									}
								}
								if (inserted == false) {
    								new_names.add(label);
    								new_list.add(tr);
    								new_pis.add(pi);
    								new_sds.add(isSD);
    								new_systems.add(isSystem);
    		                		new_hides.add(hide);
    		                		new_bd.add(bd);
								}
							} else {
								ppc.deleteBackupData(apk_name);
							}
						}
					}

					//go on the UI thread and update everything, in one go
					msgHandler.post(new Runnable() {
						@Override
						public void run() {
							if (paused == false) {
								table.removeAllViews();
								for (int i = 0, N = new_list.size(); i < N; i++) {
									TableRow tr = new_list.get(i);
									table.removeView(tr);
									table.addView(tr);
									
									if ((i % 2) == 0)
										tr.setBackgroundColor(back_color);
									
									String label = new_names.get(i);
									TextView tv = (TextView) tr.getChildAt(ROW_NAME);
									// A blank label leaves the folder name that was set as
									// placeholder text.
									if (label != null && !label.trim().equals(""))
										tv.setText(label);
									
									boolean isSystem = new_systems.get(i);
									boolean isSD = new_sds.get(i);
									boolean hide = new_hides.get(i);
									if (isSystem) {
										tv.setTextColor(system_color);
									} else {
										tv.setTextColor(user_color);
										if (isSD)
											tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sd, 0);
									}
									if (hide == true) {
										tr.setVisibility(View.GONE);
									}
								}
							}
						}
					});
					
					// Each entry holds row, installed version text, backup version text, code
					// difference and target table index for the version-line stage.
					final ArrayList<Object[]> data = new ArrayList<Object[]>();
					
					for (int i = 0, N = new_list.size(); i < N; i++) {
						if (paused) return;
						
						final PackageInfo pi = new_pis.get(i);
						final TableRow tr = new_list.get(i);
						// new_list only receives rows with a parsed archive, so this skip is a
						// guard rather than an expected case.
						if (tr == null || pi == null) continue;

						final String apk_name = pi.packageName;
						
						String backupVersion;
						if (pi != null) {
							if (pi.versionName != null)
								backupVersion = pi.versionName;
							else
								backupVersion = notA;
						} else {
							backupVersion = notB;
						}
						int backupCode;
						if (pi != null)
							backupCode = pi.versionCode;
						else
							backupCode = 0;
						
						pmw_backup_data bd = new_bd.get(i);
						bd.version = backupVersion;
						bd.code = backupCode;
						// Stores the name, destination and version in the cache so the next pass
						// can take them from there.
						ppc.setBackupData(apk_name, bd);
						
						String currentVersion = notA;
						int currentCode = -1;
						try {
							// getPackageInfo throws when the package is not installed, which
							// leaves the version as n/a and the code as -1.
							PackageInfo current_pi = pm.getPackageInfo(apk_name, 0);
							currentVersion = current_pi.versionName;
							currentCode = current_pi.versionCode;
						} catch (Exception e) {
						}
						// Lines are inserted in order, so the line for sorted row i lands at 2i+1:
						// row 0 at 0 gets a line at 1, which moves row 1 to 2, so its line goes to
						// 3.
						int pos = i * 2 + 1;
						data.add(new Object[]{
								tr,
								currentVersion != null? currentVersion : notA,
								backupVersion,
								backupCode - currentCode, 
								pos});
					}
					
					//add the version line below each row
					msgHandler.post(new Runnable() {
						@Override
						public void run() {
							if (paused == false) {
								for (int i = 0, N = data.size(); i < N; i++) {
									Object[] objs = data.get(i);
									final TableRow tr = (TableRow) objs[0];
									final String version = (String) objs[1];
									final String backupVersion = (String) objs[2];
									final int versionDiff = (Integer) objs[3];
									final int pos = (Integer) objs[4];
									
									TextView new_txt = new TextView(pmw_backuplist.this);
									new_txt.setPadding(2, 2, 2, 2);									
									new_txt.setHorizontallyScrolling(true);
									new_txt.setTextSize(font_size-2.0F);
									new_txt.setText(currentV + " " + version + " - " + backupV + " " + backupVersion);
									// (pos-1)/2 is the row's sorted index, so the line's stripe
									// matches the row above it.
									if (((pos - 1) / 2) % 2 == 0)
										new_txt.setBackgroundColor(back_color);
									// Green means same code, red means the backup is older than
									// the installed app, and yellow means the backup is newer or
									// the app is not installed.
									if (versionDiff == 0) { //green/same
										new_txt.setTextColor(0xff00ff00);
									} else if (versionDiff < 0) { //red/old
										new_txt.setTextColor(0xffff0000);
									} else { //yellow/new
										new_txt.setTextColor(0xffffff00);
									}
				            		new_txt.setOnClickListener(rowOnClickListener);
				            		// The id carries the code difference for the "select
				            		// non-installed" menu.
				            		new_txt.setId(versionDiff);
									table.addView(new_txt, pos);
									
								    if (tr.getVisibility() == View.GONE) {
								    	new_txt.setVisibility(View.GONE);
								    }
								}
							}
						}
					});
					
					final ArrayList<Object[]> data2 = new ArrayList<Object[]>();
					
					for (int i = 0, N = new_list.size(); i < N; i++) {
						if (paused) return;
						
						final PackageInfo pi = new_pis.get(i);
						final TableRow tr = new_list.get(i);
						if (tr == null || pi == null) continue;

						final ImageView iv = (ImageView)tr.getChildAt(ROW_IMAGE);
						// Icons are loaded here on the worker and applied in one UI pass; a null
						// icon hides the image but keeps its space.
						Drawable d = ppc.getIcon(pi.applicationInfo);
						data2.add(new Object[]{tr, iv, d});
					}
					
					msgHandler.post(new Runnable() {
						@Override
						public void run() {
							if (paused == false) {
								for (int i = 0, N = data2.size(); i < N; i++) {
									Object[] objs = data2.get(i);
									final ImageView iv = (ImageView) objs[1];
									Drawable theDrawable = (Drawable) objs[2];
									if (theDrawable == null) 
										iv.setVisibility(View.INVISIBLE);
									else
										iv.setImageDrawable(theDrawable);
								}
							}
						}
					});

					// Computes folder_list and folder_usage for the backup path, which the next
					// stage reads.
					storage_information.updateSDFullFromPath(pmw_backuplist.this, backup_path, null);
					
					//show the storage used by each backed-up application
					msgHandler.post(new Runnable() {
						@Override
						public void run() {
							if (paused == false && storage_information != null && storage_information.folder_list != null) {
								int folderSize = storage_information.folder_list.length;
								
        						int M = table.getChildCount();
        						// Visits each row at even indexes and matches its folder name
        						// (apks[id]) against the measured folders.
        						for (int j = 0; j < M; j+=2) {
        							View v = table.getChildAt(j);
        							if (TableRow.class.isInstance(v)) {
		        						TableRow tr = (TableRow) v;
        								int id = tr.getId();
        								String apk_name = apks[id];
        								for (int i = 0; i < folderSize; i++) {
        		        					if (apk_name.equals(storage_information.folder_list[i])) {
        		        						if (i < storage_information.folder_usage.length) {
		        		        					TextView tv_used = (TextView) tr.getChildAt(ROW_USED);
		                							// Usage is shown in KB, and the KB value is also
		                							// stored as the cell's id; for example, 5,242,880
		                							// bytes gives 5120.
		                							int size = (int)(storage_information.folder_usage[i]/1024);
		                							tv_used.setText(ccc71_utils.getAdvancedMb(size));
		                							tv_used.setGravity(Gravity.RIGHT);
		                							tv_used.setId(size);
		                						}
        		        					}
        								}
        							}
        						}						
							}
						}
					});

					// The last stage: the sort button was disabled during loading, and the saved
					// scroll offset can only be restored once the rows exist.
					msgHandler.post(new Runnable() {
						@Override
						public void run() {
							Button b = (Button) findViewById(R.id.button_sort);
							b.setEnabled(true);
		                	b.setOnClickListener(sortOnClickListener);
		                	if (scrollPosition != 0) {
		        				ScrollView sv = (ScrollView) findViewById(R.id.scroller);
		        				if (sv != null) {
		        					sv.scrollTo(0, scrollPosition);
		        				}
		                	}
						}
					});
				} catch (Exception ex) {
					Log.e("process_monitor_widget", "Failed to update backup list (resuming?)", ex);
				}
			}
		};
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();		
	}

	/**
	 * Marks the other app lists for refresh by target location. One row is restored on a thread
	 * and reported through CommandSingleRestoreHandler. Several rows are restored one after
	 * another behind mProgressDialog and reported through the static CommandRestoreHandler.
	 */
	private void performRestore(final AppLocation dest, final boolean settings) {
		final int N = selected_rows.size();
    	pmw_easy_apps.needRefresh = true;
    	pmw_event_apps.needRefresh = true;
    	if(dest == pmw_app_manager.AppLocation.SD || dest == pmw_app_manager.AppLocation.User)
    		pmw_applist.needUserRefresh = true;
    	else if(dest == pmw_app_manager.AppLocation.System)
    		pmw_applist.needSystemRefresh = true;
    	
    	if (N == 1) {
    		final String selected_apk = getSelectedAPK(selected_rows.get(0));
    		final String selected_destination = getSelectedDestination(selected_rows.get(0));
			String actual_destination = selected_destination;
			// A single row with no known destination is treated as a user app, as the list shows it.
			if (actual_destination == null)
				actual_destination = pmw_app_manager.USER_APP_FOLDER;
            // A settings-only restore refreshes whichever list the app belongs to, judged by its
            // stored destination.
            if (dest == AppLocation.None) {
            	if (actual_destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER))
            		pmw_applist.needSystemRefresh = true;
            	else
            		pmw_applist.needUserRefresh = true;
            }
        	final String s = actual_destination;
        	Thread t = new Thread(){
        		@Override
				public void run() {					
    				super.run();
					// For a settings-only restore no destination path is passed.
					pmw_app_manager.restoreApp(pmw_backuplist.this, selected_apk, dest == pmw_app_manager.AppLocation.None ? null : s, dest, settings, CommandSingleRestoreHandler);
        		}
    		};
    			    			
    		t.setPriority(Thread.MIN_PRIORITY);
    		t.start();
    	} else {
        	final ArrayList<String> selectedAPKs = new ArrayList<String>();
        	final ArrayList<String> selectedDestinations = new ArrayList<String>();
        	for (int i = 0; i < N; i++) {
        		selectedAPKs.add(getSelectedAPK(selected_rows.get(i)));
        		selectedDestinations.add(getSelectedDestination(selected_rows.get(i)));
        	}
    		//restore progress
    		mProgressDialog = new ProgressDialog(this);
    		mProgressDialog.setOwnerActivity(this);
    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		mProgressDialog.setTitle(R.string.title_restore_apps);
    		mProgressDialog.setCancelable(false);
    		mProgressDialog.setIcon(R.drawable.restore);
    		mProgressDialog.setMessage(getString(R.string.text_preparing));
    		mProgressDialog.setProgress(0);
    		// The max is the row count, and CommandRestoreHandler closes the dialog once that many
    		// progress steps have arrived.
    		mProgressDialog.setMax(N);
    		mProgressDialog.show();
    		// needReboot and errorMsg are reset before the worker starts, so the summary reflects
    		// only this batch.
    		needReboot = false;
    		TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
    		if (mTV != null) {
    			mTV.setEllipsize(TruncateAt.MIDDLE);
    			mTV.setLines(2);
    		}
    		errorMsg = "";
    		
        	Thread t = new Thread(){
        		@Override
				public void run() {					
    				super.run();
    				// Restores run one after another on this single worker, each with its own
    				// stored destination.
    				for (int i = 0; i < N; i++) {
    					final String selected_apk = selectedAPKs.get(i);
    					final String selected_destination = selectedDestinations.get(i);

    		            if (dest == AppLocation.None) {
    		            	if (selected_destination != null && selected_destination.startsWith(pmw_app_manager.SYSTEM_APP_FOLDER))
    		            		pmw_applist.needSystemRefresh = true;
    		            	else
    		            		pmw_applist.needUserRefresh = true;
    		            }
    		            
    					pmw_app_manager.restoreApp(pmw_backuplist.this, selected_apk, dest == pmw_app_manager.AppLocation.None ? null : selected_destination, dest, settings, CommandRestoreHandler);
    	    		}
    				
    				// Posted after the loop to clear the highlight of every selected row (to
    				// transparent, not back to the stripe) and empty the selection.
    				msgHandler.post(new Runnable() {
						@Override
						public void run() {
	    					mProgressDialog.setMessage(selectedAPKs.get(0));
	    					//clear selected rows
	    	    			TableLayout table = (TableLayout) findViewById(R.id.apps_table);
	    					int M = table.getChildCount();
	    					for (int i = 0; i < M; i++) {
	    						View v = table.getChildAt(i);
	    						if (selected_rows.contains(v)) {
	    							selected_rows.remove(v);
	    							v.setBackgroundColor(0x0);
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
    
	/**
	 * Deletes depth first, children before their folder. It stops at the first failure and returns
	 * false, leaving the remaining entries in place. A plain file is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (success == false) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}

    /**
     * Maps a row to its backup folder name through the row id; ids outside apks give null.
     */
    private String getSelectedAPK(View row) {
    	int idx = row.getId();
    	if (idx < 0 || idx >= apks.length)
    		return null;
    	return apks[idx]; 
    }
    
    /**
     * Bounds-checked against apks because destinations is allocated with the same length.
     */
    private String getSelectedDestination(View row) {
    	int idx = row.getId();
    	if (idx < 0 || idx >= apks.length)
    		return null;
    	return destinations[idx]; 
    }

    /**
     * Keeps the multi button's icon and text in step with multi_select.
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
     * The order the select button cycles through; All is the starting value.
     */
    private enum Selection {
    	All,
    	User,
    	System;
    }
    
}
