package ccc71.pmw.lib;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_app_booster;
import ccc71.newpmw.control.pmw_cache_cleaner;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.newpmw.control.pmw_io_control;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.newpmw.control.pmw_sd_control;
import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.ccc71_app_version;
import ccc71.utils.ccc71_utils;
import java.io.File;

public class pmw_settings extends PreferenceActivity {
	
	/**
	 * PREFERENCES SCREENS
	 * 
	 */
	public boolean cpuBootChanged = false;
	private void createTweaksPreferences(PreferenceScreen pref) {
		final pmw_cpu_control pcc = new pmw_cpu_control(this, true); //CPU control
		final pmw_sysctl_control pscc = new pmw_sysctl_control(this); //SysCtl control
		
		// Read once here; the initial cpuBoot state below follows this value, not later changes to
		// the static field.
		boolean ocDeamonEnabled = pmw_cpu_control.ocDeamonEnabled;
		
		
		int[] frequencies = pcc.getFrequencies(); //get possible frequencies
		// Index 0 is reserved for "no change" and frequencies[k] lands at index k+1; for example
		// frequencies {245000, 998400} give values {"0", "245000", "998400"}.
		String[] entries = new String[frequencies.length + 1]; //frequencies + no frequency change
		String[] values = new String[frequencies.length + 1];
		entries[0] = "No frequency changes";
		values[0] = "0";
		int i = 0;
		for (int freq : frequencies) {
			i++;
			entries[i] = ccc71_utils.getMhz(freq);
			values[i] = String.valueOf(freq);
		}
		
		String[] governors = pcc.getGovernors(); //get possible governors
		// Same layout as the frequency lists, but "no change" is stored as an empty string here
		// rather than "0".
		String[] gov_entries = new String[governors.length + 1]; //governors + no governor change
		String[] gov_values = new String[governors.length + 1];
		gov_entries[0] = "No governor changes";
		gov_values[0] = "";
		i = 0;
		for (String gov : governors) {
			i++;
			gov_entries[i] = gov;
			gov_values[i] = gov;
		}
		
		getCpuBoot(this);
		
		final ListPreference cpuBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_BOOT)); 
		
		final ListPreference appBoost = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_APP_BOOST)); 
		
		final ListPreference cpuAllOnline = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CPU_ALL_ONLINE));
		
		final ListPreference sdBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_SD_BOOT));
		
		final ListPreference akBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_MEMORY_BOOT));
		
		final ListPreference clearCache = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_CLEAR_CACHE));
		
		final ListPreference sysctlBoot = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_SYSCTL_BOOT));
		
		final CheckBoxPreference disableOCDeamon = (CheckBoxPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_DISABLE_OCDEAMON));
		if (disableOCDeamon != null) {
			if (pmw_cpu_control.ocDeamonAvailable == false) {
				disableOCDeamon.setEnabled(false);
				disableOCDeamon.setChecked(false);
				disableOCDeamon.setSummaryOn(R.string.prefs_oc_deamon_not_present);
				disableOCDeamon.setSummaryOff(R.string.prefs_oc_deamon_not_present);
				pref.removePreference(disableOCDeamon);
			}
			
			disableOCDeamon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Checking the box disables the daemon, so CPU boot settings become the app's
					// job again and cpuBoot is re-enabled.
					boolean deamon_disabled = ((Boolean) newValue).booleanValue();
					Log.i("process_monitor_widget", "New disable OC flag: " + deamon_disabled);
					if (deamon_disabled == true) {						
						cpuBoot.setSummary(R.string.prefs_cpu_set_boot_summary);
						cpuBoot.setEnabled(true);
						cpuBoot.setSummary(cpuBoot.getEntry());
						// Value "2" means boot by script; with the daemon gone, the boot script is
						// written here so the saved choice still applies.
						if (cpuBoot.getValue().equals("2")) {
							pcc.setAtBoot(pmw_settings.this);
						}
						
						// Shell work runs off the UI thread. /system must be remounted read-write
						// before the rename, then returned to read-only.
						Thread t = new Thread() {
							public void run() {
								super.run();
								String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
								cmd += "mv /system/xbin/virtuous_oc /system/xbin/virtuous_oc_disabled\n";
								cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
								new pmw_command_runner(cmd, null, true);
							}
						};
						
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
						
						
					}
					else {						
						// With the daemon back in charge, cpuBoot stays usable only when voltage
						// control exists; otherwise it is forced to "0".
						cpuBoot.setSummary(R.string.text_using_oc_deamon_except);
						if (pmw_cpu_control.isVoltageAvailable() == false) {
							cpuBoot.setEnabled(false);
							cpuBoot.setValue("0");
						}
						// The boot script is removed so it does not run alongside the daemon.
						if (cpuBoot.getValue().equals("2")) {
							pcc.resetAtBoot(pmw_settings.this);
						}
						
						Thread t = new Thread() {
							public void run() {
								super.run();
								String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
								cmd += "mv /system/xbin/virtuous_oc_disabled /system/xbin/virtuous_oc\n";
								cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
								new pmw_command_runner(cmd, null, true);
							}
						};
						
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
					return true;
				}
				
			});
		}
		
		// Applies the same rules as the checkbox listener, so the first display matches what a
		// toggle would produce.
		if (ocDeamonEnabled == true) {
			cpuBoot.setSummary(R.string.text_using_oc_deamon_except);
			if (pmw_cpu_control.isVoltageAvailable() == false) {
				cpuBoot.setEnabled(false);
				cpuBoot.setValue("0");
			}
		}
		else {
			cpuBoot.setSummary(R.string.prefs_cpu_set_boot_summary);
			cpuBoot.setEnabled(true);
		}
		
		// Without /system/etc/init.d, every boot list gets the noscript entry arrays instead of
		// the full ones.
		File init_d = new File("/system/etc/init.d");
		if (!init_d.exists()) {
			sysctlBoot.setEntries(R.array.settings_boot_noscript_entries);
			sysctlBoot.setEntryValues(R.array.settings_boot_noscript_values);	
			
			cpuBoot.setEntries(R.array.settings_boot_noscript_entries);
			cpuBoot.setEntryValues(R.array.settings_boot_noscript_values);
			
			cpuAllOnline.setEntries(R.array.settings_boot_noscript_entries);
			cpuAllOnline.setEntryValues(R.array.settings_boot_noscript_values);
			
			sdBoot.setEntries(R.array.settings_boot_noscript_entries);
			sdBoot.setEntryValues(R.array.settings_boot_noscript_values);
			
			appBoost.setEntries(R.array.settings_boot_noscript_entries);
			appBoost.setEntryValues(R.array.settings_boot_noscript_values);
			
			akBoot.setEntries(R.array.settings_boot_noscript_entries);
			akBoot.setEntryValues(R.array.settings_boot_noscript_values);
			
			clearCache.setEntries(R.array.settings_boot_noscript_entries);
			clearCache.setEntryValues(R.array.settings_boot_noscript_values);
		} else {
			sysctlBoot.setEntries(R.array.settings_boot_entries);
			sysctlBoot.setEntryValues(R.array.settings_boot_values);
			
			cpuBoot.setEntries(R.array.settings_boot_entries);
			cpuBoot.setEntryValues(R.array.settings_boot_values);
			
			cpuAllOnline.setEntries(R.array.settings_boot_entries);
			cpuAllOnline.setEntryValues(R.array.settings_boot_values);
			
			sdBoot.setEntries(R.array.settings_boot_entries);
			sdBoot.setEntryValues(R.array.settings_boot_values);
			
			appBoost.setEntries(R.array.settings_boot_entries);
			appBoost.setEntryValues(R.array.settings_boot_values);
			
			akBoot.setEntries(R.array.settings_boot_entries);
			akBoot.setEntryValues(R.array.settings_boot_values);
			
			clearCache.setEntries(R.array.settings_boot_entries);
			clearCache.setEntryValues(R.array.settings_boot_values);					
		}
		
		
		// Summaries are set only after the entry arrays are chosen, so getEntry() looks up the
		// stored value in the arrays that are actually shown.
		sysctlBoot.setSummary(sysctlBoot.getEntry());
		cpuBoot.setSummary(cpuBoot.getEntry());
		sdBoot.setSummary(sdBoot.getEntry());
		cpuAllOnline.setSummary(cpuAllOnline.getEntry());
		akBoot.setSummary(akBoot.getEntry());
		clearCache.setSummary(clearCache.getEntry());
		if (ccc71_app_version.isLiteVersion(this) == false) {
			appBoost.setSummary(appBoost.getEntry());
		}
		
		// In all boot lists, the stored value is parsed as an index into getEntries(). Each value
		// must equal its position, "0", "1", "2", or the summary shows the wrong entry or indexing
		// throws.
		cpuAllOnline.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int allCPUBootFlag = Integer.parseInt((String) newValue);
						// Flag 1 brings CPUs online now and drops any boot script. Flag 2 brings
						// them online now and also writes the boot script.
						if (allCPUBootFlag == 1) {
							Log.i("process_monitor_widget", "ALL CPU boot flag ON (no script)");
							pcc.resetAllCPUAtBoot(pmw_settings.this);
							pcc.setAllCPUOnline(true);
							
						}
						else if (allCPUBootFlag == 2 ) {
							Log.i("process_monitor_widget", "ALL CPU boot flag ON (script)");
							pcc.setAllCPUOnline(true);
							pcc.setAllCPUAtBoot(pmw_settings.this);
						}
						else {
							Log.i("process_monitor_widget", "ALL CPU boot flag OFF");
							pcc.resetAllCPUOnline();
							pcc.resetAllCPUAtBoot(pmw_settings.this);
						}
						
						cpuAllOnline.setSummary(cpuAllOnline.getEntries()[allCPUBootFlag]);						
						
						return true;
					}
					
		});
		
		// Only flag 2 keeps a boot script; every other value removes it.
		cpuBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int cpuBootFlag = Integer.parseInt((String) newValue);
						if (cpuBootFlag == 2) {
							Log.i("process_monitor_widget", "New CPU boot flag ON (script)");
							pcc.setAtBoot(pmw_settings.this);
						}
						else {
							Log.i("process_monitor_widget", "New CPU boot flag (no script): " + cpuBootFlag);
							pcc.resetAtBoot(pmw_settings.this);
						}
						cpuBoot.setSummary(cpuBoot.getEntries()[cpuBootFlag]);
						return true;
					}
		});
		
		// Built on the UI thread, so failure toasts posted by the controls appear there. Any
		// nonzero what counts as failure.
		final Handler settingsCompleted = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 0) {
					//failed to update
					Toast toast = Toast.makeText(pmw_settings.this, pmw_settings.this.getString(R.string.text_failed), Toast.LENGTH_SHORT);
					toast.show();
				}
				
				super.handleMessage(msg);
			}
		};
		
		sysctlBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int sysctlBootFlag = Integer.parseInt((String) newValue);
						if (sysctlBootFlag == 2) {
							Log.i("process_monitor_widget", "New SysCtl boot flag ON (script)");
							pscc.setAtBoot(pmw_settings.this, settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New SysCtl boot flag (no script): " + sysctlBootFlag);
							pscc.resetAtBoot(settingsCompleted);
						}
						sysctlBoot.setSummary(sysctlBoot.getEntries()[sysctlBootFlag]);
						return true;
					}
		});
		
		sdBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int sdBootFlag = Integer.parseInt((String) newValue);
						pmw_sd_control psc = new pmw_sd_control();
						pmw_io_control ioc = new pmw_io_control();
						if (sdBootFlag == 2) {
							Log.i("process_monitor_widget", "New SD boot flag ON (script)");
							// The SD boot script saves the current cache size and I/O scheduler
							// together, and both are removed together.
							psc.setAtBoot(pmw_settings.this, psc.getCacheSize(), settingsCompleted);
							ioc.setAtBoot(pmw_settings.this, ioc.getIOScheduler(), settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New SD boot flag (no script): " + sdBootFlag);
							psc.resetAtBoot(settingsCompleted);
							ioc.resetAtBoot(settingsCompleted);
						}
						sdBoot.setSummary(sdBoot.getEntries()[sdBootFlag]);
						return true;
					}
		});
		
		appBoost.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int appBoostFlag = Integer.parseInt((String) newValue);
						pmw_app_booster pab = new pmw_app_booster();
						// 0 removes the boot script without enabling. 1 and 2 both enable booster
						// now, and only 2 also keeps a boot script.
						if (appBoostFlag == 0) {
							Log.i("process_monitor_widget", "New app boost flag OFF");
							pab.resetAtBoot(settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New app boost flag: " + appBoostFlag);
							pab.enable(settingsCompleted);
							if (appBoostFlag == 2) {
								pab.setAtBoot(pmw_settings.this, settingsCompleted);
							}
							else {
								pab.resetAtBoot(settingsCompleted);
							}
							
						}
						appBoost.setSummary(appBoost.getEntries()[appBoostFlag]);
						return true;
					}
		});
		
		clearCache.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int clearCacheFlag = Integer.parseInt((String) newValue);
						// This local pcc shadows the CPU control; inside this listener pcc is the
						// cache cleaner.
						pmw_cache_cleaner pcc = new pmw_cache_cleaner();
						if (clearCacheFlag == 0) {
							Log.i("process_monitor_widget", "New cache cleaner flag OFF");
							pcc.resetAtBoot(settingsCompleted);
						}
						else {
							Log.i("process_monitor_widget", "New cache cleaner flag: " + clearCacheFlag);
							pcc.enable(settingsCompleted);
							if (clearCacheFlag == 2) {
								pcc.setAtBoot(pmw_settings.this, settingsCompleted);
							}
							else {
								pcc.resetAtBoot(settingsCompleted);
							}
							
						}
						clearCache.setSummary(clearCache.getEntries()[clearCacheFlag]);
						return true;
					}
		});

		akBoot.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Boot by script saves the AutoKill settings as they are right now; a
						// later change to them needs this flag set again.
						int akBootFlag = Integer.parseInt((String) newValue);
						pmw_memory_control pmc = new pmw_memory_control(pmw_settings.this);
						if (akBootFlag == 2) {
							Log.i("process_monitor_widget", "New AutoKill boot flag ON (script)");
							pmc.setAtBoot(pmc.getAutoKillSettings());
						}
						else {
							Log.i("process_monitor_widget", "New AutoKill boot flag (no script): " + akBootFlag);
							pmc.resetAtBoot();
						}
						akBoot.setSummary(akBoot.getEntries()[akBootFlag]);
						return true;
					}
		});
		
		// Runs last so that, without root, these disabled states and summaries override everything
		// set above. The change listeners stay attached.
		if (!pmw_command_runner.root_available) {
			cpuBoot.setEnabled(false);
			cpuBoot.setSummary(getResources().getText(R.string.prefs_root_required));
			appBoost.setEnabled(false);
			appBoost.setSummary(getResources().getText(R.string.prefs_root_required));
			cpuAllOnline.setEnabled(false);
			cpuAllOnline.setSummary(getResources().getText(R.string.prefs_root_required));
			sdBoot.setEnabled(false);	
			sdBoot.setSummary(getResources().getText(R.string.prefs_root_required));
			akBoot.setEnabled(false);
			akBoot.setSummary(getResources().getText(R.string.prefs_root_required));
			clearCache.setEnabled(false);
			clearCache.setSummary(getResources().getText(R.string.prefs_root_required));
			sysctlBoot.setEnabled(false);
			sysctlBoot.setSummary(getResources().getText(R.string.prefs_root_required));
		}
	}
	
	/**
	 * Requires lp to already hold a value, since getValue() is dereferenced. "0" means not chosen
	 * yet and is replaced by the first entry.
	 */
	private void setListPrefAuto(final ListPreference lp) {
		if (lp.getValue().equals("0")) { //not set yet: select first entry
			lp.setValueIndex(0);
		}
		lp.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						boolean result = true;
						String value = (String) arg1;
						// Only numeric values are accepted. Anything else resets the value to "0"
						// and refuses the change. cpuBootChanged is set in both cases.
						try {
							Integer.parseInt(value);
							cpuBootChanged = true;
						} catch (Exception e) {
							lp.setValue("0");
							result = false;
							cpuBootChanged = true;
						}
						
						return result;						
					}
		});
	}
	
	private void createTweaksGovsPreferences(PreferenceScreen pref) {

		final ListPreference sampleRate = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_SAMPLING));
		
		final ListPreference consDown = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_CONSERVATIVE_DOWN));		
		
		final ListPreference consUp = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_CONSERVATIVE_UP));
		
		final ListPreference interMax = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_INTERACTIVE_MAX));
		
		final ListPreference demandUp = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_ONDEMAND_UP));
		
		final ListPreference demandPSB = (ListPreference) pref.findPreference(getResources().getText(R.string.PREFSKEY_GOV_ONDEMAND_SAVE));
		
		// demandPSB gets no automatic handling with root, but it is still disabled like the others
		// without root.
		if (pmw_command_runner.root_available) {
			setListPrefAuto(sampleRate);
			setListPrefAuto(consDown);
			setListPrefAuto(consUp);
			setListPrefAuto(interMax);
			setListPrefAuto(demandUp);
		}
		else {
			sampleRate.setEnabled(false);
			sampleRate.setSummary(R.string.text_root_required);
			consDown.setEnabled(false);
			consDown.setSummary(R.string.text_root_required);
			consUp.setEnabled(false);
			consUp.setSummary(R.string.text_root_required);
			interMax.setEnabled(false);
			interMax.setSummary(R.string.text_root_required);
			demandUp.setEnabled(false);
			demandUp.setSummary(R.string.text_root_required);
			demandPSB.setEnabled(false);			
			demandPSB.setSummary(R.string.text_root_required);
		}
	}
}
