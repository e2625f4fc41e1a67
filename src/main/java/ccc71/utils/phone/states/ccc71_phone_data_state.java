/*
 * Maps the phone's service state to 0 power off, 1 out of service, 2 emergency only or 3 in
 * service. Events are fed in by the shared listener in ccc71_phone_state.
 */
package ccc71.utils.phone.states;

import android.content.Context;
import android.telephony.ServiceState;

public class ccc71_phone_data_state extends ccc71_phone_state {
	
	/**
	 * Seven entries cover raw states 0..3 and the values 3..6 produced by getUpdatedState's + 3.
	 */
	private static int[]data_state_colors = { 0,
		0xff008800,
		0xff884400,
		0xff00aa00,
		0xff005500,
		0xff446600,
		0xff447700};
	
	public static int getStateColor(int state) {
		return data_state_colors[state];
	}
	

	public ccc71_phone_data_state(Context ctx, int id, String name) {
		super(ctx, id, name);
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		switch(serviceState.getState()) {
		case ServiceState.STATE_IN_SERVICE:
			setState(3);
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			setState(1);
			break;
		case ServiceState.STATE_EMERGENCY_ONLY:
			setState(2);
			break;
		case ServiceState.STATE_POWER_OFF:
			setState(0);
			break;
		}
	}
	
	@Override
	public void onCallStateChanged(int state) {
		// Any call-state event resets the state to 0 until the next service-state event sets it
		// again.
		setState(0);
	}
	
	@Override
	public int getUpdatedState(int state) {
		return state + 3;
	}
}
