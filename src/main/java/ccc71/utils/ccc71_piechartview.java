/*
 * Draws a pie chart of ccc71_piechartitem entries inside a centred square. setData stores the
 * list, sums every Count into mTotalCount, optionally assigns random colours, then invalidates.
 * onDraw draws nothing until setData has been called, and sizes each slice as its Count over that
 * total. onMeasure keeps the view square when its size is not fixed exactly.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.Random;

public class ccc71_piechartview extends View {

	/**
	 * Angle in degrees where the first slice begins; Canvas angles run clockwise from the three
	 * o'clock position.
	 */
	private static final float START_INC = 30;
	private Paint mBgPaints = new Paint();
	private Paint mLinePaints = new Paint();
	private List<ccc71_piechartitem> mDataArray = null;
	private float mStart, mSweep;
	private long mTotalCount;
	
	public ccc71_piechartview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ccc71_piechartview(Context context) {
		super(context);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // AT_MOST falls through to UNSPECIFIED: width is cut to the height, then height to the
        // width, so both become the smaller side, e.g. 300 by 200 gives 200 by 200. EXACTLY sizes
        // are kept.
        switch (widthMode) {
          case MeasureSpec.AT_MOST:
        	  
          case MeasureSpec.UNSPECIFIED:
        	  if ( w > h)
        		  w = h;
        	  break;
          default: ;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
          case MeasureSpec.AT_MOST:
        	  
          case MeasureSpec.UNSPECIFIED:
        	  if ( w < h)
        		  h = w;
        	  break;
          default: ;
        }
        setMeasuredDimension(w, h);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mDataArray == null) return;
		
		int padding_left = getPaddingLeft();
		int padding_top = getPaddingTop();
		int padding_right = getPaddingRight();
		int padding_bottom = getPaddingBottom();
		int canvas_width = getWidth();
		int canvas_height = getHeight();
		// Squares the drawing area and centres it on the longer axis; e.g. 400 by 300 moves the
		// left edge in by 50 and the right edge in by 50, leaving a square 300 wide.
		if ( canvas_width > canvas_height) {
			padding_left += (canvas_width - canvas_height) / 2;
			canvas_width -= (canvas_width - canvas_height) / 2;
		}
		else {
			padding_top += (canvas_height - canvas_width) / 2;
			canvas_height -= (canvas_height - canvas_width) / 2;
		}
		
		int back_color = this.getDrawingCacheBackgroundColor();
		if (back_color != 0) {
			canvas.drawColor(back_color);
		}

		mBgPaints.setAntiAlias(true);
		mBgPaints.setStyle(Paint.Style.FILL);
		mBgPaints.setColor(0x88FF0000);
		mBgPaints.setStrokeWidth(0.5f);
		mLinePaints.setAntiAlias(true);
		mLinePaints.setStyle(Paint.Style.STROKE);
		mLinePaints.setColor(Color.BLACK);
		mLinePaints.setStrokeWidth(0.5f);
		
		RectF mOvals = new RectF(padding_left, padding_top, canvas_width - padding_right, canvas_height - padding_bottom);
		// Restarts at START_INC on each draw, since mStart is a field that keeps its value from
		// the last draw.
		mStart = START_INC;
		int N = mDataArray.size();
		for (int i = 0; i < N; ++i) {
			ccc71_piechartitem Item = mDataArray.get(i);
			mBgPaints.setColor(Item.Color);
			// Each slice's angle is its share of mTotalCount, e.g. counts 1 and 3 give 90 and 270
			// degrees. The sector is filled with the item colour and then outlined in black with
			// the same arc.
			mSweep = 360 * ((float) Item.Count / (float) mTotalCount);
			canvas.drawArc(mOvals, mStart, mSweep, true, mBgPaints);
			canvas.drawArc(mOvals, mStart, mSweep, true, mLinePaints);
			mStart += mSweep;
		}
	}

	/**
	 * mTotalCount is the sum of all Counts and is the denominator for every slice. With repaint set,
	 * each item gets a random opaque colour that overwrites its Color.
	 */
	public void setData(List<ccc71_piechartitem> dataArray, boolean repaint) {
		Random color_generator = new Random();
		mDataArray = dataArray;
		mTotalCount = 0;
		int N = mDataArray.size();
		for (int i = 0; i < N; ++i) {
			ccc71_piechartitem pci = mDataArray.get(i);
			mTotalCount += pci.Count;
			if (repaint)
				pci.Color = 0xFF000000 + 0x10000*color_generator.nextInt(256) + 256*color_generator.nextInt(256) + color_generator.nextInt(256); 
		}
		this.invalidate();
	}
}
