package ccc71.pmw.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_process_list;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_color_dialog;
import ccc71.utils.ccc71_sdk;
import ccc71.utils.ccc71_utils;
import java.util.ArrayList;

/**
 * Settings activity; each create* method wires the listeners, summaries and enabled states of one
 * preference screen.
 */
public class pmw_settings extends PreferenceActivity {

	/**
	 * Builds the screen-off CPU lists. Each list starts with a "no change" entry, so the frequency
	 * and governor arrays are one longer than the values the CPU reports.
	 */
	private void createTweaksScreenOffPreferences(PreferenceScreen pref) {
		pmw_cpu_control pcc = new pmw_cpu_control(this, true);
		// The daemon flag is captured once here, and every listener below uses this snapshot
		// rather than a later value of the static field.
		final boolean ocDeamonEnabled = pmw_cpu_control.ocDeamonEnabled;
		TelephonyManager phoneMgr = (TelephonyManager) pref.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts the same as a device with no phone radio.
		final boolean phoneExists = phoneMgr != null && phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 

		int freqs[] = pcc.getFrequencies();
		// Index 0 holds the "0" sentinel, and the frequencies follow in their reported order. For
		// example, 3 frequencies give arrays of 4 entries.
		String[] entries = new String[freqs.length + 1];
		String[] values = new String[freqs.length + 1];

		int idx = 0;
		entries[idx] = "No frequency changes";
		values[idx] = "0";
		idx++;
		for (int freq: freqs) {
			entries[idx] = ccc71_utils.getMhz(freq);
			values[idx] = String.valueOf(freq);
			idx++;
		}

		String[] govs = pcc.getGovernors();
		String[] gentries = new String[govs.length + 1];
		String[] gvalues = new String[govs.length + 1];

		idx = 0;
		gentries[idx] = "No governor changes";
		// An empty string is the governor sentinel for "no change", which matches the empty stored
		// value checked below.
		gvalues[idx] = "";
		idx++;
		for (String gov: govs) {
			gentries[idx] = gov;
			gvalues[idx] = gov;
			idx++;
		}

		final ListPreference cpuSleepGov = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_SLEEP_GOV));
		cpuSleepGov.setEntries(gentries);
		cpuSleepGov.setEntryValues(gvalues);
		// When no sleep governor is stored, the list is set to the sentinel entry so it does not
		// show an unselected state.
		if (pmw_settings.getCpuSleepGov(this).equals(""))
			cpuSleepGov.setValue("");

		cpuSleepGov.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {

				String newGov = (String) newValue;
				// The governor in effect now is stored before any sleep governor is applied,
				// whatever the new choice is.
				String currentGov = pcc.getGovernor();
				pmw_settings.setCpuGov(pmw_settings.this, currentGov);

				// A null choice falls back to the current governor. Only with the daemon is a
				// governor pushed at once; otherwise only the preference value is kept.
				if (newGov == null) {
					if (ocDeamonEnabled)
						pcc.setSleepGovernor(currentGov);
				}
				else {
					if (ocDeamonEnabled)
						pcc.setSleepGovernor(newGov);
				}

				// Returning true lets the list preference persist the new value.
				return true;
			}
		});

		final ListPreference cpuMinCallFreq = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_MIN_CALL));
		cpuMinCallFreq.setEntries(entries);
		cpuMinCallFreq.setEntryValues(values);

		final ListPreference cpuMinFreq = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_MIN_FREQ));
		cpuMinFreq.setEntries(entries);
		cpuMinFreq.setEntryValues(values);

		// The in-call frequency is editable only when a no-call setting is non-zero, the daemon is
		// off and the device has a phone radio.
		if (pmw_settings.getCpuNoCall(this) != 0) {
			if (ocDeamonEnabled || !phoneExists)
				cpuMinCallFreq.setEnabled(false);
			else
				cpuMinCallFreq.setEnabled(true);
		} else
			cpuMinCallFreq.setEnabled(false);

		cpuMinFreq.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {

				String newFreq = (String) newValue;

				// "0" is the "no change" sentinel, and choosing it disables the in-call frequency.
				// Every other value came from String.valueOf(freq), so parseInt accepts it.
				if (!newFreq.equals("0")) {
					if (ocDeamonEnabled)
						pcc.setSleepMaxFreq(Integer.parseInt(newFreq));
					else {
						// Without the daemon, the current maximum frequency is stored at the
						// moment a sleep frequency is chosen.
						int cpu_max = pcc.getMaxFrequency();
						pmw_settings.setCpuMax(pmw_settings.this, cpu_max);
						Log.i("process_monitor_widget", "Stored CPU max: " + cpu_max);
						if (phoneExists)
						cpuMinCallFreq.setEnabled(true);
					}
				} else
					cpuMinCallFreq.setEnabled(false);

				return true;
			}
		});

		// The summary tells the user whether the daemon or this app handles the screen-off
		// frequency.
		if (ocDeamonEnabled)
			cpuMinFreq.setSummary(R.string.text_using_oc_deamon);
		else
			cpuMinFreq.setSummary(R.string.prefs_cpu_min_freq_on);

		// This runs last so the root check overrides every enabled state and summary set above.
		if (!pmw_command_runner.root_available) {
			cpuMinCallFreq.setEnabled(false);
			cpuMinCallFreq.setSummary(getResources().getText(R.string.prefs_root_required));

			cpuMinFreq.setEnabled(false);
			cpuMinFreq.setSummary(getResources().getText(R.string.prefs_root_required));

			cpuSleepGov.setEnabled(false);
			cpuSleepGov.setSummary(getResources().getText(R.string.prefs_root_required));
		}
	}

	/**
	 * In the lite build the import checkbox can never become checked, and a click opens the import
	 * activity instead. In the full build it can be checked only when one of the two named
	 * packages is installed.
	 */
	private void createRecordingPreferences(PreferenceScreen pref) {
		if (ccc71_app_version.isLiteVersion( this)) {
			final CheckBoxPreference importBMW = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_IMPORT_BMW));
			if (importBMW != null) {
				importBMW.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						// Returning false rejects the change. The checkbox is also unchecked
						// explicitly.
						importBMW.setChecked(false);
						return false;
					}
				});
				importBMW.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent();
						intent.setClassName(pmw_settings.this, "ccc71.pmw.pmw_import_ads");
						startActivity(intent);
						return true;
					}
				});
			}
		} else {
			final CheckBoxPreference importBMW = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_IMPORT_BMW));
			if (importBMW != null) {
				importBMW.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						boolean okayOK = true;
						PackageManager pm = pmw_settings.this.getPackageManager();
						// Either package name is accepted, and only the failure of both lookups
						// rejects the change.
						try {
							pm.getPackageInfo("ccc71.bmw.pro", 0);
						} catch (PackageManager.NameNotFoundException e) {
							try {
								pm.getPackageInfo("ccc71.bmw.pro.tf", 0);
							} catch (PackageManager.NameNotFoundException e2) {
								importBMW.setChecked(false);
								okayOK = false;
							}
						}
						return okayOK ;
					}
				});

				// The click listener runs alongside the change listener and offers a store search
				// when neither package is installed.
				importBMW.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						PackageManager pm = pmw_settings.this.getPackageManager();
						try {
							pm.getPackageInfo("ccc71.bmw.pro", 0);
						} catch (PackageManager.NameNotFoundException e) {
							try {
								pm.getPackageInfo("ccc71.bmw.pro.tf", 0);
							} catch (PackageManager.NameNotFoundException e2) {
								new AlertDialog.Builder(pmw_settings.this)
								.setMessage(R.string.text_require_bmw_pro)
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("market://search?q=ccc71.bmw.pro"));
												pmw_settings.this.startActivity(i);
												// The settings activity closes after the store is
												// launched.
												pmw_settings.this.finish();
											}
										})
										.setNegativeButton(android.R.string.no, null)
										.show();
							}
						}

						return true;
					}
				});
			}
		}
	}

	/**
	 * Removes recording options whose data this device cannot supply, so they never show as
	 * choices.
	 */
	private void createRecordingItemsPreferences(PreferenceScreen pref) {
		if (!pmw_cpu_control.isFrequencyAvailable()) {
			final CheckBoxPreference recordFreq = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_FREQ));
			if (recordFreq != null) {
				recordFreq.setEnabled(false);
				pref.removePreference(recordFreq);
				recordFreq.setSummaryOff(R.string.prefs_record_na);
			}
		}
		if (!pmw_cpu_control.isTemperatureAvailable()) {
			final CheckBoxPreference recordTemp = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_TEMP));
			if (recordTemp != null) {
				recordTemp.setEnabled(false);
				pref.removePreference(recordTemp);
				recordTemp.setSummaryOff(R.string.prefs_record_na);
			}
		}

		//not present for lite version
		if (!ccc71_app_version.isLiteVersion(this)) {
			// Bluetooth recording needs SDK level 5 or higher.
			if (!ccc71_sdk.isMinSDKVersion(5)) {
				Log.w("process_monitor_widget", "SDK Version < 5: No Bluetooth");
				final CheckBoxPreference recordBT = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_BT));
				if (recordBT != null) {
					recordBT.setEnabled(false);
					pref.removePreference(recordBT);
					recordBT.setSummaryOff(R.string.prefs_record_na);
				}
			}

			TelephonyManager phoneMgr = (TelephonyManager) pref.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service is treated as no phone, so the phone, call and data
			// recording options are all removed.
			if (phoneMgr == null || phoneMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				final CheckBoxPreference recordPhone = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_PHONE));
				if (recordPhone != null) {
					recordPhone.setEnabled(false);
					pref.removePreference(recordPhone);
					recordPhone.setSummaryOff(R.string.prefs_record_na);
				}
				final CheckBoxPreference recordPhone1 = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_CALLS));
				if (recordPhone1 != null) {
					recordPhone1.setEnabled(false);
					pref.removePreference(recordPhone1);
					recordPhone1.setSummaryOff(R.string.prefs_record_na);
				}
				final CheckBoxPreference recordPhone2 = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RECORD_DATA));
				if (recordPhone2 != null) {
					recordPhone2.setEnabled(false);
					pref.removePreference(recordPhone2);
					recordPhone2.setSummaryOff(R.string.prefs_record_na);
				}
			}
		}
	}

	/**
	 * Each colour summary is tinted with its stored colour, so the summary text doubles as a
	 * swatch.
	 */
	private void createGeneralPreferences(PreferenceScreen pref) {
		final Preference usageColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_USAGE_COLOR));
		Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_summary_usage_color));
		// The span covers the whole summary text, from 0 to its length.
		preference_summary.setSpan(new ForegroundColorSpan(getUsageColor(this)), 0, preference_summary.length(), 0);
		usageColor.setSummary(preference_summary);

		ccc71_color_dialog.OnColorChangedListener usage_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setUsageColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_summary_usage_color));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				usageColor.setSummary(preference_summary);
			}
		};  

		usageColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// The dialog is seeded with the colour read at click time, so it reflects the last
				// change.
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, usage_color_changed, pmw_settings.getUsageColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference backColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_BACK_COLOR));
		Spannable preference_summary1 = new SpannableString(getResources().getString(R.string.prefs_summary_back_color));
		preference_summary1.setSpan(new ForegroundColorSpan(getBackColor(this)), 0, preference_summary1.length(), 0);
		backColor.setSummary(preference_summary1);

		// The listener stores the colour first and then rebuilds the tinted summary from the same
		// value.
		final ccc71_color_dialog.OnColorChangedListener back_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setBackColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_summary_back_color));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				backColor.setSummary(preference_summary);
			}
		};

		backColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Log.i("process_monitor_widget", "Open system dialog now!");
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, back_color_changed, pmw_settings.getBackColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		// Without root both checkboxes are disabled and show the same text whether on or off. Both
		// keys must exist on this screen, because the lookups are not null-checked.
		if (!pmw_command_runner.root_available) {
			CheckBoxPreference cbPref = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_RESTORE_POPUP));
			cbPref.setEnabled(false);
			cbPref.setSummaryOff(R.string.text_root_required);
			cbPref.setSummaryOn(R.string.text_root_required);
			
			CheckBoxPreference cbPref1 = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_AUTO_BACKUP));
			cbPref1.setEnabled(false);
			cbPref1.setSummaryOff(R.string.text_root_required);
			cbPref1.setSummaryOn(R.string.text_root_required);
		}
	}

	/**
	 * Sets up the four logcat level colours, each with the same store-then-retint pattern as the
	 * general colours.
	 */
	private void createLogcatPreferences(PreferenceScreen pref) {
		final Preference infoColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_INFO_COLOR));
		Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_info_summary));
		preference_summary.setSpan(new ForegroundColorSpan(getLogInfoColor(this)), 0, preference_summary.length(), 0);
		infoColor.setSummary(preference_summary);

		ccc71_color_dialog.OnColorChangedListener info_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogInfoColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_info_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				infoColor.setSummary(preference_summary);
			}
		};  

		infoColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, info_color_changed, pmw_settings.getLogInfoColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference debugColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_DEBUG_COLOR));
		Spannable preference_summary1 = new SpannableString(getResources().getString(R.string.prefs_log_color_debug_summary));
		preference_summary1.setSpan(new ForegroundColorSpan(getLogDebugColor(this)), 0, preference_summary1.length(), 0);
		debugColor.setSummary(preference_summary1);

		ccc71_color_dialog.OnColorChangedListener debug_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogDebugColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_debug_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				debugColor.setSummary(preference_summary);
			}
		};  

		debugColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, debug_color_changed, pmw_settings.getLogDebugColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference warnColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_WARN_COLOR));
		Spannable preference_summary2 = new SpannableString(getResources().getString(R.string.prefs_log_color_warn_summary));
		preference_summary2.setSpan(new ForegroundColorSpan(getLogWarnColor(this)), 0, preference_summary2.length(), 0);
		warnColor.setSummary(preference_summary2);

		ccc71_color_dialog.OnColorChangedListener warn_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogWarnColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_warn_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				warnColor.setSummary(preference_summary);
			}
		};  

		warnColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, warn_color_changed, pmw_settings.getLogWarnColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});

		final Preference errorColor = pref.findPreference(getResources().getText(R.string.PREFSKEY_LOG_ERROR_COLOR));
		Spannable preference_summary3 = new SpannableString(getResources().getString(R.string.prefs_log_color_error_summary));
		preference_summary3.setSpan(new ForegroundColorSpan(getLogErrorColor(this)), 0, preference_summary3.length(), 0);
		errorColor.setSummary(preference_summary3);

		ccc71_color_dialog.OnColorChangedListener error_color_changed = new ccc71_color_dialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int newColor) {
				pmw_settings.setLogErrorColor(pmw_settings.this, newColor);
				Spannable preference_summary = new SpannableString(getResources().getString(R.string.prefs_log_color_error_summary));
				preference_summary.setSpan(new ForegroundColorSpan(newColor), 0, preference_summary.length(), 0);
				errorColor.setSummary(preference_summary);
			}
		};  

		errorColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				ccc71_color_dialog cd = new ccc71_color_dialog(pmw_settings.this, error_color_changed, pmw_settings.getLogErrorColor(pmw_settings.this));
				cd.show();
				return true;
			}
		});
	}

	/**
	 * The refresh rate can be set only in the full build.
	 */
	private void createMonitoringPreferences(PreferenceScreen pref) {
		if (!ccc71_app_version.isLiteVersion( this)) {
			final Preference refreshRate = pref.findPreference(getResources().getText(R.string.PREFSKEY_REFRESH_RATE));
			if (refreshRate != null) {
				updateRefreshRatePref(refreshRate, pmw_settings.getRefreshRate(this));
				refreshRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference p, Object newValue) {
						// The list supplies the value as a String; a non-numeric value makes
						// parseInt throw.
						int id = Integer.parseInt((String) newValue);
						Log.i("process_monitor_widget", "New activity refresh rate: " + id);
						updateRefreshRatePref(p,id);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Resetting the exclusion list runs off the UI thread at minimum priority.
	 */
	private void createMonitoringListViewPreferences(PreferenceScreen pref) {
		final Preference resetExclusion = pref.findPreference(getResources().getText(R.string.PREFSKEY_RESET_EXCLUSION));
		resetExclusion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						Log.i("process_monitor_widget", "Resetting exclusion list!");
						// After the reset, both lists hold only this app's own package name.
						ArrayList<String> newList = new ArrayList<String>();
						newList.add(pmw_settings.this.getPackageName());
						pmw_settings.innerSetExcludedList(pmw_settings.this, newList);
						pmw_settings.innerSetKnownList(pmw_settings.this, newList);
						// Preferences are refreshed only after both lists are written, so the
						// process list reads the reset state.
						pmw_process_list.refreshPreferences(pmw_settings.this);
					}
				};
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
				return true;
			}
		});
	}

	private void createMonitoringUsagePreferences(PreferenceScreen pref) {

	}
}
