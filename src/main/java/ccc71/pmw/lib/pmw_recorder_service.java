/*
 * Runs the recorder as a sticky started service. Each start request optionally posts a foreground
 * notification showing the start time, then starts pmw_recorder. Destruction leaves the foreground
 * state and stops the recorder. StartService and StopService share a cached Intent that onDestroy
 * clears.
 */
package ccc71.pmw.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ccc71.utils.android.ccc71_service;

import java.text.SimpleDateFormat;
import java.util.Date;

public class pmw_recorder_service extends ccc71_service {
	/**
	 * Day, month, two-digit year and 24-hour time, appended after the recorder-started text.
	 */
	private static SimpleDateFormat startTimeFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
	static Intent service_intent = null;

	public static void StartService(Context context) {	  	
		if (service_intent == null)
			service_intent = new Intent(context, pmw_recorder_service.class);
		// Starts through the application context; further calls deliver more start requests to the
		// running service.
		context.getApplicationContext().startService(service_intent);
	}
	
	public static void StopService(Context context) {
		// Uses the cached Intent if StartService set it in this process, else a new one.
		if (service_intent != null)
			context.stopService(service_intent);
		else {
			Log.w("process_monitor_widget", "StopService - no cached intent");
			context.stopService(new Intent(context, pmw_recorder_service.class));
		}
	}	

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("process_monitor_widget", "pmw_recorder_service - onStart");
		
		if (pmw_settings.getRecordNotif(this)) {
			addRecordingNotification();
		}
		
		pmw_recorder.startRecorder(this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		Log.i("process_monitor_widget", "pmw_recorder_service - onStartCommand");
		
		if (pmw_settings.getRecordNotif(this)) {
			addRecordingNotification();
		}
		
		pmw_recorder.startRecorder(this);
		
		// START_STICKY asks the system to recreate the service if its process is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("process_monitor_widget", "pmw_recorder_service - onDestroy()");

		super.onDestroy();

		// Id 1 matches the id passed to startForegroundCompat in addRecordingNotification.
		stopForegroundCompat(1);		
		
		pmw_recorder.stopRecorder();
				
		// Cleared so the next StartService builds a fresh Intent.
		service_intent = null;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private void addRecordingNotification() {
		// Set the icon, scrolling text and timestamp
		Intent notificationIntent = new Intent(this, pmw_main_popup.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The ticker text is empty, so only the event info below is shown.
		Notification notification = new Notification(R.drawable.record_notification, "", System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this notification
		String startTime = startTimeFormat.format(new Date());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getText(R.string.app_name), getText(R.string.text_recorder_started) + " " + startTime, contentIntent);

		// Each start request posts it again with a new start time under the same id.
		startForegroundCompat(1, notification);	
	}
}
