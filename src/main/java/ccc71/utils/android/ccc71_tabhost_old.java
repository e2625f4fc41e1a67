/*
 * Tab helper variant that builds the indicator from a string resource and a drawable resource,
 * ignoring the supplied view, and reports zero tabs.
 */
package ccc71.utils.android;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

public class ccc71_tabhost_old extends ccc71_tabhost {

	@Override
	public TabHost.TabSpec setIndicator(Context ctx, TabSpec spec, View v, int name, int img) {
		return spec.setIndicator(ctx.getString(name), ctx.getResources().getDrawable(img));
	}

	@Override
	public int getTabCount(TabWidget tw) {
		return 0;
	}
}
