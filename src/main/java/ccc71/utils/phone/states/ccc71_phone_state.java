/*
 * Shares one TelephonyManager registration among all enabled phone-state indicators. Each instance
 * joins the static all_states list in enableListener and leaves it in disableListener. The
 * platform listener is registered for call and service state when the list grows from empty to one
 * member, and is switched to LISTEN_NONE when the list becomes empty again. Every callback is
 * forwarded, in list order, to each member through the two abstract hooks.
 */
package ccc71.utils.phone.states;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

public abstract class ccc71_phone_state extends ccc71_state {

	private static TelephonyManager phoneMgr = null;
	private static ArrayList<ccc71_phone_state> all_states = new ArrayList<ccc71_phone_state>();
	
	private static PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			int N = all_states.size();
			for (int i = 0; i < N; i++) {
				ccc71_phone_state s = all_states.get(i);
				s.onCallStateChanged(state);
			}
		}
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			int N = all_states.size();
			for (int i = 0; i < N; i++) {
				ccc71_phone_state s = all_states.get(i);
				s.onServiceStateChanged(serviceState);
			}			
		}
	};

	public ccc71_phone_state(Context ctx, int id, String name) {
		super(ctx, id, name);
	}
	
	@Override
	public void enableListener(Context ctx) {
		// Registration happens only for the first member, so later instances just join the list.
		if (all_states.size() == 0) {
			if (phoneMgr == null)
				phoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			phoneMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
			Log.i("process_monitor_widget", "Registered phone listener");
		}
		all_states.add(this);
	}
	
	@Override
	public void disableListener(Context ctx) {
		// Removing an instance that is not in the list leaves the size unchanged, so LISTEN_NONE
		// is sent only if the list was already empty.
		all_states.remove(this);
		if (all_states.size() == 0) {
			if (phoneMgr == null)
				phoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			phoneMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			Log.i("process_monitor_widget", "Unregistered phone listener");
		}
	}

	abstract public void onServiceStateChanged(ServiceState serviceState);
	abstract public void onCallStateChanged(int state);
}
