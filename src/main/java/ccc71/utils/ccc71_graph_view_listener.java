package ccc71.utils;

import android.view.View;

/**
 * Callbacks a graph view fires after zoom, drag or resize.
 */
public interface ccc71_graph_view_listener {
	public void OnZoom(View view, float factor);
	public void OnMove(View view, int moved);
	public void OnSize(View view, int reason, int newSize);
}
