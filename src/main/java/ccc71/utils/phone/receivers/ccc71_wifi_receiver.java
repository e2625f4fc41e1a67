/*
 * Reports Wi-Fi as one number: 0 off, 1 enabled but not associated, 2 connected. initializeState
 * and adapter-state broadcasts query the shared WifiManager, while network-state broadcasts take
 * their answer from the NetworkInfo extra. One receiver is registered for both broadcast kinds
 * under a lock, and every result is pushed into this_state, which must be set for updates to
 * happen.
 */
package ccc71.utils.phone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import ccc71.utils.phone.states.ccc71_wifi_state;

public class ccc71_wifi_receiver extends BroadcastReceiver {

    private static Object lock = new Object(); // for syncing stuff
    private static ccc71_wifi_receiver receiver = null;
    /**
     * Cached system service, filled by whichever of initializeState or onReceive runs first.
     */
    private static WifiManager wifiMgr = null;
    /**
     * Sink for updates; onReceive does nothing while null.
     */
    public static ccc71_wifi_state this_state;

    public static int initializeState(Context ctx) {
        if (wifiMgr == null) {
            wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        }

        return getState(wifiMgr.getWifiState());
    }

    public static void registerWatcher(Context context) {
        synchronized (lock) {
            // Repeated calls are no-ops; one instance is registered with both filters.
            if (receiver == null) {
                IntentFilter screenOnFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                IntentFilter screenOffFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                
                receiver = new ccc71_wifi_receiver();
                
                context.registerReceiver(receiver, screenOnFilter);
                context.registerReceiver(receiver, screenOffFilter);
                
                Log.i("process_monitor_widget", "Registered ccc71_wifi_receiver");
            } else {
                Log.i("process_monitor_widget", "ccc71_wifi_receiver already registered, not registering again");
            }
        }
    }
    
    public static void unregisterWatcher(Context context) {
        synchronized (lock) {
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                    Log.i("process_monitor_widget", "UNregistered ccc71_wifi_receiver");
                } catch (Throwable e) {
                    Log.e("process_monitor_widget", "Could not unregister ccc71_wifi_receiver "+e.getMessage());
                }
                // Cleared even after a failed unregister so registration can be retried.
                receiver = null;
            } else {
                // Unlike the other branch, reaching here means unregister was called with nothing
                // registered.
                Log.e("process_monitor_widget", "Could not unregister WIFI state receiver");
            }
        }
    }

    // 0 = off, 1 = on but not connected, 2 = connected
    private static int getState(int WIFIState) {
        int state;
        // Enabling counts as on, so an enabling adapter gives 1 or 2; disabled, disabling and
        // unknown all give 0.
        switch (WIFIState) {
        case WifiManager.WIFI_STATE_ENABLING:
        case WifiManager.WIFI_STATE_ENABLED:
            // A network id of -1 means not associated with any configured network, giving 1; any
            // other id gives 2.
            state = wifiMgr.getConnectionInfo().getNetworkId()==-1 ? 1 : 2;
            break;
        default:
            state = 0;
            break;
        }
        return state;
    }

    public void onReceive(Context ctx, Intent intent) 
    {
        String action = intent.getAction();
        // Local copy so a concurrent change to the static field cannot affect this call.
        ccc71_wifi_state state = this_state;
        if (state != null) {
            if (wifiMgr == null) {
                wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            }
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                //The wifi adapter has been turned on, turning off, or failed.
                if (wifiMgr != null) {
                    state.setState(getState(wifiMgr.getWifiState()));
                }
            } else {
                //This intent indicates a network connectivity change, and includes a NetworkInfo object.
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing NetworkInfo is treated as not connected, giving 1; a connected one
                // gives 2 without consulting the adapter state.
                if (ni != null) {
                    if (ni.isConnected()) {
                        state.setState(2);
                    } else {
                        state.setState(1);
                    }
                } else {
                    state.setState(1);
                }
            }
        }
    }
}
