/*
 * Adds the ad banner to the inherited analyzer screen. It is attached on resume and after
 * configuration changes and removed on pause, with the ad id and click url taken from
 * pmw_monitor's static fields.
 */
package ccc71.newpmw;

import android.content.res.Configuration;
import android.os.Bundle;

import ccc71.admob.AdMobEnabler;

public class pmw_analyzer extends ccc71.pmw.lib.pmw_analyzer {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		AdMobEnabler.attachAdView(this, pmw_monitor.id, R.drawable.pmw_ads, R.drawable.pmw_ads_large, pmw_monitor.pmw_url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Attach does nothing while an ad is still present, so this adds one only if none exists.
		AdMobEnabler.attachAdView(this, pmw_monitor.id, R.drawable.pmw_ads, R.drawable.pmw_ads_large, pmw_monitor.pmw_url);
	}
	
	@Override
	protected void onPause() {
		// The ad is detached before super.onPause, so it is stopped and destroyed while the
		// activity is still active.
		AdMobEnabler.detachAdView(this);
		super.onPause();
	}
	

}
