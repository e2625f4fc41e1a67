/*
 * Draws a scrollable, zoomable line graph of each recorded process's cpu_consumed samples, scaled
 * between the minimum and maximum of the visible window. setData stores the process map, refresh
 * rate (seconds per sample) and full span (max_length seconds). onSizeChanged derives the plot
 * rectangle, the plot width in pixels and the pixels per sample, and onDraw reads all of these.
 * Touch gestures go through a shared helper that calls back into addZoomFactor and addShift. The
 * pixels per sample depend on refresh_rate and max_length, so after setData follows layout,
 * resetInternalZoom has to run before the scale is right.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import ccc71.pmw.data.pmw_recorder_process;
import ccc71.utils.android.ccc71_levels;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ccc71_batterygraphview extends View implements ccc71_graph_view_touch_interface {
	/**
	 * Static, so every graph view shares one touch-gesture helper.
	 */
	private static ccc71_graph_view_touch gvt = new ccc71_graph_view_touch();
	
	/**
	 * Pixels per sample at user zoom 1; set by onSizeChanged and resetInternalZoom.
	 */
	private float internal_zoom_factor = 1;
	/**
	 * User zoom, kept within 1..10 by setZoomFactor.
	 */
	private float zoom_factor = 1;
	/**
	 * Scroll offset in samples back from the newest sample; 0 shows the latest data.
	 */
	private float graph_shift = 0;
	/**
	 * Plot width in pixels, GRAPH_END_X - GRAPH_START_X.
	 */
	private int MAX_HISTORY;
    static int DEFAULT_TEXT_SIZE = 12;
    private int TEXT_SIZE;
    private int GRAPH_START_X;
    static int DEFAULT_GRAPH_START_X = 40;
    static int DEFAULT_GRAPH_START_Y = 13;
    private int GRAPH_START_Y;
    private int GRAPH_END_X; 
    private int GRAPH_END_Y; 
    private int TOTAL_SIZE_X;
    private int TOTAL_SIZE_Y;
    private int refresh_rate;
    /**
     * Full time span in seconds that the plot width represents at zoom 1.
     */
    private int max_length;
    /**
     * Sample range drawn by the last onDraw, as indexes into cpu_consumed; when several processes
     * are shown, the last one iterated sets it.
     */
    private int range_begin;
    private int range_end;  
    
    private String title;
    
    private Paint pt = new Paint();
    
    public HashMap<Integer, pmw_recorder_process> mDataArray = null;
    
    private ccc71_graph_view_listener OnEvent = null;
    
    private float hide_level = 0;
    
    private Date use_start_date = null;
    
	public ccc71_batterygraphview(Context context) {
		super(context);
		// Scales the defaults by screen density; at density 1.5, TEXT_SIZE is 18 and GRAPH_START_X
		// is 60.
		float graph_size_multiplier = context.getResources().getDisplayMetrics().density;

        TEXT_SIZE = (int) (DEFAULT_TEXT_SIZE * graph_size_multiplier);
        GRAPH_START_X = (int) (DEFAULT_GRAPH_START_X * graph_size_multiplier);
	}

	public ccc71_batterygraphview(Context context, AttributeSet attrs) {
		super(context, attrs);

        float graph_size_multiplier = context.getResources().getDisplayMetrics().density;

        TEXT_SIZE = (int) (DEFAULT_TEXT_SIZE * graph_size_multiplier);
        GRAPH_START_X = (int) (DEFAULT_GRAPH_START_X * graph_size_multiplier);
	}
	
	/**
	 * Throws NullPointerException before setData or after clearData, because the map is then null.
	 */
	public int getProcessCount() {
		return mDataArray.size();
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
	 * Formats seconds as [d ]hh:mm:ss, dropping units that are zero; 3725 gives "05", then
	 * "02:05", then "01:02:05", and stops because no days remain. Days wrap at 30.
	 */
	public String getDuration(int total_length) {
		String str = "" + total_length % 60;
		if (str.length() == 1)
			str = "0" + str;
		total_length /= 60;
		if (total_length > 0) {
			str = (total_length % 60) + ":" + str;
			if (str.length() == 4)
				str = "0" + str;
			total_length /= 60;
			if (total_length > 0) {
				str = (total_length % 24) + ":" + str;
				if (str.length() == 7)
					str = "0" + str;
				total_length /= 24;
				if (total_length > 0)
					str = (total_length % 30) + "d " + str;
			}
		}
		
		return str;
	}
	
	/**
	 * A refresh rate of 60 s or less gives a 300 s grid, 61..300 s gives 1800 s, and anything
	 * above 300 gives 3600 s.
	 */
	public int getGridLength(Context ctx) {
		int grid_length = 300;//5 minutes
		if (refresh_rate > 60) {
			if (refresh_rate <= 300) {
				//set to 30 minutes
				grid_length = 1800;
			} else {
				//set to 1 hour
				grid_length = 3600;
			}
		} 
		return grid_length;
	}
	
	public String getGridLengthString(Context ctx) {
		// With the current internal zoom this equals max_length / 10; max_length 3600 gives 360
		// seconds, formatted as "06:00".
		int total_width = (int) ((MAX_HISTORY * refresh_rate) / (internal_zoom_factor) / 10.0f);
		return getDuration(total_width);
	}
	
	public String getLengthString(Context ctx) {
		// Visible span in seconds, which is max_length divided by the user zoom.
		int total_length = (int) ((MAX_HISTORY * refresh_rate) / (internal_zoom_factor * zoom_factor));
		return getDuration(total_length);
	}
	
	public void setZoomFactor(float according_to_screen_width_factor) {
		if (zoom_factor != according_to_screen_width_factor) {
			// Half of the change in visible width goes to addShift, so that zooming keeps the view
			// roughly centred instead of anchored to the newest sample.
			int current_width = (int) (MAX_HISTORY / zoom_factor); 
			zoom_factor = according_to_screen_width_factor;
			if (zoom_factor < 1)
				zoom_factor = 1; 
			else if (zoom_factor > 10)
				zoom_factor = 10;
			int new_width = (int) (MAX_HISTORY / zoom_factor);
			addShift((current_width - new_width) / 2);
			invalidate();
		}
	}
	
	@Override
	public void addZoomFactor(float factor) {
		setZoomFactor(zoom_factor * factor);
	}
	
	@Override
	public float getZoomFactor() {
		return zoom_factor;
	}
	
	@Override
	public float addShift(float according_to_screen_width_factor) {
		// Converts a screen-width delta into samples by dividing by the total pixels per sample.
		return setShift(graph_shift + (according_to_screen_width_factor / (internal_zoom_factor * zoom_factor)));
	}
	
	@Override
	public float getShift() {
		return graph_shift;
	}

	/**
	 * Clamps to [0, history_size - visible samples], checking the lower bound last, so a history
	 * shorter than the view gives 0. The history length comes from the first process only.
	 */
	public float setShift(float according_to_screen_width_factor) {
		graph_shift = according_to_screen_width_factor;
		int history_size = 0;
		if (mDataArray != null && mDataArray.size() != 0) {
			pmw_recorder_process rp = mDataArray.values().iterator().next();		
			history_size = rp.cpu_consumed.size();
		}
		
		// The upper bound is the history length minus the visible sample count; with 500 samples
		// and 200 visible, a requested shift of 400 becomes 300.
		if (graph_shift > history_size - (int) (MAX_HISTORY / (internal_zoom_factor * zoom_factor)))
			graph_shift = history_size - (int) (MAX_HISTORY / (internal_zoom_factor * zoom_factor));
		if (graph_shift < 0)
			graph_shift = 0;
		
		invalidate();
		return graph_shift;
	}
	
	/**
	 * Redraws only when the level actually changes.
	 */
	public void setHideLevel(float new_hide_level) {
		if (hide_level != new_hide_level) {
			hide_level = new_hide_level;
			invalidate();
		}

	}
	
	/**
	 * Wraps one process in a new map keyed by its pid; null data gives an empty map.
	 */
	public void setData(pmw_recorder_process data, int refresh_rate, int max_length, String title, Date start_time) {
		mDataArray = new HashMap<Integer, pmw_recorder_process>();
		if (data != null)
			mDataArray.put(data.pid, data);
		setData(mDataArray, refresh_rate, max_length, title, start_time);
	}
	
	/**
	 * The next onDraw returns before painting anything, since the map is null.
	 */
	public void clearData() {
		mDataArray = null;
		graph_shift = 0;
	}
	
	public void setData(HashMap<Integer, pmw_recorder_process> data_array, int refresh_rate, int max_length, String title, Date start_time) {
		mDataArray = data_array;
		this.refresh_rate = refresh_rate;
		this.max_length = max_length;
		this.title = title;
		use_start_date = start_time;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Reads the field once, so this whole draw uses one map even if setData or clearData
		// replaces it meanwhile.
		HashMap<Integer, pmw_recorder_process> mLocalDataArray = mDataArray;

		// fast exit when no data
		if (mLocalDataArray == null)
			return;

		boolean hasXLargeScreen = ccc71_levels.newInstance().isXlargeScreen(getContext());
		//for large size screen, use regular headers/labels ; for regular or smaller size use smaller text
		float local_small_text_size = hasXLargeScreen ? TEXT_SIZE : 0.75f * TEXT_SIZE;

		int GRAPH_START_X = this.GRAPH_START_X;
		int GRAPH_END_X = this.GRAPH_END_X;

		int GRAPH_START_Y = this.GRAPH_START_Y;
		int GRAPH_END_Y = this.GRAPH_END_Y;
		
		int TOTAL_SIZE_X = this.TOTAL_SIZE_X;
		int TOTAL_SIZE_Y = this.TOTAL_SIZE_Y;

		int unique_id = 0;
		// unique_id is the pid of the only process when exactly one is shown, and 0 otherwise; it
		// selects the label scaling below.
		if (mLocalDataArray.size() == 1) {
			unique_id = mLocalDataArray.values().iterator().next().pid; 
		}
		
		int back_color = getDrawingCacheBackgroundColor();
		if (back_color != 0) {
			canvas.drawColor(back_color);
		}
		
		//draw border
		pt.setDither(true);
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1.5f);
		
    	// Three nested rounded rectangles, each darker and 1 px further in, form the bevelled
    	// border.
    	pt.setColor(0xFF808080);
    	canvas.drawRoundRect(new RectF(0, 0, TOTAL_SIZE_X - 1, TOTAL_SIZE_Y - 1), 5, 5, pt);
		pt.setColor(0xFF404040);
    	canvas.drawRoundRect(new RectF(1, 1, TOTAL_SIZE_X - 2, TOTAL_SIZE_Y - 2), 5, 5, pt);
		pt.setColor(0xFF101010);
    	canvas.drawRoundRect(new RectF(2, 2, TOTAL_SIZE_X - 3, TOTAL_SIZE_Y - 3), 5, 5, pt);
        
        
		pt.setColor(0x60FFFFFF);
		//draw box
		canvas.drawLine(GRAPH_START_X, GRAPH_START_Y, GRAPH_START_X, GRAPH_END_Y, pt);
		canvas.drawLine(GRAPH_END_X, GRAPH_START_Y, GRAPH_END_X, GRAPH_END_Y, pt);
		canvas.drawLine(GRAPH_START_X, GRAPH_END_Y, GRAPH_END_X, GRAPH_END_Y, pt);
		canvas.drawLine(GRAPH_START_X, GRAPH_START_Y, GRAPH_END_X, GRAPH_START_Y, pt);

		//draw grid
		float grid_length_pixels = zoom_factor * getGridLength(getContext()) * (GRAPH_END_X - GRAPH_START_X) / (float) max_length;
		
        pt.setColor(0x40FFFFFF);
		if (grid_length_pixels != 0 && max_length != 0) {
			// Vertical lines step leftward from the right edge, so a grid line always sits on the
			// newest end.
			for (float i = (float) GRAPH_END_X; i > (float) GRAPH_START_X; i -= grid_length_pixels)
				canvas.drawLine(i, GRAPH_START_Y, i, GRAPH_END_Y, pt);
		}

		// Ten horizontal bands, whatever the data range.
		float vertical_grid_length = (((float) (GRAPH_END_Y - GRAPH_START_Y)) / 10.0f);
		if (vertical_grid_length > 0)
			for (float i = (float) GRAPH_START_Y; i < (float) GRAPH_END_Y; i += vertical_grid_length)
				canvas.drawLine(GRAPH_START_X, i, GRAPH_END_X, i, pt);


		if (title == null)
			title = "";
		pt.setTextSize(local_small_text_size);
		float tpos = pt.measureText(title);
		pt.setColor(0xFFFFFFFF);
		// The title is centred under the plot, on the same baseline as the date labels.
		canvas.drawText(title, 0, title.length(), (GRAPH_START_X + GRAPH_END_X - tpos) / 2, TEXT_SIZE + GRAPH_END_Y + 2, pt);

		pt.setTextSize(TEXT_SIZE);
		
		// Number of samples that fit across the plot at the current zoom.
		int max_history = (int) (MAX_HISTORY / (internal_zoom_factor * zoom_factor));
		int local_max = 0;
		int local_min = Integer.MAX_VALUE;
		try {
			//do the minimum / maximum first
			Iterator<pmw_recorder_process> rlp = mLocalDataArray.values().iterator();
			while(rlp.hasNext()) {
				pmw_recorder_process prpa = rlp.next();
				// The window includes one extra older sample, the start point of the first
				// segment; size 500, 200 visible and shift 0 scan indexes 299..499.
				int index_start = (int) (prpa.cpu_consumed.size() - max_history - graph_shift - 1);
				if (index_start < 0)
					index_start = 0;
				int index_end = index_start + max_history + 1;
				if (index_end > prpa.cpu_consumed.size())
					index_end = prpa.cpu_consumed.size();
				for (int i = index_start; i < index_end; i++) {
					int val = prpa.cpu_consumed.get(i);
					if (val > local_max)
						local_max = val;
					if (val < local_min)
						local_min = val;
				}
			}
		
			String tstr;
			pt.setColor(0xFFFFFFFF);
			// For id -258 the label is max/10 in integer division, so 1234 prints as "123.0".
			tstr = String.valueOf((float) (unique_id == -258 ? local_max / 10 : local_max));
	    	tpos = pt.measureText(tstr);
	    	canvas.drawText(tstr, 0, tstr.length(), GRAPH_START_X - tpos - 2, GRAPH_START_Y + 5, pt);
			tstr = String.valueOf((float) (unique_id == -258 ? local_min / 10 : local_min));
	    	tpos = pt.measureText(tstr);
	    	canvas.drawText(tstr, 0, tstr.length(), GRAPH_START_X - tpos - 2, GRAPH_END_Y + 5, pt);
	
	    	rlp = mLocalDataArray.values().iterator();
	    	while(rlp.hasNext()) {
				pmw_recorder_process prpa = rlp.next();
				
				if (prpa.cpu_consumed.size() < 2)
					continue;
				
				//green when rising, red when falling; reversed for id -258
				int color_success = 0xFF20FF20;
				int color_failed = 0xFFFF2020; 
				
				if (prpa.pid == -258)
				{
					int color_local = color_success;
					color_success = color_failed;
					color_failed = color_local;
				}
				
				// Indexing starts at 1 or more because each segment needs the sample before it.
				int index_start = (int) (prpa.cpu_consumed.size() - max_history - graph_shift);
				if (index_start < 1)
					index_start = 1;
				
				int index_end = index_start + max_history;
				if (index_end > prpa.cpu_consumed.size())
					index_end = prpa.cpu_consumed.size();
				
				range_begin = index_start - 1;
				range_end = index_end;
				
				// Right-aligns a short history; with 50 samples and 200 visible, drawing starts
				// 151 sample widths in from the left.
				int shift_local = max_history - (index_end - index_start); 
				int last_value = prpa.cpu_consumed.get(index_start - 1);
				int value;
				// Float division, so a flat window (max == min) gives 0/0 = NaN, which the int
				// cast turns into 0 and draws along the bottom edge.
				last_value = (int) (((float) last_value - local_min) * (GRAPH_END_Y - GRAPH_START_Y) / (local_max - local_min));

				if (last_value > GRAPH_END_Y)
					last_value = GRAPH_END_Y;
				else if (last_value < 0)
					last_value = 0;
				for (int i = index_start; i < index_end; i++) {
					value = prpa.cpu_consumed.get(i);
					value = (int) (((float) value - local_min) * (GRAPH_END_Y - GRAPH_START_Y) / (local_max - local_min));
					// Out-of-range points are logged and skipped, but last_value still advances,
					// so the next segment starts from the skipped value.
					if (value > GRAPH_END_Y || value < 0) {
						Log.e("process_monitor_widget", "Data error for id " + prpa.pid + ", pos " + i + " :" + value + " / " + prpa.cpu_consumed.get(i) + " / " + GRAPH_END_Y + " / " + GRAPH_START_Y + " / " + local_max);
					} else {
						pt.setStrokeWidth(1.5f);
						// Falling segments use color_failed, rising ones color_success, and flat
						// ones white; pid -258 swaps the first two.
						if (value < last_value) {
							pt.setColor(color_failed);
						} else if (value > last_value) {
							pt.setColor(color_success);
						} else
							pt.setColor(0xFFFFFFFF);
						// Each sample advances x by internal_zoom_factor * zoom_factor pixels, so
						// max_history samples span the plot width.
						canvas.drawLine(GRAPH_START_X + (internal_zoom_factor * (shift_local + i - index_start) * zoom_factor), GRAPH_END_Y - last_value, GRAPH_START_X + internal_zoom_factor * (shift_local + (i - index_start) + 1) * zoom_factor, GRAPH_END_Y - value, pt);
					}

					last_value = value;
				}
	    	}
			
			DateFormat date_fmt = new SimpleDateFormat("dd|HH:mm:ss");
			Calendar c = Calendar.getInstance();
			Date use_time = new Date();
			c.setTime(use_time);
			// The right-edge time is now, or start_time plus max_length seconds when a start date
			// was given; it then moves back by shift * refresh_rate seconds.
			if (use_start_date != null) {
				use_time = use_start_date;
				c.setTime(use_time);
				c.add(Calendar.SECOND, max_length);
			}
			c.add(Calendar.SECOND, (int) (-graph_shift * refresh_rate));
			use_time = c.getTime();
			String date_string = date_fmt.format(use_time);
			c.setTime(use_time);
			// The left label is one visible window, max_history * refresh_rate seconds, before the
			// right label.
			c.add(Calendar.SECOND, -max_history * refresh_rate);
			use_time = c.getTime();
			String start_date_str = date_fmt.format(use_time);
			
			pt.setColor(0xFFFFFFFF);
			pt.setTextSize(local_small_text_size);
	    	tpos = pt.measureText(date_string);
	    	canvas.drawText(date_string, 0, date_string.length(), GRAPH_END_X - tpos, TEXT_SIZE + GRAPH_END_Y + 2, pt);
	    	canvas.drawText(start_date_str, 0, start_date_str.length(), GRAPH_START_X, TEXT_SIZE + GRAPH_END_Y + 2, pt);
		} catch (Exception ex) {
			//ignore
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The view passes itself both as the target view and as the zoom/shift interface; events
		// the helper does not consume fall through to View.
		if (gvt.handleTouchEvent(this, event, this) == true)
			return true;
		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		TOTAL_SIZE_X = w;
		TOTAL_SIZE_Y = h;
		
		// The top margin is half the text height, and the bottom leaves 1.5 text heights for the
		// title and date labels.
		GRAPH_START_Y = (TEXT_SIZE >> 1);
		GRAPH_END_X = TOTAL_SIZE_X - (TEXT_SIZE >> 1);
		GRAPH_END_Y = TOTAL_SIZE_Y - TEXT_SIZE - (TEXT_SIZE >> 1);

		MAX_HISTORY = GRAPH_END_X - GRAPH_START_X;
		
		// Pixels per sample: plot width times refresh_rate over max_length; 388 px, 60 s and 3600
		// s give about 6.47. Before setData both inputs are 0, so the result is NaN.
		internal_zoom_factor = ((float) MAX_HISTORY * (float) refresh_rate) / (float) max_length;		

		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Recomputes the pixels per sample from the current width and data timing, for use after
	 * setData once layout has already run.
	 */
	public void resetInternalZoom() {
		internal_zoom_factor = ((float) MAX_HISTORY * (float) refresh_rate) / (float) max_length;		
	}

	public void setOnEvent(ccc71_graph_view_listener OnEvent) {		
		this.OnEvent = OnEvent;
	}

	@Override
	public ccc71_graph_view_listener getOnEvent() {
		return OnEvent;
	}
}
