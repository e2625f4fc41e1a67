/*
 * Turns raw touch events into zoom and shift calls on a graph through
 * ccc71_graph_view_touch_interface, then notifies its listener. A first touch resets the drag
 * total, a second pointer switches to zoom mode, and moves then either zoom or shift. The last
 * lift clears both modes and consumes the event if a gesture happened. The ccc71_touch helper is
 * static, so every instance shares it.
 */
package ccc71.utils;

import android.view.MotionEvent;
import android.view.View;

public class ccc71_graph_view_touch {

	private static ccc71_touch cvt;
	
	static {
		cvt = ccc71_touch.newInstance();
	}

	private int global_shift;
	private boolean zooming = false;
	private boolean zoomed_or_shifted = false;
	
	public boolean handleTouchEvent(View v, MotionEvent event, ccc71_graph_view_touch_interface gvti) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cvt.setTouchDown(event);
			global_shift = 0;
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
		case 261:
			cvt.setTouchDown2(event);
			zooming = true;
			v.cancelLongPress();
			return true;
			
		case 262:
		case MotionEvent.ACTION_POINTER_UP:
			zoomed_or_shifted = true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (zooming) {
				float new_zoom = cvt.getTouchesZoom(event);
				if (new_zoom == 0)
					return true;
				gvti.addZoomFactor(new_zoom);
				zoomed_or_shifted = true;
				if (gvti.getOnEvent()!=null) {
					gvti.getOnEvent().OnZoom(v, gvti.getZoomFactor());
				}
				return true;
			} else {
				int shift = cvt.getTouchMove(event);
				if (shift == 0)
					return true;
				gvti.addShift(shift);
				global_shift += shift;
				// Drags totalling more than 5 in either direction count as a gesture, e.g. moves
				// of 3 then 4 give 7 and cancel the long press.
				if (global_shift > 5 || global_shift < -5) {
					v.cancelLongPress();
					zoomed_or_shifted = true;
				}
				if (gvti.getOnEvent()!=null) {
					gvti.getOnEvent().OnMove(v, (int) gvti.getShift());
				}
				return true;
			}
			
		case MotionEvent.ACTION_UP:
			if (!zoomed_or_shifted && !zooming) {
				break;
			}
			zoomed_or_shifted = false;
			v.cancelLongPress();
			zooming = false;
			return true;
			
		}
		
		// Returning false leaves plain taps and long presses to the view.
		return false;
	}

}
