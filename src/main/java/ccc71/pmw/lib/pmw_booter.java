/*
 * Reacts to system broadcasts: at boot completion it starts pmw_booter_service, and at shutdown it
 * calls removeProtectionFile and stops the recorder.
 */
package ccc71.pmw.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class pmw_booter extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d("process_monitor_widget", "pmw_booter got intent: " + action);
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            pmw_booter_service.StartService(context);
        } else if ("android.intent.action.ACTION_SHUTDOWN".equals(action)) {
        	pmw_booter_service.removeProtectionFile();
        	// The recorder is only stopped when recorder_running reports it active.
        	if (pmw_recorder.recorder_running())
        		pmw_recorder.stopRecorder();
        }

    }
}
