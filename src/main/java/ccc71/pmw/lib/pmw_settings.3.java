package ccc71.pmw.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import ccc71.utils.android.ccc71_levels;
import java.util.ArrayList;

/**
 * Settings screen that also serves as the static store for colour and per-widget preferences, all
 * read and written through the one cached default SharedPreferences instance.
 */
public class pmw_settings extends PreferenceActivity {

	static int getUserColor(Context context) {
		if (sharedPrefs == null) {
			// The application context is used so the static cache never keeps an Activity alive.
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		// Unlike the other colour getters, this has no try/catch. A stored string that
		// Color.parseColor rejects throws IllegalArgumentException to the caller.
		return Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_USER_COLOR), "#FFAAAAFF"));
	}

	/**
	 * Per-widget key: the resource key with the widget id appended, so each widget keeps its own
	 * colour.
	 */
	public static int getWidgetTextColor(Context context, int id) {
		int res = 0;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			// The default "#00000000" parses to 0. An unset value and an unparsable one both
			// return 0, so callers cannot tell them apart.
			String widget_text_color = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TEXT_COLOR) + id, "#00000000");
			res = Color.parseColor(widget_text_color);
		} catch (Exception ex) {
		}
		return res;
	}

	static int getSystemColor(Context context) {
		// -12128 is 0xFFFFD0A0 read as a signed int, the same colour as the string default below.
		// It covers the case where parsing fails.
		int res = -12128;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_SYSTEM_COLOR), "#FFFFD0A0"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getKernelColor(Context context) {
		// -24416 is 0xFFFFA0A0 as a signed int, matching the string default below.
		int res = -24416;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_KERNEL_COLOR), "#FFFFA0A0"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getBackColor(Context context) {
		int res = -14671840;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_BACK_COLOR), "#FF202020"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getUsageColor(Context context) {
		int res = -5177424;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_USAGE_COLOR), "#FF33B5E5"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogInfoColor(Context context) {
		// -10460929 is 0xFF6060FF as a signed int, matching the string default below.
		int res = -10460929;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_INFO_COLOR), "#FF6060FF"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogDebugColor(Context context) {
		int res = -10420384;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_DEBUG_COLOR), "#FF60FF60"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogWarnColor(Context context) {
		int res = -16288;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_WARN_COLOR), "#FFFFC060"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}

	static int getLogErrorColor(Context context) {
		int res =  -40864;
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		try {
			res  = Color.parseColor(sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_LOG_ERROR_COLOR), "#FFFF6060"));
		} catch (Exception ex) { // If colour can't be parsed, do not crash but return default value
		}

		return res;
	}
	
	/**
	 * Action, icon, icon-top and background are stored with putInt and read with getInt. Changing
	 * one side's type makes SharedPreferences throw ClassCastException on read.
	 */
	static void setWidgetAction(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ACTION) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	static void setWidgetLabelAction(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABEL_ACTION) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Stored as a string and parsed on every read. A value that is not a decimal integer throws
	 * NumberFormatException here, because nothing catches it.
	 */
	public static int getWidgetScaleTheme(Context context, int widgetID) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		String rr_str = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_SCALE) + widgetID, "0");

		return Integer.parseInt(rr_str);
	}
	
	/**
	 * The string must hold a decimal integer, or getWidgetScaleTheme will throw on the next read.
	 */
	public static void setWidgetScaleTheme(Context context, int widgetID, String str) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_SCALE) + widgetID, str);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	public static int getWidgetAction(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ACTION) + iAppWidgetId, 9);
	}
	
	public static int getWidgetActionRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ACTION_RIGHT) + iAppWidgetId, -1);
	}
	
	public static int getWidgetLabelAction(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABEL_ACTION) + iAppWidgetId, 6);
	}
	
	static void setWidgetIcon(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	public static int getWidgetIcon(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON) + iAppWidgetId, 8);
	}
	
	static void setWidgetIconTop(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON_TOP) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	public static int getWidgetIconTop(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_ICON_TOP) + iAppWidgetId, 3);
	}
	
	
	static void setWidgetBg(Context context, int iAppWidgetId, int iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_BG) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	public static int getWidgetBg(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getInt(context.getResources().getString(R.string.PREFSKEY_WIDGET_BG) + iAppWidgetId, 6);
	}
	
	public static int getWidgetTop(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		// Top, bottom, corner, centre and side slots are kept as strings, not ints. Their setters
		// take a String, and each getter parses it without a catch.
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP) + iAppWidgetId, "2");
		return Integer.parseInt(res);
	}

	static void setWidgetTop(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}


	public static int getWidgetBottom(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM) + iAppWidgetId, "1");
		return Integer.parseInt(res);
	}
	
	static void setWidgetBottom(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}


	public static int getWidgetTopRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT) + iAppWidgetId, "0");
		return Integer.parseInt(res);
	}
	
	static void setWidgetTopRight(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);

	}

	public static int getWidgetBottomRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT) + iAppWidgetId, "5");
		return Integer.parseInt(res);
	}

	static void setWidgetBottomRight(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	public static int getWidgetCenter(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_CENTER) + iAppWidgetId, "0");
		return Integer.parseInt(res);
	}
	
	static void setWidgetCenter(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_CENTER) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static int getWidgetRight(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_RIGHT) + iAppWidgetId, "1");
		return Integer.parseInt(res);
	}
	
	static void setWidgetRight(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_RIGHT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static int getWidgetLeft(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		String res = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_WIDGET_LEFT) + iAppWidgetId, "0");
		return Integer.parseInt(res);
	}
	
	static void setWidgetLeft(Context context, int iAppWidgetId, String iValue)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(context.getResources().getString(R.string.PREFSKEY_WIDGET_LEFT) + iAppWidgetId, iValue);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	static void setWidgetShowLabel(Context context, int iAppWidgetId, int iShow)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		// The int is saved as its decimal string, so getWidgetShowLabel can read it back with
		// getString and parseInt.
		prefsEditor.putString(context.getString(R.string.PREFSKEY_WIDGET_LABEL) + iAppWidgetId, String.valueOf(iShow));
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}
	
	/**
	 * Returns the stored label mode. With no stored value, it falls back to the older boolean
	 * setting for the same widget.
	 */
	public static int getWidgetShowLabel(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String str = sharedPrefs.getString(context.getString(R.string.PREFSKEY_WIDGET_LABEL) + iAppWidgetId, "-1");
		int result = Integer.parseInt(str);
		// -1 is only the sentinel default for "never set". It sends the lookup to the older
		// boolean key.
		if (result == -1) {
			boolean old_value = sharedPrefs.getBoolean(context.getString(R.string.PREFSKEY_WIDGET_LABEL_OLD) + iAppWidgetId, false);
			// Old true maps to 0. Old false, or no old value at all, maps to 1. With nothing
			// stored, the result is therefore 1.
			if (old_value) result = 0;
			else result = 1;
		}
		
		return result;
	}

	static void setWidgetShowLabelBg(Context context, int iAppWidgetId, boolean iShow) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABELBG) + iAppWidgetId, iShow);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	/**
	 * Boolean keys default to false when the widget has no stored value.
	 */
	public static boolean getWidgetShowLabelBg(Context context, int iAppWidgetId) {
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_LABELBG) + iAppWidgetId, false );
	}
	static void setWidgetShowPercent(Context context, int iAppWidgetId, boolean iShow)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_PERCENT) + iAppWidgetId, iShow);
		ccc71_levels.newInstance().commitEditorChanges(prefsEditor);
	}

	public static boolean getWidgetShowPercent(Context context, int iAppWidgetId)
	{
		if (sharedPrefs == null)
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		return sharedPrefs.getBoolean(context.getResources().getString(R.string.PREFSKEY_WIDGET_PERCENT) + iAppWidgetId, false );
	}
	
	/**
	 * The write runs on a new thread so the caller does not wait for it. Two quick calls get no
	 * ordering between them, so either list may be the one left stored.
	 */
	public static void setExcludedList(final Context context, final ArrayList<String> exc_list) {
		new Thread() {
			// synchronized here locks only this thread object, which no other code shares. It does
			// not serialise separate calls.
			public synchronized void run() {
				super.run();
				// The list is passed on as is, not copied here. The caller should not change it
				// while the thread may still be running.
				innerSetExcludedList(context, exc_list);
			}
		}.start();
	}
	
	/**
	 * Converts the "hide low" setting into a float threshold. 0 means hiding is off.
	 */
	static float getRecordingHideLevel(Context context) {
		if (sharedPrefs == null) {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		boolean active = sharedPrefs.getBoolean(context.getResources().getString(R.string.PREFSKEY_HIDE_LOW), true);
		// With hiding switched off, the level setting is ignored and 0 is returned.
		if (!active) {
			return 0.0f;
		}
		String level_str = sharedPrefs.getString(context.getResources().getString(R.string.PREFSKEY_HIDE_LEVEL), "2");
		// The stored index picks the threshold. The default "2" gives 0.01, and index 9 gives 20.
		// A non-numeric string throws NumberFormatException.
		switch (Integer.parseInt(level_str)) {
			case 0:
				return 0.001f;
			case 1:
				return 0.005f;
			case 2:
				return 0.01f;
			case 3:
				return 0.05f;
			case 4:
				return 0.1f;
			case 5:
				return 0.5f;
			case 6:
				return 1.0f;
			case 7:
				return 5.0f;
			case 8:
				return 10.0f;
			case 9:
				return 20.0f;
		}
		// Any index outside 0 to 9 falls through to 0, the same result as hiding switched off.
		return 0;
	}
	
	/**
	 * Filled lazily by whichever accessor runs first. Every later call reuses it, whatever Context
	 * that call passes.
	 */
	static SharedPreferences sharedPrefs;
}
