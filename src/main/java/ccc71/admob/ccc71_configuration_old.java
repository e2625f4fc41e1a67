/*
 * Used below SDK 11, where every screen is treated as not extra-large.
 */
package ccc71.admob;

import android.content.Context;

public class ccc71_configuration_old extends ccc71_configuration {

	@Override
	public boolean isXlargeScreen(Context ctx) {
		return false;
	}
}
