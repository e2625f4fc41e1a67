/*
 * Reports an extra-large screen from the current configuration's screen layout.
 */
package ccc71.admob;

import android.content.Context;
import android.content.res.Configuration;

public class ccc71_configuration_honeycomb extends ccc71_configuration {

	@Override
	public boolean isXlargeScreen(Context ctx) {
		int screenLayout = ctx.getResources().getConfiguration().screenLayout;
		// Masking keeps only the size bits; XLARGE and any larger size value count as extra-large.
		return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

}
