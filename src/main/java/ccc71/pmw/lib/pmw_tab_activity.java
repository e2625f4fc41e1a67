/*
 * Base tab activity that supplies the shared options menu. It keeps the record and stop-record
 * items in step with the recorder state when the menu is created, on resume and after each record
 * action. Settings and toolbox items open other activities and pass along the launching intent's
 * widget id.
 */
package ccc71.pmw.lib;

import android.app.TabActivity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

public class pmw_tab_activity extends TabActivity {
  protected TabHost tabHost = null;
  protected Menu current_menu = null;
 
  public boolean onCreateOptionsMenu(Menu menu) { 
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.pmw_menu, menu);
    // Kept so onResume and item handling can change visibility later; it stays null until the menu
    // is first created.
    current_menu = menu;
    updateExistingMenu(menu, false);

    return true;
  }
  
  @Override
  protected void onResume() {
    
    // Does nothing before the menu exists, because current_menu is still null.
    updateExistingMenu(current_menu, false);
    
    super.onResume();
  }

  
  /**
   * force shows stop-record even when recorder_running() returns false.
   */
  private void updateExistingMenu(Menu menu, boolean force) {
    if (current_menu!=null) {
      if (pmw_recorder.recorder_running()||force) {
        MenuItem mi = menu.findItem(R.id.menu_record);
        if (mi!=null) {
          mi.setVisible(false);
        }
          
        mi = menu.findItem(R.id.menu_stoprecord);
        if (mi!=null) {
          mi.setVisible(true);
        }
      } else{
        MenuItem mi = menu.findItem(R.id.menu_record);
        if (mi!=null) {
          mi.setVisible(true);
        }
          
        mi = menu.findItem(R.id.menu_stoprecord);
        if (mi!=null) {
          mi.setVisible(false);
        }
      }
    }
  }
  
 
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    int id = item.getItemId();
    
    Log.d("process_monitor_widget", "ID="+String.format("%x", id));
    
    if (id == R.id.menu_record) {
      pmw_recorder_service.StartService(this);
      // force=true shows the stop item right away, whatever recorder_running() reports.
      updateExistingMenu(current_menu, true);
    }else if (id == R.id.menu_stoprecord) {
      pmw_recorder.stopRecorder();
      pmw_recorder_service.StopService(this);
      updateExistingMenu(current_menu, false);
    }else if (id == R.id.menu_settings) {
      Intent intent = new Intent(this, pmw_settings.class);
      // Passes on the widget id, or -1 when the launching intent had none.
      intent.putExtra("ccc71.pmw.current_widget_id", getIntent().getIntExtra("ccc71.pmw.current_widget_id", -1));
      startActivity(intent);
    }else if (id == R.id.menu_toolbox) {
      Intent intent = new Intent(this,pmw_main_popup.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("ccc71.pmw.current_widget_id", getIntent().getIntExtra("ccc71.pmw.current_widget_id", -1));
      intent.putExtra("ccc71.pmw.popup",true);
      intent.putExtra("ccc71.pmw.autoclose",true);
      startActivity(intent);
      // Closes this screen after opening the toolbox when the auto-close setting is on.
      if (pmw_settings.getAutoClose(getApplicationContext()))
        finish();
    } else {
      // Ids not handled here go to the superclass, whose return value is passed back.
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  } 
}
