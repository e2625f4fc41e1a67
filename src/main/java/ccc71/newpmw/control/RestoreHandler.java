/*
 * Unpacks Object[]{reply handler, appwidgets path, local widget file path, pmw_am_msg} and starts
 * RestoreWidgetsThread at low priority. It replies with what=0 at once, without waiting for the
 * thread or changing msg.success.
 */
package ccc71.newpmw.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RestoreHandler extends Handler {
	RestoreHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message arg0) {
		Object [] objs = (Object []) arg0.obj;
		Handler override = (Handler) objs[0];
		String appWidgets = (String) objs[1];
		String appWidgetsLocal = (String) objs[2];
		pmw_am_msg msg = (pmw_am_msg) objs[3];

		Thread t = new RestoreWidgetsThread(appWidgets, appWidgetsLocal, msg);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

		Message smsg = new Message();
		smsg.what = 0;
		smsg.obj = msg;
		override.sendMessage(smsg);

	}
}
