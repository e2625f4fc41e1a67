/*
 * Measures storage space in kilobytes through StatFs for the main external storage, a detected
 * external SD card and the internal data directory, and scans a directory tree to find each
 * directory's total size. updateSDFull is the entry point: it lets only one scan run at a time
 * through the static running flag and lock, runs getDirectorySize unless the path is already in
 * the static size map, and then fills three parallel arrays with the direct children of
 * current_path, sorted by decreasing size. A progress dialog posted to a Handler follows the scan,
 * and cancelUpdateSDFull stops it. Most state is static and so is shared by every instance.
 */
package ccc71.pmw.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import ccc71.pmw.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class pmw_storage_details {
	/**
	 * Sizes in kilobytes shared by all instances; the sd pair is written by updateSDInfo, the esd
	 * pair by updateESDInfo and by the scan when it meets a mount point.
	 */
	public static long sd_total;
	public static long sd_free;
	public static long esd_total;
	public static long esd_free;
	/**
	 * Internal data partition sizes in kilobytes, per instance, left at 0 until updateInternalInfo
	 * succeeds.
	 */
	public long internal_total;
	public long internal_free;
	private static boolean has_external_sd = false;
	private static String external_sd_path = null;

	/**
	 * Probed in this order during a root scan; the first entry that mountDetails contains becomes
	 * the external SD.
	 */
	public static String sd_mount_points[]=
		{
			"/mnt/sdcard-ext",
			"/mnt/sd-card-ext",
			"/mnt/sd-ext",
			"/sd-ext",
			"/mnt/external_sd",
			"/Removable/MicroSD",
			"/Removable/SD", 
			"/mnt/sdcard/external_sd", 
			"/mnt/sdcard/ext_sd",
			"/mnt/sdcard2",
			"/sdcard/external_sd",
			"/mnt/sdcard/_ExternalSD",
			"/sdcard/_ExternalSD", 
			};

	/**
	 * Used only through contains(path) as a mount-point test; created on first need in
	 * updateSDFull and handed on by the copy constructor.
	 */
	private pmw_mount_details mountDetails = null;

	/**
	 * Set by cancelUpdateSDFull and cleared only by the constructors, so while it is true every
	 * updateSDFull call returns without scanning.
	 */
	public static boolean cancel = false;
	private static ProgressDialog mProgressDialog = null;
	/**
	 * Absolute path to size in bytes for every directory scanned so far, each counting 4096 bytes
	 * per subdirectory; the no-arg constructor replaces it, while a copy made from an existing
	 * instance keeps it, so cached sizes survive.
	 */
	private static HashMap<String, Long> directoryList = new HashMap<String, Long>();
	/**
	 * True while a scan is in progress in any instance; read and written under lock.
	 */
	public static boolean running = false;
	/**
	 * Progress counters in kilobytes: total_size grows as the scan lists entries, total_occupied
	 * is the used space of the volume being scanned, and their ratio gives the dialog's percent.
	 */
	private long total_size;
	private long total_occupied;
	public String current_path = null;

	/**
	 * Parallel arrays filled at the end of updateSDFull: the same index gives a child's name, full
	 * path and size in bytes.
	 */
	public String [] folder_list;
	public String [] folder_path_list;
	public Long [] folder_usage;

	/**
	 * Guards running, the dialog reference and dialog_failed, and is the monitor that the waiting
	 * loops sleep on.
	 */
	private Object lock = new Object();
	private Process browser_process;
	/**
	 * Set when the progress dialog cannot open, so the worker stops waiting for it to appear.
	 */
	private boolean dialog_failed = false;

	/**
	 * Resets cancel and drops every cached directory size held by earlier instances.
	 */
	public pmw_storage_details() {
		cancel = false;
		directoryList = new HashMap<String, Long>();
	}

	/**
	 * With a source instance, keeps the static size cache and reuses its mount table; with null,
	 * it starts with an empty cache.
	 */
	public pmw_storage_details(pmw_storage_details psd) {
		cancel = false;
		if (psd != null) {
			//Share mountDetails between instances to avoid multiple parsing of mount points
			mountDetails = psd.mountDetails;
		} else {
			directoryList = new HashMap<String, Long>();
		}
	}

	/**
	 * Converts blocks to kilobytes, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes,
	 * which is 4,000,000 KB; on IllegalArgumentException the previous values stay.
	 */
	public void updateSDInfo() {
		try {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			sd_total = (totalBlocks * blockSize) / 1024; 
			sd_free = (availableBlocks * blockSize) / 1024;
		} catch (IllegalArgumentException e) {
			Log.e("process_monitor_widget","Failed to get SD free space");
		}
	}

	/**
	 * Only called once external_sd_path is set; same block-to-kilobyte arithmetic as updateSDInfo.
	 */
	private void updateESDInfo() {
		try {
			StatFs stat = new StatFs(external_sd_path);
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			esd_total = (totalBlocks * blockSize) / 1024; 
			esd_free = (availableBlocks * blockSize) / 1024;
		} catch (IllegalArgumentException e) {
			Log.e("process_monitor_widget","Failed to get external SD free space");
		}
	}

	/**
	 * A failure is ignored and leaves the previous values, which are 0 until a call succeeds.
	 */
	public void updateInternalInfo() {
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			internal_total = (totalBlocks * blockSize) / 1024; 
			internal_free = (availableBlocks * blockSize) / 1024;
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	/**
	 * Integer percent, truncated, e.g. 250 KB free of 1000 KB gives 25; returns 0 rather than
	 * dividing when the total is unknown.
	 */
	public int getInternalPercentFree() {
		if (internal_total != 0)
			return (int) ((100 * internal_free) / internal_total);
		else
			return 0;
	}

	public int getSDPercentFree() {
		if (sd_total != 0)
			return (int) ((sd_free * 100) / sd_total);
		else
			return 0;
	}

	public int getESDPercentFree() {
		if (esd_total != 0)
			return (int) ((esd_free * 100) / esd_total);
		else
			return 0;
	}

	public boolean hasExternalSD() {
		return has_external_sd;
	}

	public String getExternalSDPath()
	{
		return external_sd_path;
	}

	/**
	 * Uses substring containment, not a prefix test, to decide that the current path lies on the
	 * external card.
	 */
	public boolean isExternal()
	{
		return (current_path != null && external_sd_path != null && current_path.contains(external_sd_path));
	}

	/**
	 * True before any scan has set a path, at the main storage root, or at the external card's own
	 * root.
	 */
	public boolean isAnyRoot() {
		return (current_path == null ||
				current_path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
				(isExternal() && current_path.equals(external_sd_path)));
	}

	/**
	 * Sets cancel first so the scan stops posting progress, empties the shared size cache, then
	 * closes the dialog under lock.
	 */
	public void cancelUpdateSDFull() {
		cancel = true;
		directoryList.clear();
		synchronized (lock) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	/**
	 * A null path means a scan from the main storage root, with external SD detection.
	 */
	public void updateSDFullFromPath (final Context ctx, String path, final Handler dataHandler) {
		if (path == null) {
			updateSDFull(ctx, null, dataHandler);
		} else {
			File root_path = new File(path);
			updateSDFull(ctx, root_path, dataHandler);
		}
	}

	/**
	 * Runs on a worker thread, since it blocks while listing files and while waiting for the
	 * dialog posted to dataHandler.
	 */
	public void updateSDFull(final Context ctx, File root_path, final Handler dataHandler) {
		synchronized(lock) {
			if (cancel) return;
			// Another scan is running: only record the requested path, sleep in 500 ms steps (wait
			// releases lock) until that scan ends, then return without scanning.
			if (running) {
				if (root_path == null) {
					current_path = Environment.getExternalStorageDirectory().getAbsolutePath();
				} else {
					current_path = root_path.getAbsolutePath();
				}
				while (running) {
					try {
						lock.wait(500);
					} catch (InterruptedException e) {
					}
				}
				return;
			}
			running = true;
		}
		// Refreshes sd_total and sd_free, which total_occupied below depends on.
		updateSDInfo();
		// A scan from the storage root re-detects the external SD. The static list is probed in
		// order and the first mounted entry wins. With the root's sizes cached the scan is skipped,
		// so the card it found as a mount point is kept.
		if (root_path == null) {
			File path = Environment.getExternalStorageDirectory();
			if (!directoryList.containsKey(path.getAbsolutePath())) {
				has_external_sd = false;
				external_sd_path = null;
			}
			if (mountDetails == null) {
				mountDetails = new pmw_mount_details();
			}
			//check with the static list if we have an external sd
			int N = sd_mount_points.length;
			for (int i = 0; i < N; i++) {
				if (mountDetails.contains(sd_mount_points[i])) {
					has_external_sd = true;
					external_sd_path = sd_mount_points[i];
					break;
				}
			}
			if (external_sd_path != null)
				updateESDInfo();
			// From here a root scan is handled like a scan of an explicit path.
			root_path = path; //scan from the root of the main storage
		} else if (mountDetails == null) {
			mountDetails = new pmw_mount_details();
		}
		current_path = root_path.getAbsolutePath();

		// Each scan stores every subdirectory it walks, so a path already scanned, or any folder
		// under it, is served from the cache with no listing and no dialog.
		if (!directoryList.containsKey(current_path)) {
			//setup total occupied space
			boolean ext_browsing = false;
			if (external_sd_path != null) {
				ext_browsing = current_path.startsWith(external_sd_path);
			}
			// Picks the volume the path is on, e.g. sd_total 8,000,000 KB and sd_free 3,000,000 KB
			// give 5,000,000 KB to scan.
			total_occupied = ext_browsing ? esd_total - esd_free : sd_total - sd_free;
			total_size = 0;
			//setup progress dialog
			if (dataHandler != null) {
				dialog_failed = false;
				// The dialog is built on dataHandler's thread; the worker waits for it below.
				dataHandler.post(new Runnable() {
					public void run() {
						synchronized (lock) {
							try {
								mProgressDialog = new ProgressDialog(ctx);
								mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mProgressDialog.setTitle(ctx.getString(R.string.text_analyzing_content));
								mProgressDialog.setCancelable(true);
								mProgressDialog.setIcon(R.drawable.details);
								mProgressDialog.setMessage(ctx.getText(R.string.text_analyzing_prepare));
								mProgressDialog.setProgress(0);
								mProgressDialog.setMax(100);
								mProgressDialog.show();
								TextView mTV = (TextView) mProgressDialog.findViewById(android.R.id.message);
								if (mTV != null) {
									mTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
									mTV.setLines(2);
								}
							} catch (Exception e) {
								Log.w("process_monitor_widget", "Failed to open SD analysis progress dialog", e);
								// Lets the worker's wait loop end even though no dialog will show.
								dialog_failed = true;
							}
						}
					}
				});

				// Blocks this worker thread until the dialog posted to dataHandler is showing or
				// has failed to open, checking every 100 ms.
				synchronized(lock) {
					try {
						while (!dialog_failed && (mProgressDialog == null || !mProgressDialog.isShowing()))
							lock.wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
			// Fills directoryList for root_path and every reachable subdirectory; the returned
			// value is not used.
			getDirectorySize(root_path, dataHandler);
			//close progress dialog
			if (dataHandler != null) {
				synchronized(lock) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						// Dismissal is posted to dataHandler's thread like the creation; the null
						// check runs again there because cancelUpdateSDFull may clear the
						// reference first.
						dataHandler.post(new Runnable() {
							public void run() {
								synchronized (lock) {
									if (mProgressDialog != null)
										mProgressDialog.dismiss();
								}
							}
						});
					}
				}
			}
			synchronized(lock) {
				if (browser_process != null) {
					browser_process.destroy();
					browser_process = null;
				}
			}
		}
		synchronized(lock) {
			// A cancelled scan releases running and leaves the folder arrays as they were.
			if (cancel) {
				running = false;
				return;
			}
		}
		ArrayList<String> tmp_folders = new ArrayList<String>();
		ArrayList<String> tmp_folder_paths = new ArrayList<String>();
		ArrayList<Long> tmp_folder_sizes = new ArrayList<Long>();
		// Keeps only direct children: for /mnt/sdcard, the entry /mnt/sdcard/DCIM gives name DCIM
		// and is kept, while /mnt/sdcard/DCIM/Camera gives DCIM/Camera, which splits into two
		// parts and is skipped.
		for (Iterator<String> i = directoryList.keySet().iterator(); i.hasNext();) {
			String dir = i.next();
			long size = directoryList.get(dir);
			// Avoids a doubled slash when current_path already ends with one, as "/" does.
			String prefix = current_path.endsWith("/") ? current_path : current_path + "/";
			if (dir.startsWith(prefix) && dir.length() > prefix.length()) {
				String name = dir.substring(prefix.length());
				if (name.split("/").length == 1) {
					//don't count the external sd as a folder of the main storage
					if (external_sd_path != null && !current_path.equals(external_sd_path) && dir.equals(external_sd_path)) {
						continue;						
					}
					boolean inserted = false;
					//keep folders sorted by decreasing size
					int N = tmp_folders.size();
					for (int j = 0; j < N; j++) {
						// Strict comparison puts a new entry after existing entries of equal size,
						// e.g. sizes 10 and 5 plus a new 5 end as 10, 5, 5, and a new 7 goes to
						// index 1.
						if (size > tmp_folder_sizes.get(j)) {
							tmp_folders.add(j, name);
							tmp_folder_sizes.add(j, size);
							tmp_folder_paths.add(j, dir);
							inserted = true;
							break;
						}
					}
					if (!inserted) {
						tmp_folders.add(name);
						tmp_folder_sizes.add(size);
						tmp_folder_paths.add(dir);						
					}
				}
			}
		}
		folder_list = new String[tmp_folders.size()];
		folder_usage = new Long[tmp_folders.size()];
		folder_path_list = new String[tmp_folders.size()];
		for (int i = 0, N = tmp_folders.size(); i < N; i++) {
			folder_list[i] = tmp_folders.get(i);
			folder_usage[i] = tmp_folder_sizes.get(i);
			folder_path_list[i] = tmp_folder_paths.get(i);
		}
		synchronized(lock) {
			// Clearing running lets callers waiting in their 500 ms loop return.
			running = false;
		}
	}

	/**
	 * Counts every deeper path under folder_path, not only direct children.
	 */
	public int getSubFoldersCount(String folder_path) {
		int count = 0;
		for (Iterator<String> i= directoryList.keySet().iterator(); i.hasNext();) {
			String dir = i.next();
			// The slash keeps a sibling such as /a2 from matching /a, while both /a/b and /a/b/c
			// count, giving 2.
			if (dir.startsWith(folder_path + "/") && dir.length() > folder_path.length()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Lists breadth-first: the directories list grows while it is walked, and for each entry the
	 * index ranges of its subdirectories in directories and of its files in file_sizes are stored
	 * at that entry's index. A child always has a larger index than its parent, so the backward
	 * pass sums children before parents. Example: a root holding a 1000-byte file and one folder
	 * holding a 500-byte file gives the folder 4096 + 500 = 4596 and the root 0 + 1000 + 4596 =
	 * 5596 bytes.
	 */
	private long getDirectorySize(File dir, final Handler dataHandler) {
		LinkedList<File> directories = new LinkedList<File>();
		LinkedList<Long> sizes = new LinkedList<Long>();			
		LinkedList<Integer> dir_starts = new LinkedList<Integer>();
		LinkedList<Integer> dir_ends = new LinkedList<Integer>();
		LinkedList<Long> file_sizes = new LinkedList<Long>();
		LinkedList<Integer> file_starts = new LinkedList<Integer>();
		LinkedList<Integer> file_ends = new LinkedList<Integer>();
		directories.add(dir);
		sizes.add((long) 0);
		Log.d("process_monitor_widget","Parsing "+dir.getAbsolutePath()); //get files and directories under this path
		for (int i = 0; i < directories.size(); i++) {
			File first_sub_dir = directories.get(i);
			if (dataHandler != null && !cancel)
			{
				int percent;
				// Without a known used size the percent is -1, which switches the dialog to a
				// spinner.
				if (total_occupied != 0)
					percent = (int) ((100*total_size)/total_occupied);
				else
					percent = -1;
				// The message is the path relative to the scanned root, e.g. /DCIM, or empty for
				// the root itself.
				final String message = first_sub_dir.getAbsolutePath().substring(dir.getAbsolutePath().length());
				final int progress = percent;
				dataHandler.post(new Runnable() {
					public void run() {
						synchronized (lock) {
							if (mProgressDialog != null && !cancel) {
								mProgressDialog.setMessage(message);
								if (progress != -1)
									mProgressDialog.setProgress(progress);
								else
									mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							}
						}
					}
				});
			}
			// A null result, such as for an unreadable folder, leaves both ranges for this entry
			// empty.
			File[] sub_files = first_sub_dir.listFiles();
			dir_starts.add(directories.size());
			file_starts.add(file_sizes.size());
			//add sub-folders to list
			if (sub_files != null)
				for (File sub_file : sub_files) {
					if (sub_file.isDirectory()) {
						String curPath = sub_file.getAbsolutePath();
						//don't descend into other mount points
						if (mountDetails.contains(curPath) && !current_path.equals(curPath)) {
							if (has_external_sd == false) {
								//record the first mount point found as external sd
								has_external_sd = true;
								external_sd_path = curPath;
								StatFs stat = new StatFs(curPath);
								long blockSize = stat.getBlockSize();
								long totalBlocks = stat.getBlockCount();
								long availableBlocks = stat.getAvailableBlocks();
								esd_total = (totalBlocks * blockSize) / 1024; 
								esd_free = (availableBlocks * blockSize) / 1024;
							}
						} else {
							directories.add(sub_file);
							// The 4096 bytes go to the size in bytes, while the progress counter
							// takes the same amount as 4 KB.
							sizes.add((long) 4096); //count 4kb for every directory
							this.total_size += 4;
						}
					} else {
						long size = sub_file.length();
						file_sizes.add(size);
						// Truncated to whole kilobytes, so files under 1024 bytes add nothing to
						// progress.
						this.total_size += size/1024;
					}
				}
			dir_ends.add(directories.size());
			file_ends.add(file_sizes.size());
		}
		Log.d("process_monitor_widget","Total directories to parse: "+directories.size());
		//walk backwards so sub-folder sizes are complete before their parent is summed
		ListIterator<File> I = directories.listIterator(directories.size());
		long total = 0;
		int Ipos = directories.size()-1;
		while (I.hasPrevious()) {
			File sub_dir = I.previous();
			int file_start = file_starts.get(Ipos);
			int file_end = file_ends.get(Ipos);
			if (file_start != file_end) {
				total = 0;
				for (int j=file_start; j < file_end; j++) {
					total += file_sizes.get(j);
				}
				sizes.set(Ipos, sizes.get(Ipos) + total);
			}
			int dir_start = dir_starts.get(Ipos);
			int dir_end = dir_ends.get(Ipos);
			if (dir_start != dir_end) {
				total = 0;
				for (int j=dir_start; j < dir_end; j++) {
					total += sizes.get(j);
				}
				sizes.set(Ipos,sizes.get(Ipos) + total);
			}
			// Stored in bytes under the absolute path, replacing any older value for that path.
			directoryList.put(sub_dir.getAbsolutePath(),sizes.get(Ipos));
			Ipos--;
		}
		Log.d("process_monitor_widget","Total directories parsed: "+directories.size());
		return 0;
	}
}
