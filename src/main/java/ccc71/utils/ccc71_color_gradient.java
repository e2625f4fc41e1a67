/*
 * Draws a narrow vertical strip that shades the current color from white to black and turns a
 * touch height into that shade. setInitialColor sets the base color, which the dialog feeds from
 * the wheel. onTouchEvent computes the shade under the finger and reports it through the updater,
 * which the dialog routes into the wheel center.
 */
package ccc71.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ccc71_color_gradient extends View{
	/**
	 * HEIGHT sets both the measured size and the touch range, and the pure color sits at
	 * HALF_HEIGHT.
	 */
	private static final int HALF_HEIGHT = 100;
	private static final int HEIGHT = 200;
	private static final int WIDTH = 64;
	private ccc71_color_dialog.OnColorChangedListener mUpdated;
    private int current_color;

	public ccc71_color_gradient(Context context) {
		super(context);
	}
	
	public ccc71_color_gradient(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangeUpdater(ccc71_color_dialog.OnColorChangedListener listener) {
        mUpdated = listener;
    }

	public void setInitialColor(int color) {
    	// Setting the same color again skips the redraw.
    	if (current_color != color) {
	    	current_color = color;
	         
	        invalidate();
    	}
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	    int canvas_width = this.getWidth();
	    int canvas_height = this.getHeight();
	    
		// The gradient runs corner to corner, from white through the current color to black.
		Shader background_gradient = new LinearGradient(0, 0, canvas_width, canvas_height, new int[] {Color.WHITE, current_color, Color.BLACK}, null, Shader.TileMode.CLAMP);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(background_gradient);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(canvas_width);
		canvas.drawRect(new Rect(0, 0, canvas_width, canvas_height), mPaint);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the strip is always 64 by 200 pixels.
        setMeasuredDimension(WIDTH, HEIGHT);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		
		// Touches outside the strip are clamped to its top or bottom edge.
		if (y > HEIGHT)
			y = HEIGHT;
		else if (y < 0)
			y = 0;
		int color;
		// In the lower half each channel is scaled toward black by (200 - y) / 100. For 0xFF804020
		// at y = 150 the factor is 0.5, giving 0xFF402010. Each channel is multiplied in place,
		// and the mask drops the fraction bits that division spills into the channel below.
		if (y > HALF_HEIGHT) {
			int red = ((int)((HEIGHT-y)*(current_color & 0x00ff0000)) / HALF_HEIGHT) & 0x00ff0000;
			int green = ((int)((HEIGHT-y)*(current_color & 0x0000ff00)) / HALF_HEIGHT) & 0x0000ff00;
			int blue = ((int)((HEIGHT-y)*(current_color & 0x000000ff)) / HALF_HEIGHT) & 0x000000ff;
			color = 0xff000000 + red + green + blue;
		} else  {
			// In the upper half each channel blends white into the color by y / 100. At y = 50 a
			// red of 0x80 becomes (0xFF + 0x80) / 2, which is 0xBF after masking.
			int med = 0x00ffffff;
			int red = ((int)((((HALF_HEIGHT-y)*(med & 0x00ff0000) + y*(current_color & 0x00ff0000)) / HALF_HEIGHT))) & 0x00ff0000;
			int green = ((int)((((HALF_HEIGHT-y)*(med & 0x0000ff00) + y*(current_color & 0x0000ff00)) / HALF_HEIGHT))) & 0x0000ff00;
			int blue = ((int)((((HALF_HEIGHT-y)*(med & 0x000000ff) + y*(current_color & 0x000000ff)) / HALF_HEIGHT))) & 0x000000ff;
			color = 0xff000000 + red + green + blue;
		}
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
        		if (mUpdated != null) {
        			mUpdated.colorChanged(color);
        		}
        		break;
			case MotionEvent.ACTION_UP:
				mUpdated.colorChanged(color);
    			break;
		}
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}
}
