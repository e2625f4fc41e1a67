/*
 * Extracts one package's widget entries from a full appwidgets file into that package's backup
 * folder. The source is parsed into provider lists (pkg, cl), host lists (home, ids) and widget
 * rows, and then deleted. Rows hosted by msg.pkg_name are kept, their host index is set to 0 and
 * their provider indices are renumbered into compact lists before saving. It runs off the main
 * thread and only logs failures.
 */
package ccc71.newpmw.control;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

class BackupWidgetsThread extends Thread {
	private final String appWidgets;
	private final pmw_am_msg msg;

	BackupWidgetsThread(String appWidgets, pmw_am_msg msg) {
		this.appWidgets = appWidgets;
		this.msg = msg;
	}

	public void run() {
		super.run();
		try {
			File appWidgetsFile = new File(appWidgets);
			if (appWidgetsFile.exists()) {
				ArrayList<String> pkg=new ArrayList<String>();
				ArrayList<String> cl=new ArrayList<String>();
				ArrayList<String> home=new ArrayList<String>();
				ArrayList<String> ids=new ArrayList<String>();
				ArrayList<Integer[]> widgets=new ArrayList<Integer[]>();

				Log.i("process_monitor_widget","Parsing appwidgets.xml for package " + msg.pkg_name);
				pmw_app_manager.loadAppWidgetXml(appWidgetsFile, pkg,cl,home,ids,widgets);

				/* delete source file */
				appWidgetsFile.delete();

				int idx = home.indexOf(msg.pkg_name);	
				Log.i("process_monitor_widget","Found package name " + msg.pkg_name + " id " + idx);	
				// If the package is not a host, nothing is saved, although the source file is
				// already gone.
				if (idx != -1) {
					/* get all widgets for this host id only */
					for (int w=0; w<widgets.size(); w++) {
						Integer [] wids = widgets.get(w);
						if (wids[1] != idx) { /* remove if different hosts */
							// Removing a row shifts the later rows down, so w is stepped back to
							// look at the same slot again.
							widgets.remove(w);
							w--;
						}
						else { /* change to 0 if it's the right pkg */
							wids[1] = 0;
						}
					}
					String hidx = ids.get(idx);
					home.clear();
					ids.clear();
					home.add(msg.pkg_name);
					ids.add(hidx);
					ArrayList<String> pkg2 = new ArrayList<String>();
					ArrayList<String> cl2 = new ArrayList<String>();
					int count = widgets.size();
					// Providers are renumbered by first use and deduplicated by class name. For
					// example, rows pointing at providers 5, 2, 5 get 0, 1, 0, and cl2 holds the
					// classes of 5 and 2.
					for (int w=0; w<count; w++) {
						Integer [] wids = widgets.get(w);
						String pkgname = pkg.get(wids[2]);
						String clname = cl.get(wids[2]);

						idx = cl2.indexOf(clname);
						if (idx == -1) {
							pkg2.add(pkgname);
							cl2.add(clname);
							wids[2] = cl2.size()-1;
						}
						else {
							wids[2] = idx;
						}
					}

					Log.i("process_monitor_widget","Saving appwidgets.xml!");

					File newAppWidgetsFile = new File(pmw_app_manager.backup_directory + "/" + msg.pkg_name + "/" + pmw_app_manager.APP_WIDGETS);
					pmw_app_manager.saveAppWidgetXml(newAppWidgetsFile, pkg2, cl2, home, ids, widgets);
				}
			}
		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to backup appwidgets.xml: " + e);
		}
	}

}
