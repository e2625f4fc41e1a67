/*
 * A LinearLayout holding one horizontally centred TextView whose top compound drawable is the
 * icon, so icon and name form a single view.
 */
package ccc71.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One cell of ccc71_browse's grid: the file's icon above its name.
 */
public class ccc71_browser_item extends LinearLayout {
	private TextView fileName;

	public ccc71_browser_item(Context context, int iconResId, String name) {
		super(context);
		fileName = new TextView(context);
		fileName.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(fileName);
		setIconResId(iconResId);
		setFileName(name);
	}

	public void setIconResId(int iconResId) {
		// Only the top drawable is set; 0 clears it.
		fileName.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
	}

	public void setFileName(String name) {
		fileName.setText(name);
	}
}
