/*
 * Supplies the path and shell text of an init.d boot script through two overrides of
 * pmw_boot_control; createScript returns the text, or null if building it throws.
 */
package ccc71.newpmw.control;

import android.util.Log;

public class pmw_app_booster extends pmw_boot_control {
		
	private static String appBoostFileScript = "/system/etc/init.d/99pmwappbooster";
	
	protected String getFileScript() {
		return appBoostFileScript;
	}
	
	// Boot script: remounts partitions, zipaligns installed apks and vacuums databases under /data
	protected String createScript() {
		String content = null;
		try {
			// The script text begins with the inherited shCommand prefix, and the commands below
			// are appended to it.
			content = shCommand;
			// An apk whose zipalign check exits with 1 is realigned into a copy in /cache, which
			// is copied back with cp -p to keep its mode and owner and then removed; if no copy
			// appears, the original apk is left unchanged.
			content +=	"mount -o remount,noauto_da_alloc /system /system\n" +
						"mount -o remount,noauto_da_alloc /data /data\n" +
						"mount -o remount,noauto_da_alloc /cache /cache\n"+
						"\n" +
						"for apk in /data/app/*.apk ; do\n" +
						"  zipalign -c 4 $apk;\n" +
						"  ZIPCHECK=$?;\n" +
						"  if [ $ZIPCHECK -eq 1 ]; then\n" +
						"    echo ZipAligning $(basename $apk);\n" +
						"    zipalign -f 4 $apk /cache/$(basename $apk);\n" +
						"    if [ -e /cache/$(basename $apk) ]; then\n" +
						"      cp -f -p /cache/$(basename $apk) $apk;\n" +
						"      rm /cache/$(basename $apk);\n" +
						"    fi;\n" +
						"  fi;\n" +
						"done;\n" +
						"\n" +
						"for i in \\\n" +
						"  $(find /data -iname \"*.db\")\n" +
						"  do \\\n" +
						"    sqlite3 $i 'VACUUM;';\n" +
						"  done\n" +
						"\n";

		} catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to read source script: "+e);
			content = null;
		}

		return content;
	}

}
