/*
 * Reports the screen as 1 on or 0 off. initializeState asks ccc71_levels for the current value,
 * registerWatcher registers one shared receiver for the screen-on and screen-off broadcasts under
 * a lock, and onReceive writes each change into this_state. unregisterWatcher removes the receiver
 * and clears the slot so it can be registered again.
 */
package ccc71.utils.phone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import ccc71.utils.android.ccc71_levels;
import ccc71.utils.phone.states.ccc71_screen_state;

public class ccc71_screen_receiver extends BroadcastReceiver {

    private static Object lock = new Object(); // for syncing stuff
    private static ccc71_screen_receiver receiver = null;
    public static ccc71_screen_state this_state = null;

    public static int initializeState(Context ctx) {
        ccc71_levels csi = ccc71_levels.newInstance();
        return (csi.isScreenOn(ctx)?1:0);
    }

    public static void registerWatcher(Context context) {
        synchronized (lock) {
            // Only the first call registers; one instance receives both actions through two
            // filters.
            if (receiver == null) {
                IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                
                receiver = new ccc71_screen_receiver();
                
                context.registerReceiver(receiver, screenOnFilter);
                context.registerReceiver(receiver, screenOffFilter);
                
                Log.i("process_monitor_widget", "Registered ccc71_screen_receiver");
            } else {
                Log.i("process_monitor_widget", "ccc71_screen_receiver already registered, not registering again");
            }
        }
    }

    public static void unregisterWatcher(Context context) {
        synchronized (lock) {
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                    Log.i("process_monitor_widget", "UNregistered ccc71_screen_receiver");
                } catch (Throwable e) {
                    Log.e("process_monitor_widget", "Could not unregister ccc71_screen_receiver "+e.getMessage());
                }
                
                // Cleared even if unregistering threw, so the next registerWatcher starts fresh.
                receiver = null;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // Local copy so a concurrent reset of the static field to null between check and use
            // cannot throw.
            ccc71_screen_state s = this_state;
            if (s != null) {
                s.setState(0);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            ccc71_screen_state s = this_state;
            if (s != null) {
                s.setState(1);
            }
        }
    }
}
