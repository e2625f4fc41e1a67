/*
 * Builds a tabbed screen of tweak pages, or answers a launcher's create-shortcut request with a
 * shortcut back to itself. In the normal path, onCreate adds one tab per page, each hosting its
 * own activity flagged as contained. Four of the tabs appear only when the matching platform
 * feature is reported available. The caller asks for a page by a fixed tweak id from 0 to 7, and
 * setNewTab turns that id into the real tab index, both at creation and again in onNewIntent. A
 * delayed task then scrolls the tab strip so the selected tab is in view.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.utils.android.ccc71_tabhost;

public class pmw_tweaks extends pmw_tab_activity {
	/**
	 * Set only on the normal onCreate path; setNewTab and the delayed scroll both depend on it
	 * being assigned first.
	 */
	private TabHost tabHost = null;
	
	@Override
	protected void onCreate(Bundle bundle) {
		// The intent and its action are read before super.onCreate so the shortcut branch can be
		// chosen afterwards.
		Intent intent = getIntent();
		String action = intent.getAction();
		
		super.onCreate(bundle);


		// Shortcut creation returns a result intent that relaunches this activity by class name,
		// then finishes without building any tabs.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			final Intent shortcutIntent = new Intent();
			shortcutIntent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
			
			Intent pickShortcutIntent = new Intent();
			pickShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			pickShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.activity_tweaks));
			
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.hires_android);
			pickShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			
			setResult(RESULT_OK, pickShortcutIntent);
			
			finish();
	 	} else {
	 		// Must run before supportedSysCtl is read below, so the sysctl tab and setNewTab see
	 		// the same answer.
	 		pmw_sysctl_control.checkSysCtlSupport();
	 		
			setContentView(R.layout.pmw_apps);
			tabHost = getTabHost();
			float fontsize = pmw_settings.getFontSize(this);
			ccc71_tabhost myHost = ccc71_tabhost.newInstance(fontsize);
			
	        // The tweak id is fixed per page: 0 info, 1 sysctl, 2 cpu, 3 times, 4 voltage, 5 sd, 6
	        // memory, 7 auto killer. It defaults to 0 when absent.
	        int tweak = intent.getIntExtra("ccc71.pmw.tweak_id", 0);
	        
	        Intent intentInfo = new Intent(this, pmw_info.class);
	        intentInfo.putExtra("ccc71.pmw.contained", true);
	        TabHost.TabSpec spec = tabHost.newTabSpec("info");
	        // The last argument highlights the indicator whose fixed id matches the request. It
	        // compares the raw id, not the tab index.
	        myHost.setIndicator(this, spec, myHost.createIndicator(this, R.drawable.task_manager, R.string.activity_info, tweak == 0), R.string.activity_info, R.drawable.ictab_info);
	        spec.setContent(intentInfo);
	        tabHost.addTab(spec);
	        
	        if (pmw_sysctl_control.supportedSysCtl) {
		        Intent intentSysctl = new Intent(this, pmw_sysctl.class);
		        intentSysctl.putExtra("ccc71.pmw.contained", true);
		        TabHost.TabSpec sysctl = tabHost.newTabSpec("sysctl");
		        myHost.setIndicator(this, sysctl, myHost.createIndicator(this, R.drawable.sysctl, R.string.text_sysctl, tweak == 1), R.string.text_sysctl, R.drawable.ictab_sysctl);
		        sysctl.setContent(intentSysctl);
		        tabHost.addTab(sysctl);
	        }
	        
	        Intent intentCpu = new Intent(this, pmw_cpu.class);
	        intentCpu.putExtra("ccc71.pmw.contained", true);
	        TabHost.TabSpec cpu = tabHost.newTabSpec("cpu");
	        myHost.setIndicator(this, cpu, myHost.createIndicator(this, R.drawable.cpu, R.string.text_cpu, tweak == 2), R.string.text_cpu, R.drawable.ictab_cpu);
	        cpu.setContent(intentCpu);
	        tabHost.addTab(cpu);

	        if (pmw_cpu_control.isTimeInStateAvailable()) {
		        Intent intentTimes = new Intent(this, pmw_frequencies.class);
		        intentTimes.putExtra("ccc71.pmw.contained", true);
		        TabHost.TabSpec times = tabHost.newTabSpec("times");
		        myHost.setIndicator(this, times, myHost.createIndicator(this, R.drawable.cpu, R.string.activity_times, tweak == 3), R.string.activity_times, R.drawable.ictab_times);
		        times.setContent(intentTimes);
		        tabHost.addTab(times);
	        }
	        
	        if (pmw_cpu_control.isVoltageAvailable()) {
		        Intent intentVolt = new Intent(this, pmw_voltage_table.class);
		        intentVolt.putExtra("ccc71.pmw.contained", true);
		        TabHost.TabSpec voltage = tabHost.newTabSpec("volt");
		        myHost.setIndicator(this, voltage, myHost.createIndicator(this, R.drawable.voltage, R.string.text_voltage, tweak == 4), R.string.text_voltage, R.drawable.ictab_volt);
		        voltage.setContent(intentVolt);
		        tabHost.addTab(voltage);
	        }
	        
	        Intent intentSD = new Intent(this, pmw_sd.class);
	        intentSD.putExtra("ccc71.pmw.contained", true);
	        TabHost.TabSpec sd = tabHost.newTabSpec("sd");
	        myHost.setIndicator(this, sd, myHost.createIndicator(this, R.drawable.android_microsd, R.string.text_sd_cache_tweak, tweak == 5), R.string.text_sd_cache_tweak, R.drawable.ictab_sd);
	        sd.setContent(intentSD);
	        tabHost.addTab(sd);
	        
	        Intent intentMemory = new Intent(this, pmw_memory.class);
	        intentMemory.putExtra("ccc71.pmw.contained", true);
	        TabHost.TabSpec mem = tabHost.newTabSpec("mem");
	        myHost.setIndicator(this, mem, myHost.createIndicator(this, R.drawable.mem, R.string.text_memory, tweak == 6), R.string.text_memory, R.drawable.ictab_mem);
	        mem.setContent(intentMemory);
	        tabHost.addTab(mem);
	        
	        if (pmw_memory_control.isAvailable()) {
		        Intent intentPatcher = new Intent(this, pmw_memory_tweak.class);
		        intentPatcher.putExtra("ccc71.pmw.contained", true);
		        TabHost.TabSpec patcher = tabHost.newTabSpec("patcher");
		        myHost.setIndicator(this, patcher, myHost.createIndicator(this, R.drawable.mem, R.string.text_auto_killer, tweak == 7), R.string.text_auto_killer, R.drawable.ictab_mem);
		        patcher.setContent(intentPatcher);
		        tabHost.addTab(patcher);
	        }
	        
	        // The raw id is passed on because tab indexes shift when conditional tabs are skipped.
	        setNewTab(tweak);
	        
	        myHost.setListener(tabHost);
	        
			// scroll the tab widget to the current tab after a delay
	        final Handler handler = new Handler();
	        // The 500 ms delay gives the tab widget time to lay out, so that getLeft returns the
	        // tab's real position. The scroll only happens when the widget sits inside a
	        // HorizontalScrollView.
	        handler.postDelayed(new Runnable() {
	          @Override
	          public void run() {
	        	  TabWidget widget = tabHost.getTabWidget();
	        	  if (widget != null) {
	        		  if (HorizontalScrollView.class.isInstance(widget.getParent())) {
	        			  HorizontalScrollView scrollView = (HorizontalScrollView) widget.getParent();
	        		      int leftPos = widget.getChildAt(tabHost.getCurrentTab()).getLeft();
	        		      scrollView.scrollBy(leftPos, 0);
	        		  }
	        	  }
	          }
	        }, 500);				
	 	}
	}

	// Maps the requested tweak id to the tab index, skipping tabs that were not added
	private void setNewTab(int tweak) {
        // Checks run from the highest missing id down to the lowest. A decrement here only moves
        // ids above 7, so the lower thresholds checked next still see correct values. Checking in
        // the opposite order could push an id onto a lower threshold and wrongly reset it to 0.
        if (!pmw_memory_control.isAvailable()) {
        	// Ids above the missing tab move down one index. An id that names the missing tab
        	// itself falls back to tab 0, the info tab. For example, id 5 (sd) with voltage, times
        	// and sysctl all missing goes 5 → 4 → 3 → 2, which is the sd tab after info and cpu.
        	if (tweak > 7) 
        		tweak--;
        	else if (tweak == 7)
        		tweak = 0;
        }

        if (!pmw_cpu_control.isVoltageAvailable()) {
        	if (tweak > 4) 
        		tweak--;
        	else if (tweak == 4)
        		tweak = 0;
        }
        if (!pmw_cpu_control.isTimeInStateAvailable()) {
        	if (tweak > 3) 
        		tweak--;
        	else if (tweak == 3)
        		tweak = 0;
        }
        if (!pmw_sysctl_control.supportedSysCtl) {
        	if (tweak > 1) 
        		tweak--;
        	else if (tweak == 1)
        		tweak = 0;
        }
        tabHost.setCurrentTab(tweak);
	}	
	
	/**
	 * Reselects the tab when the running activity is re-targeted with a new tweak id. The tabs
	 * themselves are not rebuilt.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        int tweak = intent.getIntExtra("ccc71.pmw.tweak_id", 0);
        setNewTab(tweak);
	}
}
