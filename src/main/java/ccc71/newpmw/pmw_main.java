/*
 * Adds the ad banner to the inherited main screen. It is attached on resume and configuration
 * change and detached on pause, with ids from pmw_monitor.
 */
package ccc71.newpmw;

import android.content.res.Configuration;

import ccc71.admob.AdMobEnabler;

public class pmw_main extends ccc71.pmw.lib.pmw_main {

	@Override
	protected void onResume() {
		super.onResume();
		AdMobEnabler.attachAdView(this, pmw_monitor.id, R.drawable.pmw_ads, R.drawable.pmw_ads_large, pmw_monitor.pmw_url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AdMobEnabler.attachAdView(this, pmw_monitor.id, R.drawable.pmw_ads, R.drawable.pmw_ads_large, pmw_monitor.pmw_url);
	}

	@Override
	protected void onPause() {
		// The ad is destroyed before super.onPause runs.
		AdMobEnabler.detachAdView(this);
		super.onPause();
	}	
}
