/*
 * Builds a boot script that replays stored kernel parameters with sysctl -w, taking each name and
 * value pair from the sysctl_values table opened through pmw_db_helper. The script path and text
 * are supplied to pmw_boot_control by override. A static flag records whether a sysctl binary
 * exists in any PATH directory.
 */
package ccc71.newpmw.control;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ccc71.pmw.data.db.pmw_db_helper;

import java.io.File;

public class pmw_sysctl_control extends pmw_boot_control {
    private Context context;
	
    private static final String KEY_NAME = "name"; //$NON-NLS-1$
	private static final String KEY_VALUE = "value"; //$NON-NLS-1$
        
    public pmw_sysctl_control(Context ctx) {
        context = ctx;
    	checkSysCtlSupport();
    }
    
	@Override
	protected String getFileScript() {
		return "/system/etc/init.d/99pmwsysctl"; //$NON-NLS-1$
	}
	
	@Override
	protected String createScript() {
		String script = null;
        try {
        	StringBuilder sb = new StringBuilder();
            sb.append(shCommand);
        		        	
        	pmw_db_helper DBHelper = new pmw_db_helper(context);
    		SQLiteDatabase db = DBHelper.getReadableDatabase();
    		
    		String column_names[] = { KEY_NAME, KEY_VALUE };
    		Cursor c = db.query("sysctl_values", column_names, null, null, null, null, null); //$NON-NLS-1$
    		if (c != null) {
        		final int nameId = c.getColumnIndex(KEY_NAME);
        		final int valueId = c.getColumnIndex(KEY_VALUE);
        		while (c.moveToNext()) {
    				sb.append("sysctl -w " + c.getString(nameId) + "=" + c.getString(valueId) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        		}
        		c.close();
    		}
    		db.close();
        	
        	script = sb.toString();
        } catch (Exception e) {
            Log.e("process_monitor_widget", "Failed to read source script: " + e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return script;
	}

	public static boolean supportedSysCtl = false;
	
	/**
	 * Static and shared by all instances; once the flag is true, later calls return at once.
	 * Otherwise it stops at the first PATH directory that contains sysctl.
	 */
	public static void checkSysCtlSupport() {
		if (!supportedSysCtl) {
	        String[] paths = System.getenv("PATH").split(":"); //$NON-NLS-1$ //$NON-NLS-2$
	        int I = paths.length;
	        
	        for (int i = 0; i<I; i++)
	           {
	              File sysctlFile = new File(paths[i] + "/sysctl"); //$NON-NLS-1$
	              if ( sysctlFile.exists() )
	              {
	            	  supportedSysCtl = true;
	            	  return;
	              }
	           }
		}
	}
}
