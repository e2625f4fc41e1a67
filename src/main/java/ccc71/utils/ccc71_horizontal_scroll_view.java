/*
 * Resizes the children of its single LinearLayout child after each layout: a row narrower than the
 * scroll view is stretched to fill it, while a wider row is reset to wrap content. It acts only
 * when either width changed since the last pass, then posts another layout so the new sizes take
 * effect.
 */
package ccc71.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ccc71_horizontal_scroll_view extends HorizontalScrollView {
	
	private int elementWidth = 0;
	private int rootWidth = 0;
	
	public ccc71_horizontal_scroll_view(Context context) {
		super(context);
	}

	public ccc71_horizontal_scroll_view(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		//get linear layout, take its total widths and resize it
		arrangeChilds();
	}
	
	private void arrangeChilds() {
		if (getChildCount() != 1)
			return;
		
		// The only child must be a LinearLayout, or this cast throws.
		final LinearLayout v = (LinearLayout) getChildAt(0);
		int N = v.getChildCount();
		// Unchanged widths end the cycle started by the posted requestLayout, which would
		// otherwise rearrange on every pass.
		if (elementWidth == v.getWidth() && rootWidth == getWidth()) {
			return;
		}
		elementWidth = v.getWidth();
		rootWidth = getWidth();
		if (v.getWidth() <= getWidth()) {
			// A row of 320 px in a 480 px view gives factor 1.5, so a 100 px child becomes 150 px.
			float factor = (float)getWidth() / v.getWidth();
			for (int i = 0; i < N; i++) {
				View child = v.getChildAt(i);
				int new_width = (int) (child.getWidth() * factor);
				if (new_width >= 0)
					v.updateViewLayout(child, new LinearLayout.LayoutParams(new_width, child.getHeight()));
			}
		} else {
			for (int i = 0; i < N; i++) {
				View child = v.getChildAt(i);
				v.updateViewLayout(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}
		
		
		post(new Runnable(){public void run(){
			ccc71_horizontal_scroll_view.this.requestLayout();
		}});
		
	}
	
}
