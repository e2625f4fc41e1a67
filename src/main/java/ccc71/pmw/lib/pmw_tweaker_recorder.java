/*
 * Shortcut activity with no window that, unless already finishing, broadcasts the RECORDER action
 * to pmw_tweaker and closes at once. If the recorder is stopped, the receiver starts the recorder
 * service; otherwise it stops both. It then refreshes the widgets.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ccc71.utils.ccc71_shortcuts;

public class pmw_tweaker_recorder extends ccc71_shortcuts {

	@Override
	protected int getShortcutName() {
		return R.string.button_record;
    }
	@Override
	protected int getShortcutIcon() {
		return R.drawable.record_notification;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!isFinishing()) {
	        Intent intent = new Intent(this, pmw_tweaker.class);
	        intent.setAction("ccc71.pmw.RECORDER");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	        sendBroadcast(intent);
	        finish();
        }
    }
}
