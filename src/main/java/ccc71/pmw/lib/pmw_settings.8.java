package ccc71.pmw.lib;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.newpmw.control.pmw_io_control;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.newpmw.control.pmw_sd_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_mount_details;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_email;
import ccc71.utils.ccc71_utils;

import java.io.BufferedWriter;
import java.util.Date;

public class pmw_settings extends PreferenceActivity {
	/**
	 * The nested fragments are static classes and reach this activity's builder methods only
	 * through this field. While it is null, each fragment shows just its XML preferences, and
	 * PrefsSupport and PrefsWidget do nothing.
	 */
	private static pmw_settings current_settings = null;
	/**
	 * This stays -1 until it is set. If the id matches no widget, getAppWidgetInfo returns null
	 * and PrefsWidget adds no widget XML.
	 */
	private static int widget_id = -1;

	// Collects device, app, process and mount information into attachments, then opens a support e-mail
	void sendEMailSupport(Context ctx) {
		ccc71_email ce = new ccc71_email(this);
		pmw_cpu_control pcc = new pmw_cpu_control(ctx, true);
		pmw_memory_control pmc = new pmw_memory_control(ctx);
		pmw_sd_control psc = new pmw_sd_control();
		pmw_io_control ioc = new pmw_io_control();
		pmw_system_details psd = new pmw_system_details();
		// Reading the CPU, process and mount details is kept off the UI thread. The mail is sent
		// from onPostExecute, so it only goes out after every writer below is closed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Each attachment file is rewritten on every request. All four writers are closed
				// at the end of doInBackground, before the mail is sent.
				BufferedWriter cpuOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/cpu_info.txt");
				BufferedWriter appOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/app_info.txt");
				BufferedWriter procOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/process_info.txt");
				BufferedWriter mountOut = ce.create(ccc71_levels.newInstance().getDataDir(ctx) + "/mount_info.txt");
				String pkg_name = pmw_settings.this.getPackageName();
				PackageManager pm = pmw_settings.this.getPackageManager();

				// getPackageInfo throws if the package name is not found. The report then records
				// the version as unknown instead of failing.
				try {
					PackageInfo pi = pm.getPackageInfo(pkg_name, 0);
					ce.print(appOut, "App Package: " + pkg_name + ", version: " + pi.versionName + "\r\n\r\n");
				} catch (Exception ex) {
					ce.print(appOut, "App Package: " + pkg_name + ", version: unknown\r\n\r\n");
				}
				// The mail body is filled here on the background thread. It is only read when send
				// runs after this method returns.
				ce.mailContent.append("Could you please help me with the following issue(s) (" + pkg_name + "):\r\n\r\n Thanks.\r\n\r\n");
				ce.print(appOut, "\r\n");

				ce.print(appOut, "Rooted Phone: " + pmw_command_runner.root_available + "\r\n");
				ce.print(appOut, "\r\n");
				// The durations are in milliseconds and are converted to seconds for getDuration.
				// For example, 90000 ms gives 90 seconds. Both pairs print the arch value first
				// and the other value after the slash.
				ce.print(appOut, "Up-time: " + ccc71_utils.getDuration(psd.getArchUpTime() / 1000L) + " / " + ccc71_utils.getDuration(psd.getUpTime() / 1000L) + "\r\n");
				ce.print(appOut, "Start-time: " + (new Date(psd.getArchStartTime())).toLocaleString() + " / " + (new Date(psd.getStartTime())).toLocaleString() + "\r\n");

				ce.print(cpuOut, "CPU information (" + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.DEVICE + ")\r\n\r\n");
				// This prints the maximum CPU count next to the number of CPUs currently online,
				// which can be smaller.
				ce.print(cpuOut, "Number of CPUs:" + pmw_cpu_control.max_cpu_count + " (online:" + pcc.cpu_count + ")\r\n");

				ce.print(cpuOut, "Frequency supported: " + pcc.frequencyAvailable() + "\r\n");

				ce.print(cpuOut, "Temperature supported: " + pcc.temperatureAvailable() + "\r\n");
				ce.print(cpuOut, "TimeInStates supported: " + pmw_cpu_control.isTimeInStateAvailable() + "\r\n");
				ce.print(cpuOut, "Voltage supported: " + pcc.voltageAvailable() + "\r\n");

				ce.print(cpuOut, "\r\nOC Deamon:\r\n");
				ce.print(cpuOut, "Available:" + pmw_cpu_control.ocDeamonAvailable + "\r\n");
				ce.print(cpuOut, "Enabled:" + pmw_cpu_control.ocDeamonEnabled + "\r\n");

				ce.print(cpuOut, "\r\nBoot Settings:\r\n");
				// Each line prints the stored boot setting, with a marker added when a boot script
				// applies it.
				ce.print(cpuOut, "All CPU online: " + getCpuAll(ctx) + (pcc.isSetAllAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "CPU settings: " + getCpuBoot(ctx) + (pcc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "Memory-tweaks: " + getMemoryBoot(ctx) + (pmc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "SD-tweaks: " + getSDBoot(ctx) + (psc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");
				ce.print(cpuOut, "IO-tweaks: " + getSDBoot(ctx) + (ioc.isSetAtBoot() ? " (boot-script)" : "") + "\r\n");

				ce.print(cpuOut, "\r\n");
				ce.printFiles(cpuOut, "/sys/devices/system/cpu/cpu0/cpufreq/stats", true);
				ce.print(cpuOut, "\r\n");
				ce.printFiles(cpuOut, "/sys/devices/system/cpu/cpu0", false);
				ce.print(cpuOut, "\r\n");
				ce.printFiles(cpuOut, "/sys/devices/system/cpu/cpu1", false);
				ce.print(cpuOut, "\r\n");

				ce.printFiles(cpuOut, "/system/etc/virtuous_oc", true);

				ce.print(cpuOut, "\r\n");

				pmw_process_list ppl = new pmw_process_list(ctx);
				// The list is refreshed before its size is read, so N matches the entries the loop
				// prints.
				ppl.updateAllProcessInfo(false, true);
				int N = ppl.size();
				// i is declared outside the loops because the mount loop below uses it again.
				int i;
				for (i = 0; i < N; i++) {
					pmw_process_details ppd = ppl.get(i);
					ce.print(procOut, ppd.pid + ":" + ppd.friendly_name + " (" + ppd.name + ")\r\n");
				}

				// An empty mount list leaves mount_info.txt with no lines.
				String[] mntPoints = new pmw_mount_details().getMountPoints();
				int M = mntPoints.length;
				for (i = 0; i < M; i++) {
					ce.print(mountOut, "mnt: " + mntPoints[i] + "\r\n");
				}

				// The files are closed before returning so that their contents are complete when
				// onPostExecute attaches and sends them.
				ce.close(cpuOut);
				ce.close(appOut);
				ce.close(procOut);
				ce.close(mountOut);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This runs on the UI thread once doInBackground has finished.
				ce.subject = "Support Request - " + Build.MODEL;
				ce.recipients = "support@mail.example";
				ce.send();
			}
		}.execute();
	}

    public static class PrefsMain extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_main);
			if (current_settings != null)
		    	current_settings.createMainSettings(getPreferenceScreen());
		}
    }

    public static class PrefsActiveTweaks extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_tweaks);
			if (current_settings != null)
		    	current_settings.createTweaksPreferences(getPreferenceScreen());
		}    	
    }

    public static class PrefsTweaksGovs extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_tweaks_govs);
			if (current_settings != null)
		    	current_settings.createTweaksGovsPreferences(getPreferenceScreen());
		}    	
    }

    public static class PrefsTweaksScreenOff extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_tweaks_screen_off);
			if (current_settings != null)
		    	current_settings.createTweaksScreenOffPreferences(getPreferenceScreen());
		}    	
    }

    public static class PrefsNotifications extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_notification);
			if (current_settings != null)
		    	current_settings.createNotificationSettings(getPreferenceScreen());
		}    	
    }
    
    public static class PrefsAutoKill extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_autokill);
		}
    	
    }

    public static class PrefsMonitor extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring);
			if (current_settings != null)
		    	current_settings.createMonitoringPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsMonitorListView extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring_listview);
			if (current_settings != null)
		    	current_settings.createMonitoringListViewPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsMonitorUsage extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring_usage);
			if (current_settings != null)
		    	current_settings.createMonitoringUsagePreferences(getPreferenceScreen());
		}
    }

    public static class PrefsMonitorColors extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_monitoring_colors);
			if (current_settings != null)
		    	current_settings.createMonitoringColorPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsGeneral extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_general);
			if (current_settings != null)
		    	current_settings.createGeneralPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsLogcat extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_logcat);
			if (current_settings != null)
		    	current_settings.createLogcatPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsSupport extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The support entry has no preferences of its own. Opening it starts the report and
			// finishes the settings activity at once, while the report keeps gathering in the
			// background.
			if (current_settings != null) {
	           	current_settings.sendEMailSupport(current_settings);
	           	current_settings.finish();
	        }
		}
    }

    public static class PrefsRecordingItems extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_recording_items);
			if (current_settings != null)
		    	current_settings.createRecordingItemsPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsRecording extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pmw_hcs_recording);
			if (current_settings != null)
		    	current_settings.createRecordingPreferences(getPreferenceScreen());
		}
    }

    public static class PrefsWidget extends PreferenceFragment {
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (current_settings != null) {
				// This runs before any widget XML is added to the screen.
				current_settings.prepareWidgetPreferences(PreferenceManager.getDefaultSharedPreferences(current_settings));
				AppWidgetProviderInfo awpi = AppWidgetManager.getInstance(current_settings).getAppWidgetInfo(widget_id);
				if (awpi != null) {
					// Only these two layouts choose an XML resource. Any other layout leaves the
					// screen empty.
					if (awpi.initialLayout == R.layout.pmw_widget) {
						Log.i("process_monitor_widget", "Preparing prefs for standard widgetID:" + widget_id);
						addPreferencesFromResource(R.xml.pmw_hcs_widget);
						
					} else if (awpi.initialLayout == R.layout.pmw_widget_2x1) {
						Log.i("process_monitor_widget", "Preparing prefs for wide widgetID:" + widget_id);
						addPreferencesFromResource(R.xml.pmw_hcs_widget_2x1);
					}
				} 
		    	// This runs even when awpi is null or the layout matched neither case, so
		    	// createWidgetPreferences must accept a null info and an empty screen.
		    	current_settings.createWidgetPreferences(getPreferenceScreen(), awpi);
			}
		}
    }
}
