/*
 * Tracks state through ccc71_screen_receiver. It names itself the receiver's target first, then
 * reads the initial state and registers the watcher.
 */
package ccc71.utils.phone.states;

import android.content.Context;

import ccc71.utils.phone.receivers.ccc71_screen_receiver;

public class ccc71_screen_state extends ccc71_state {
	
	/**
	 * Four entries; getUpdatedState adds 2, so raw state 1 reads once as 3 right after a change.
	 */
	private static int[]screen_state_colors = { 0, 0xffbbbb00, 0xff888800, 0xff888800 };
	
	public static int getStateColor(int state) {
		return screen_state_colors[state];
	}
	
	public ccc71_screen_state(Context ctx, int id, String name) {
		super(ctx, id, name);
	}
	
	@Override
	public void enableListener(Context ctx) {
		ccc71_screen_receiver.this_state = this;
		state = ccc71_screen_receiver.initializeState(ctx);
		ccc71_screen_receiver.registerWatcher(ctx);	
	}
	
	@Override
	public void disableListener(Context ctx) {
		ccc71_screen_receiver.unregisterWatcher(ctx);
		ccc71_screen_receiver.this_state = null;
	}

	@Override
	public int getUpdatedState(int state) {
		return state + 2;
	}
}
