package ccc71.utils.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import ccc71.utils.R;
import ccc71.utils.ccc71_sdk;

import java.util.ArrayList;

/**
 * Base of the tab helpers. newInstance picks the subclass by SDK level. Indicators built by
 * createIndicator are kept in creation order so the change listener can restyle them by tab
 * position.
 */
public abstract class ccc71_tabhost {
	private TabHost tabHost;
	/**
	 * One entry per createIndicator call. Index i must be the indicator of tab i, because the
	 * listener looks them up by the current tab index.
	 */
	private ArrayList<LinearLayout> tabImageViews = new ArrayList<LinearLayout>();
	private float font_size = 0;
	/**
	 * Stays 1 until createIndicator runs, then holds the density from the last call. The listener
	 * uses that value.
	 */
	private float density = 1;

	/**
	 * This method initialises a compatibility version of TabHost if newer API are available
	 * @return the compatibility TabHost
	 */
	public static ccc71_tabhost newInstance() {
		return newInstance(0);
	}

	/**
	 * This method initialises a compatibility version of TabHost if newer API are available
	 * 
	 * @param fontSize : the font size for the tab 
	 * @return the compatibility TabHost
	 */
	public static ccc71_tabhost newInstance(float fontSize) {
		ccc71_tabhost th = null;
		// Devices older than this get the _old variant, whose getTabCount returns 0.
		if (ccc71_sdk.isMinSDKVersion(Build.VERSION_CODES.DONUT))
			th = new ccc71_tabhost_eclair();
		else
			th = new ccc71_tabhost_old();
		
		// 0 means the TextView keeps its default text size (see createIndicator).
		th.font_size = fontSize;
		return th;
	}
	
	/**
	 *  Sets the TabHost indicator using the TabSpec object.
	 *  
	 * @param ctx : Context
	 * @param spec : TabSpec
	 * @param lg : indicator view
	 * @param name : string resource of the tab name
	 * @param img :  drawable resource of the tab image
	 * @return the TabSpec with its indicator set
	 */
	public abstract TabHost.TabSpec setIndicator(Context ctx, TabSpec spec, View lg, int name, int img);
	public abstract int getTabCount(TabWidget tw);

	/**
	 * This method creates an indicator for the tab.
	 * 
	 * @param ctx : context
	 * @param img : resource of the image 
	 * @param text : resource of the text
	 * @param selected : is selected
	 * @return the indicator view
	 * 
	 */
	public View createIndicator(Context ctx,int img, int text,boolean selected) {
		// Padding and separator sizes are dp * density, truncated to int. For example, density 1.5
		// makes 5 dp into 7 px and the 3 dp separator into 4 px.
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics(); 
		density = dm.density;
		LinearLayout lg = new LinearLayout(ctx);
		lg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lg.setOrientation(LinearLayout.VERTICAL);

		LinearLayout ll = new LinearLayout(ctx);
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, 0, 0, (int)(5*density));
		ImageView iv = new ImageView(ctx);
		iv.setImageResource(img);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// DST keeps the drawable as it is, while MULTIPLY with gray darkens unselected icons.
		if (selected) iv.setColorFilter(Color.BLACK, PorterDuff.Mode.DST);
		else iv.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		ll.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		iv.setPadding((int)(2*density), (int)(3*density), (int)(2*density), (int)(3*density));
		// The listener relies on this child layout: lg[0] is the row and lg[1] the separator;
		// row[0] is the image and row[1] the text.
		tabImageViews.add(lg);
		TextView tv = new TextView(ctx);
		tv.setText(text);
		if(selected) tv.setTextColor(Color.WHITE);
		else tv.setTextColor(Color.LTGRAY);
		tv.setMaxLines(2);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		if (font_size != 0) tv.setTextSize(font_size);
		tv.setPadding((int)(5*density), (int)(3*density), (int)(5*density), (int)(3*density));
		// Weight 1 gives the text the row's remaining width.
		ll.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		lg.addView(ll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View vh = new View(ctx);
		vh.setBackgroundResource(R.drawable.usage_gradient_sep);
		// The separator is 3 dp for the selected tab and 1 dp for the rest. With density 2 that is
		// 6 px or 2 px.
		lg.addView(vh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density*(selected ? 3 : 1))));
		return lg;
	}

	/**
	 * On every tab change, restyles all indicators so only the current tab looks selected.
	 */
	private OnTabChangeListener tabHostChangeListener = new OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			if (ccc71_sdk.isMinSDKVersion(Build.VERSION_CODES.DONUT)) {
				int id = tabHost.getCurrentTab();
				TabWidget tabWidget = tabHost.getTabWidget();
				// This fresh instance is used only for getTabCount. It needs at least that many
				// indicators in tabImageViews, otherwise get(i) throws IndexOutOfBoundsException.
				ccc71_tabhost th = ccc71_tabhost.newInstance();
				int N = th.getTabCount(tabWidget); 
				for (int i = 0; i < N; i++) {
					LinearLayout lg = tabImageViews.get(i);
					LinearLayout ll = (LinearLayout) lg.getChildAt(0);
					View v = lg.getChildAt(1);
					ImageView iv = (ImageView) ll.getChildAt(0);
					TextView tv = (TextView) ll.getChildAt(1);
					if (i == id) {
						tv.setTextColor(Color.WHITE);
						v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(3*density)));
						iv.setColorFilter(Color.BLACK, PorterDuff.Mode.DST);
					} else {
						tv.setTextColor(Color.DKGRAY);
						v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1*density)));
						iv.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					}
				}
			}
		}
	};

	/**
	 * sets the listener of the TabHost;
	 * 
	 * @param th : the TabHost to listen to
	 */
	public void setListener(TabHost th) {
		// The listener reads this field, and setting it replaces any listener already on the
		// TabHost.
		tabHost = th;
		tabHost.setOnTabChangedListener(tabHostChangeListener);
	}
}
