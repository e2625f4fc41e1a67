/*
 * Tab helper variant that sets a TabSpec's indicator from a prebuilt custom view and reports the
 * TabWidget's real tab count.
 */
package ccc71.utils.android;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

public class ccc71_tabhost_eclair extends ccc71_tabhost {

	@Override
	public TabHost.TabSpec setIndicator(Context ctx, TabSpec spec, View v, int name, int img) {
		return spec.setIndicator(v);
	}

	@Override
	public int getTabCount(TabWidget tw) {
		return tw.getTabCount();
	}
}
