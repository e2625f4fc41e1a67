/*
 * Carries one app-management request or its outcome between handlers. Request constructors record
 * the operation, target package, optional path or class names, and the handler that receives it
 * next. The outcome constructor records success and a message instead, and leaves next_handler
 * null.
 */
package ccc71.newpmw.control;

import android.content.pm.ApplicationInfo;
import android.os.Handler;

public class pmw_am_msg {
	public enum MsgType {
		OP_BACKUP,
		OP_BACKUP_SETTINGS,
		OP_RESTORE,
		OP_RESTORE_SETTINGS,
		OP_UNINSTALL,
		OP_FREEZE,
		OP_UNFREEZE,
		OP_MOVE_USER,
		OP_MOVE_SYSTEM,
		OP_CLEAR_DATA,
		OP_MOVE_SD
	}
    public Handler next_handler;
	public MsgType op_type;
	public ApplicationInfo appInfo;
	public String message;
	public String pkg_name;
	public boolean reboot;
	public String class_names;
	public boolean success;
	public String path;

	public pmw_am_msg(MsgType op, ApplicationInfo in_appInfo, String in_path, Handler next) {
		op_type = op;
		appInfo = in_appInfo;
		pkg_name = appInfo.packageName;
		path = in_path;
        next_handler = next;
	}

	/**
	 * Here pkg_name comes from the argument rather than from in_appInfo, so the two need not
	 * match.
	 */
	public pmw_am_msg(MsgType op, ApplicationInfo in_appInfo, String package_name, String in_class_names, Handler next) {
		op_type = op;
		appInfo = in_appInfo;
		pkg_name = package_name;
		class_names = in_class_names;
        next_handler = next;
	}

	/**
	 * Leaves appInfo null, so anything reading this message must rely on pkg_name.
	 */
	public pmw_am_msg(MsgType op, String package_name, String in_path, Handler next) {
		op_type = op;
		pkg_name = package_name;
		path = in_path;
        next_handler = next;
    }

	public pmw_am_msg(boolean in_success, MsgType op, ApplicationInfo in_appInfo, String in_message) {
		success = in_success;
		op_type = op;
		appInfo = in_appInfo;
		pkg_name = appInfo.packageName;
		message = in_message;
	}

}
