/*
 * Passes "sh" as the shell to ccc71_simple_su_runner; command and log handler go through
 * unchanged.
 */
package ccc71.utils;

import android.os.Handler;

/**
 * Runs its command in a user shell instead of su; same reply as ccc71_simple_su_runner.
 */
public class ccc71_simple_runner extends ccc71_simple_su_runner {

	public ccc71_simple_runner(String cmd, Handler LogReceiver) {
		super(cmd, LogReceiver, "sh");
	}
}
