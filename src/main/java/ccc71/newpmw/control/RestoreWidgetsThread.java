/*
 * Merges a package's saved widget entries back into the full appwidgets file. Both files are
 * parsed into provider, host and widget lists, and the package becomes a host in the full list if
 * it was not one already. Every saved widget row gets a provider index in the full list, that host
 * index and a freshly allocated widget id. The merged result is saved and then copied to
 * APP_WIDGETS_SOURCE. Any exception, including a failed id allocation, ends the run with a log
 * line and nothing copied.
 */
package ccc71.newpmw.control;

import android.appwidget.AppWidgetHost;
import android.util.Log;

import ccc71.pmw.data.pmw_command_runner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

class RestoreWidgetsThread extends Thread {
	private final String appWidgets;
	private final String appWidgetsLocal;
	private final pmw_am_msg msg;

	RestoreWidgetsThread(String appWidgets, String appWidgetsLocal, pmw_am_msg msg) {
		this.appWidgets = appWidgets;
		this.appWidgetsLocal = appWidgetsLocal;
		this.msg = msg;
	}

	public void run() {
		super.run();
		try {
			File appWidgetsFile = new File(appWidgets);
			File appWidgetsLocalFile = new File(appWidgetsLocal);
			if (appWidgetsFile.exists() && appWidgetsLocalFile.exists()) {
				/* full app widget list */
				ArrayList<String> pkg=new ArrayList<String>();
				ArrayList<String> cl=new ArrayList<String>();
				ArrayList<String> home=new ArrayList<String>();
				ArrayList<String> ids=new ArrayList<String>();
				ArrayList<Integer[]> widgets=new ArrayList<Integer[]>();

				Log.i("process_monitor_widget","Parsing appwidgets.xml for package " + msg.pkg_name);
				pmw_app_manager.loadAppWidgetXml(appWidgetsFile, pkg,cl,home,ids,widgets);
				/* delete source file */
				appWidgetsFile.delete();

				/* local appwidget file of the package */
				int idx;
				ArrayList<String> pkg2=new ArrayList<String>();
				ArrayList<String> cl2=new ArrayList<String>();
				ArrayList<String> home2=new ArrayList<String>();
				ArrayList<String> ids2=new ArrayList<String>();
				ArrayList<Integer[]> widgets2=new ArrayList<Integer[]>();

				Log.i("process_monitor_widget","Loading appwidgets.xml of package " + msg.pkg_name);
				pmw_app_manager.loadAppWidgetXml(appWidgetsLocalFile, pkg2,cl2,home2,ids2,widgets2);

				/* two elements: home and id */
				if (home2.size() != 1 || ids2.size() != 1) {
					// The saved file must hold exactly one host. Otherwise the run stops, with the
					// full file already deleted and nothing written back.
					return;
				}

				/* find if home entry has entry for package */
				idx = home.indexOf(msg.pkg_name);		
				if (idx==-1) {  /* insert new entry */
					// A new host takes the next free index: with three hosts already listed, it
					// becomes 3.
					idx = home.size(); /* new id */
					home.add(msg.pkg_name);
					ids.add(ids2.get(0));
				}

				// The saved host id is reused for the AppWidgetHost. A non-numeric value throws
				// and ends the run through the outer catch.
				int pkg_id = Integer.parseInt(ids2.get(0));

				/*  use reflection since these are private */
				AppWidgetHost awh = new android.appwidget.AppWidgetHost(pmw_app_manager.parentActivity, pkg_id);
				Log.i("process_monitor_widget", "Got AppWidgetHost: " + awh);
				Field service = awh.getClass().getDeclaredField("sService");
				Log.i("process_monitor_widget", "Got AppWidgetHost sService field: " + service);
				service.setAccessible(true);
				Object serviceObj = service.get(awh);
				Log.i("process_monitor_widget", "Got AppWidgetHost sService object: " + serviceObj);
				Method add_appwidget_m=null;
				// The method is picked by name alone. If none matches, add_appwidget_m stays null
				// and the next line throws into the outer catch.
				for (Method m : serviceObj.getClass().getMethods()) {
					if(m.getName().equals("allocateAppWidgetId")) {
						add_appwidget_m = m;
						break;
					}
				}
				add_appwidget_m.setAccessible(true);

				int count = widgets2.size();
				for (int w=0; w<count; w++) {
					Integer [] wids = widgets2.get(w);
					String newpkg = pkg2.get(wids[2]);
					String newcl = cl2.get(wids[2]);

					// Providers are matched by class name. An unknown class is appended, so its
					// index is the list size before the add.
					int clIdx = cl.indexOf(newcl);
					if (clIdx != -1) { /* class already exists */
						wids[2] = clIdx;
					}
					else {
						wids[2] = pkg.size(); /* new pkg id */
						pkg.add(newpkg);
						cl.add(newcl);
					}
					wids[1] = idx;

					try {
						Object o = add_appwidget_m.invoke(serviceObj, msg.pkg_name, pkg_id);
						wids[0] = (Integer) o; /* allocate new app widget id */
						Log.i("process_monitor_widget","Created new Widget ID: "+wids[0]);								
					}
					catch(InvocationTargetException ite) {
						Log.i("process_monitor_widget","invocation target exception: " + ite.getTargetException()); 
						// The unwrapped cause is rethrown so the outer catch logs it, and no file
						// is saved or copied.
						throw (Exception) ite.getTargetException();
					}
					widgets.add(wids);
				}

				/* update local file first */
				pmw_app_manager.saveAppWidgetXml(appWidgetsFile, pkg, cl, home, ids, widgets);
				
				/* now move it back onto box */
				String cp = pmw_command_runner.installCmdFile(pmw_app_manager.parentActivity, "cp");
				pmw_command_runner cr = new pmw_command_runner(
						cp + " " + appWidgetsFile.getAbsolutePath() + " "
						+ pmw_app_manager.APP_WIDGETS_SOURCE + "\n"
						+ "rm " + appWidgetsFile.getAbsolutePath() + "\n", null, true); 
			}
		}
		catch (Exception e) {
			Log.e("process_monitor_widget", "Failed to update appwidgets.xml: "+e);				
		}
	}

}
