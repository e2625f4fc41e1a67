package ccc71.newpmw.control;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;

class pmw_app_manager$9
  extends Handler
{
  /**
   * Handles the backup result. On failure with no next handler, the user is asked whether to
   * uninstall anyway. With a next handler, the failure is passed on and nothing is uninstalled.
   */
  public void handleMessage(Message message)
  {
    pmw_am_msg msg = (pmw_am_msg)message.obj;
    if (!msg.success)
    {
      Log.e("process_monitor_widget", "Failed to backup app: " + msg.path);
      if (msg.next_handler == null)
      {
	new AlertDialog.Builder(pmw_app_manager.parentActivity)
                       .setMessage(R.string.text_backup_ko_install_anyway)
                       .setPositiveButton(android.R.string.yes, new pmw_app_manager$9$1(this, msg))
                       .setNegativeButton(android.R.string.no, null)
                       .show();
      }
      else
      {
        msg.success = false;
        msg.message = (msg.pkg_name + ": Failed to backup");
        Message smsg = new Message();
        smsg.obj = msg;
        msg.next_handler.sendMessage(smsg);
      }
    }
    else
    {
      // On success the toast shows only when auto backup is on and nothing is chained.
      if (msg.next_handler == null)
      {
        if (pmw_settings.getAutoBackup(pmw_app_manager.parentActivity))
        {
          Toast toast = Toast.makeText(pmw_app_manager.parentActivity,
		pmw_app_manager.parentActivity.getString(R.string.text_backup_ok), Toast.LENGTH_SHORT);
          toast.show();
        }
      }
      else
      {
        msg.success = true;
        msg.message = (msg.pkg_name + " backed-up");
        Message smsg = new Message();
        smsg.obj = msg;
        msg.next_handler.sendMessage(smsg);
      }
      // The uninstall always follows a successful backup. The backup result has already been
      // queued for the next handler before it starts.
      pmw_app_manager.runUninstallApp(msg.appInfo, msg.next_handler);
    }
  }
}
