/*
 * Reports Bluetooth as one number: 0 off, 1 on but not connected, 2 connected. initializeState
 * gives a starting value from the default adapter, and registerWatcher registers one shared
 * receiver for adapter-state and connection-state broadcasts. Each broadcast is mapped through
 * getState and pushed into this_state, which callers must set beforehand or broadcasts are
 * ignored. unregisterWatcher removes the receiver and clears the slot so registration can happen
 * again.
 */
package ccc71.utils.phone.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import ccc71.utils.phone.states.ccc71_bt_state;

public class ccc71_bt_receiver extends BroadcastReceiver {
    /**
     * Guards the receiver field so overlapping register and unregister calls see a consistent
     * value and never register two instances.
     */
    private static Object lock = new Object(); // for syncing stuff
    private static ccc71_bt_receiver receiver = null;
    /**
     * Looked up lazily and cached; stays null on a device without Bluetooth, in which case both
     * initializeState and onReceive fall back quietly.
     */
    private static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Sink for state updates; onReceive does nothing while this is null.
     */
    public static ccc71_bt_state this_state;

    public static int initializeState(Context ctx) {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // No Bluetooth adapter on this device: report it as off
        if (bluetoothAdapter == null) {
            return 0;
        }
        // Passing STATE_DISCONNECTED as the connection state makes an enabled adapter start at 1,
        // never 2: STATE_ON hits the inner default branch.
        return getState(bluetoothAdapter.getState(), BluetoothAdapter.STATE_DISCONNECTED);
    }


    public static void registerWatcher(Context context) {
        synchronized (lock) {
            // The null check makes repeated calls no-ops; the same instance is registered with
            // both filters so both broadcast kinds reach one onReceive.
            if (receiver == null) {
                IntentFilter screenOnFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                IntentFilter screenOffFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                
                receiver = new ccc71_bt_receiver();
                
                context.registerReceiver(receiver, screenOnFilter);
                context.registerReceiver(receiver, screenOffFilter);
                
                Log.i("process_monitor_widget", "Registered ccc71_bt_receiver "+receiver);
            } else {
                Log.i("process_monitor_widget", "ccc71_bt_receiver already registered, not registering again");
            }
        }
    }
    
    public static void unregisterWatcher(Context context) {
        synchronized (lock) {
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                    Log.i("process_monitor_widget", "UNregistered ccc71_bt_receiver "+receiver);
                } catch (Throwable e) {
                    Log.e("process_monitor_widget", "Could not unregister ccc71_bt_receiver "+receiver+": "+e.getMessage());
                }
                
                // Cleared even when unregistering throws, so a later registerWatcher builds and
                // registers a fresh receiver.
                receiver = null;
            }
        }
    }

    // 0 = off, 1 = on but not connected, 2 = connected
    private static int getState(int BTState, int cstate) {
        int state = 0;
        // Adapter states not listed fall to the default branch and keep the initial 0.
        switch (BTState) {
        case BluetoothAdapter.STATE_OFF:
        case BluetoothAdapter.STATE_TURNING_OFF:
            state = 0;
            Log.w("process_monitor_widget", "BT (turning) off");
            break;
        case BluetoothAdapter.STATE_ON:
            
            // Connection state only matters while the adapter is fully on; for example STATE_ON
            // with STATE_CONNECTED gives 2, STATE_ON with STATE_CONNECTING gives 1.
            switch (cstate) {
            case BluetoothAdapter.STATE_CONNECTING:
            case BluetoothAdapter.STATE_DISCONNECTING:
                state = 1;
                Log.w("process_monitor_widget", "BT (dis)connecting");
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                state = 2;
                
                Log.w("process_monitor_widget", "BT connected");
                break;
            default:
                state = 1;
                Log.w("process_monitor_widget", "BT (turning) on");
                break;
            }
            break;
        case BluetoothAdapter.STATE_TURNING_ON:
            state = 1;
            Log.w("process_monitor_widget", "BT (turning) on");
            break;
        default:
            Log.w("process_monitor_widget", "BT unknown state");
            break;
        }
        return state;
    }
    
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        // Read once into a local so a concurrent change to the static field cannot slip between
        // the null check and the setState call.
        ccc71_bt_state this_state = ccc71_bt_receiver.this_state;
        if (this_state != null) {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (bluetoothAdapter != null) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Adapter-state broadcasts carry no connection state, so they are treated as
                    // disconnected, giving 0 or 1.
                    this_state.setState(getState(bluetoothAdapter.getState(), BluetoothAdapter.STATE_DISCONNECTED));
                } else {
                    // Connection broadcasts must carry extras, since getExtras is dereferenced
                    // directly; the adapter state still decides first, so a connected extra on a
                    // turning-off adapter yields 0.
                    int conn_state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
                    this_state.setState(getState(bluetoothAdapter.getState(), conn_state));
                }
            }
        }
    }
}
