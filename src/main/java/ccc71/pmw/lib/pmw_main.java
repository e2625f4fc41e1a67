/*
 * Builds the app's main menu screen: a grid of styled buttons that each open another screen of the
 * same package, or toggle the recorder. The menu goes straight into the activity, or into a themed
 * Dialog when the instance is a pmw_main_popup. onCreate starts pmw_init.initAll with initHandler,
 * and that handler shows or hides the device-dependent buttons once it gets its message. onResume
 * and configuration changes call updateView, which rebuilds every button from the current
 * settings. Click handlers go through postActivity, which closes the menu afterwards when
 * auto-close is requested by the Intent extra or by settings.
 */
package ccc71.pmw.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.newpmw.control.pmw_sysctl_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.utils.android.ccc71_levels;

import java.util.ArrayList;

public class pmw_main extends pmw_activity {
	/**
	 * Widget the launched screens act on; -1 means none chosen. It keeps its value between
	 * updateView calls because it is the default passed to getIntExtra, so a later Intent without
	 * the extra does not reset it.
	 */
	private int current_widget_id=-1;

	/**
	 * Non-null only in popup mode, while updateView's dialog is alive; every button lookup checks
	 * it first to decide whether to search the dialog or the activity.
	 */
	private Dialog myDialog = null;
	/**
	 * Indexed directly by the main button type setting, so a stored value outside 0..10 would
	 * throw ArrayIndexOutOfBoundsException in updateView. Position 7 holds the unsuffixed
	 * drawable, so from index 7 on the drawable suffix no longer matches the index.
	 */
	private int[] button_backgrounds =
		{
				R.drawable.pmw_buttons_0,
				R.drawable.pmw_buttons_1,
				R.drawable.pmw_buttons_2,
				R.drawable.pmw_buttons_3,
				R.drawable.pmw_buttons_4,
				R.drawable.pmw_buttons_5,
				R.drawable.pmw_buttons_6,
				R.drawable.pmw_buttons,
				R.drawable.pmw_buttons_7,
				R.drawable.pmw_buttons_8,
				R.drawable.pmw_buttons_9,
		};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A finishing activity skips the init work, so no handler message is requested for a
        // screen that is going away.
        if (!isFinishing()) {
        	pmw_init.initAll(this, initHandler);
        }
    }
    
	@Override
    protected void onResume() {
		super.onResume();
		
        // Rebuilding here rather than in onCreate means each return to the screen rereads font
        // size, button style, recorder state and the widget id extra.
        if (!isFinishing()) {
        	updateView();
        }
    }

    @Override
    protected void onPause() {
        Intent intent = getIntent();
        // The same auto-close test appears in postActivity; here it only dismisses the popup
        // dialog, and the activity itself is not finished.
        if (intent.getBooleanExtra("ccc71.pmw.autoclose", false) ||
        	pmw_settings.getAutoCloseMain(getApplicationContext())) {

        	if (myDialog != null) {
        		myDialog.dismiss();
        		myDialog = null;
        	}
        }    	
		super.onPause();
    }
    
    @Override
    protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog from outliving its owning activity.
		// The field is cleared so no later code touches a dismissed dialog.
		if (myDialog != null) {
			myDialog.dismiss();
			myDialog = null;
		}
    	super.onDestroy();
    }       
    
	/**
	 * Runs on the thread that created it when pmw_init posts back, and applies the same visibility
	 * rules as updateView. Unlike updateView, it also sets buttons back to VISIBLE, so it can undo
	 * a GONE set earlier.
	 */
	private Handler initHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Each lookup is null-checked, so a layout that lacks a given button is skipped
			// instead of throwing.
			if (!isFinishing()) {
				// show or hide buttons depending on what the device supports
				Button b = 
					(Button) (myDialog != null ?
							myDialog.findViewById(R.id.button_info) :
					findViewById(R.id.button_info));
		        Log.w("process_monitor_widget", "myDialog=" + myDialog + " b=" + b);
				if (b != null) {
					// Info button rule: when no voltage control exists, the label depends on root
					// (tweaks with root, info without). When voltage control exists and sysctl is
					// supported, the button is hidden, because the separate voltage and sysctl
					// buttons are shown.
					if (!pmw_cpu_control.isVoltageAvailable()) {
						if (pmw_command_runner.root_available)
							b.setText(R.string.button_tweaks);
						else
							b.setText(R.string.button_info);
					}
					else if (pmw_sysctl_control.supportedSysCtl == true)
						b.setVisibility(View.GONE);
					else
						b.setVisibility(View.VISIBLE);
		        }
		        
				// Reuses the same local for each button. A lookup can return null here without
				// harm, but updateView assumes all of these ids exist.
				b = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_sysctl) : findViewById(R.id.button_sysctl));
				if (b != null) {
					if (pmw_sysctl_control.supportedSysCtl == false)
						b.setVisibility(View.GONE);
		        	else
			        	b.setVisibility(View.VISIBLE);
				}
		        b = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_times) : findViewById(R.id.button_times));
				if (b != null) {
					if (!pmw_cpu_control.isTimeInStateAvailable())
						b.setVisibility(View.GONE);
		        	else
			        	b.setVisibility(View.VISIBLE);
				}
		        b = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_voltage) : findViewById(R.id.button_voltage));

				if (b != null) {
					if (!pmw_cpu_control.isVoltageAvailable())
						b.setVisibility(View.GONE);
		        	else
			        	b.setVisibility(View.VISIBLE);
				}
		        
			}
        }
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.removeItem(R.id.menu_toolbox);
		return true;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		updateView();
	}

	private void updateView() {
        Intent intent = this.getIntent();
        // The Intent extra wins when present; otherwise the previous value, -1 at first, is kept.
        current_widget_id = intent.getIntExtra("ccc71.pmw.current_widget_id", current_widget_id);
        if ( current_widget_id == -1 ) {
        	//if we only have one widget, assign it
            ArrayList<Integer> widget_ids = pmw_widget.getWidgetIds();
            // Auto-selection happens only with exactly one widget; with zero or several, the id
            // stays -1 and is passed on as-is to every screen.
            if ( widget_ids.size() == 1 ) {
            	current_widget_id = widget_ids.get(0);
            }
        }
        
        float font_size = pmw_settings.getMainFontSize(this);
        int button_style = pmw_settings.getMainButtonType(this);
        
		// Popup mode is chosen by the runtime class, so a subclass reuses all of this code. The
		// activity shows the popup layout, and the real button grid is placed in the dialog.
		if (pmw_main_popup.class.isInstance(this)) {
			setContentView(R.layout.pmw_main_popup);
			getApplicationContext().setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			// The old dialog's listener is removed before it is dismissed; otherwise that dismiss
			// would fire the listener below and finish the activity in the middle of a rebuild,
			// such as a rotation.
			if (myDialog != null) {
				myDialog.setOnDismissListener(null);
				myDialog.dismiss();
			}
			myDialog = new Dialog(this, R.style.CustomDialogTheme);
			myDialog.setContentView(R.layout.pmw_main);
			// Dismissing the popup by back or outside touch finishes the activity too, so no empty
			// translucent activity stays behind.
			myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					pmw_main.this.finish();
				}
			});

			//set the width of the dialog
			TableLayout tl = (TableLayout) myDialog.findViewById(R.id.layoutTable);
			// Replaces each TableRow's params with FILL_PARENT width so the rows stretch across
			// the dialog instead of wrapping their buttons; children that are not TableRows are
			// left alone.
			int N = tl.getChildCount();
			for(int i=0; i<N; i++) {
				View obj = tl.getChildAt(i);
				if (TableRow.class.isInstance(obj)) {
					TableRow tr = (TableRow) obj;
					tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				}
			}
			myDialog.show();
		}
		else {
			setContentView(R.layout.pmw_main);
		}
        
        //make buttons fit screen
	    boolean xlarge = ccc71_levels.newInstance().isXlargeScreen(this);
	    
        // Captured at this point for the click listeners, so each handler acts on the dialog that
        // existed when it was wired, even if myDialog is replaced or cleared later.
        final Dialog theDialog = myDialog;
		// Density converts dp-like values into pixels for the non-xlarge margins and padding.
		final float scale = getResources().getDisplayMetrics().density;
		int screenSize = ccc71_levels.newInstance().screenSize(this);

	    // One LayoutParams instance is shared by all buttons: each gets weight 1 and fills its
	    // cell, so the buttons in a row split its width equally. Changing lp after this point
	    // would affect all of them.
	    final TableRow.LayoutParams lp;
	    if (xlarge) {
	    	lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT, (float)1);
	    	// Large screens use fixed 20-pixel margins that are not scaled by density.
	    	lp.setMargins(20, 20, 20, 20);
	    }
	    else {
	    	lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT, (float)1);
	    	// Margins scale with density and truncate toward zero: density 1.5 gives (int)7.5 = 7
	    	// pixels on each side.
	    	lp.setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
	    }

        //analyzer
		Button b = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_analyzer) : findViewById(R.id.button_analyzer));
		b.setTextSize(font_size);
		// Every button gets the same background from the style setting, so the whole grid changes
		// style together.
		b.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge) 
    		b.setPadding(20 , 30, 20, 20);
		else {
    		// Padding grows with both density and screen size class: scale 1.5 and screenSize 2
    		// give left, right and bottom (int)6.0 = 6 and top (int)15.0 = 15 pixels.
    		b.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		b.setLayoutParams(lp);
		
		// Each click handler starts its target by class name built from this app's package, so the
		// target activity must exist in the same package.
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName() + ".pmw_analyzer");
                intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
                // setFlags replaces any other flags; SINGLE_TOP reuses the target if it is already
                // on top of the stack instead of stacking a copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}
		});

    	//pmw_apps
		Button bApps = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_apps) : findViewById(R.id.button_apps));
		bApps.setTextSize(font_size);
		bApps.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
			bApps.setPadding(20 , 30, 20, 20);
		else {
			bApps.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		bApps.setLayoutParams(lp);

		bApps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_apps");
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        pmw_main.this.startActivity(intent);
		        postActivity(theDialog);
			}
		});

		//recorder
		Button bRecorder = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_recorder) : findViewById(R.id.button_recorder));
		bRecorder.setTextSize(font_size);
		bRecorder.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bRecorder.setPadding(20 , 30, 20, 20);
		else {
			bRecorder.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	}
		bRecorder.setLayoutParams(lp);
		// Label and icon show recorder state as of this rebuild; the click handler flips them
		// itself, so the screen stays right without another updateView.
		if (pmw_recorder.recorder_running()) {
			bRecorder.setText(R.string.button_stop);
			bRecorder.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.recording,0,0);
		}
		else {
			bRecorder.setText(R.string.button_start);
			bRecorder.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.norecording,0,0);
		}
				
		bRecorder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Looked up again through theDialog rather than reusing bRecorder, so the button
				// updated is the one in the dialog or layout that was live when the listener was
				// wired.
				Button b = (Button) (theDialog != null ? theDialog.findViewById(R.id.button_recorder) : findViewById(R.id.button_recorder));
				
				// Stopping calls both the recorder and its service. Starting only starts the
				// service, so beginning the recording rests with the service.
				if (pmw_recorder.recorder_running()) {
					pmw_recorder.stopRecorder();
					pmw_recorder_service.StopService(pmw_main.this);
	    			b.setText(R.string.button_start);
	    			b.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.norecording,0,0);
	    		}
				else {
					pmw_recorder_service.StartService(pmw_main.this);
					b.setText(R.string.button_stop);
					b.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.recording,0,0);
				}

                postActivity(theDialog);
			}

		});
		
		Button bStartUps = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_startups) : findViewById(R.id.button_startups));
		bStartUps.setTextSize(font_size);
		bStartUps.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bStartUps.setPadding(20 , 30, 20, 20);
		else {
			bStartUps.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		bStartUps.setLayoutParams(lp);
		
		bStartUps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_apps");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				// The same pmw_apps activity serves several buttons; app_id values 1, 2, 5, 3 and
				// 4 go with startups, events, backups, user and system.
				intent.putExtra("ccc71.pmw.app_id", 1);
				pmw_main.this.startActivity(intent);        

                postActivity(theDialog);
			}

		});

		Button bEvents = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_events) : findViewById(R.id.button_events));
		bEvents.setTextSize(font_size);
		bEvents.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
			bEvents.setPadding(20 , 30, 20, 20);
		else {
			bEvents.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		bEvents.setLayoutParams(lp);
		
		bEvents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_apps");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				intent.putExtra("ccc71.pmw.app_id", 2);
				pmw_main.this.startActivity(intent);        
        
                postActivity(theDialog);
			}

		});

		//pmw_apps
		Button bBackups = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_backups) : findViewById(R.id.button_backups));
		bBackups.setTextSize(font_size);
		bBackups.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bBackups.setPadding(20 , 30, 20, 20);
		else {
			bBackups.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		bBackups.setLayoutParams(lp);

		bBackups.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_apps");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				intent.putExtra("ccc71.pmw.app_id", 5);
				pmw_main.this.startActivity(intent);        
        
                postActivity(theDialog);
			}

		});

		//pmw_apps
		Button btnUser = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_user) : findViewById(R.id.button_user));
		btnUser.setTextSize(font_size);
		btnUser.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
			btnUser.setPadding(20 , 30, 20, 20);
		else {
			btnUser.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		btnUser.setLayoutParams(lp);

		btnUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_apps");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				intent.putExtra("ccc71.pmw.app_id", 3);
				pmw_main.this.startActivity(intent);        
        
                postActivity(theDialog);
			}

		});
			
		Button btnSystem = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_system) : findViewById(R.id.button_system));
		btnSystem.setTextSize(font_size);
		btnSystem.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
			btnSystem.setPadding(20 , 30, 20, 20);
		else {
			btnSystem.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		btnSystem.setLayoutParams(lp);

		btnSystem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_apps");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				intent.putExtra("ccc71.pmw.app_id", 4);
				pmw_main.this.startActivity(intent);        
        
                postActivity(theDialog);
			}

		});

        //task manager
		Button btnTm = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_tm) : findViewById(R.id.button_tm));
		btnTm.setTextSize(font_size);
		btnTm.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
			btnTm.setPadding(20 , 30, 20, 20);
		else {
	    	btnTm.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		btnTm.setLayoutParams(lp);
		
		btnTm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName() + ".pmw_monitor");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
                // Only the task manager entry passes hide_buttons, set to true for pmw_monitor.
                intent.putExtra("ccc71.pmw.hide_buttons", true);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}

		});        

        //CPU
		Button bCpu = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_cpu) : findViewById(R.id.button_cpu));
		bCpu.setTextSize(font_size);
		bCpu.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
	    	bCpu.setPadding(20 , 30, 20, 20);
		else {
			bCpu.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		bCpu.setLayoutParams(lp);
		
		bCpu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_tweaks");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        // Several buttons target pmw_tweaks, and only tweak_id differs: 2 for CPU, 0 for
		        // info, 1 for sysctl, 3 for times, 4 for voltage, 5 for SD, and 6 or 7 for memory.
		        intent.putExtra("ccc71.pmw.tweak_id", 2);
		        pmw_main.this.startActivity(intent);
		        postActivity(theDialog);
			}

		});

		// Probed here so supportedSysCtl is current before the info and sysctl visibility checks
		// below read it.
		pmw_sysctl_control.checkSysCtlSupport();
		Button bInfo = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_info) : findViewById(R.id.button_info));
		bInfo.setTextSize(font_size);
		bInfo.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
	    	bInfo.setPadding(20 , 30, 20, 20);
		else {
			bInfo.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		bInfo.setLayoutParams(lp);
		
		bInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_tweaks");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        intent.putExtra("ccc71.pmw.tweak_id", 0);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}

		});
		// Same rule as in initHandler, but with no VISIBLE branch. That holds here because
		// setContentView has just created fresh views, which carry their layout-default
		// visibility.
		if (!pmw_cpu_control.isVoltageAvailable()) {
			if (pmw_command_runner.root_available)
				bInfo.setText(R.string.button_tweaks);
			else
				bInfo.setText(R.string.button_info);
		}
		else if (pmw_sysctl_control.supportedSysCtl == true)
			bInfo.setVisibility(View.GONE);
		
		Button bSysCtl = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_sysctl) : findViewById(R.id.button_sysctl));
		bSysCtl.setTextSize(font_size);
		bSysCtl.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
	    	bSysCtl.setPadding(20 , 30, 20, 20);
		else {
			bSysCtl.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		bSysCtl.setLayoutParams(lp);
		
		bSysCtl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_tweaks");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        intent.putExtra("ccc71.pmw.tweak_id", 1);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}

		});	
		// Hidden when sysctl is not supported; initHandler may show it again after init.
		if (pmw_sysctl_control.supportedSysCtl == false)
			bSysCtl.setVisibility(View.GONE);

		Button bTimes = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_times) : findViewById(R.id.button_times));
		bTimes.setTextSize(font_size);
		bTimes.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bTimes.setPadding(20 , 30, 20, 20);
    	else {
			bTimes.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		bTimes.setLayoutParams(lp);
		
		bTimes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_tweaks");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        intent.putExtra("ccc71.pmw.tweak_id", 3);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}

		});		
		// The times button appears only when time-in-state data is available from pmw_cpu_control.
		if (!pmw_cpu_control.isTimeInStateAvailable())
			bTimes.setVisibility(View.GONE);
		
		Button bVoltage = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_voltage) : findViewById(R.id.button_voltage));
		bVoltage.setTextSize(font_size);
		bVoltage.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bVoltage.setPadding(20 , 30, 20, 20);
		else {
			bVoltage.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		bVoltage.setLayoutParams(lp);
		
		bVoltage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_tweaks");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        intent.putExtra("ccc71.pmw.tweak_id", 4);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}

		});
		// Voltage control being available governs both this button and the info button above; with
		// it present and sysctl supported, voltage shows and info is hidden.
		if (!pmw_cpu_control.isVoltageAvailable())
			bVoltage.setVisibility(View.GONE);

		Button btnSD = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_sd) : findViewById(R.id.button_sd));
		btnSD.setTextSize(font_size);
		btnSD.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		btnSD.setPadding(20 , 30, 20, 20);
		else {
    		btnSD.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		btnSD.setLayoutParams(lp);
		
		btnSD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
		        Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_tweaks");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				intent.putExtra("ccc71.pmw.tweak_id", 5);
				pmw_main.this.startActivity(intent);   
        
                postActivity(theDialog);
			}

		});	
		
		Button btnMem = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_mem) : findViewById(R.id.button_mem));
		btnMem.setTextSize(font_size);
		btnMem.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		btnMem.setPadding(20 , 30, 20, 20);
    	else {
			btnMem.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
		btnMem.setLayoutParams(lp);
		// With root and memory control, this button is labelled as tweaks; otherwise it offers
		// memory sorting.
		if (pmw_command_runner.root_available && pmw_memory_control.isAvailable()) {
			btnMem.setText(R.string.button_tweaks);
		}
		else {
			btnMem.setText(R.string.button_sort_memory);
		}

		btnMem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName() + ".pmw_tweaks");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        // The condition is checked again at click time, not taken from the label, so the
		        // tweak id follows the current root and memory state: 7 when both hold, else 6.
		        if (pmw_command_runner.root_available && pmw_memory_control.isAvailable()) {
		        	intent.putExtra("ccc71.pmw.tweak_id", 7);
		        }
		        else {
                    intent.putExtra("ccc71.pmw.tweak_id", 6);
		        }
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}
		});
		
        //displays the Android log
		Button bLogs = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_logs) : findViewById(R.id.button_logs));
		bLogs.setTextSize(font_size);
		bLogs.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bLogs.setPadding(20 , 30, 20, 20);
		else {
    		bLogs.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
    	bLogs.setLayoutParams(lp);
    	
		bLogs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
		        intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_logcat");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}
		});			

		//terminal
		Button bTerm = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_terminal) : findViewById(R.id.button_terminal));
		bTerm.setTextSize(font_size);
		bTerm.setBackgroundResource(button_backgrounds[button_style]);
		if (xlarge)
    		bTerm.setPadding(20 , 30, 20, 20);
		else {
			bTerm.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
		} 
		bTerm.setLayoutParams(lp);
		
		bTerm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(pmw_main.this.getPackageName(),pmw_main.this.getPackageName()+".pmw_terminal");
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
		        pmw_main.this.startActivity(intent);
                postActivity(theDialog);
			}

		});		
		
    	//configuration
    	Button bConfig = (Button) (myDialog != null ? myDialog.findViewById(R.id.button_settings) : findViewById(R.id.button_settings));
    	bConfig.setTextSize(font_size);
    	bConfig.setBackgroundResource(button_backgrounds[button_style]);
    	if (xlarge)
       		bConfig.setPadding(20 , 30, 20, 20);
		else {
    		bConfig.setPadding((int)(2 * scale * screenSize), (int)(5 * scale * screenSize), (int)(2 * scale * screenSize), (int)(2 * scale * screenSize));
    	} 
    	bConfig.setLayoutParams(lp);

    	bConfig.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    	        // Settings is started by its class object rather than by a name string, unlike the
    	        // other targets.
    	        Intent intent = new Intent(pmw_main.this, pmw_settings.class);
    	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	        intent.putExtra("ccc71.pmw.current_widget_id", current_widget_id);
				pmw_main.this.startActivity(intent);
                postActivity(theDialog);
    		}
    	});
    }

	/**
	 * Called after every button action; it closes the menu only when auto-close is requested by
	 * the Intent extra or by settings, and otherwise the menu stays open for another choice.
	 */
	void postActivity(final Dialog theDialog) {

        Intent intent = getIntent();
        if (intent.getBooleanExtra("ccc71.pmw.autoclose", false) ||
                pmw_settings.getAutoCloseMain(getApplicationContext())) {
            // In activity mode theDialog is null and only finish runs. In popup mode, dismiss also
            // fires the dialog's OnDismissListener, which calls finish as well.
            if (theDialog != null) {
                theDialog.dismiss();
                // Cleared so onPause and onDestroy do not dismiss the same dialog again.
                myDialog = null;
            }
            pmw_main.this.finish();
        }
    }
}
