/*
 * Installs a subclass-built shell script on /system, removes it, or applies it at once. The
 * constructor fixes the target path from getFileScript. enable passes the script straight to
 * pmw_command_runner. setAtBoot and resetAtBoot run on an AsyncTask, remount /system read-write
 * around the copy or delete, then report to the Handler whether the file is in place. One static
 * lock serializes these steps and isSetAtBoot.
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

public abstract class pmw_boot_control {
	protected static String shCommand = "#!/system/bin/sh\n";
	private String file_script;
	protected abstract String createScript();
	protected abstract String getFileScript();
	/**
	 * Static, so every subclass instance shares it; only one caller at a time touches the fixed
	 * temp file and the script path.
	 */
	private static Object lock = new Object();
	
	public pmw_boot_control() {
		// This runs during base construction, before subclass instance fields are set, so
		// getFileScript must return a constant or static value.
		file_script = getFileScript();
	}
	
	/**
	 * Apply current settings
	 */
	public void enable(Handler h) {
		String cmd = createScript();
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
					
					// The message is 0 when the file is gone and 1 when it still exists.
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
	public void setAtBoot(final Context context,final Handler h) {
		new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Built before taking the lock; a null script skips the copy, but the Handler is
				// still told the file's state.
				String script = createScript();

				synchronized (lock) {
					if (script != null) {
						try {
							// create temporary script file
							File tmpFile = new File(ccc71_levels.newInstance().getDataDir(context) +"/99pmw_script.tmp");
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

					// This runs even after an IOException, so the Handler gets 0 if a script file
					// exists and 1 if none does.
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
