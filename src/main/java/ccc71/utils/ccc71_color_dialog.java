/*
 * Shows a color picker dialog built from a hue wheel and a shade strip in the color_dialog layout,
 * each wired to feed the other. Touching the wheel ring pushes the hue to the strip, and touching
 * the strip pushes the shade into the wheel's center. Tapping the wheel center hands that color to
 * the caller's listener and dismisses the dialog.
 */
package ccc71.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ccc71_color_dialog extends Dialog {
	
	public interface OnColorChangedListener {
	    void colorChanged(int color);
	}

	/**
	 * Carries the final pick from the wheel center, while OnColorChangedListener carries
	 * in-progress changes between the two views.
	 */
	public interface OnColorSelectedListener {
	    void colorChanged(int color);
	}
	
    private OnColorChangedListener mListener;
    private int mInitialColor;
    private ccc71_color_view ccv;
    private ccc71_color_gradient ccg;

    public ccc71_color_dialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);

        mListener = listener;
        mInitialColor = initialColor;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // These listeners read ccv and ccg only when called, so building them before the views are
        // looked up works.
        OnColorSelectedListener selectedListener =
        	new OnColorSelectedListener() {
	        	public void colorChanged(int color) {
	        		if (mListener != null)
	        			mListener.colorChanged(color);
	        		ccc71_color_dialog.this.dismiss();
	        	}
        };

        OnColorChangedListener toViewUpdater =
            	new OnColorChangedListener() {
    	        	public void colorChanged(int color) {
    	        		ccv.setInitialColor(color);
    	        	}
            };

        OnColorChangedListener toGradientUpdater =
                	new OnColorChangedListener() {
        	        	public void colorChanged(int color) {
        	        		ccg.setInitialColor(color);
        	        	}
                };

        // The layout must be set before findViewById can find the two views.
        setContentView(R.layout.color_dialog);
        ccv = (ccc71_color_view) findViewById(R.id.color_wheel);
        ccg = (ccc71_color_gradient) findViewById(R.id.color_gradient);
        ccv.setOnColorSelectedListener(selectedListener);
        ccv.setOnColorChangeUpdater(toGradientUpdater);
        ccg.setOnColorChangeUpdater(toViewUpdater);
        // Both views start from the same color, so the strip shades the color shown in the wheel
        // center.
        ccg.setInitialColor(mInitialColor);
        ccv.setInitialColor(mInitialColor);
        
        setTitle("Pick a Color");
    }
}
