/*
 * Adds pinch zoom on top of single-pointer moves: setTouchDown2 records the x distance between two
 * pointers, and each zoom call returns the new distance over the stored one, then stores the new
 * distance.
 */
package ccc71.utils;

import android.view.MotionEvent;

public class ccc71_touch_eclair extends ccc71_touch_old {
	
	int old_width;

	@Override
	public float getTouchesZoom(MotionEvent evt) {
		float zoom = 1.0f;
		// Returns 1 when no width is stored or not exactly two pointers are down; e.g. 100 px
		// growing to 150 px gives 1.5.
		if (old_width != 0 && evt.getPointerCount() == 2) {
	    	 zoom = (evt.getX(1)-evt.getX(0))/old_width;
			 old_width = (int)(evt.getX(1)-evt.getX(0));
		}
		return zoom;
	}
	
	@Override
	public void setTouchDown2(MotionEvent evt) {
		old_width = (int)(evt.getX(1)-evt.getX(0));
	}
}
