/*
 * Static helpers for preference headers that forward each call to one shared implementation
 * created on first use. newInstance picks ccc71_activity_honeycomb when
 * ccc71_sdk.isMinSDKVersion(11) holds, and ccc71_activity_old otherwise. It then returns that same
 * object on every later call. Each static wrapper fetches the shared instance and calls the
 * matching abstract method, so behaviour depends only on which subclass was chosen at first use.
 */
package ccc71.utils.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import ccc71.utils.ccc71_sdk;

import java.util.List;

public abstract class ccc71_activity {
	/**
	 * Shared by all static helpers; stays null until the first one of them runs.
	 */
	private static ccc71_activity prefs_instance = null;
	
	/**
	 * Changes activities to a new header
	 */
	@SuppressWarnings("rawtypes")
	public static void switchToHeader(PreferenceActivity act, List targets, String name) {
		newInstance().switchHeader(act, targets, name);
	}

	
	public static void addHeader(@SuppressWarnings("rawtypes") List target, int title, int summary, String fragment, Intent intent) {
		newInstance().addManualHeader(target, title, summary, fragment, intent);
	}

	public static void loadHeadersFromResource(PreferenceActivity prefs, int resid, List<Object> target) {
		newInstance().loadHeaders(prefs, resid, target);
	}
	
	public static boolean isMultiPane(PreferenceActivity prefs) {
		return newInstance().isMultiPanel(prefs);
	}

	public static void invalidatePreferenceHeaders(PreferenceActivity prefs) {
		newInstance().invalidateHeaders(prefs);
	}

	public static boolean hasHeader(PreferenceActivity prefs) {
		return newInstance().hasHeaders(prefs);
	}

	public static ccc71_activity newInstance() {
		// Once set, the instance is never replaced, so the SDK choice is made only once.
		if (prefs_instance != null) return prefs_instance;
		if (ccc71_sdk.isMinSDKVersion(11)) prefs_instance = new ccc71_activity_honeycomb();
		else prefs_instance = new ccc71_activity_old();
		return prefs_instance;
	}

	
	public abstract void switchHeader(PreferenceActivity prefs, @SuppressWarnings("rawtypes") List targets, String name);
	public abstract void addManualHeader(List target, int title, int summary, String fragment, Intent intent);
	public abstract void loadHeaders(PreferenceActivity prefs, int resid, List<Object> target);
	public abstract boolean isMultiPanel(PreferenceActivity prefs);
	public abstract void invalidateHeaders(PreferenceActivity prefs);
	public abstract boolean hasHeaders(PreferenceActivity prefs);
}
