/*
 * Tracks one pointer's x position: setTouchDown stores it, and getTouchMove returns the change
 * since the last stored x and then stores the new one. Zoom is always reported as 0.
 */
package ccc71.utils;

import android.view.MotionEvent;

// Single-touch handling for older SDKs
public class ccc71_touch_old extends ccc71_touch {
	
	int old_pos;

	@Override
	public int getTouchMove(MotionEvent evt) {
		int diff = (int)(evt.getX()-old_pos);
		old_pos = (int)(evt.getX());
		return diff;
	}

	@Override
	public float getTouchesZoom(MotionEvent evt) {
		// Returns 0, whereas the two-pointer subclass returns 1 when nothing changes.
		return 0;
	}

	@Override
	public void setTouchDown(MotionEvent evt) {
		old_pos = (int)(evt.getX());
	}

	@Override
	public void setTouchDown2(MotionEvent evt) {
		// Nothing
	}
}
