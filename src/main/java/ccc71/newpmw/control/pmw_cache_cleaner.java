/*
 * Builds a script that deletes .apk and .tmp files under /cache and /data/dalvik-cache; the base
 * class installs or removes it at /system/etc/init.d/99pmwcachecleaner.
 */
package ccc71.newpmw.control;

import android.util.Log;

public class pmw_cache_cleaner extends pmw_boot_control {

	@Override
	protected String createScript() {
	
		try  {
			String cmd = pmw_boot_control.shCommand;
			cmd+="rm -r /cache/*.apk\n";
			cmd+="rm -r /cache/*.tmp\n";
			cmd+="rm -r /data/dalvik-cache/*.apk\n";
			cmd+="rm -r /data/dalvik-cache/*.tmp\n";
			return cmd;

		} catch (Exception e) {
			Log.e("process_monitor_widget","Failed to read source script: "+e);
		}
		return null;
	}

	@Override
	protected String getFileScript() {
		return "/system/etc/init.d/99pmwcachecleaner";
	}

}
