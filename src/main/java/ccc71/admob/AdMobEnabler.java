/*
 * Inserts an ad banner into an activity's layout and removes it again. attachAdView builds an
 * AdView sized for the screen (leaderboard on extra-large screens, banner otherwise). It places
 * the AdView in a frame layout under R.id.layoutMain, together with a placeholder image, and
 * starts loading. Because attach looks the ad up by R.id.adView and does nothing while one is
 * present, detachAdView must run before a new ad can be built.
 */
package ccc71.admob;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdMobEnabler {

	/**
	 * Stops, unlinks and destroys the ad, ignoring exceptions from stop and destroy; the frame
	 * layout and placeholder stay, so the next attachAdView finds and reuses that frame.
	 */
	public static  void detachAdView(Activity parent) {
		AdView av = (AdView) parent.findViewById(R.id.adView);
		if (av != null) {
			ViewGroup parentView = (ViewGroup) av.getParent();
			try {av.stopLoading();} catch (Exception e) {}
			// Removing the view clears R.id.adView from the view tree, which is what lets the next
			// attachAdView build a fresh ad.
			parentView.removeView(av);
			try {av.destroy();} catch (Exception e) {}
			System.gc();
		}
	}


	/**
	 * id is handed to the AdView; smallImg or largeImg, chosen by screen size, is the placeholder
	 * drawable; a click on the placeholder opens url when url is not null.
	 */
	public static void attachAdView(final Activity parent, String id, int smallImg, int largeImg, final String url) {
		AdView av = (AdView) parent.findViewById(R.id.adView);
		// Building happens only when no ad is attached, so repeated calls from onResume and
		// onConfigurationChanged leave at most one ad.
		if (av == null) {
			
			boolean xlarge = ccc71_configuration.xlargeScreen(parent);
	    	AdView adView = new AdView(parent, xlarge?AdSize.IAB_LEADERBOARD:AdSize.BANNER, id);
	    	adView.setId(R.id.adView);
	    	adView.setGravity(Gravity.CENTER);
	    	final Resources r = parent.getResources();
            // The height is converted from dp to pixels: 90 dp on extra-large screens and 50 dp
            // otherwise, so at density 1.5 a banner gets 75 px. The image, frame and ad all share
            // this height.
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xlarge?90:50, r.getDisplayMetrics());
			LinearLayout layout = (LinearLayout) parent.findViewById(R.id.layoutMain);
			FrameLayout flayout = (FrameLayout) parent.findViewById(R.id.frameLayout);
			// The frame is created once per activity layout; after a detach it is found again
			// here, so the placeholder is not added twice.
			if (flayout == null) {
				flayout = new FrameLayout(parent);
				flayout.setId(R.id.frameLayout);
				
				ImageView iv = new ImageView(parent);
				// With a url, the placeholder shows the promo image and is clickable; without one,
				// it shows an indeterminate progress drawable with no click action.
				if (url != null) {
					iv.setImageResource(xlarge?largeImg:smallImg);
					iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								parent.startActivity(i);
							} catch (Exception e) {
								// No market app available: fall back to the web store
								String http_url = url.replace("market://", "http://market.android.com/");
								// Only the market scheme prefix is rewritten; a url without it is
								// reopened as is, and an exception here is not caught.
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(http_url));
								parent.startActivity(i);
							}
						}
					});
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				else
					iv.setImageResource(android.R.drawable.progress_indeterminate_horizontal);
				try {
					// An exception while adding the image is dropped, so the ad is still added
					// afterwards.
					flayout.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, px));
				} catch (Exception e) {
				}
				// Without R.id.layoutMain, the new frame is not put into the view tree, but the ad
				// is still added to it and loaded.
				if (layout!=null) {
					layout.addView(flayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, px));
				}
			}
			// Because the ad is added after the image, FrameLayout draws the ad over the
			// placeholder.
			flayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, px));
			adView.loadAd(new AdRequest());
		}
	}
    
	/**
	 * Follows the same steps as the url overload, but a click starts the given intent, and any
	 * failure to start it is ignored.
	 */
	public static  void attachAdView(final Activity parent, String id, int smallImg, int largeImg, final Intent intent) {
		AdView av = (AdView) parent.findViewById(R.id.adView);
		if (av == null) {
			
			boolean xlarge = ccc71_configuration.xlargeScreen(parent);
	    	AdView adView = new AdView(parent, xlarge?AdSize.IAB_LEADERBOARD:AdSize.BANNER, id);
	    	adView.setId(R.id.adView);
	    	adView.setGravity(Gravity.CENTER);
	    	final Resources r = parent.getResources();
            final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xlarge?90:50, r.getDisplayMetrics());
			LinearLayout layout = (LinearLayout) parent.findViewById(R.id.layoutMain);
			FrameLayout flayout = (FrameLayout) parent.findViewById(R.id.frameLayout);
			if (flayout == null) {
				flayout = new FrameLayout(parent);
				flayout.setId(R.id.frameLayout);
				
				ImageView iv = new ImageView(parent);
				if (intent != null) {
					iv.setImageResource(xlarge?largeImg:smallImg);
					iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								parent.startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				else
					iv.setImageResource(android.R.drawable.progress_indeterminate_horizontal);
				try {
					flayout.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, px));
				} catch (Exception e) {
				}
				if (layout!=null) {
					layout.addView(flayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, px));
				}
			}
			flayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, px));
			adView.loadAd(new AdRequest());
		}
	}
}
