package ccc71.utils;

/**
 * Zoom and shift state a graph exposes to the touch handler.
 */
public interface ccc71_graph_view_touch_interface {

	ccc71_graph_view_listener getOnEvent();
	void addZoomFactor(float f);
	float getZoomFactor();
	float addShift(float shift);
	float getShift();
	
}
