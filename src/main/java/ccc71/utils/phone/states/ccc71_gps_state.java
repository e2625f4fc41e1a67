/*
 * Turns platform GPS status events into a state of 0 (stopped), 1 (started, no fix) or 2 (fix).
 * The listener and the LocationManager are static, so all instances share one listener. Events
 * update whichever instance was constructed most recently, because that is the one held in
 * gps_state. enableListener and disableListener add and remove that shared listener.
 */
package ccc71.utils.phone.states;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;

public class ccc71_gps_state extends ccc71_state {
	
	/**
	 * Valid indexes are 0..5; getUpdatedState adds 3, so a fresh fix (2) reads once as 5.
	 */
	private static int[]gps_state_colors = { 0, 0xff00aa00, 0xff88bb88, 0xff008800, 0xff005500, 0xff44bb44};
	public static int getStateColor(int state) {
		return gps_state_colors[state];
	}
	
	private static ccc71_gps_state gps_state = null;
	private static LocationManager locMgr = null;

	private static GpsStatus.Listener gpsListener = new GpsStatus.Listener() {		
		@Override
		public void onGpsStatusChanged(int event) {
			Log.v("process_monitor_widget", "Received new GPS Status:" + event);
			
			switch(event) {
			case GpsStatus.GPS_EVENT_STARTED:
				gps_state.setState(1);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				gps_state.setState(0);
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				gps_state.setState(2);
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// The state starts at 1 (running); any satellite used in a fix raises it to 2, and
				// the satellite count is only logged.
				int final_state = 1;
				GpsStatus status = locMgr.getGpsStatus(null);
				Iterable<GpsSatellite> gsIt = status.getSatellites();
				if (gsIt != null) {
					int ct = 0;
					for (GpsSatellite gs: gsIt) {			
						if (gs.usedInFix())
							final_state = 2;
						ct++;
					}
					Log.w("process_monitor_widget", "Found " + ct + " satellites");
				}
				gps_state.setState(final_state);
				break;
			default:
				break;
			}
		}					
	};
	
	public ccc71_gps_state(Context ctx, int id, String name) {
		super(ctx, id, name);
		// This assignment runs after the base constructor has already called enableListener.
		gps_state = this;
	}
	
	@Override
	public void enableListener(Context ctx) {
		// The manager is fetched once from whichever Context arrives first and is kept for all
		// instances.
		if (locMgr == null)
			locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		locMgr.addGpsStatusListener(gpsListener);		
		Log.i("process_monitor_widget", "Registered GPS listener");
	}
	
	@Override
	public void disableListener(Context ctx) {
		if (locMgr == null)
			locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeGpsStatusListener(gpsListener);
		Log.i("process_monitor_widget", "Unregistered GPS listener");
	}

	
	@Override
	public int getUpdatedState(int state) {
		return state + 3;
	}
}
