/*
 * Follows the same install, remove and apply flow as pmw_boot_control, but builds the script from
 * a caller-supplied object that enable and setAtBoot pass to createScript. setAtBoot writes the
 * script to a temp file in the app data directory. It copies that file onto the getFileScript path
 * with /system remounted read-write, then applies chmod 755. The Handler gets 0 when the wanted
 * state is reached and 1 otherwise. This class has its own static lock, separate from
 * pmw_boot_control's.
 */
package ccc71.newpmw.control;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.android.ccc71_levels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class pmw_boot_control_param {
	protected static String shCommand = "#!/system/bin/sh\n";
	private String file_script;
	protected abstract String createScript(Object obj);
	protected abstract String getFileScript();
	private static Object lock = new Object();
	
	public pmw_boot_control_param() {
		// Called during base construction, so subclasses must return a value that needs no
		// instance fields; pmw_io_control returns a static.
		file_script = getFileScript();
	}
	
	/**
	 * Apply current settings
	 */
	public void enable(Object obj,Handler h) {
		String cmd = createScript(obj);
		new pmw_command_runner(cmd,h, true);
	}

	/**
	 * Remove script file
	 */
	public void resetAtBoot(final Handler h) {
		new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				synchronized (lock) {
					// remove script file
					String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
					cmd+="rm "+file_script+"\n";
					cmd+="mount -o remount,ro /dev/block/mtdblock3 /system\n";
					new pmw_command_runner(cmd, null, true);
					
					if (h != null) {
						File scriptFile = new File(file_script);
						if (scriptFile.exists())
							h.sendEmptyMessage(1);
						else
							h.sendEmptyMessage(0);
					}
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Store script file
	 */
	public void setAtBoot(final Context context, final Object obj, final Handler h) {
		new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// The script is built outside the lock; a null result skips the copy, but the
				// file's state is still reported.
				String script = createScript(obj);

				synchronized (lock) {
					if (script != null) {
						try {
							// create temporary script file
							File tmpFile = new File(ccc71_levels.newInstance().getDataDir(context) +"/99pmw_script_param.tmp");
							BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile),256);
							bw.write(script);
							bw.close();
							
							String cp = pmw_command_runner.installCmdFile(context, "cp");
							
							// create script file
							String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
							su_script+=cp+" "+tmpFile.getAbsolutePath()+" "+file_script+"\n";
							su_script+="rm "+tmpFile.getAbsolutePath()+"\n";
							su_script+="chmod 755 "+file_script+"\n";
							su_script+="mount -o remount,ro /dev/block/mtdblock3 /system\n";
							
							new pmw_command_runner(su_script, null, true);

						} catch (IOException e) {}
					}

					if (h != null) {
						File scriptFile = new File(file_script);
						if (!scriptFile.exists())
							h.sendEmptyMessage(1);
						else
							h.sendEmptyMessage(0);
					}
				}
				return null;
			}

		}.execute();
	}
	
	public boolean isSetAtBoot() {
		synchronized (lock) {
			File initCacheFile = new File(file_script);
			return initCacheFile.exists();
		}
	}

}
