/*
 * Fallback used when the level 11 check fails. Every header operation does nothing and both
 * queries return false, so callers see a single-pane screen without headers and their target lists
 * stay unchanged.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.List;

public class ccc71_activity_old extends ccc71_activity {

	@Override
	public void switchHeader(PreferenceActivity prefs, @SuppressWarnings("rawtypes") List targets,
			String name) {
	}

	@Override
	public void addManualHeader(List target, int title, int summary,
			String fragment, Intent intent) {
	}

	@Override
	public void loadHeaders(PreferenceActivity prefs, int resid, List<Object> target) {
	}

	@Override
	public boolean isMultiPanel(PreferenceActivity prefs) {
		return false;
	}

	@Override
	public void invalidateHeaders(PreferenceActivity prefs) {
	}

	@Override
	public boolean hasHeaders(PreferenceActivity prefs) {
		return false;
	}

}
