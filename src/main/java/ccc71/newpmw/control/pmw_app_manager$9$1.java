package ccc71.newpmw.control;

import android.content.DialogInterface;

class pmw_app_manager$9$1
  implements DialogInterface.OnClickListener
{
  final pmw_app_manager$9 outer;
  private final pmw_am_msg msg;

  pmw_app_manager$9$1(pmw_app_manager$9 parent, pmw_am_msg message)
  {
    outer = parent;
    msg = message;
  }
  
  /**
   * Answering yes uninstalls anyway, with no next handler to notify.
   */
  public void onClick(DialogInterface dialog, int which)
  {
    pmw_app_manager.runUninstallApp(msg.appInfo, null);
  }
}
