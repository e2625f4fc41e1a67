/*
 * Abstract touch helper behind a lazily created shared instance: API level 5 and above gets the
 * eclair variant, which also tracks two-pointer width, and lower levels get the single-pointer
 * one. Callers record a down position, then read horizontal move deltas and pinch zoom ratios.
 */
package ccc71.utils;

import android.view.MotionEvent;

public abstract class ccc71_touch {
	private static ccc71_touch zoom_instance = null;
	public static ccc71_touch newInstance() {
		// The first call fixes the variant for every later caller.
		if (zoom_instance != null) return zoom_instance;
		// multi-touch pointer API is available from SDK 5
		if (ccc71_sdk.isMinSDKVersion(5))
			zoom_instance = new ccc71_touch_eclair();
		else 
			zoom_instance = new ccc71_touch_old();
		return zoom_instance;
	}

	abstract public int getTouchMove(MotionEvent evt);
	abstract public float getTouchesZoom(MotionEvent evt);
	abstract public void setTouchDown(MotionEvent evt);
	abstract public void setTouchDown2(MotionEvent evt);
}
