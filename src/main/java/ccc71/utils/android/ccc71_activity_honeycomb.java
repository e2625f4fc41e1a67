/*
 * Header-based PreferenceActivity support, chosen when the level 11 check passes. Most methods
 * delegate straight to the activity. The others build PreferenceActivity.Header objects or search
 * a header list by fragment name to show that fragment.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.List;

@SuppressWarnings("deprecation")
public class ccc71_activity_honeycomb extends ccc71_activity {

	@Override
	public boolean isMultiPanel(PreferenceActivity prefs) {
		return prefs.isMultiPane();
	}

	@Override
	public boolean hasHeaders(PreferenceActivity act) {
		// Only the old single screen has a preference manager. act.hasHeaders() turns false as soon
		// as a fragment shows on a single pane, also in a screen opened with startWithFragment.
		return act.getPreferenceManager() == null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void loadHeaders(PreferenceActivity act, int resid, List target) {
		act.loadHeadersFromResource(resid, target);
	}

	@Override
	public void invalidateHeaders(PreferenceActivity act) {
		act.invalidateHeaders();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void addManualHeader(List target, int title, int summary, String fragment, Intent intent) {
		// Title and summary are resource ids. Fragment and intent keep the Header defaults when
		// null.
		PreferenceActivity.Header h = new PreferenceActivity.Header();
		h.summaryRes = summary;
		h.titleRes = title;
		if (fragment != null)
			h.fragment = fragment;
		if (intent != null)
			h.intent = intent;
		target.add(h);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void switchHeader(PreferenceActivity act,List targets, String name) {
		if (targets == null)
			return;
		for(Object i: targets) {
			PreferenceActivity.Header target = (PreferenceActivity.Header) i; 
			if (target.fragment != null && target.fragment.equals(name)) {
				if (act.isMultiPane()) {
					act.switchToHeader(target);
				} else {
					// On a single pane the fragment is opened with the header's arguments and
					// title as a new screen, and the current activity is finished so it leaves the
					// back stack.
					act.startWithFragment(
							name, 
							target.fragmentArguments, 
							null, 0,
							target.titleRes, 
							0
					);
					act.finish();
				}
				// Only the first header whose fragment equals name is used; with no match, or a
				// null list, nothing happens.
				return;
			}
		}
	}
	
}
