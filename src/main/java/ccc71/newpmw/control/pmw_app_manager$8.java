package ccc71.newpmw.control;

import android.os.Handler;
import android.os.Message;

class pmw_app_manager$8
  extends Handler
{
  /**
   * Fetches the package manager on first use, then runs the install wait on a lowest-priority
   * thread.
   */
  public void handleMessage(Message message)
  {
    pmw_am_msg msg = (pmw_am_msg)message.obj;
    if (pmw_app_manager.pm == null) {
      pmw_app_manager.pm = pmw_app_manager.parentActivity.getPackageManager();
    }
    Thread t = new pmw_app_manager$8$1(this, msg);
    t.setPriority(1);
    t.start();
  }
}
