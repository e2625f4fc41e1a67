/*
 * Follows the same steps as ccc71_bt_state, but with ccc71_wifi_receiver. It takes its starting
 * value from the receiver, registers the watcher, then names itself the receiver's target.
 */
package ccc71.utils.phone.states;

import android.content.Context;

import ccc71.utils.phone.receivers.ccc71_wifi_receiver;

public class ccc71_wifi_state extends ccc71_state {
	
	/**
	 * Valid indexes are 0..5; getUpdatedState adds 3, so raw state 2 reads once as 5 after
	 * changing.
	 */
	private static int[]wifi_state_colors = { 0, 0xff0000ff, 0xff8080ff, 0xff000088, 0xff0000aa, 0xff4040bf};
	public static int getStateColor(int state) {
		return wifi_state_colors[state];
	}
	

	
	
	public ccc71_wifi_state(Context ctx, int id, String name) {
		super(ctx, id, name);
	}
	
	@Override
	public void enableListener(Context ctx) {		
		// This is assigned without setState, so the first getState returns the raw value.
		state = ccc71_wifi_receiver.initializeState(ctx);
		ccc71_wifi_receiver.registerWatcher(ctx);
		ccc71_wifi_receiver.this_state = this;
	}
	
	@Override
	public void disableListener(Context ctx) {
		ccc71_wifi_receiver.unregisterWatcher(ctx);
		ccc71_wifi_receiver.this_state = null;
	}

	@Override
	public int getUpdatedState(int state) {
		return state + 3;
	}
}
