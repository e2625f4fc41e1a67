/*
 * Base for all indicators: it holds an integer state and a one-shot updated flag. Its constructor
 * calls the subclass's enableListener before any subclass constructor body runs.
 */
package ccc71.utils.phone.states;

import android.content.Context;

public abstract class ccc71_state {
	
	protected Context context;
	public int state_id;
	public String state_name;
	
	protected int state;
	protected boolean updated;
	
	protected int []state_colors;
	
	public ccc71_state(Context ctx, int id, String name) {
		context = ctx;
		state_id = id;
		state_name = name;
		enableListener(ctx);
	}
	
	public int getState() {
		// Reading clears the flag, so only the first read after a change returns the offset value
		// from getUpdatedState.
		if (updated) {
			updated = false;
			return getUpdatedState(state);
		}
		return state;
	}
	
	public void setState(int new_state) {
		if (state != new_state) {
			state = new_state;
			updated = true;
		}
	}
	
	public abstract int getUpdatedState(int state);
	
	public abstract void enableListener(Context ctx);
	public abstract void disableListener(Context ctx);
}
