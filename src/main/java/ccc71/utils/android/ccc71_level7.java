/*
 * Forwards child removal and insertion to RemoteViews, replacing the empty level 3 versions.
 */
package ccc71.utils.android;

import android.widget.RemoteViews;

public class ccc71_level7 extends ccc71_level5_eclair {
	public void removeAllViews(RemoteViews rvs, int id_to_clean) {
		rvs.removeAllViews(id_to_clean);
	}

	public void addView(RemoteViews rvs, int id_destination, RemoteViews id_source) {
		rvs.addView(id_destination, id_source);
	}
}
