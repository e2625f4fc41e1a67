/*
 * Reports call state as 0 idle, 1 off-hook or 2 ringing. Call events arrive through the shared
 * listener in ccc71_phone_state, and service-state events are ignored.
 */
package ccc71.utils.phone.states;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class ccc71_phone_call_state extends ccc71_phone_state {
	
	/**
	 * Valid indexes are 0..5; after a change getState returns state + 3, so ringing (2) reads once
	 * as 5.
	 */
	static int[]call_state_color = { 0, 0xff00aa00, 0xffaaaa00, 0xff008800, 0xff005500, 0xff55aa00};
	
	public static int getStateColor(int state) {
		return call_state_color[state];
		
	}
	

	public ccc71_phone_call_state(Context ctx, int id, String name) {
		super(ctx, id, name);
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		
	}

	@Override
	public void onCallStateChanged(int state) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			setState(0);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			setState(2);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			setState(1);
			break;
		}		
	}
	
	@Override
	public int getUpdatedState(int state) {
		return state + 3;
	}
}
