/*
 * The ad unit id is dropped, which the library's view keeps.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the legacy ad SDK's banner view (not served by any registry): an empty view that
 * loads nothing. The size argument is ignored; the view takes the size of the layout parameters
 * the caller adds it with.
 */
public class AdView extends LinearLayout {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
