/*
 * Level 4 variant that reads the data directory from the context's ApplicationInfo and returns the
 * real screen-size bits of screenLayout.
 */
package ccc71.utils.android;

import android.content.Context;
import android.content.res.Configuration;

public class ccc71_level4_froyo extends ccc71_level3_froyo {

	@Override
	public String getDataDir(Context ctx) {
		String dir = null;
		dir = ctx.getApplicationInfo().dataDir;
		return dir;
	}

	@Override
	public int screenSize(Context ctx) {
		return ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

}
