/*
 * Starts pmw_user_present_service each time the system broadcasts USER_PRESENT.
 */
package ccc71.pmw.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * USER_PRESENT receiver, enabled and disabled by pmw_user_present_service.updateServiceEnableState.
 * Each unlock starts pmw_user_present_service, which restores the wake CPU settings.
 */
public class pmw_user_present extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action reaching the receiver does nothing.
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
			pmw_user_present_service.StartService(context);
	}
}
