/*
 * Chooses which screen to show: with the main-task-manager setting on it starts pmw_monitor and
 * finishes; otherwise, with the popup setting off, it starts pmw_main and finishes; otherwise it
 * stays open as the popup form of pmw_main.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class pmw_main_popup extends pmw_main {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.d("process_monitor_widget", "pmw_main_popup.onCreate()");
		// The "ccc71.pmw.popup" extra overrides both settings and always keeps the popup.
		boolean force_popup = getIntent().getBooleanExtra("ccc71.pmw.popup", false);
		boolean mainTM = pmw_settings.getMainTM(this);
		if (mainTM && !force_popup) {
			Intent i = new Intent();
			i.setClassName(getPackageName(), getPackageName() + ".pmw_monitor");
			startActivity(i);
			finish();
		}
		else {
			boolean popup = pmw_settings.getMainPopup(this);
			if (!popup && !force_popup) {
				Intent i = new Intent();
				i.setClassName(getPackageName(), getPackageName() + ".pmw_main");
				startActivity(i);
				finish();
			}
		}
	}
}
