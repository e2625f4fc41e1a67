package ccc71.newpmw.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ccc71.pmw.lib.pmw_init;

import java.io.File;

class BackupHandler extends Handler {
	BackupHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message arg0) {
		// obj must be Object[]{reply handler, appwidgets path, pmw_am_msg, the backup's copy}.
		Object[] objs = (Object[]) arg0.obj;
		Handler override = (Handler) objs[0];
		String appWidgets = (String) objs[1];
		pmw_am_msg msg = (pmw_am_msg) objs[2];

		File f = new File((String) objs[3]);
		if (f.exists()) {
			/* successfully backed up */
			msg.success = true;
		}
		else {
			msg.success = false;
			// An earlier message is kept, and the command files are reinstalled only when none was
			// set.
			if (msg.message == null) {
				msg.message = "Failed to backup "+msg.pkg_name;

				pmw_init.pmw_init_cmds(pmw_app_manager.parentActivity, true);		
			}
		}

		/* in a separate thread */
		Thread t = new BackupWidgetsThread(appWidgets, msg);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

		/* copy exists: success, otherwise report failure */
		Message smsg = new Message();
		smsg.what = 0;
		smsg.obj = msg;
		override.sendMessage(smsg);

	}
}
