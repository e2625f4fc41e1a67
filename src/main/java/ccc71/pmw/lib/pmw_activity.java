/*
 * Base activity for the app's screens, which shares a static foreground counter and a common
 * options menu. The resume and pause hooks keep the counter and the active flag current. The
 * menu's record and stop items are kept so that exactly one shows, matching the recorder's state.
 * Menu picks start or stop the recorder service, or open the settings or toolbox screens. Both
 * screens are passed the current widget id extra.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ccc71.utils.ccc71_shortcuts;

public class pmw_activity extends ccc71_shortcuts {
	protected Menu current_menu = null;
	/**
	 * Static, so it is shared by every subclass instance; it is true while activity_count is above
	 * zero.
	 */
	public static boolean active = false;
	public static int activity_count = 0;

	@Override
	protected int getShortcutIcon() {
		return R.drawable.icon;
	}
	
	@Override
	protected int getShortcutName() {
		return R.string.app_name;
	}
	
	@Override
	protected void onPause() {
		// When switching between two of these activities, the old one pauses before the new one
		// resumes. The count goes from 1 to 0 and back to 1, so active is briefly false.
		activity_count -= 1;
		if (activity_count==0) active = false;
		super.onPause();
	}
	@Override
	protected void onResume() {
		activity_count += 1;
		if (activity_count!=0) active = true;
		super.onResume();
		// Refreshes the menu on each resume, because recording may have started or stopped while
		// this screen was hidden.
		updateExistingMenu(current_menu, false);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.pmw_menu, menu);
	    // Kept so that later menu picks and resumes can toggle the record items.
	    current_menu = menu;
	    if (menu != null) {
	    	updateExistingMenu(menu, false);
	    }
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    final int itemId = item.getItemId();
	    if (itemId == R.id.menu_record) {
	    	pmw_recorder_service.StartService(this);
	        // Passing true shows the recording state whatever recorder_running() returns at this
	        // moment.
	        updateExistingMenu(current_menu, true);
	        if (pmw_settings.getShowLiveGraphs(this)) {
	        	View drawingsView = findViewById(R.id.pmw_drawings);
	        	if (drawingsView != null)
	        		drawingsView.setVisibility(View.VISIBLE);
	        }
	        return true;
	    } else if (itemId == R.id.menu_stoprecord) {
	    	// Stops the recorder itself before stopping its service.
	    	pmw_recorder.stopRecorder();
	    	pmw_recorder_service.StopService(this);
	        updateExistingMenu(current_menu, false);
	        if (pmw_settings.getShowLiveGraphs(this)) {
	        	View drawingsView = findViewById(R.id.pmw_drawings);
	        	if (drawingsView != null)
	        		drawingsView.setVisibility(View.GONE);
	        } 
	        return true;
	    } else if (itemId == R.id.menu_settings) {
			Intent intent = new Intent(this,pmw_settings.class);
	    	// Forwards the widget id this activity was launched with, or -1 when the extra is
	    	// absent.
	    	intent.putExtra("ccc71.pmw.current_widget_id",getIntent().getIntExtra("ccc71.pmw.current_widget_id", -1));
	    	startActivity(intent);	    	
	        return true;
	    } else if (itemId == R.id.menu_toolbox) {
	    	Intent intent = new Intent(this,pmw_main_popup.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	intent.putExtra("ccc71.pmw.current_widget_id",getIntent().getIntExtra("ccc71.pmw.current_widget_id", -1));
	    	intent.putExtra("ccc71.pmw.popup", true);
	    	intent.putExtra("ccc71.pmw.autoclose", true);
			startActivity(intent);
			// When auto-close is set, this screen closes after launching the toolbox.
			if (pmw_settings.getAutoClose(getApplicationContext()))
				finish();
	        return true;
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	private void updateExistingMenu(Menu menu, boolean isRecording) {
		// Does nothing until onCreateOptionsMenu has stored a menu, so calls made from onResume
		// before then are ignored.
		if (current_menu != null) {
			// Exactly one of the record and stop items is left visible.
			if (pmw_recorder.recorder_running() || isRecording) {
				MenuItem menuItem = menu.findItem(R.id.menu_record);
				if (menuItem != null)
					menuItem.setVisible(false);
				menuItem = menu.findItem(R.id.menu_stoprecord);
				if (menuItem != null)
					menuItem.setVisible(true);
			} else {
				MenuItem menuItem = menu.findItem(R.id.menu_record);
				if (menuItem != null)
					menuItem.setVisible(true);
				menuItem = menu.findItem(R.id.menu_stoprecord);
				if (menuItem != null)
					menuItem.setVisible(false);
			}
		}
		
	}
}
