/*
 * Lists the packages that receive the boot-completed broadcast and lets the user freeze or
 * unfreeze those receivers with a checkbox on each row. Each resume resets the layout and starts
 * an AsyncTask that queries receivers off the UI thread, merges them into one entry per package
 * and keeps the entries sorted by name. On the UI thread the finished list replaces appInfos and
 * one table row is built per entry. Every row's views carry the list index as their id, so the
 * click, check and result handlers look up their AppInfo by getId(). Freeze results arrive in
 * CommandFreezeHandler, which reverts a checkbox when the command fails.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ccc71.newpmw.control.pmw_am_msg;
import ccc71.newpmw.control.pmw_app_manager;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_package_cache;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class pmw_startup_apps extends pmw_activity{
  
  public ApplicationInfo selected_ai = null;
  /**
   * Set once in onCreate from the debugging check; no checkbox is enabled without it.
   */
  private boolean working;
  private PackageManager pm = null;
  /**
   * Set in onPause and read by onPostExecute to stop building rows when the screen is no longer
   * shown.
   */
  private  boolean paused = false;
  /**
   * Backs the table: row, text and checkbox ids are indices into this list, and each finished load
   * replaces the whole list.
   */
  private ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
  /**
   * Incremented for each load. Only the task whose captured value still matches may publish, so
   * with loads 1 and 2 both running, load 1 finishing last sees 1 != 2 and is dropped.
   */
  private int loadGeneration = 0;
  private static Collator stringComparator = Collator.getInstance(Locale.getDefault()); 
  
  /**
   * One entry per package. class_names holds its receiver classes separated by spaces; frozen
   * describes the receivers and app_frozen the whole package.
   */
  private class AppInfo {
    public ApplicationInfo ai;
    public CheckBox cb;
    public Drawable drawable;
    public String name;
    public String package_name;
    public String class_names;
    public boolean frozen;
    public boolean app_frozen;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    working = pmw_app_manager.isDebugEnabled(this);
    if (!working) {
      Toast toast = Toast.makeText(this, getString(R.string.text_enable_usb_debugging_required), Toast.LENGTH_SHORT);
      toast.show();
    }
    if (!pmw_command_runner.root_available) {
      Toast toast = Toast.makeText(this, getString(R.string.text_root_required), Toast.LENGTH_SHORT);
      toast.show();
    }
  }
  
  @Override
  protected void onPause(){
    super.onPause();
    paused = true;
  }

  @Override
  protected void onResume() {  
    super.onResume();
    paused = false;
    // setContentView inflates a fresh layout, so the table is empty again before the new rows are
    // added.
    prepareView();
    updateAppList();
  }
  
  
  @Override
  protected void onDestroy() {
    TableLayout table = (TableLayout) findViewById(R.id.apps_table);
    if (table!=null) table.removeAllViews();
    
    super.onDestroy();
    this.appInfos.clear();
    System.gc();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  private void prepareView() {
    setContentView(R.layout.pmw_startup_apps);
  }
  
  
  
  private void updateAppList() {
    if (pm == null)
      pm = getPackageManager();
    
    // Captured by the task so onPostExecute can tell whether a newer load has started since.
    final int generation = ++loadGeneration;
    new AsyncTask<Void, Void, Void>(){
      private final ArrayList<AppInfo> loaded = new ArrayList<AppInfo>();

      @Override
      protected Void doInBackground(Void... params) {
        pmw_package_cache ppc = new pmw_package_cache(pmw_startup_apps.this, pm);
        // Built into this task's own list, which replaces the shared one in onPostExecute.
        ArrayList<AppInfo> appInfos = loaded;
        
        // all receivers of the boot broadcast, including disabled ones
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Disabled components are included so receivers that are already frozen still appear and
        // can be unfrozen.
        List<ResolveInfo> ris = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_DISABLED_COMPONENTS);        
        // With no receivers onPostExecute still runs, swaps in the empty list and builds no rows.
        if (ris==null || ris.size()==0)
          return null;
        Log.d("process_monitor_widget","Boot receivers found: "+ris.size());
        int N = ris.size();
        
        for (int i = 0; i < N; i++) {
          ResolveInfo ri = ris.get(i);
          
          ActivityInfo actInfo = ri.activityInfo;
          
          if (actInfo!=null) {
            //find existing package in the list
            AppInfo appInfo = null;
            
            // Receivers from the same package are merged into the existing entry instead of adding
            // a second row.
            int K = appInfos.size();
            for (int k = 0; k < K; k++) {
              if (appInfos.get(k).package_name.equals(actInfo.packageName)) {
                appInfo = appInfos.get(k);
                break;
              }
            }
            
            //if not found, add it to the list
            if (appInfo==null) {
              appInfo = new AppInfo();
              appInfo.ai = actInfo.applicationInfo;
              
              appInfo.package_name = actInfo.packageName;
              appInfo.class_names = actInfo.name;
              appInfo.name = ppc.getName(appInfo.ai);
              appInfo.drawable = ppc.getIcon(appInfo.ai);
              
              // Computed when the entry is created, so it reflects only the package's first
              // receiver class; names appended later are not rechecked.
              appInfo.frozen = pmw_app_manager.isAppFrozen(pmw_startup_apps.this, appInfo.package_name, appInfo.class_names);
              appInfo.app_frozen = pmw_app_manager.isAppFrozen(pmw_startup_apps.this, appInfo.package_name, null);
              
              //sorted insertion by name
              int M = appInfos.size();
              boolean inserted = false;
              // The entry goes before the first one that sorts after it, so equal names keep
              // discovery order. With [Alpha, Gamma], Beta is inserted at index 1.
              for (int m = 0; m < M; m++) {
                if (stringComparator.compare(appInfos.get(m).name, appInfo.name) > 0) {
                  appInfos.add(m, appInfo);
                  inserted = true;
                  break;
                }
              }
              if (!inserted)
                appInfos.add(appInfo);
            }else { //if found, add class name to the existing receiver
              String class_names = appInfo.class_names;
              // For example, "a.Boot" becomes "a.Boot a.Other", and that whole string is passed to
              // freeze and unfreeze.
              appInfo.class_names = class_names+" "+actInfo.name;
            }
          }
        }
        
        return null;
      }
      
      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A newer load was started after this one, so this result is discarded.
        if (generation != loadGeneration)
          return;
        // The shared list is replaced only here on the UI thread, so handlers never see a list
        // that is still being filled.
        appInfos = loaded;
        findViewById(R.id.progress_indicator).setVisibility(View.GONE);
        
        TableLayout table = (TableLayout) findViewById(R.id.apps_table);
        table.setColumnShrinkable(0, false);
        table.setColumnShrinkable(2, false);
        table.setColumnShrinkable(1, true);

        float font_size = pmw_settings.getFontSize(pmw_startup_apps.this);
        // Icon column width in pixels: a font size of 12 at density 1.5 gives (6+12)*1.5 = 27.
        int size = (int) ((6+font_size)*pmw_startup_apps.this.getResources().getDisplayMetrics().density);

        int system_color = pmw_settings.getSystemColor(pmw_startup_apps.this);
        int user_color = pmw_settings.getUserColor(pmw_startup_apps.this);
        int back_color = pmw_settings.getBackColor(pmw_startup_apps.this);
        String frozenText = " " + pmw_startup_apps.this.getString(R.string.text_frozen);
        
        int N = appInfos.size();
        // Stops early once paused; the next onResume rebuilds the table from scratch.
        for(int i = 0; i < N && !paused; i++) {
          AppInfo ai = appInfos.get(i);
          boolean isSystem = pmw_app_manager.isSystem(ai.ai);
          TableRow new_row = new TableRow(pmw_startup_apps.this);
          // The index doubles as the view id that the handlers below use to find this entry.
          new_row.setId(i);
          
          if (i % 2 == 0)
            new_row.setBackgroundColor(back_color);
          
          ImageView img = new ImageView(pmw_startup_apps.this);
          img.setImageDrawable(ai.drawable);
          img.setScaleType(ImageView.ScaleType.FIT_CENTER);
          new_row.addView(img, new TableRow.LayoutParams(size, LayoutParams.FILL_PARENT));

          TextView new_txt = new TextView(pmw_startup_apps.this);
          new_txt.setPadding(4, 2, 4, 2);
          new_txt.setTextSize(2 + font_size);
          new_txt.setText(ai.name);

          new_txt.setGravity(Gravity.CENTER_VERTICAL);
          if(isSystem)
            new_txt.setTextColor(system_color);
          else
            new_txt.setTextColor(user_color);
          new_txt.setId(i);
          new_txt.setOnClickListener(onDetailClick);

          // A frozen package is drawn in red whatever colour was chosen above.
          if (ai.app_frozen) {
            new_txt.setTextColor(Color.RED);
            new_txt.setText(new_txt.getText() + frozenText);
          }
          
          new_row.addView(new_txt, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));

          
          CheckBox cb = new CheckBox(pmw_startup_apps.this);
          new_row.addView(cb, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
          // Checked means the receivers are not frozen. The state is set before the listener is
          // attached, so the initial state sends no command.
          if (!ai.frozen)
            cb.setChecked(true);
          cb.setOnCheckedChangeListener(onCheckedListener);
          cb.setId(i);
          // Enabled only when debugging is on, root is available and the package name does not
          // start with "ccc71.".
          cb.setEnabled(working && (pmw_command_runner.root_available && !ai.package_name.startsWith("ccc71.")));    
          ai.cb = cb;
          
          table.addView(new_row, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));                                     
        }
      }  
    }.execute();
    
    
  }
  private View.OnClickListener onDetailClick = 
      // Create an anonymous implementation of OnClickListener
      new View.OnClickListener() {
          public void onClick(View v) {
            int idx = v.getId();
            
            // The id is the index that was assigned when the rows were built from this same list.
            AppInfo ai = appInfos.get(idx);
              
            Intent intent = new Intent();
            // The target is named by class within this app's own package; a launch failure is only
            // logged.
            intent.setClassName(getPackageName(), getPackageName()+".pmw_process");
            intent.putExtra("ccc71.pmw.packagename", ai.package_name);
            intent.putExtra("ccc71.pmw.activities", true);
            try {
              startActivity(intent);
            } catch (Exception ex) { 
              Log.e("process_monitor_widget", "Could not launch package process details");
            }  
          }
      };
  
      protected CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          int idx = buttonView.getId();
          AppInfo ai = appInfos.get(idx);
          // Checking unfreezes and unchecking freezes, passing every receiver class merged into
          // the entry.
          if (isChecked) {
            pmw_app_manager.unfreezeApp(pmw_startup_apps.this, ai.ai, ai.class_names, CommandFreezeHandler);
          } else {
            pmw_app_manager.freezeApp(pmw_startup_apps.this, ai.ai, ai.class_names, CommandFreezeHandler);
          } 
        }
      };

  
      private Handler CommandFreezeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) { 
          pmw_am_msg msg = (pmw_am_msg)message.obj;
         
          // on failure, revert the checkbox without triggering the listener
          if (!msg.success) {
            int I = appInfos.size();
            for (int i = 0; i < I; i++) {
              AppInfo appInfo = appInfos.get(i);
              if (appInfo.package_name.equals(msg.pkg_name)) {
                CheckBox cb = appInfo.cb;
                cb.setOnCheckedChangeListener(null);
                if (msg.op_type==pmw_am_msg.MsgType.OP_FREEZE) {
                  cb.setChecked(true);
                }else {
                  cb.setChecked(false);
                }
                cb.setOnCheckedChangeListener(onCheckedListener);
              }
            }
          }

        }
      };
}
