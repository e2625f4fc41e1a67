/*
 * Shows processor and system details gathered by pmw_cpu_control: the first info line becomes the
 * processor name, the remaining info lines and all version lines become detail text, and
 * everything is sized from the font-size setting. The shortcut overrides point to pmw_tweaks with
 * tweak id 0.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ccc71.newpmw.control.pmw_cpu_control;

public class pmw_info extends pmw_activity {

	@Override
	protected int getShortcutName() {
		return R.string.activity_info;
	}
	
	@Override
	protected int getShortcutIcon() {
		return R.drawable.hires_android;
	}
	@Override
	protected Intent getShortCutIntent() {
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
		intent.putExtra("ccc71.pmw.tweak_id", 0);
		return intent;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops early when the parent onCreate has already finished the activity.
		if (isFinishing())
			return;
		
		pmw_cpu_control cpu_control = new pmw_cpu_control(this, true);
		cpu_control.updateCPUInfo();
		
		float font_size = pmw_settings.getFontSize(this);

		setContentView(R.layout.pmw_info);
		
		TextView tv = (TextView) findViewById(R.id.cpu_name);
		tv.setTextSize(font_size);
		// Expects info to hold at least one line and strips the "Processor\t: " prefix from the
		// first one.
		String proc = cpu_control.info.get(0).replaceFirst("Processor\t: ", ""); 
		tv.setText(proc); 
		
		tv = (TextView) findViewById(R.id.cpu_details);
		// Detail text is drawn two points smaller than the processor name.
		tv.setTextSize(font_size-2);
		String txt = "";
		for (int i = 1, iN = cpu_control.info.size(); i < iN; i++) {
			txt += cpu_control.info.get(i) + "\r\n";
		}
		tv.setText(txt);
		
		tv = (TextView) findViewById(R.id.system_details);
		tv.setTextSize(font_size-2);
		txt = "";
		for (int i = 0, iN = cpu_control.version.size(); i < iN; i++) {
			txt += cpu_control.version.get(i) + "\r\n";
		}
		tv.setText(txt);
	}
}
