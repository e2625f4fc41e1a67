/*
 * Reports on the main thread whether re-enabling an app or its startup components worked, then
 * passes the same pmw_am_msg on to msg.next_handler when one is set. A whole package that is still
 * frozen is handed to FrozenAppEnableTask, which does its own reporting and forwarding.
 */
package ccc71.newpmw.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import ccc71.pmw.lib.R;

class EnableAppHandler extends Handler {
	EnableAppHandler() {
		super(Looper.getMainLooper());
	}

	public void handleMessage(Message arg0) {
		pmw_am_msg msg = (pmw_am_msg) arg0.obj;
		boolean frozen = pmw_app_manager.isAppFrozen(pmw_app_manager.parentActivity, msg.pkg_name, msg.class_names);

		if (!frozen) {
			/* next message process should go OK */
			msg.success = true;
			Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(msg.class_names==null?R.string.text_boiled_ok:R.string.text_startup_enable_ok),Toast.LENGTH_SHORT);
			toast.show();

			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			}
		}
		else if (msg.class_names == null){ //full package
			new FrozenAppEnableTask(msg).execute();
		}
		else {  /* activity */
    		/* next message process should give up */
			msg.success = false;
			// In this branch class_names is non-null, so the text_startup_enable_ko message is
			// always chosen.
			Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(msg.class_names==null?R.string.text_boiled_ko:R.string.text_startup_enable_ko),Toast.LENGTH_SHORT);
			toast.show();
			if (msg.next_handler != null) {
				Message smsg = new Message();
				smsg.obj = msg;
				msg.next_handler.sendMessage(smsg);
			}
		}
	}
}
