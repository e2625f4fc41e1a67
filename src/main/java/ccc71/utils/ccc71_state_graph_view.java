/*
 * Custom View that draws one horizontal bar per recorded process, colouring each time slot from
 * its cpu_consumed history, with the process name to the left and faint vertical grid lines.
 * setStateData supplies the map, refresh rate and maximum length. onSizeChanged derives the plot
 * area and MAX_HISTORY, the plot width in pixels, and resetInternalZoom scales that width so
 * max_length fits it at zoom 1. Touch events go to a shared gvt helper that calls back into the
 * zoom and shift methods, and setShift keeps the scroll offset inside the history of the first map
 * entry.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ccc71.pmw.data.pmw_phone_states;
import ccc71.pmw.data.pmw_recorder_process;
import ccc71.utils.android.ccc71_levels;

import java.util.HashMap;
import java.util.Iterator;

// default state graph view
public class ccc71_state_graph_view extends android.view.View implements ccc71_graph_view_touch_interface {
	
	/**
	 * Pixels per history sample at user zoom 1; it is multiplied with zoom_factor wherever samples
	 * are converted to pixels.
	 */
	private float internal_zoom_factor = 1.0f;
	/**
	 * User zoom, clamped to 1..10 by setZoomFactor.
	 */
	private float zoom_factor = 1.0f;
	/**
	 * Number of samples scrolled back from the newest one; 0 shows the latest data.
	 */
	private float graph_shift = 0;
	static int DEFAULT_TEXT_SIZE = 12;
	static int DEFAULT_GRAPH_START_X = 40;
	static int DEFAULT_GRAPH_START_Y = 13;
	/**
	 * TEXT_SIZE and GRAPH_START_X are the defaults times screen density; e.g. density 1.5 gives 18
	 * and 60 pixels.
	 */
	private int TEXT_SIZE;
	private int GRAPH_START_X;
	private int GRAPH_START_Y; 
	/**
	 * Set only in onSizeChanged, so these stay zero until the view has been laid out.
	 */
	private int GRAPH_END_X;
	private int GRAPH_END_Y;
	private int MAX_HISTORY;
	private int TOTAL_SIZE_X, TOTAL_SIZE_Y;
	private int refresh_rate;
	private int range_begin;
	private int range_end;
	private int max_length;
	private Paint pt = new Paint();
    private HashMap<Integer, pmw_recorder_process> mStateData = new HashMap<Integer, pmw_recorder_process>();
    private ccc71_graph_view_listener OnEvent = null;
	/**
	 * Static, so one touch helper is shared by every instance of this view.
	 */
	private static ccc71_graph_view_touch gvt = new ccc71_graph_view_touch();
	
	public ccc71_state_graph_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int)(DEFAULT_TEXT_SIZE*density);
		GRAPH_START_X = (int)(DEFAULT_GRAPH_START_X*density);
	}
	
	public ccc71_state_graph_view(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int)(DEFAULT_TEXT_SIZE*density);
		GRAPH_START_X = (int)(DEFAULT_GRAPH_START_X*density);
	}

	public int getRefreshRate() {
		return refresh_rate;
	}
	
	public int getRangeBegin() {
		return range_begin;
	}
	
	public int getRangeEnd() {
		return range_end;
	}
	
	/**
	 * Formats a count as [D d ][HH:]MM:SS, omitting leading units that are zero; e.g. 3725 gives
	 * 05, then 02:05, then 01:02:05, and 59 gives just 59. Days are taken modulo 30.
	 */
	public String getDuration(int total_length) {
		String text;

		text = "" + (total_length%60);
		if (text.length() == 1) text = "0"+text;
		int min = total_length/60;
		if (min > 0) {
			text = "" + (min%60) + ":" + text;
			if (text.length() == 4) text = "0"+text;
			int hr = min/60;
			if (hr > 0) {
				text = "" + (hr%24) + ":" + text;
				if (text.length() == 7) text = "0"+text;
				int day = hr/24;
				if (day > 0) {
					text = "" + (day%30) + "d " + text;
				}
			}
		}
		
		return text;
	}
	
	public int getGridLength(Context ctx) {
		// calculate length
		int total_length;
		// Grid period passed to getDuration: a refresh rate up to 60 gives 300, up to 300 gives
		// 1800, anything larger gives 3600.
		if (refresh_rate <= 3*20) total_length = 300;
		else if (refresh_rate <= 3*100) total_length = 1800;
		else total_length = 3600;
		return total_length;
	}
	
	public String getGridLengthString(Context ctx) {
		return getDuration(getGridLength(ctx));
	}
	
	public String getLengthString(Context ctx) {
		// Visible span is the samples on screen times refresh_rate; e.g. MAX_HISTORY 400, rate 5
		// and combined zoom 2 give 1000, shown as 16:40.
		int total_length = (int)(MAX_HISTORY*refresh_rate/(internal_zoom_factor*zoom_factor));
		return getDuration(total_length);
	}

	public void setZoomFactor(float factor) {
		if (zoom_factor != factor) {
			// Half the change in visible width is added to the shift so zooming stays roughly
			// centred instead of anchored at the newest data; e.g. MAX_HISTORY 400 going from zoom
			// 1 to 2 passes 100 to addShift.
			int current_width = (int)(MAX_HISTORY/zoom_factor);
			zoom_factor = factor;
			if (zoom_factor < 1.0f)
				zoom_factor = 1.0f;
			else if (zoom_factor > 10.0f)
				zoom_factor = 10.0f;
			int new_width = (int)(MAX_HISTORY/zoom_factor);
			addShift((current_width-new_width)/2);
			invalidate();
		}
	}
	
	public void addZoomFactor(float factor) {
		setZoomFactor(zoom_factor * factor);
	}
	
	public float getZoomFactor() {
		return zoom_factor;
	}
	
	public float addShift(float shift) {
		// Divides the pixel distance by the combined zoom to turn it into samples before clamping.
		return setShift(graph_shift + shift/(internal_zoom_factor*zoom_factor));
	}
	
	public float getShift() {
		return graph_shift;
	}

	public float setShift(float shift) {
		graph_shift = shift;
		int history_size = 0;
		// The history length comes from whichever entry the map's iterator returns first; an empty
		// or null map gives 0.
		if (mStateData != null && mStateData.size() != 0)
			history_size = mStateData.values().iterator().next().cpu_consumed.size();
		// Keeps the shift between 0 and the sample count minus the samples visible at the current
		// zoom; e.g. 1000 samples with 200 visible allow 0..800.
		if (graph_shift < 0)
			graph_shift = 0;
		else if (graph_shift > history_size - (int)(MAX_HISTORY/(internal_zoom_factor*zoom_factor)))
			graph_shift = history_size - (int)(MAX_HISTORY/(internal_zoom_factor*zoom_factor));
		invalidate();
		return graph_shift;
	}
		
	/**
	 * Needs a parent View, because it asks the parent for a new layout so onMeasure can size the
	 * height for the new number of rows.
	 */
	public void setStateData(HashMap<Integer, pmw_recorder_process> hashMap, int rr, int max_len) {
		mStateData = hashMap;
		max_length = max_len;
		refresh_rate = rr;
		((View) getParent()).requestLayout();
		invalidate();
	}
			
	/**
	 * With the map null, onDraw draws nothing, onMeasure leaves the height as given and setShift
	 * treats the history as empty.
	 */
	public void clearData() {
		mStateData = null;
		this.graph_shift = 0f;
	}
	
    @Override
    protected void onDraw(Canvas cvs) {
    	super.onDraw(cvs);
		// The field is read once, so the whole pass uses one map even if clearData or setStateData
		// replaces it meanwhile.
		HashMap<Integer, pmw_recorder_process> mLocalStateData = mStateData; 
		if (mLocalStateData != null) {
			boolean xlarge = ccc71_levels.newInstance().isXlargeScreen(getContext());
	    	int stateCount = mLocalStateData.size();
	    	float stateY;
	    	// Row height is the full text size on extra-large screens and three quarters of it
	    	// otherwise, the same rule onMeasure uses.
	    	if (xlarge)
	    		stateY = TEXT_SIZE;
	    	else
	    		stateY = TEXT_SIZE*0.75f;
	    	
			int startX = GRAPH_START_X;
			int endX = GRAPH_END_X;
			int startY = GRAPH_START_Y;
			int endY = GRAPH_END_Y;

			int totalX = TOTAL_SIZE_X;
			int totalY = (int)(stateCount*stateY);
			
	        int back_color = this.getDrawingCacheBackgroundColor();
	        if (back_color != 0)
	        	cvs.drawColor(back_color);
	        
	        pt.setDither(true);
	        pt.setAntiAlias(true);
	        pt.setStrokeWidth(1.5f);

	        // Three rounded rectangles, each 1 px inside the last and darker, form the frame;
	        // their height covers only the rows.
	        RectF rect = new RectF(0, 0, totalX-1, totalY-1);
	        pt.setColor(0xFF808080);
	        cvs.drawRoundRect(rect, 5, 5, pt);
	        pt.setColor(0xFF404040);
	        RectF rect1 = new RectF(1, 1, totalX-2, totalY-2);
	        cvs.drawRoundRect(rect1, 5, 5, pt);
	        pt.setColor(0xFF101010);
	        RectF rect2 = new RectF(2, 2, totalX-3, totalY-3);
	        cvs.drawRoundRect(rect2, 5, 5, pt);

	        // Number of samples that fit across the plot at the combined zoom.
	        int max_history = (int)(MAX_HISTORY/(internal_zoom_factor*zoom_factor));
	        
	        pt.setColor(Color.WHITE);
	        int idx = 1;
	       	int txt_pos;
	       	// Text and bar positions are measured up from the bottom and each row sits stateY
	       	// higher, so the first map entry is drawn at the bottom.
	       	if (xlarge)
	       		txt_pos = endY+3 - (TEXT_SIZE >> 1);
	       	else
	       		txt_pos = endY+7 - (TEXT_SIZE >> 1);
	       	int bar_pos;
	       	if (xlarge)
	       		bar_pos = endY - (TEXT_SIZE >> 1);
	       	else
	       		bar_pos = endY+2 - (TEXT_SIZE >> 1);

	        for (Iterator<pmw_recorder_process> key = mLocalStateData.values().iterator(); key.hasNext();) {
	        	pmw_recorder_process prps = key.next(); 
	        	int shift_pos = (int)((idx-1)*stateY);
	            
	        	// draw name
	            pt.setColor(Color.WHITE);
	            pt.setTextSize(TEXT_SIZE*0.75f);
	            // The name is right-aligned 2 px to the left of the plot start.
	            float width = pt.measureText(prps.name);
	            cvs.drawText(prps.name, 0, prps.name.length(), startX-width-2, txt_pos-shift_pos, pt);
	            
	            // draw bar background with its border
	            pt.setStrokeWidth(TEXT_SIZE*0.375f + 2);
	            pt.setColor(Color.LTGRAY);
	            cvs.drawLine(startX, bar_pos-shift_pos, endX, bar_pos-shift_pos, pt);
	            pt.setStrokeWidth(TEXT_SIZE*0.375f);
	            pt.setColor(Color.BLACK);
	            cvs.drawLine(startX, bar_pos-shift_pos, endX, bar_pos-shift_pos, pt);

	            // draw states
	            if (prps.cpu_consumed.size() >= 2) {
	            	// First sample shown is the newest max_history moved back by graph_shift,
	            	// never below index 1; e.g. 500 samples, 200 visible, shift 50 gives 250..450.
	            	int start = (int)(prps.cpu_consumed.size() - max_history - graph_shift);
		            if (start < 1)
		            	start = 1;
		            int end = start + max_history;
		            if (end > prps.cpu_consumed.size())
		            	end = prps.cpu_consumed.size();
		            
		            // With fewer samples than fit, the drawing is pushed right so the newest
		            // sample meets the right edge; e.g. 80 samples and 200 visible give start 1,
		            // end 80, shift 121.
		            int shift = max_history - (end-start); // in case we don't have enough states
		            for (int i = start; i < end; i++) {
		            	int val = prps.cpu_consumed.get(i);
	            		pt.setColor(pmw_phone_states.getStateColor(prps.pid, val));
	            		// Each sample covers internal_zoom_factor times zoom_factor pixels of the
	            		// bar.
	            		cvs.drawLine(
		            		(shift+i-start)*internal_zoom_factor*zoom_factor + startX, 
		            		bar_pos-shift_pos, 
		            		startX + (shift+i-start+1)*internal_zoom_factor*zoom_factor, 
		            		bar_pos-shift_pos, 
		            		pt);
		            }
	            }
	            
	            idx += 1;
	        }
	
	        // draw vertical timebar lines
	        pt.setStrokeWidth(1.5f);
	        
	        // Grid spacing in pixels is zoom times grid period times plot width over max_length;
	        // e.g. zoom 1, 300, 400 px and 3600 give about 33 px, drawn leftwards from the right
	        // edge. A max_length of 0 skips the lines.
	        float grid_step = (zoom_factor * getGridLength(getContext()) * (endX - startX))/max_length;
	        pt.setColor(0x40FFFFFF);
	    	if (grid_step >= 0 && max_length != 0)
		        for (float i = endX; i > startX; i -= grid_step)
		        	cvs.drawLine(i, startY, i, endY, pt);
		}
    }
    
    public boolean onTouchEvent(MotionEvent evt) {
    	// The shared helper gets the event first; default View handling runs only when it returns
    	// false.
    	return gvt.handleTouchEvent(this, evt, this) || super.onTouchEvent(evt);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	TOTAL_SIZE_X = w;
    	TOTAL_SIZE_Y = h;
    	// The plot uses the full height and stops half a text size before the right edge.
    	GRAPH_START_Y = 0;
    	GRAPH_END_X = TOTAL_SIZE_X-(TEXT_SIZE >> 1);
    	GRAPH_END_Y = TOTAL_SIZE_Y;
    	MAX_HISTORY = GRAPH_END_X - GRAPH_START_X;
		// The internal zoom depends on MAX_HISTORY, so it is recomputed here and the listener is
		// told the current zoom.
		resetInternalZoom();
		if (OnEvent != null)
			OnEvent.OnZoom(this, zoom_factor);
    	super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
    	int h = MeasureSpec.getSize(heightMeasureSpec);
    	
    	switch(MeasureSpec.getMode(widthMeasureSpec)) {
    	case MeasureSpec.EXACTLY:
    		// activity did it for us
    		break;
    	case MeasureSpec.AT_MOST:
    		// activity set max w, we take it
    		break;
    	case MeasureSpec.UNSPECIFIED:
    	// widget wants to do as much as possible, or as little as possible
    	default:
    		// no boundary layout restrictions
    		break;
    	}

    	// Unless the height is EXACTLY given, it becomes one row height per map entry even above
    	// an AT_MOST limit; the width always takes the spec size.
    	switch(MeasureSpec.getMode(heightMeasureSpec)) {
    	case MeasureSpec.EXACTLY:
    		// activity did it for us
    		break;
    	case MeasureSpec.AT_MOST:
    		// fall through: height is computed from the state count
    	case MeasureSpec.UNSPECIFIED:
    		// widget wants to do as much as possible, or as little as possible
    	default:
    		// no boundary layout restrictions

    		if (mStateData != null) {
	        	boolean xlarge = ccc71_levels.newInstance().isXlargeScreen(getContext());
	        	
	        	int stateCount = mStateData.size();
	        	h = (int)(stateCount*(xlarge ? TEXT_SIZE : TEXT_SIZE*0.75f));
    		}
    		break;
    	}
    	
    	setMeasuredDimension(w, h);
    }

    public void resetInternalZoom() {
    	// Plot pixels times refresh_rate over max_length, so max_length fills the plot at zoom 1;
    	// e.g. 400 px, rate 5 and 4000 give 0.5 px per sample. A zero result becomes 1.
    	this.internal_zoom_factor = (float)MAX_HISTORY * (float)refresh_rate / (float)max_length;
    	if (this.internal_zoom_factor == 0)
    		this.internal_zoom_factor = 1;
    }
    
    public void setOnEvent(ccc71_graph_view_listener listener) {
    	OnEvent = listener;
    }
    
    public ccc71_graph_view_listener getOnEvent() {
    	return OnEvent;
    }
}
