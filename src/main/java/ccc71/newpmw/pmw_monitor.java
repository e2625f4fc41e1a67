/*
 * Monitor screen with the ad banner, attached on resume and configuration change and removed on
 * pause. It also holds the ad id and store urls that the other screens read statically.
 */
package ccc71.newpmw;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import ccc71.admob.AdMobEnabler;

public class pmw_monitor extends ccc71.pmw.lib.pmw_monitor {
	/**
	 * Passed as the ad id to every AdView built by these screens.
	 */
	public static String id="YOUR_ADMOB_PUBLISHER_ID";
	static String bmw_url = "market://details?id=ccc71.bmw.pro";
	static String pmw_url = "market://details?id=ccc71.pmw.pro";
	
	static {
		// If the lower-cased device model name starts with this prefix, bmw_url switches to
		// another package entry; pmw_url stays the same.
		if (Build.MODEL.toLowerCase().startsWith("transformer tf")) {
			bmw_url = "market://details?id=ccc71.bmw.pro.tf";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// Logged at warn level before the parent's onCreate runs.
    	Log.w("process_monitor_widget", "pmw_monitor (free version)");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdMobEnabler.attachAdView(this, id, R.drawable.pmw_ads, R.drawable.pmw_ads_large, pmw_url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AdMobEnabler.attachAdView(this, id, R.drawable.pmw_ads, R.drawable.pmw_ads_large, pmw_url);
	}

	@Override
	protected void onPause() {
		AdMobEnabler.detachAdView(this);
		super.onPause();
	}	
}
