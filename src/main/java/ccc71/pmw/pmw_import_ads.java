/*
 * Activity that shows one picture; tapping it opens pmw_url and closes the screen.
 */
package ccc71.pmw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import ccc71.pmw.lib.R;

/**
 * Shown by the lite version instead of the battery-history import: the picture leads to the pro
 * version in the market, like the ads do.
 */
public class pmw_import_ads extends Activity {
	/**
	 * Opened with ACTION_VIEW, so whichever installed app handles this URI scheme shows it.
	 */
	static String pmw_url = "market://details?id=ccc71.pmw.pro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bmw_pmw_ads);
		findViewById(R.id.bmw_pmw_ad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(pmw_url));
				startActivity(i);
				// finish() removes this screen, so Back doesn't return to the picture.
				finish();
			}
		});
	}
}
