/*
 * Draws a stacked bar chart where each int array in mCpuTimes is one bar and its values are
 * stacked segments. Every stack is scaled against the largest stack sum, so the tallest bar fills
 * the view height. setTimes and setSingleTimes build the arrays from lists of entries, using
 * element 1 of each entry, optionally minus the matching reference entry, then request a redraw.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ccc71_histogram_view extends View {

	public static int BASE_COLOR = 0xff5555ff;
	/**
	 * In auto colour mode bar i of N gets BASE_COLOR + (i+1)*TOTAL_SHIFT/N, so colours step evenly
	 * across bars.
	 */
	public static int TOTAL_SHIFT = 0x888800;

	private Paint mBgPaints = new Paint();
	private Paint mLinePaints = new Paint();
	private ArrayList<int[]> mCpuTimes = null;
	
	@SuppressWarnings("unused")
	public ccc71_histogram_view(Context context) {
		super(context);
	}

	@SuppressWarnings("unused")
	public ccc71_histogram_view(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		switch (wMode) {
		case MeasureSpec.EXACTLY:
			break;
		case MeasureSpec.AT_MOST:
		default:
			break;
		}
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		switch (hMode) {
		case MeasureSpec.EXACTLY:
			break;
		case MeasureSpec.AT_MOST:
		default:
			break;
		}
		setMeasuredDimension(w, h);
	}
	
	private boolean auto_color = false;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mCpuTimes == null)
			return;
		
		int canvas_width = getWidth();
		int canvas_height = getHeight();
		int back_color = getDrawingCacheBackgroundColor();
		
		if (back_color!=0) {
			canvas.drawColor(back_color);
		}

		mBgPaints.setAntiAlias(true);
		mBgPaints.setStyle(Paint.Style.FILL);
		mBgPaints.setColor(0x88ffffff);
		mBgPaints.setStrokeWidth(0.5f);

		mLinePaints.setAntiAlias(true);
		mLinePaints.setStyle(Paint.Style.STROKE);
		mLinePaints.setColor(Color.BLACK);
		mLinePaints.setStrokeWidth(0.5f);
		long max=0;
		int N = mCpuTimes.size();
		for (int i = 0; i < N; ++i) {
			int[] vals = mCpuTimes.get(i);		
			int M = vals.length;
			long val = 0;
			for (int j = 0; j < M; ++j) {
				val += vals[j];
			}
			if (val > max) max = val;
		}
		// Stops when every stack sums to zero, which also keeps max from dividing by zero below.
		if (max == 0) return;
		// Integer division: 320 px over 3 bars gives 106 px each and leaves 2 px blank at the
		// right.
		int blockWidth = canvas_width/N;
			
		for (int i = 0; i < N; ++i) {
			int[] vals = mCpuTimes.get(i);		
			int M = vals.length;
			long val = 0;
			long old_val = 0;
			for (int j = 0; j < M; ++j) {
				val += vals[j];
				// A segment spans from the previous running total to the new one; with height 200,
				// max 50 and values {10, 15}, the first segment covers y 160 to 200 and the second
				// 100 to 160.
				RectF r = new RectF(blockWidth*i, canvas_height-(canvas_height*val)/max,
						blockWidth*(i+1), canvas_height-(canvas_height*old_val)/max);
				// Auto colour depends only on the bar, so all its segments share one colour;
				// otherwise each segment index gets its own shade.
				if (auto_color) {
					mBgPaints.setColor(BASE_COLOR + (i + 1)*TOTAL_SHIFT/N);
				} else {
					mBgPaints.setColor(0xff0000ff + 0x8000*j);
				}
				canvas.drawRect(r, mBgPaints);
				old_val = val;
			}
			
			
		}
		
	}
	
	/**
	 * Wraps one series so each bar holds a single value; auto colour is switched on here and
	 * nothing switches it off again.
	 */
	public void setSingleTimes(ArrayList<int[]> values, ArrayList<int[]> ref_values) {
		ArrayList<ArrayList<int[]>> values_list = new ArrayList<ArrayList<int[]>>();
		ArrayList<ArrayList<int[]>> ref_values_list = new ArrayList<ArrayList<int[]>>();
		
		values_list.add(values);

		if (ref_values != null) {
			ref_values_list.add(ref_values);
		}
		
		auto_color = true;
		
		setTimes(values_list, ref_values_list);
	}
	
	/**
	 * Transposes N series of M entries into M bars of N values, taking M from the first series, so
	 * values must be non-empty and every series needs at least M entries. Series [[a,5],[b,7]] and
	 * [[c,2],[d,3]] give bars {5,2} and {7,3}; a reference applies only where its series has entry
	 * i.
	 */
	public void setTimes(ArrayList<ArrayList<int[]>> values, ArrayList<ArrayList<int[]>> ref_values) {
		mCpuTimes = new ArrayList<int[]>();
		int N = values.size();
		int M = values.get(0).size();
		for (int i = 0; i < M; i++) {
			int[] val = new int[N];
			for (int j = 0; j < N; j++) {
				ArrayList<int[]> cpu_values = values.get(j);
				if (ref_values!= null && ref_values.size() > j) {
					ArrayList<int[]> ref_cpu_values = ref_values.get(j);
					if (ref_cpu_values.size() > i) {
						val[j] = cpu_values.get(i)[1] - ref_cpu_values.get(i)[1];
						continue;
					}
				}
				val[j] = cpu_values.get(i)[1];

			}
			mCpuTimes.add(val);
		}
		invalidate();
	}
}
