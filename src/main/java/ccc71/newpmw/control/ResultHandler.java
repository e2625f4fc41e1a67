/*
 * Reply handler for root-command operations: it re-checks the outcome on the main thread, shows
 * the chosen string as a toast and forwards the same pmw_am_msg.
 */
package ccc71.newpmw.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;

import java.io.File;

/**
 * Reports a freeze, clear-data or move as EnableAppHandler reports an unfreeze: a toast with the
 * text given for success or failure, then the result passed on to msg.next_handler. A freeze
 * worked when the package or its listed components are frozen, a clear data when pm clear printed
 * Success; a move worked when msg.path, the apk's former place, is gone.
 */
class ResultHandler extends Handler {
	/**
	 * String resource ids: ok_id is shown when msg.success is true, ko_id otherwise.
	 */
	private final int ok_id;
	private final int ko_id;

	ResultHandler(int ok, int ko) {
		// The main looper runs handleMessage on the UI thread, where the toast must be made,
		// whatever thread built the handler.
		super(Looper.getMainLooper());
		ok_id = ok;
		ko_id = ko;
	}

	public void handleMessage(Message arg0) {
		pmw_am_msg msg = (pmw_am_msg) arg0.obj;
		// Any op type other than freeze and clear data is judged as a move.
		if (msg.op_type == pmw_am_msg.MsgType.OP_FREEZE)
			msg.success = pmw_app_manager.isAppFrozen(pmw_app_manager.parentActivity, msg.pkg_name, msg.class_names);
		else if (msg.op_type == pmw_am_msg.MsgType.OP_CLEAR_DATA)
			msg.success = arg0.getData().getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT).contains("Success");
		else
			msg.success = !new File(msg.path).exists();

		Toast toast = Toast.makeText(pmw_app_manager.parentActivity, pmw_app_manager.parentActivity.getString(msg.success ? ok_id : ko_id), Toast.LENGTH_SHORT);
		toast.show();

		if (msg.next_handler != null) {
			Message smsg = new Message();
			smsg.obj = msg;
			msg.next_handler.sendMessage(smsg);
		}
	}
}
