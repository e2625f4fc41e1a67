/*
 * Turns phone state values into display colors, keyed by a negative id. Most ids are delegated to
 * the ccc71 state classes, while plug and data state use local tables. getDataState converts the
 * TelephonyManager data state into an index into the data color table.
 */
package ccc71.pmw.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import ccc71.utils.phone.states.ccc71_bt_state;
import ccc71.utils.phone.states.ccc71_gps_state;
import ccc71.utils.phone.states.ccc71_phone_call_state;
import ccc71.utils.phone.states.ccc71_phone_signal_state;
import ccc71.utils.phone.states.ccc71_screen_state;
import ccc71.utils.phone.states.ccc71_wifi_state;

public class pmw_phone_states {
	private static TelephonyManager phoneMgr = null;
	
	public static int getStateColor(int id, int state) {
		// Any id not listed in the switch returns 0.
		int color = 0;
		
		switch (id) {
		case -133:
			color = ccc71_gps_state.getStateColor(state);
			break;
		case -129:
			color = ccc71_wifi_state.getStateColor(state);
			break;
		case -130:
			color = ccc71_bt_state.getStateColor(state);
			break;
		case -132:
			color = ccc71_phone_call_state.getStateColor(state);
			break;
		case -128:
			color = ccc71_screen_state.getStateColor(state);
			break;
		case -131:
			color = ccc71_phone_signal_state.getStateColor(state);
			break;
		case -134:
			color = getDataStateColor(state);
			break;
		case -135:
			color = getPlugStateColor(state);
			break;
		}
	
		return color;
	}
	
	private static int [] plug_state_colors = new int[] {
		0,
		0xFF00AA00,
		0xFF007700,
		0xFF0000AA,
		0xFF000077,
		0xFF00AAAA,
		0xFF007777,
	};
	
	public static int getPlugStateColor(int state) {
		// Out-of-range states, including negative ones, fall back to index 0, which holds 0.
		if (state < 0 || state >= plug_state_colors.length)
			return plug_state_colors[0];
		
		return plug_state_colors[state];
		
	}

	static int [] data_state_color = new int[]{
		0,
		0xFF0000FF,
		0xFF000044,
		0xFF000088,
	};
	
	public static int getDataStateColor(int state) {
		if (state < 0 || state >= data_state_color.length)
			return data_state_color[0];
		
		return data_state_color[state];
	}
	
	public static int getDataState(Context ctx) {
    	int status = 0;

    	// The TelephonyManager is fetched once and kept in a static field for all later calls,
    	// whatever Context they pass.
    	if (phoneMgr == null) {
    		phoneMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	}
    	
    	// Disconnected maps to 2, connecting and connected to 1, suspended to 3, and any other
    	// value to 0; these match the indexes of data_state_color.
    	switch (phoneMgr.getDataState()) 
    	{
    	case TelephonyManager.DATA_DISCONNECTED:
    		status = 2;
    		break;
    	case TelephonyManager.DATA_CONNECTING:
    	case TelephonyManager.DATA_CONNECTED:
    		status = 1;
    		break;
    	case TelephonyManager.DATA_SUSPENDED:
    		status = 3;
    		break;
    	}
    	return status;
    }

}
