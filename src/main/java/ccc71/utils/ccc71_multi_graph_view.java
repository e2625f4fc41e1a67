/*
 * Plots one or more recorded process series as line graphs on a Canvas, using either the
 * cpu_consumed or the mem_consumed list of each pmw_recorder_process, with a scaled Y axis, a time
 * grid and start and end time labels. Callers pass data in through setData, which stores the map
 * and recomputes internal_zoom_factor. onSizeChanged fixes the graph rectangle and its pixel width
 * MAX_HISTORY, and onDraw then maps samples to pixels using internal_zoom_factor times
 * zoom_factor. Touch events go to a shared ccc71_graph_view_touch helper, which gets this view as
 * its touch interface; addZoomFactor and addShift clamp their values and invalidate. range_begin
 * and range_end only hold values after a draw.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ccc71_multi_graph_view extends View implements ccc71_graph_view_touch_interface {

	static int DEFAULT_TEXT_SIZE = 12;
	static int DEFAULT_GRAPH_START_X = 40;
	static int DEFAULT_GRAPH_START_Y = 13;

	/**
	 * Static, so one touch helper is shared by every graph view in the process.
	 */
	private static ccc71_graph_view_touch gvt = new ccc71_graph_view_touch();

	/**
	 * Pixels per sample at zoom 1, set by resetInternalZoom so that max_length seconds of data
	 * fill the graph width.
	 */
	private float internal_zoom_factor = 1.0f;
	/**
	 * User zoom, kept between 1 and 10 by setZoomFactor; it multiplies internal_zoom_factor.
	 */
	private float zoom_factor = 1.0f;
	/**
	 * Number of samples scrolled back from the newest one; 0 shows the latest data at the right
	 * edge.
	 */
	private float graph_shift = 0.0f;
	private int TEXT_SIZE;
	private int GRAPH_START_X;

	private int GRAPH_START_Y;
	private int GRAPH_END_X;
	private int GRAPH_END_Y;
	private int TOTAL_SIZE_X;
	private int TOTAL_SIZE_Y;

	/**
	 * Graph width in pixels, GRAPH_END_X minus GRAPH_START_X, set in onSizeChanged.
	 */
	private int MAX_HISTORY;
	private boolean visible_min_max = true;
	private boolean show_cpu_graph = true;
	private boolean show_time_graph = true;

	private int max_length;
	private Date use_start_date = null;
	
	private Paint pt = new Paint();
	private HashMap<Integer,pmw_recorder_process> mDataArray = null;
	private ccc71_graph_view_listener OnEvent = null;
	private int selected_pid = 0;
	/**
	 * Fraction of max_length; with several entries, a process of positive pid whose
	 * total_cpu_consumed is below max_length times this value is neither drawn nor used for
	 * scaling.
	 */
	private float hide_level = 0f;
	private ArrayList<Integer> hidden_processes = new ArrayList<Integer>();
	private int refresh_rate;
	/**
	 * Sample window of the last series drawn by onDraw; each drawn series overwrites it.
	 */
	private int range_begin;
	private int range_end;
	
	private String title;

	public ccc71_multi_graph_view(Context context) {
		super(context);
		
		// Margins are given in dp and scaled by density, e.g. density 2 gives TEXT_SIZE 24 and
		// GRAPH_START_X 80 pixels.
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int) (density * DEFAULT_TEXT_SIZE);
		GRAPH_START_X = (int) (density * DEFAULT_GRAPH_START_X);
	}

	public ccc71_multi_graph_view(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Same density scaling as the one-argument constructor.
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int) (density * DEFAULT_TEXT_SIZE);
		GRAPH_START_X = (int) (density * DEFAULT_GRAPH_START_X);		
	}
	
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
	 * Formats a count of seconds as [d ]hh:mm:ss, leaving out leading fields that are zero; e.g.
	 * 3725 gives "05", then "02:05", then "01:02:05" with no day part. Days are taken modulo 30.
	 */
	public String getDuration(int length) {
		String val = ""+(length%60);
		if (val.length()==1) val = '0'+val;
		length /= 60;
		if (length > 0) {
			
			val = (length%60)+":"+val;
			if (val.length()==4) val = '0'+val;
			
			length /= 60;
			if (length > 0) {
				val = (length % 24)+":"+val;
				if (val.length()==7) val='0'+val;
				
				length /= 24;
				if (length > 0) {
					val = (length % 30)+"d "+val;
				}
			}
		}
		
		return val; 
	}
	
	/**
	 * Spacing of the vertical time grid in seconds, picked by refresh rate: up to 60 gives 300, up
	 * to 300 gives 1800, and anything slower gives 3600. The Context is not used.
	 */
	public int getGridLength(Context ctx) {
		//time tick
		return refresh_rate <= 60 ? 300 : (
				refresh_rate <= 300 ? 1800 : 3600
				);
	}
	
	public String getGridLengthString(Context ctx) {
		return getDuration(getGridLength(ctx));
	}
	
	/**
	 * Seconds shown across the graph. Since resetInternalZoom makes
	 * MAX_HISTORY*refresh_rate/internal_zoom_factor equal max_length, this is
	 * max_length/zoom_factor; e.g. 3600 at zoom 2 gives "30:00".
	 */
	public String getLengthString(Context ctx) {
		int total_length = (int) ((this.MAX_HISTORY*refresh_rate)/(internal_zoom_factor*zoom_factor));
		return getDuration(total_length);
	}

	/**
	 * Clamps the zoom to 1..10 and shifts by half the lost width so the view stays centred. For
	 * example, MAX_HISTORY 400 going from zoom 1 to 2 takes the width term from 400 to 200 and
	 * passes 100 to addShift, which divides by the new scale before clamping.
	 */
	public void setZoomFactor(float zoom_factor) {
		if (this.zoom_factor != zoom_factor) {
			int prev_graph_width = (int) (this.MAX_HISTORY / this.zoom_factor);
			this.zoom_factor = zoom_factor;
			if (this.zoom_factor < 1.0f) this.zoom_factor = 1.0f;
			else if (this.zoom_factor > 10.0f) {
				this.zoom_factor = 10.0f;
			}
			int new_graph_width = (int) (this.MAX_HISTORY / this.zoom_factor);
			this.addShift((prev_graph_width - new_graph_width) / 2);
			this.invalidate();
		}
	}
	
	@Override
	public void addZoomFactor(float factor) {
		setZoomFactor(zoom_factor*factor);
	}

	@Override
	public float getZoomFactor() {
		return zoom_factor;
	}

	@Override
	public float addShift(float diff) {
		// Converts a pixel distance to samples by dividing by the current pixels per sample,
		// internal_zoom_factor times zoom_factor.
		return setShift(this.graph_shift+diff/(internal_zoom_factor*zoom_factor));
	}

	@Override
	public float getShift() {
		return graph_shift;
	}
	
	/**
	 * Clamps the shift between 0 and the sample count minus the samples that fit on screen. The
	 * count comes from whichever entry the map's iterator yields first, from the list chosen by
	 * show_time_graph. The lower bound is applied last, so with fewer samples than fit the shift
	 * ends at 0; the clamped value is returned.
	 */
	public float setShift(float shift) {
		this.graph_shift = shift;
		int max_history = 0;
		if (mDataArray != null && mDataArray.size() != 0) {
			if (show_time_graph)
				max_history = mDataArray.values().iterator().next().cpu_consumed.size();
			else
				max_history = mDataArray.values().iterator().next().mem_consumed.size();
		}
		if (this.graph_shift > max_history - (int) (this.MAX_HISTORY / (internal_zoom_factor*zoom_factor))) {
			this.graph_shift = max_history - (int) (this.MAX_HISTORY / (internal_zoom_factor*zoom_factor));
		}
		if (this.graph_shift < 0.0f) this.graph_shift = 0.0f;
		this.invalidate();
		return this.graph_shift;
	}

	public void setAutoMax(boolean visible) {
		if (visible_min_max != visible) {
			visible_min_max = visible;
			this.invalidate();
		}
	}

	public void setHideLevel(float level) {
		if (hide_level != level) {
			hide_level = level;
			this.invalidate();
		}
	}
	
	/**
	 * Toggles between auto scaling to the visible data and the fixed 0 to refresh_rate*10 scale,
	 * and returns the new state.
	 */
	public boolean invertVisibleMinMax() {
		visible_min_max = !visible_min_max;
		this.invalidate();
		return visible_min_max;
	}
	
	/**
	 * Wraps a single process in a new map keyed by its pid; a null process gives an empty map,
	 * which onDraw shows as a frame and grid with no lines.
	 */
	public void setData(pmw_recorder_process rp, boolean show_cpu, int refresh_rate, int max_length, String graph_name, Date start_date) {
		mDataArray = new HashMap<Integer,pmw_recorder_process>();
		if (rp != null)
			mDataArray.put(rp.pid, rp);

		setData(mDataArray, show_cpu, refresh_rate, max_length, graph_name, start_date);
	}

	/**
	 * Drops the data so onDraw returns before drawing anything; no invalidate is issued here, so
	 * the old picture stays until the next redraw.
	 */
	public void clearData() {
		mDataArray = null;
		graph_shift = 0;
	}
	
	/**
	 * Stores the map by reference and recomputes internal_zoom_factor from refresh_rate and
	 * max_length; show_cpu_graph decides whether the pid 0 entry is drawn. graph_shift is not
	 * reset, so the next draw applies the old shift to the new data.
	 */
	public void setData(HashMap<Integer,pmw_recorder_process> dataArray, boolean show_cpu_graph,
			 int refresh_rate, int max_length, String graph_name, Date start_date) {

		mDataArray = dataArray;
		this.refresh_rate = refresh_rate;
		this.max_length = max_length;
		this.title = graph_name;
		use_start_date = start_date;
		
		this.show_cpu_graph = show_cpu_graph;

		resetInternalZoom();
		
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas cvs) {

		super.onDraw(cvs);
		
		// Reads the field once so every step below works on the same map even if setData or
		// clearData replaces the field.
		HashMap<Integer,pmw_recorder_process> mLocalDataArray = mDataArray;
		if (mLocalDataArray == null) return;
 		boolean xlarge = ccc71_levels.newInstance().isXlargeScreen(getContext());
 		
		int grsx = GRAPH_START_X;
		int grex = GRAPH_END_X;
		int grsy = GRAPH_START_Y;
		int grey = GRAPH_END_Y;
		int totx = TOTAL_SIZE_X;
		int toty = TOTAL_SIZE_Y;

		// unique_id is the pid of the only entry when there is exactly one. With several entries
		// it is 0 unless the first entry yielded has a negative pid, and an empty map gives 0.
		int unique_id = (mLocalDataArray.size() >= 1 ? mLocalDataArray.values().iterator().next().pid : 0);
		if (mLocalDataArray.size() != 1 && unique_id >= 0)
			unique_id = 0;
		
		int back_color = this.getDrawingCacheBackgroundColor();
		if (back_color != 0) {
			cvs.drawColor(back_color);
		}
		pt.setDither(true);
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1.5f);

		// Three rounded rectangles, each inset by one pixel and darker than the last, form a
		// bevelled frame.
		RectF rect = new RectF(0,0,totx-1,toty-1);
		pt.setColor(0xFF808080);
		cvs.drawRoundRect(rect, 5, 5, pt);
		rect = new RectF(1,1,totx-2,toty-2);
		pt.setColor(0xFF404040);
		cvs.drawRoundRect(rect, 5, 5, pt);
		rect = new RectF(2,2,totx-3,toty-3);
		pt.setColor(0xFF101010);
		cvs.drawRoundRect(rect, 5, 5, pt);

		pt.setColor(0x60FFFFFF);
		cvs.drawLine(grsx, grsy, grsx, grey, pt);
		cvs.drawLine(grex, grsy, grex, grey, pt);
		cvs.drawLine(grsx, grey, grex, grey, pt);
		cvs.drawLine(grsx, grsy, grex, grsy, pt);
		
		// Pixels between time grid lines: grid seconds times pixels per second of the full range,
		// times zoom. For example, grid 300 s, width 400 px and max_length 3600 at zoom 1 give
		// about 33 px, drawn leftward from the right edge where the newest time is.
		float ticks = zoom_factor * getGridLength(getContext()) * (grex - grsx) / max_length;
		
		pt.setColor(0x40FFFFFF);
		if (ticks >= 0 && max_length != 0)
			for (float i = grex; i > grsx; i -= ticks)
				cvs.drawLine(i, grsy, i, grey, pt);
		// Ten horizontal grid bands, whatever the scale.
		ticks = (grey - grsy) / 10.0f;
		if (ticks > 0)
			for (float i = grsy; i < grey; i += ticks)
				cvs.drawLine(grsx, i, grex, i, pt);

		if (title == null) title = "";
		// The title is drawn at three quarters size unless the screen is extra large, centred
		// under the graph.
		pt.setTextSize(xlarge ? TEXT_SIZE : 0.75f * TEXT_SIZE);
		float fw = pt.measureText(title);
		pt.setColor(Color.WHITE);
		cvs.drawText(title, 0, title.length(), (grsx+grex-fw)/2, 
				TEXT_SIZE + grey + 2, pt);

		pt.setTextSize(TEXT_SIZE);

		// Samples that fit across the graph at the current zoom, max_length/(refresh_rate*zoom);
		// e.g. 3600, 10 and zoom 2 give 180.
		int max_history = (int) (MAX_HISTORY / (internal_zoom_factor*zoom_factor));
		boolean is_brightness = (unique_id==-64);
		// CPU time has a fixed floor of 0. Brightness and memory start at MAX_VALUE so the real
		// minimum is found from the data when scaling to it.
		int min = ((is_brightness || (!show_time_graph)) && (visible_min_max || unique_id < 0) ? Integer.MAX_VALUE : 0);
		
		// Fixed scale of 0 to refresh_rate*10, used when auto scaling is off and unique_id is not
		// negative.
		int max = refresh_rate * 10;
		// Auto scaling scans each visible series with the same filters as the drawing loop below,
		// starting one sample earlier because each drawn segment begins at the sample before
		// pos_start.
		if (visible_min_max || unique_id < 0) {
			max = 0;
			for (Iterator<pmw_recorder_process> key = mLocalDataArray.values().iterator(); key.hasNext(); ) {
				pmw_recorder_process prpa = key.next();
				if (hidden_processes.contains(prpa.pid)) continue;
				if (prpa.total_cpu_consumed < max_length * hide_level && prpa.pid > 0 && mLocalDataArray.size() > 1) continue;
				if (!show_cpu_graph && prpa.pid == 0) continue;
				if (prpa.pid < 0 && mLocalDataArray.size() != 1 && unique_id >= 0) continue;
				
				int prpasize = (show_time_graph ? prpa.cpu_consumed.size() : prpa.mem_consumed.size());
				int pos_start = (int) (prpasize - max_history - graph_shift - 1.0f);
				if (pos_start < 0) pos_start = 0;
				int pos_valid_end = pos_start + max_history + 1;
				if (pos_valid_end > prpasize) pos_valid_end = prpasize;
				for (int j = pos_start; j < pos_valid_end; ++j) {
					int val = (show_time_graph ? prpa.cpu_consumed.get(j) : prpa.mem_consumed.get(j));
					if (val > max) max = val;
					if (min > val) min = val;
				}
			}
			// Except for brightness, the raw maximum and minimum are divided by 10, with max kept
			// above the quotient; e.g. raw 457 and 123 give max 46 and min 12. When unique_id is
			// -16 the maximum is then rounded down to a multiple of 10, so 46 becomes 40.
			if (!is_brightness) {
				max = (max + 1)/10 + 1;
				min /= 10;
			}
			if (unique_id == -16) {
				max = (max / 10) * 10;
			}
		}

		boolean maxmb = false;
		boolean minmb = false;
		String max_name;
		// On the time graph a label is the value over 10 with one decimal, e.g. 46 as "4.6". On
		// the memory graph, values above 100 show as value/100 with an MB label (250 as "2.5"),
		// and smaller ones as value*10 with a KB label (46 as "460.0").
		if (show_time_graph) max_name = String.valueOf(max/10.0f);
		else if (max > 100) {
			maxmb = true;
			max_name = String.valueOf(max/10/10.0f);
		}
		else max_name = String.valueOf(max*10.0f);
		String min_name;
		if (show_time_graph) min_name = String.valueOf(min/10.0f);
		else if (min > 100) {
			minmb = true;
			min_name = String.valueOf(min/10/10.0f);
		}
		else min_name = String.valueOf(min*10.0f);

		pt.setColor(Color.WHITE);
		fw = pt.measureText(max_name);
		cvs.drawText(max_name, 0, max_name.length(), 
				grsx-fw-2, grsy+5, pt);
		if (!show_time_graph) {
			fw = pt.measureText(maxmb?"MB":"KB");
			cvs.drawText(maxmb?"MB":"KB", 0, 2, 
					grsx-fw-2, grsy+5+TEXT_SIZE, pt);
		}
		
		fw = pt.measureText(min_name);
		cvs.drawText(min_name, 0, min_name.length(), 
				grsx-fw-2, grey+5, pt);
		if (!show_time_graph) {
			fw = pt.measureText(minmb?"MB":"KB");
			cvs.drawText(minmb?"MB":"KB", 0, 2, 
					grsx-fw-2, grey+5+TEXT_SIZE, pt);
		}


		// Draws each series that passes the same filters as the scaling pass.
		for (Iterator<pmw_recorder_process> key = mLocalDataArray.values().iterator(); key.hasNext(); ) {
			pmw_recorder_process prpa = key.next();
			if (prpa.total_cpu_consumed < max_length * hide_level && prpa.pid > 0 && mLocalDataArray.size() > 1) continue;
			if (hidden_processes.contains(prpa.pid)) continue;

			if (prpa.pid < 0 && mLocalDataArray.size() != 1 && unique_id >= 0) continue;

			if (!show_cpu_graph && prpa.pid == 0) continue;

			ArrayList<Integer> used_consumed = null;
			int prpasize;
			if (show_time_graph) {
				used_consumed = prpa.cpu_consumed;
				prpasize = prpa.cpu_consumed.size();
			} else {
				used_consumed = prpa.mem_consumed;
				prpasize = prpa.mem_consumed.size();
			}
			// A series needs two samples to make one segment.
			if (prpasize < 2) continue;
			int pos_start = (int) (prpasize - max_history - graph_shift);
			// pos_start is at least 1 because the first segment starts at sample pos_start-1.
			if (pos_start < 1) pos_start = 1;
			int pos_valid_end = pos_start + max_history;
			if (pos_valid_end > prpasize) pos_valid_end = prpasize;

			range_begin = pos_start - 1;
			range_end = pos_valid_end;
			
			// Empty slots on the left when the series is shorter than the window, so a short
			// series sits flush against the right edge; e.g. 180 slots with 50 samples gives
			// 180-(50-1) = 131.
			int shift = max_history - ((pos_valid_end - pos_start));

			// Height above the bottom in pixels: subtract min (times 10 except for brightness,
			// since min and max were divided by 10), scale by graph height over max-min, then
			// divide by 10. For example, value 300 with min 12, max 46 and height 200 gives 1058
			// then 105. The first point is clamped into range.
			int p = (int) ((float)(used_consumed.get(pos_start-1)-(is_brightness ? min : min*10)) *
					(grey-grsy)/(max-min)) / (is_brightness ? 1 : 10);
			if (p > grey) p = grey;
			else if (p < 0) p = 0;
			for (int j = pos_start; j < pos_valid_end; j++) {
				int np = (int) ((float)(used_consumed.get(j)-(is_brightness ? min : min*10)) *
						(grey-grsy)/(max-min)) / (is_brightness ? 1 : 10);

				// A point outside the graph is logged and its segment skipped, but p still takes
				// its value, so the next segment starts from it.
				if (np > grey || np < 0) {
					Log.e("process_monitor_widget", "Data error for id " + prpa.pid +
							", pos " + (j) + " :" + np + " / " + used_consumed.get(j) + 
							" / " + grey + " / " + grsy + " / " + " / " + max + " / " + min);
				} else {
					if (selected_pid == prpa.pid) {
						pt.setStrokeWidth(2f);
						pt.setColor(Color.WHITE);
					} else {
						pt.setStrokeWidth(1.5f);
						// An unselected line's colour shifts by 0x40 in the green byte: rising
						// segments (np above p) subtract it, falling ones add it, and flat ones
						// keep the series colour.
						if (np < p) {
							pt.setColor(prpa.color + 0x00004000);
						} else if (np > p) {
							pt.setColor(prpa.color - 0x00004000);
						} else {
							pt.setColor(prpa.color);
						}
					}
					// Each sample takes internal_zoom_factor*zoom_factor pixels, offset by the
					// empty slots in shift.
					cvs.drawLine(grsx + internal_zoom_factor*(shift+j-pos_start)*zoom_factor, grey - p, 
							grsx + internal_zoom_factor*(shift+j-pos_start+1)*zoom_factor, grey - np, pt);
				}	
				p = np;
			}
		}
			
		// The right label is the end of the recording (start_date plus max_length seconds, or now
		// when no start date is set), moved back by graph_shift samples of refresh_rate seconds.
		// The left label is max_history samples earlier. Both show day of month, hours, minutes
		// and seconds.
		DateFormat dtfmt = new SimpleDateFormat("dd|HH:mm:ss");
		Calendar c = Calendar.getInstance();
		Date date = new Date();
		c.setTime(date);
		if (use_start_date != null) {
			date = use_start_date;
			c.setTime(date);
			c.add(Calendar.SECOND, max_length);
		}
		c.add(Calendar.SECOND, (int) (-graph_shift * refresh_rate));
		date = c.getTime();
		String s1 = dtfmt.format(date);

		c.setTime(date);
		c.add(Calendar.SECOND, -max_history * refresh_rate);
		date = c.getTime();
		String s2 = dtfmt.format(date);

		pt.setColor(Color.WHITE);		
		pt.setTextSize(xlarge ? TEXT_SIZE : 0.75f * TEXT_SIZE);
		fw = pt.measureText(s1);
		cvs.drawText(s1, 0, s1.length(), grex - fw, 
				TEXT_SIZE + grey + 2, pt);
		cvs.drawText(s2, 0, s2.length(), grsx, 
				TEXT_SIZE + grey + 2, pt);
	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The shared helper gets this view both as the View and as the zoom and shift interface;
		// when it returns false the event goes to View's default handling.
		if (gvt.handleTouchEvent(this, event, this))
			return true;
			
		return super.onTouchEvent(event);		
	}

	@Override
	protected void onSizeChanged(int newx, int newy, int oldx, int oldy) {

		// Graph rectangle: half a text line of margin at top and right, one and a half lines at
		// the bottom for the title and time labels, and GRAPH_START_X on the left for the axis
		// labels. MAX_HISTORY becomes the graph width, so internal_zoom_factor is recomputed
		// before the listener is told the zoom.
		TOTAL_SIZE_X = newx;
		TOTAL_SIZE_Y = newy;
		GRAPH_START_Y = TEXT_SIZE>>1;
		GRAPH_END_X = TOTAL_SIZE_X - (TEXT_SIZE>>1);
		GRAPH_END_Y = TOTAL_SIZE_Y - TEXT_SIZE - (TEXT_SIZE>>1);
		MAX_HISTORY = GRAPH_END_X - GRAPH_START_X;

		resetInternalZoom();
		if (OnEvent != null) OnEvent.OnZoom(this, zoom_factor);
		super.onSizeChanged(newx, newy, oldx, oldy);
	}
	
	public void resetInternalZoom() {
		// Pixels per sample so that max_length seconds fill MAX_HISTORY pixels; e.g. 400 px,
		// refresh 10 and max_length 3600 give about 1.11. Before layout MAX_HISTORY is 0, and a
		// zero result falls back to 1.
		this.internal_zoom_factor = ((float)MAX_HISTORY * refresh_rate)/max_length;
		if (this.internal_zoom_factor == 0.0f) this.internal_zoom_factor = 1.0f;
	}

	public void setOnEvent(ccc71_graph_view_listener OnEvent) {
		this.OnEvent = OnEvent;
	}
	
	@Override
	public ccc71_graph_view_listener getOnEvent() {
		return OnEvent;
	}

	/**
	 * Switches between the cpu_consumed and mem_consumed series; graph_shift is kept as it is.
	 */
	public void setShowTime(boolean val) {
		show_time_graph = val;
		this.invalidate();
	}

	public void setSelectedProcess(int int_pid) {
		if (selected_pid != int_pid) {
			this.selected_pid = int_pid;
			this.invalidate();
		}
	}

	/**
	 * Keeps the caller's list itself, so later changes to it take effect on the next draw.
	 */
	public void setHiddenProcesses(ArrayList<Integer> hidden_proc_list) {
		this.hidden_processes = hidden_proc_list;
		this.invalidate();
	}
}
