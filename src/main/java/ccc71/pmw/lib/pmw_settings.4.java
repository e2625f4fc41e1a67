package ccc71.pmw.lib;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_color_dialog;
import ccc71.utils.ccc71_sdk;
import java.util.ArrayList;

/**
 * @brief This class provides methods to obtain and set various widget
 * attributes from the shared preferences.
 *
 */
public class pmw_settings extends PreferenceActivity {
    /**
     * Cached on first use by whichever method runs first, then shared by every static getter and
     * setter. Most callers pass the application context; getTemperatureUnit passes the caller's
     * own context.
     */
    static SharedPreferences sharedPrefs = null;
    /**
     * Every per-widget getter and setter in this activity is keyed by this id, so it must be set
     * before the preference screen is built or copied. Until then it holds -1.
     */
    private static int widget_id = -1;

    //! Stores the list of excluded processes for a given context;
    //! process names are separated by a ';'.
    private static void innerSetExcludedList(Context ctx, ArrayList<String> list) {
        // Joins the names with ';' and then drops the trailing separator. For example, ["a","b"]
        // is stored as "a;b". An empty list is stored as "". A name that itself contains ';' is
        // read back as two names.
        String list_string = "";
        int N = list.size();
        for(int i=0; i<N; i++) {
            list_string+=list.get(i)+";";
        }
        // Skipped for an empty list, where there is no trailing ';' to cut and substring(0,-1)
        // would throw.
        if (list.size()!=0)
            list_string = list_string.substring(0,list_string.length()-1);
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(ctx.getResources().getString(
                    R.string.PREFSKEY_EXCLUDED), list_string);
        // The write goes through the shared helper instead of calling commit() directly on the
        // editor.
        ccc71_levels.newInstance().commitEditorChanges(ed);
    }

    //! Returns the list of excluded processes for a given context. 
    public static ArrayList<String> getExcludedList(Context ctx) {
        String result[] = null;
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String excluded = sharedPrefs.getString(
                ctx.getResources().getString(
                    R.string.PREFSKEY_EXCLUDED), "");
        // An empty stored value splits into [""], and split() keeps empty pieces between
        // separators such as "a;;b". The loop below drops those, so the method returns an empty
        // list rather than one blank name.
        result = excluded.split(";");
        ArrayList<String> output = new ArrayList<String>();
        int N = result.length;
        for (int i=0; i<N; i++) {
            if(!result[i].equals(""))
                output.add(result[i]);
        }
        return output;
    }

    //! Sets the list of known processes for a given context, in a
    //! background thread.
    public static void setKnownList(final Context ctx, final ArrayList<String> list) {
        // Each call starts its own thread, so two quick calls may commit in either order and the
        // later commit wins. The list is read only when the thread runs, so callers should not
        // change it after passing it in.
        new Thread() {
            @Override
            public synchronized void run() {
                super.run();
                innerSetKnownList(ctx,list);
            }
        }.start();
    }

    //! Stores the list of known processes for a given context;
    //! process names are separated by a ';'.
    private static void innerSetKnownList(Context ctx, ArrayList<String> list) {
        // Same encoding as the excluded list: names joined by ';' with no trailing separator, and
        // "" for an empty list.
        String list_string = "";
        int N = list.size();
        for(int i=0; i<N; i++) {
            list_string+=list.get(i)+";";
        }
        if (list.size()!=0)
            list_string = list_string.substring(0,list_string.length()-1);
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(ctx.getResources().getString(
                    R.string.PREFSKEY_KNOWN), list_string);
        ccc71_levels.newInstance().commitEditorChanges(ed);
    }

    //! Returns the list of known processes for a given context. 
    public static ArrayList<String> getKnownList(Context ctx) {
        String result[] = null;
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String excluded = sharedPrefs.getString(
                ctx.getString(
                    R.string.PREFSKEY_KNOWN), "");
        // Same parsing as getExcludedList: empty pieces are dropped, so "" gives an empty list.
        result = excluded.split(";");
        ArrayList<String> output = new ArrayList<String>();
        int N = result.length;
        for (int i=0; i<N; i++) {
            if((result[i]!=null) && (!result[i].equals("")))
                output.add(result[i]);
        }
        return output;    
    }

    //! Returns the current user's selection for the default display temperature
    //! unit.
    public static int getTemperatureUnit(Context ctx) {
        if (sharedPrefs == null)
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The value is a list preference string, so it is stored as text and parsed here. The
        // default "0" means Celsius. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(sharedPrefs.getString(ctx.getString(
                R.string.PREFSKEY_TEMPERATURE), "0"));
    }

    //! Returns the temperature unit string depending on the user's settings.
    public static String getTemperatureUnitString(Context ctx) {
        int tmp = getTemperatureUnit(ctx);
        String tmp_value = "";
        // Unit codes: 1 is Fahrenheit, 2 is Kelvin, and any other value falls back to Celsius.
        switch (tmp) {
            case 1:
                tmp_value = "\u00baF";
                break;
            case 2:
                tmp_value = "\u00baK";
                break;
            default:
                tmp_value = "\u00baC";
                break;
        }
        return tmp_value;  
    }

    //! Returns the actual temperature string from a temperature
    //! expressed in Celsius, formatting it for a user's settings.
    public static String getTemperatureString(Context ctx, float value) {
        int tmp = getTemperatureUnit(ctx);
        String tmp_value = "";
        
        // Works in tenths of a degree with integer arithmetic, so the result always has one
        // decimal. For example, 36.66 becomes 366, then 366*9/5 = 658 (truncated), plus 320 gives
        // 978, shown as "97.8ºF". Both the cast and the division truncate toward zero, so negative
        // inputs round up toward zero.
        switch (tmp) {
            case 1:
                int tmp_val = (int)(value*10);
                tmp_val = (tmp_val*9/5+320);
                tmp_value = String.valueOf(tmp_val/10.0f)+"\u00baF";
                break;
            case 2:
                // In tenths of a degree, 273.1 is added. For example, 25.0 becomes 250, plus 2731
                // gives 2981, shown as "298.1ºK".
                int tmp_val2 = (int)(value*10);
                tmp_val2 = (tmp_val2+2731);
                tmp_value = String.valueOf(tmp_val2/10.0f)+"\u00baK";
                break;
            default:
                // Celsius uses the float as given, so the number of decimals depends on
                // Float.toString, for example "36.66ºC".
                tmp_value = String.valueOf(value)+"\u00baC";
                break;
        }
        return tmp_value;  
    }

    //! Returns the actual temperature string from a temperature
    //! expressed in Celsius, formatting it for the given unit.
    public static String getTemperatureString(int preferences, float value) {
        String tmp_value = "";
        
        // Same unit codes and tenths-of-a-degree arithmetic as the Context overload, but the unit
        // is passed in instead of read from the preferences.
        switch (preferences) {
            case 1:
                int tmp_val = (int)(value*10);
                tmp_val = (tmp_val*9/5+320);
                tmp_value = String.valueOf(tmp_val/10.0f)+"\u00baF";
                break;
            case 2:
                int tmp_val2 = (int)(value*10);
                tmp_val2 = (tmp_val2+2731);
                tmp_value = String.valueOf(tmp_val2/10.0f)+"\u00baK";
                break;
            default:
                tmp_value = String.valueOf(value)+"\u00baC";
                break;
        }
        return tmp_value;  
    }

    //! Returns a temperature expressed in Celsius converted to the given unit.
    public static float getActualTemperature(int preferences, float value) {
        
        // Returns the same numbers that getTemperatureString prints, without the unit suffix. For
        // example, with unit 1, 36.66 gives 97.8f. Any unit other than 1 or 2 returns the value
        // unchanged.
        switch (preferences) {
            case 1:
                int tmp_val = (int)(value*10);
                value = (tmp_val*9/5+320)/10.0f;
                break;
            case 2:
                int tmp_val2 = (int)(value*10);
                value = (tmp_val2+2731)/10.0f;
                break;
            default:
                break;
        }
        return value;
    }

    //! Copies the current widget's settings into the given preferences.
    private void prepareWidgetPreferences(SharedPreferences sp) {
        // Writes this widget's stored values under the plain preference keys, so the preference
        // screen opens showing the current widget's choices. List values are written as strings
        // because list preferences hold strings. The two check-box values are written as booleans.
        if(sp==null) {
            return;
        }
        if(sp!=null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor==null) {
                return;
            }
            if(null!=editor) {
                Resources r = this.getResources();
                if (r==null) {
                    return;
                }
                if(r!=null) {
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_ACTION), String.valueOf(pmw_settings.getWidgetAction(this, widget_id)));
                    editor.putBoolean(r.getString(R.string.PREFSKEY_WIDGET_PERCENT),pmw_settings.getWidgetShowPercent(this, widget_id));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_LABEL_ACTION), String.valueOf(pmw_settings.getWidgetLabelAction(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_ICON), String.valueOf(pmw_settings.getWidgetIcon(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_BG), String.valueOf(pmw_settings.getWidgetBg(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_TOP), String.valueOf(pmw_settings.getWidgetTop(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_BOTTOM), String.valueOf(pmw_settings.getWidgetBottom(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_TOP_RIGHT), String.valueOf(pmw_settings.getWidgetTopRight(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT), String.valueOf(pmw_settings.getWidgetBottomRight(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_LEFT), String.valueOf(pmw_settings.getWidgetLeft(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_RIGHT), String.valueOf(pmw_settings.getWidgetRight(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_CENTER), String.valueOf(pmw_settings.getWidgetCenter(this, widget_id)));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_LABEL), String.valueOf(pmw_settings.getWidgetShowLabel(this, widget_id)));
                    editor.putBoolean(r.getString(R.string.PREFSKEY_WIDGET_LABELBG),pmw_settings.getWidgetShowLabelBg(this, widget_id));
                    editor.putString(r.getString(R.string.PREFSKEY_WIDGET_SCALE), String.valueOf(pmw_settings.getWidgetScaleTheme(this, widget_id)));
                    ccc71_levels.newInstance().commitEditorChanges(editor);
                }
            }
        }
    }

    //! Removes the temperature entry from a list preference.
    private void removeTemperatureValue(ListPreference lp) {
        // Precondition: exactly one entry carries the temperature value. If none matches, the loop
        // writes past the end of the shortened arrays and throws ArrayIndexOutOfBoundsException.
        // The first entry value must also parse as an integer.
        boolean sevenNotHeigh = false;

        CharSequence[] entries = lp.getEntries();
        CharSequence[] values = lp.getEntryValues();
        String value = lp.getValue();

        // Lists whose first value is negative hold the temperature option as "7". All other lists
        // hold it as "8".
        if (Integer.parseInt((String) values[0])<0)
            sevenNotHeigh = true;

        // remove the "7" or "8" entry
        CharSequence[] new_entries = new CharSequence[entries.length-1];
        CharSequence[] new_values = new CharSequence[values.length-1];
        int idx = 0;
        if (sevenNotHeigh) {
            for(int i=0; i<entries.length; i++) {
                if(!values[i].equals("7")) {
                    new_entries[idx] = entries[i];
                    new_values[idx] = values[i];
                    idx++;
                }
            }
        }
        else {
            for(int i=0; i<entries.length; i++) {
                if(!values[i].equals("8")) {
                    new_entries[idx] = entries[i];
                    new_values[idx] = values[i];
                    idx++;
                }
            }
        }
        // Entries and values are replaced together so their indexes stay aligned.
        lp.setEntries(new_entries);
        lp.setEntryValues(new_values);
        // If the current choice was the removed temperature option, it is reset to "0" so the list
        // never shows a value it no longer offers.
        if (lp.findIndexOfValue(value)==-1)
            lp.setValue("0");
    }

    //! Sets up the UI for widget preferences.
    private void createWidgetPreferences(PreferenceScreen pref, AppWidgetProviderInfo awpi) {
        
        if(pref==null)
            return;
        if (awpi != null) {
            // Only the 2x1 layout has the top-right, bottom-right and top-icon settings. For other
            // layouts these preferences are left without listeners.
            if(awpi.initialLayout == R.layout.pmw_widget_2x1) {
                // findPreference returns null when the key is missing from the screen, and the
                // call below would then throw. The screen for this layout must define the key.
                Preference widgetTopRight = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_TOP_RIGHT));
                widgetTopRight.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String type = (String) newValue;              
                        pmw_settings.setWidgetTopRight(pmw_settings.this, widget_id, type);
                        return true;
                    }
                });

                Preference widgetBottomRight = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_BOTTOM_RIGHT));
                widgetBottomRight.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String type = (String) newValue;              
                        pmw_settings.setWidgetBottomRight(pmw_settings.this, widget_id, type);
                        return true;
                    }
                });

                // hide the temperature entries when no temperature is available
                if (!pmw_cpu_control.isTemperatureAvailable()) {
                    removeTemperatureValue((ListPreference)widgetBottomRight);
                    removeTemperatureValue((ListPreference)widgetTopRight);
                }

                Preference widgetIconTop = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_ICON_TOP));
                int icon_type = getWidgetIconTop(this, widget_id);
                // -1 means no icon is chosen. Any other value indexes pmw_widget.icon_rsc
                // directly, so it must be within that array.
                if (icon_type != -1) {
                    ((ListPreference)widgetIconTop).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[icon_type]));
                }

                widgetIconTop.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int type = Integer.parseInt((String) newValue);              
                        Log.i("process_monitor_widget","New widget icon top: "+type);
                        pmw_settings.setWidgetIconTop(pmw_settings.this, widget_id, type);
                        if (type!=-1) {
                            ((ListPreference)widgetIconTop).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[type]));
                        }
                        return true;
                    }
                });
            }
        }

        // The summary is tinted with the current text color, so the row itself previews the color.
        final Preference widgetTextColor = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_TEXT_COLOR));
        Spannable widgetTextSummary = new SpannableString(getResources().getString(R.string.prefs_widget_text_color_summary));
        widgetTextSummary.setSpan(new ForegroundColorSpan(getWidgetTextColor(this, widget_id)), 0, widgetTextSummary.length(), 0);
        widgetTextColor.setSummary(widgetTextSummary);

        // Runs when the dialog returns a color. It saves the color and then re-tints the summary
        // so the row matches the new value.
        final ccc71_color_dialog.OnColorChangedListener widget_text_color_changed = new ccc71_color_dialog.OnColorChangedListener () {                    
                public void colorChanged(int color) {
                    pmw_settings.setWidgetTextColor(pmw_settings.this, widget_id, color);
                    Spannable summary = new SpannableString(getResources().getString(R.string.prefs_widget_text_color_summary));
                    summary.setSpan(new ForegroundColorSpan(color), 0, summary.length(), 0);
                    widgetTextColor.setSummary(summary);
                }
            };

        widgetTextColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    // The dialog opens on the stored color, not on a default.
                    ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, widget_text_color_changed, getWidgetTextColor(pmw_settings.this, widget_id));
                    cd.show();
                    return true;
                }
            });
        
        Preference widgetIcon = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_ICON));
        // Unlike the other settings, the icon row may be absent from the screen, so it is only
        // wired when present.
        if (widgetIcon != null) {
            int icon_type = getWidgetIcon(this, widget_id);
            if (icon_type != -1) {
                ((ListPreference)widgetIcon).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[icon_type]));
            }

            widgetIcon.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int type = Integer.parseInt((String) newValue);              
                        Log.i("process_monitor_widget","New widget icon: "+type);
                        pmw_settings.setWidgetIcon(pmw_settings.this, widget_id, type);
                        if (type!=-1) {
                            ((ListPreference)widgetIcon).setDialogIcon(getResources().getDrawable(pmw_widget.icon_rsc[type]));
                        }
                        return true;
                    }
                });
        }


        // The stored background value indexes the second dimension of backgrounds_1x1[3]. Values
        // outside that row throw.
        Preference widgetBg = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_BG));
        ((ListPreference)widgetBg).setDialogIcon(getResources().getDrawable(pmw_widget.backgrounds_1x1[3][getWidgetBg(this, widget_id)]));
        widgetBg.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int type = Integer.parseInt((String) newValue);              
                    Log.i("process_monitor_widget","New widget bg: "+type);
                    pmw_settings.setWidgetBg(pmw_settings.this, widget_id, type);
                    ((ListPreference)widgetBg).setDialogIcon(getResources().getDrawable(pmw_widget.backgrounds_1x1[3][type]));
                    return true;
                }
            });
        
        
        final ListPreference widgetLabel = (ListPreference)pref.findPreference(getString(R.string.PREFSKEY_WIDGET_LABEL));
        // The list is set from the per-widget value because its own stored preference may belong
        // to another widget. In the summary, 0 shows the "on" text and any other value shows
        // "off".
        widgetLabel.setValue(String.valueOf(getWidgetShowLabel(this, widget_id)));
        if (getWidgetShowLabel(this, widget_id)==0)
            widgetLabel.setSummary(R.string.prefs_widget_label_on);
        else
            widgetLabel.setSummary(R.string.prefs_widget_label_off);
        widgetLabel.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String show = (String) newValue;              
                    Log.i("process_monitor_widget","New widget label: "+show);
                    pmw_settings.setWidgetShowLabel(pmw_settings.this, widget_id, Integer.parseInt(show));
                    if(Integer.parseInt(show) == 0)
                        widgetLabel.setSummary(R.string.prefs_widget_label_on);
                    else
                        widgetLabel.setSummary(R.string.prefs_widget_label_off);
                    return true;
                }
            });
        
        Preference widgetLabelBg = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_LABELBG));
        widgetLabelBg.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean show = (Boolean) newValue;              
                    pmw_settings.setWidgetShowLabelBg(pmw_settings.this, widget_id, show);
                    return true;
                }
            });

        // Scale themes need SDK 7 or newer. On older versions the row is disabled and removed from
        // the screen entirely.
        Preference widgetScale = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_SCALE));
        if (ccc71_sdk.isMinSDKVersion(7)) {
            widgetScale.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String theme = (String) newValue;              
                        pmw_settings.setWidgetScaleTheme(pmw_settings.this, widget_id, theme);
                        return true;
                    }
                });
        }
        else {
            widgetScale.setEnabled(false);
            pref.removePreference(widgetScale);
        }
        
        Preference widgetPercent = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_PERCENT));
        widgetPercent.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean show = (Boolean) newValue;              
                    pmw_settings.setWidgetShowPercent(pmw_settings.this, widget_id, show);
                    return true;
                }
            });
        
        Preference widgetAction = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_ACTION));
        // Every listener here returns true, so the preference framework also saves the new value
        // under the shared key and updates the row. The per-widget copy is saved by the setter
        // call.
        widgetAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int type = Integer.parseInt((String) newValue);              
                    pmw_settings.setWidgetAction(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        Preference widgetLabelAction = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_LABEL_ACTION));
        widgetLabelAction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int type = Integer.parseInt((String) newValue);              
                    pmw_settings.setWidgetLabelAction(pmw_settings.this, widget_id, type);
                    return true;
                }
            });
        
        Preference widgetTop = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_TOP));
        widgetTop.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetTop(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        Preference widgetBottom = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_BOTTOM));
        widgetBottom.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetBottom(pmw_settings.this, widget_id, type);
                    return true;
                }
            });
        
        Preference widgetCenter = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_CENTER));
        widgetCenter.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetCenter(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        // hide the temperature entries when no temperature is available
        if (!pmw_cpu_control.isTemperatureAvailable()) {
            removeTemperatureValue((ListPreference)widgetBottom);
            removeTemperatureValue((ListPreference)widgetTop);
            removeTemperatureValue((ListPreference)widgetCenter);
        }
        
        Preference widgetLeft = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_LEFT));
        widgetLeft.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetLeft(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

        Preference widgetRight = (Preference)pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_RIGHT));
        widgetRight.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String type = (String) newValue;              
                    pmw_settings.setWidgetRight(pmw_settings.this, widget_id, type);
                    return true;
                }
            });

    }
}
