/*
 * Thin wrappers over Service.startForeground and stopForeground for the subclasses.
 */
package ccc71.utils.android;

import android.app.Notification;
import android.app.Service;

/**
 * Base of the app's foreground services: puts the service in the foreground with its
 * notification, and takes it out again with the notification removed.
 */
public abstract class ccc71_service extends Service {

	protected void startForegroundCompat(int id, Notification notification) {
		startForeground(id, notification);
	}

	protected void stopForegroundCompat(int id) {
		// id is not used; stopForeground(true) removes whichever notification startForeground
		// posted.
		stopForeground(true);
	}
}
