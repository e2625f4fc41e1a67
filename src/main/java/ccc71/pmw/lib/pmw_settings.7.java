package ccc71.pmw.lib;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.utils.android.ccc71_activity;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_color_dialog;
import java.util.ArrayList;
import java.util.List;

public class pmw_settings extends PreferenceActivity {
    
    /**
     * Each color entry shows its summary text tinted in the stored color. Picking a new color
     * stores it and re-tints the summary.
     */
    private void createMonitoringColorPreferences(PreferenceScreen pref) {
        Preference userColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_USER_COLOR));
        Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_user_color));
        str.setSpan(new ForegroundColorSpan(getUserColor(this)), 0, str.length(), 0);
        userColor.setSummary(str);
        ccc71_color_dialog.OnColorChangedListener user_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setUserColor(pmw_settings.this, color);
                Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_user_color));
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), 0);
                userColor.setSummary(str);
            }
        };
        userColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog opens on the currently stored color. Returning true marks the click
                // as handled.
                ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, user_color_changed, getUserColor(pmw_settings.this));
                cd.show();
                return true;
            }});
        
        Preference systemColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_SYSTEM_COLOR));
        str = new SpannableString(getResources().getString(R.string.prefs_summary_system_color));
        str.setSpan(new ForegroundColorSpan(getSystemColor(this)), 0, str.length(), 0);
        systemColor.setSummary(str);
        ccc71_color_dialog.OnColorChangedListener system_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setSystemColor(pmw_settings.this, color);
                Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_system_color));
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), 0);
                systemColor.setSummary(str);
            }
        };
        systemColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, system_color_changed, getSystemColor(pmw_settings.this));
                cd.show();
                return true;
            }});
        
        Preference kernelColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_KERNEL_COLOR));
        str = new SpannableString(getResources().getString(R.string.prefs_summary_kernel_color));
        str.setSpan(new ForegroundColorSpan(getKernelColor(this)), 0, str.length(), 0);
        kernelColor.setSummary(str);
        ccc71_color_dialog.OnColorChangedListener kernel_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                setKernelColor(pmw_settings.this, color);
                Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_kernel_color));
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), 0);
                kernelColor.setSummary(str);
            }
        };
        kernelColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, kernel_color_changed, getKernelColor(pmw_settings.this));
                cd.show();
                return true;
            }});
    }    
    
    private void createNotificationSettings(PreferenceScreen pref) {
        Preference setPackagePreference = pref.findPreference(getString(R.string.PREFSKEY_NOTIF_PACKAGE));
        setPackagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), getPackageName()+".pmw_icon_package_list");
                startActivity(intent);
                return true;
            }});
        
        // set refresh rate properly
        if (!ccc71_app_version.isLiteVersion(this)) {
	        Preference notifRefreshRate = pref.findPreference(getString(R.string.PREFSKEY_NOTIFICATION_REFRESH_RATE));
	        updateNotificationRefreshRatePref(notifRefreshRate, getNotificationRefreshRate(this));
	        notifRefreshRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                // List preferences deliver their value as a String. A non-numeric value makes
	                // parseInt throw NumberFormatException.
	                int type = Integer.parseInt(((String)newValue));
	                Log.i("process_monitor_widget", "New notification refresh rate: " + type);
	                // The summary follows newValue, because the new value is stored only after
	                // this returns true.
	                updateNotificationRefreshRatePref(preference, type);
	                return true;
	            }});
	        
	        Preference widgetsRefreshRate = pref.findPreference(getResources().getText(R.string.PREFSKEY_WIDGET_REFRESH_RATE));
	        updateWidgetRefreshRatePref(widgetsRefreshRate, getWidgetRefreshRate(this));
	        widgetsRefreshRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                int type = Integer.parseInt(((String)newValue));
	                Log.i("process_monitor_widget", "New widget refresh rate: " + type);
	                updateWidgetRefreshRatePref(preference, type);
	                return true;
	            }});
        }	            
    }
    
    private void createMainSettings(PreferenceScreen pref) {
        CheckBoxPreference mainScreen = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_TM));
        if (mainScreen != null) {

            	// The listener fires only on change, so the enabled state matching the stored
            	// value is applied here on load.
            	if (mainScreen.isChecked()) {
                    Preference popup = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_POPUP));
                    popup.setEnabled(false);
                    Preference buttons = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_BUTTONS));
                    buttons.setEnabled(false);
                    Preference fonts = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_FONT));
                    fonts.setEnabled(false);
                    Preference autoClose = pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_CLOSE_MAIN));
                    autoClose.setEnabled(false);
                }
                Preference.OnPreferenceChangeListener opc = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A CheckBoxPreference delivers its new state as a Boolean.
                        boolean mainTM = (Boolean)newValue;
                        Log.i("process_monitor_widget", "New main screen flag: " + mainTM);
                        // While the main TM option is on, popup, buttons, font and auto-close are
                        // disabled. Turning it off enables them again.
                        if (mainTM) {
                            Preference popup = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_POPUP));
                            popup.setEnabled(false);
                            Preference buttons = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_BUTTONS));
                            buttons.setEnabled(false);
                            Preference fonts = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_FONT));
                            fonts.setEnabled(false);
                            Preference autoClose = pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_CLOSE_MAIN));
                            autoClose.setEnabled(false);
                        } else {
                            Preference popup = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_POPUP));
                            popup.setEnabled(true);
                            Preference buttons = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_BUTTONS));
                            buttons.setEnabled(true);
                            Preference fonts = pref.findPreference(getResources().getText(R.string.PREFSKEY_MAIN_FONT));
                            fonts.setEnabled(true);
                            Preference autoClose = pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_CLOSE_MAIN));
                            autoClose.setEnabled(true);
                            
                        }
                        return true;
                    }
                };
                mainScreen.setOnPreferenceChangeListener(opc);
            }
    }
    
    private Handler initHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
        }
    };
    
    private static pmw_settings current_settings = null;
    private static boolean boot_settings = false;
    private static int widget_id = -1;
    
    private List targets = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialisation runs before super.onCreate, so it is already done when the platform
        // builds the headers and fragments during super.onCreate.
        pmw_init.initAll(this, initHandler);
                
        Intent intent = getIntent();
        // widget_id is static and defaults to its previous value, so an intent without the extra
        // keeps the widget chosen by an earlier settings screen.
        widget_id = intent.getIntExtra("ccc71.pmw.current_widget_id", widget_id);            
        boot_settings = intent.getBooleanExtra("ccc71.pmw.boot_settings", false);
        
        Log.d("process_monitor_widget", "Loading preference for Widget ID " + widget_id);

        // With no widget named, the only widget is used when exactly one exists. With none or
        // several, the id stays -1 and widget settings are left out.
        if (widget_id == -1) {
            ArrayList<Integer> widget_ids = pmw_widget.getWidgetIds();
            if (widget_ids.size() == 1)
                widget_id = widget_ids.get(0);
        }
        
        // In header mode the platform calls onBuildHeaders from here, which fills targets before
        // the switchToHeader call below uses it.
        super.onCreate(savedInstanceState);
        current_settings = this;

        // Boot settings show only the tweak screens. On a single pane without headers they are
        // loaded here. In header mode the tweaks fragment is opened instead. In any other layout
        // nothing is added here.
        if (boot_settings) {
            if (!ccc71_activity.isMultiPane(this) && !ccc71_activity.hasHeader(this)) {
                Log.v("process_monitor_widget", "Loading boot settings preference");
                addPreferencesFromResource(R.xml.pmw_hcs_all_tweaks);
                PreferenceScreen pf = getPreferenceScreen();
                createTweaksPreferences(pf);
                createTweaksGovsPreferences(pf);
                createTweaksScreenOffPreferences(pf);
            } else if (ccc71_activity.hasHeader(this)) {
                Log.v("process_monitor_widget", "Trying to switch to boot settings fragment");
                ccc71_activity.switchToHeader(this, targets, "ccc71.pmw.lib.pmw_settings$PrefsActiveTweaks");
            }
        } else if (!ccc71_activity.isMultiPane(this) && !ccc71_activity.hasHeader(this)) {
            getCpuBoot(this);
            addPreferencesFromResource(R.xml.pmw_settings);
            PreferenceScreen prefScreen = getPreferenceScreen();
            if (widget_id != -1) {
                current_settings.prepareWidgetPreferences(PreferenceManager.getDefaultSharedPreferences(current_settings));
                AppWidgetManager awm = AppWidgetManager.getInstance(this);
                AppWidgetProviderInfo awpi = awm.getAppWidgetInfo(widget_id);
                // When the provider info is missing or the layout is neither standard nor wide, no
                // widget xml is added. createWidgetPreferences is still called, and awpi may be
                // null.
                if (awpi != null)
                    if (awpi.initialLayout == R.layout.pmw_widget) {
                        Log.i("process_monitor_widget", "Preparing prefs for standard widgetID:" + widget_id);
                        addPreferencesFromResource(R.xml.pmw_settings_widget);
                    } else if (awpi.initialLayout == R.layout.pmw_widget_2x1) {
                        Log.i("process_monitor_widget", "Preparing prefs for wide widgetID:" + widget_id);
                        addPreferencesFromResource(R.xml.pmw_settings_widget_2x1);
                    }
                createWidgetPreferences(prefScreen, awpi);
            }
            createTweaksPreferences(prefScreen);
            createTweaksGovsPreferences(prefScreen);
            createTweaksScreenOffPreferences(prefScreen);
            createNotificationSettings(prefScreen);
            createMonitoringColorPreferences(prefScreen);
            createMonitoringUsagePreferences(prefScreen);
            
            createMonitoringListViewPreferences(prefScreen);
            
            createGeneralPreferences(prefScreen);
            createMonitoringPreferences(prefScreen);
            
            createRecordingPreferences(prefScreen);
            createRecordingItemsPreferences(prefScreen);
            
            createLogcatPreferences(getPreferenceScreen());
            
            // Help is added last so it sits at the end of the list. Opening the page also closes
            // the settings.
            addPreferencesFromResource(R.xml.pmw_settings_help);
            Preference helpPage = findPreference(getResources().getText(R.string.PREFSKEY_HELP));
            helpPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.i("process_monitor_widget", "Open help page now!");
                    String url = "http://www.pmw-help.example/android/?q=node/21#main-content-area";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    finish();
                    return true;
                }
            });
            Preference supportmA = findPreference(getString(R.string.PREFSKEY_SUPPORT));
            // The support entry may be absent from the loaded xml, hence the null check.
            if (supportmA != null)
                supportmA.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sendEMailSupport(pmw_settings.this);
                        finish();
                        return true;
                    }
                });
        }
    }

    @Override
    public void onBuildHeaders(List target) {
        Intent intent = getIntent();
        
        widget_id = intent.getIntExtra("ccc71.pmw.current_widget_id", widget_id);            
        Log.d("process_monitor_widget", "Loading headers for Widget ID " + widget_id);

        if (widget_id == -1) {
            ArrayList<Integer> widget_ids = pmw_widget.getWidgetIds();
            if (widget_ids.size() == 1)
                widget_id = widget_ids.get(0);
        }
        
        targets = target;
        ccc71_activity.loadHeadersFromResource(this, R.xml.pmw_hcs_headers, target);
        // A widget header is offered only when a widget id is known. Otherwise a placeholder
        // header with no fragment and no intent is shown.
        if (widget_id != -1)
            ccc71_activity.addHeader(target, R.string.prefs_screen_widget, R.string.prefs_screen_widget_summary, "ccc71.pmw.lib.pmw_settings$PrefsWidget", null);
        else ccc71_activity.addHeader(target, R.string.prefs_title_no_widget, R.string.prefs_summary_no_widget, null, null);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.pmw-help.example/android/?q=node/21#main-content-area"));
        ccc71_activity.addHeader(target, R.string.prefs_title_help, R.string.prefs_summary_help, null, i);
        ccc71_activity.addHeader(target, R.string.prefs_title_support, R.string.prefs_summary_support, "ccc71.pmw.lib.pmw_settings$PrefsSupport", null);
    }
    
    private void updateWidgetRefreshRatePref(Preference preference, int rate) {
        // Widget rates below 30 show the summary as a red warning.
        if (rate < 30) {
            Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_refresh_rate_warning));
            str.setSpan(new ForegroundColorSpan(Color.RED), 0, str.length(), 0);
            preference.setSummary(str);
        } else preference.setSummary(getResources().getString(R.string.prefs_summary_widget_refresh_rate));
    }
    
    private void updateNotificationRefreshRatePref(Preference preference, int rate) {
        // Notification rates below 5 show the summary as a red warning.
        if (rate < 5) {
            Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_refresh_rate_warning));
            str.setSpan(new ForegroundColorSpan(Color.RED), 0, str.length(), 0);
            preference.setSummary(str);
        } else preference.setSummary(getResources().getString(R.string.prefs_summary_notif_refresh_rate));
    }
    
    private void updateRefreshRatePref(Preference preference, int rate) {
        if (rate < 10) {
            Spannable str = new SpannableString(getResources().getString(R.string.prefs_summary_refresh_rate_warning));
            str.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, str.length(), 0);
            preference.setSummary(str);
        } else preference.setSummary(getResources().getString(R.string.prefs_summary_refresh_rate));
    }

    public boolean cpuBootChanged = false;
    
    @Override
    protected void onPause() {
        // Governor and sampling are read on the calling thread. The tunables are written on a
        // background thread, and the flag is cleared at once without waiting for it.
        if (cpuBootChanged) {
            final pmw_cpu_control pcc = new pmw_cpu_control();
            final String actual_governor = pcc.getGovernor();
            final int sampling = getGovSampling(this);
            
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Only ondemand, interactive and conservative get tunables. Any other governor
                    // is left unchanged.
                    if (actual_governor.equals("ondemand")) {
                        final int up_threshold = pmw_settings.getGovDemandUp(pmw_settings.this);
                        final int power_save = pmw_settings.getGovDemandSave(pmw_settings.this);
                        pcc.setOnDemand(sampling, up_threshold, power_save);                    
                    } else if (actual_governor.equals("interactive")) {
                        final int max_load = pmw_settings.getGovInteractiveMax(pmw_settings.this);
                        pcc.setInteractive(sampling, max_load);                                            
                    } else if (actual_governor.equals("conservative")) {                   
                        final int up_threshold = pmw_settings.getGovConservativeUp(pmw_settings.this);
                        final int down_threshold = pmw_settings.getGovConservativeDown(pmw_settings.this);
                        pcc.setConservative(sampling, up_threshold, down_threshold);
                    }
                    
                    // Values are stored for boot only when the CPU boot mode is 2.
                    if (pmw_settings.getCpuBoot(pmw_settings.this) == 2) {
                        pcc.setAtBoot(pmw_settings.this);
                    }
                }
            }.start();
            
            cpuBootChanged = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The widget is told about new settings only when this screen was tied to one. Schedulers
        // and services are refreshed on every close.
        if (widget_id != -1) {
            pmw_widget.updateSettings(this, true);
        }
        pmw_widget_scheduler.updateScheduler(this);
        pmw_notif_scheduler.updateScheduler(this);
        pmw_watcher.updateSettings(this);
        pmw_booter_service.updateServiceEnableState(this, false);
        pmw_user_present_service.updateServiceEnableState(this, false);
        super.onDestroy();
    }
    
}
