/*
 * Draws a hue wheel with a filled circle in the middle showing the current color, and handles
 * touches on it. Dragging on the ring maps the touch angle to a hue through interpColor, paints
 * that hue into the center and reports it through the updater. A press that starts and ends inside
 * the center reports the center color through the selection listener. mTrackingCenter and
 * mHighlightCenter carry the press state between touch events and control the halo that onDraw
 * paints around the center.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ccc71_color_view extends View{
	private static final float PI = 3.1415926f;

	/**
	 * CENTER_X is both the wheel center and half the view size.
	 */
	private static final int CENTER_X = 100;
    private static final int CENTER_Y = 100;
    private static final int CENTER_RADIUS = 32;
    
    public void setOnColorSelectedListener(ccc71_color_dialog.OnColorSelectedListener listener) {
        mListener = listener;
    }
    
    public void setOnColorChangeUpdater(ccc71_color_dialog.OnColorChangedListener listener) {
        mUpdated = listener;
    }
    
	public ccc71_color_view(Context context) {
	    super(context);
	    
	    // The sweep is centered at the origin because onDraw translates to the wheel center before
	    // drawing.
	    Shader s = new SweepGradient(0, 0, mColors, null);
	    
	    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setShader(s);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(32);
	}
	
	public ccc71_color_view(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    Shader s = new SweepGradient(0, 0, mColors, null);
	    
	    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mPaint.setShader(s);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setStrokeWidth(32);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        // With a stroke of 32, r is 100 - 16 = 84, so the outer edge of the ring reaches the edge
        // of the 200-pixel view.
        float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;

        canvas.translate(CENTER_X, CENTER_X);

        canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
        // Until setInitialColor supplies a center paint, the ring paint stands in so the circle
        // can still be drawn.
        if (mCenterPaint == null)
        	mCenterPaint = mPaint;
        canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

        if (mTrackingCenter) {
            // setAlpha changes the paint's color, so the color is saved and restored after the
            // halo.
            int c = mCenterPaint.getColor();
            mCenterPaint.setStyle(Paint.Style.STROKE);

            if (mHighlightCenter) {
                mCenterPaint.setAlpha(0xFF);
            } else {
                mCenterPaint.setAlpha(0x80);
            }
            // With the 5-pixel stroke from setInitialColor, the halo sits at radius 37, just
            // outside the center circle.
            canvas.drawCircle(0, 0,
                              CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
                              mCenterPaint);

            mCenterPaint.setStyle(Paint.Style.FILL);
            mCenterPaint.setColor(c);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
    }
    
    private Paint mPaint;
    private Paint mCenterPaint;
    private final int[] mColors = new int[] {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
    private ccc71_color_dialog.OnColorSelectedListener mListener;
    private ccc71_color_dialog.OnColorChangedListener mUpdated;

    private int ave(int s, int d, float p) {
        // Linear step from s toward d by fraction p, rounded: ave(255, 0, 0.5f) gives 255 +
        // round(-127.5), which is 128.
        return s + java.lang.Math.round(p * (d - s));
    }

    private int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // Scales unit across the color stops. For unit 0.25 and 7 stops, p is 1.5, so i is 1 and
        // the fraction is 0.5, halfway from MAGENTA to BLUE: 0xFF8000FF.
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
	    
        return Color.argb(a, r, g, b);
    }

    private boolean mTrackingCenter;
    private boolean mHighlightCenter;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - CENTER_X;
        float y = event.getY() - CENTER_Y;
        // True when the touch lies within the 32-pixel center circle.
        boolean inCenter = java.lang.Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
        
        switch (event.getAction()) {
	        // A press outside the center has no break and falls through to the move case, so
	        // touching the ring picks a hue immediately.
	        case MotionEvent.ACTION_DOWN:
	            mTrackingCenter = inCenter;
	            if (inCenter) {
	                mHighlightCenter = true;
	                invalidate();
	                break;
	            }
	        case MotionEvent.ACTION_MOVE:
	            if (mTrackingCenter) {
	                if (mHighlightCenter != inCenter) {
	                    mHighlightCenter = inCenter;
	                    invalidate();
	                }
	            } else {
	                float angle = (float)java.lang.Math.atan2(y, x);
	                // need to turn angle [-PI ... PI] into unit [0....1]
	                float unit = angle/(2*PI);
	                if (unit < 0) {
	                    unit += 1;
	                }
	                mCenterPaint.setColor(interpColor(mColors, unit));
	                if (mUpdated != null) {
	                	mUpdated.colorChanged(mCenterPaint.getColor());
	                }
	                invalidate();
	            }
	            break;
	        case MotionEvent.ACTION_UP:
	            if (mTrackingCenter) {
	                if (inCenter) {
	                	// A selection is reported only when the press both began and ended inside
	                	// the center.
	                	mListener.colorChanged(mCenterPaint.getColor());
	                }
	                mTrackingCenter = false;    // so we draw w/o halo
	                invalidate();
	            }
	            break;
	    }
        return true;
	}

	public void setInitialColor(int color) {
        // A new paint replaces the old one, which also drops any halo style left from a drag and
        // the shared ring-paint fallback.
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(color);
        mCenterPaint.setStrokeWidth(5);
        
         
        invalidate();
    }
}
