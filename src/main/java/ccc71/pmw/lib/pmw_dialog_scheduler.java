/*
 * Dialog for editing the backup schedule: type, day, time and two options. The constructor loads
 * the saved pmw_backup_schedule from pmw_settings, fills the views through updateScheduleUI, and
 * only then attaches the listeners. Each listener edits the in-memory scheduleInfo, and type or
 * checkbox changes redraw the views. Only the OK and drop buttons write to pmw_settings, and every
 * button closes the dialog.
 */
package ccc71.pmw.lib;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import ccc71.pmw.data.pmw_backup_schedule;
import ccc71.pmw.data.pmw_backup_schedule.ScheduleType;

import java.util.Calendar;
import java.util.Date;

public class pmw_dialog_scheduler extends Dialog implements
	CompoundButton.OnCheckedChangeListener,
	View.OnClickListener,
	AdapterView.OnItemSelectedListener,
	TimePicker.OnTimeChangedListener {
	private final Context ctx;
	private pmw_backup_schedule scheduleInfo;
	/**
	 * Monday-first order for the weekly spinner: position 0 is Monday and 6 is Sunday, and that
	 * position is what schedulePeriod stores.
	 */
	private final static int[] calendar_days = new int[]{
		Calendar.MONDAY,
		Calendar.TUESDAY,
		Calendar.WEDNESDAY,
		Calendar.THURSDAY,
		Calendar.FRIDAY,
		Calendar.SATURDAY,
		Calendar.SUNDAY
	};


	
	
	public pmw_dialog_scheduler(final Context context) {
		super(context);
		scheduleInfo = new pmw_backup_schedule(null);
		
		ctx = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pmw_scheduler);

		scheduleInfo = pmw_settings.getBackupSchedule(context);
		// A disabled schedule opens as monthly at 01:00. The dialog reads and writes only the hour
		// and minute of scheduleTime, so the date part of this Date has no effect here.
		if (scheduleInfo.isDisabled()) {
			scheduleInfo.scheduleType = ScheduleType.Monthly;
			scheduleInfo.scheduleTime = new Date(0, 0, 0, 1, 0, 0);
		}

		TimePicker tp = (TimePicker)findViewById(R.id.pick_at);
		if (DateFormat.is24HourFormat(ctx)) {
			tp.setIs24HourView(true);
		}
		else {
			tp.setIs24HourView(false);
		}

		// Runs before any listener is attached, so its setChecked calls do not call back into
		// onCheckedChanged.
		updateScheduleUI();
		
		RadioButton rb = (RadioButton)findViewById(R.id.radio_monthly);
		rb.setOnCheckedChangeListener(this);

		rb = (RadioButton)findViewById(R.id.radio_weekly);
		rb.setOnCheckedChangeListener(this);

		rb = (RadioButton)findViewById(R.id.radio_daily);
		rb.setOnCheckedChangeListener(this);

		Spinner spin = (Spinner) findViewById(R.id.spin_every);
		spin.setOnItemSelectedListener(this);
		
		tp = (TimePicker)findViewById(R.id.pick_at);
		tp.setOnTimeChangedListener(this);

		CheckBox cbx = (CheckBox) findViewById(R.id.cb_minimal);
		cbx.setOnCheckedChangeListener(this);

		cbx = (CheckBox) findViewById(R.id.cb_screen_on);
		cbx.setOnCheckedChangeListener(this);
		
		Button btn = (Button) findViewById(R.id.button_ok);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.button_cancel);
		btn.setOnClickListener(this);

		btn = (Button) findViewById(R.id.button_drop);
		btn.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.radio_daily) {
			// Radio changes act only when a button becomes checked. The unchecks that
			// updateScheduleUI makes re-enter this method with isChecked false. The nesting ends
			// because a CompoundButton notifies only on an actual change of state.
			if (isChecked) scheduleInfo.scheduleType = ScheduleType.Daily;
		} else if (id == R.id.radio_monthly) {
			if (isChecked) scheduleInfo.scheduleType = ScheduleType.Monthly;
		} else if (id == R.id.radio_weekly) {
			if (isChecked) scheduleInfo.scheduleType = ScheduleType.Weekly;
		} else if (id == R.id.cb_minimal) {
			scheduleInfo.scheduleUpdateOnly = isChecked;
		} else if (id == R.id.cb_screen_on) {
			scheduleInfo.scheduleScreenOn = isChecked;
		}
		
		updateScheduleUI();
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Cancel falls through to dismiss with nothing written. Drop saves a fresh
		// pmw_backup_schedule built from null.
		if (id == R.id.button_ok) {
			pmw_settings.setBackupSchedule(ctx, scheduleInfo);
		} else if (id == R.id.button_drop) {
			scheduleInfo = new pmw_backup_schedule(null);
			pmw_settings.setBackupSchedule(ctx, scheduleInfo);
		}
		dismiss();
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(AdapterView, View, int, long)
	 * @param parent  The AdapterView where the selection happened
	 * @param view The view within the AdapterView that was clicked
	 * @param position The position of the view in the adapter
	 * @param id The row id of the item that is selected
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Stores the 0-based position. For monthly, 0 is day 1 and 27 is day 28; for weekly, it
		// indexes calendar_days.
		scheduleInfo.schedulePeriod = position;
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(AdapterView)
	 * @param parent  The AdapterView that now contains no selected item.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


	/**
	 * @see android.widget.TimePicker.OnTimeChangedListener#onTimeChanged(TimePicker, int, int)
	 * @param view The view associated with this listener.
	 * @param hourOfDay The current hour.
	 * @param minute The current minute.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Reads the picker itself rather than the arguments, and changes only the hour and minute
		// of the existing scheduleTime.
		TimePicker tp = (TimePicker)findViewById(R.id.pick_at);
		scheduleInfo.scheduleTime.setHours(tp.getCurrentHour());
		scheduleInfo.scheduleTime.setMinutes(tp.getCurrentMinute());
	}

	private void updateScheduleUI() {
		Spinner spin = (Spinner) findViewById(R.id.spin_every);
		View tv = findViewById(R.id.spin_text);
		ArrayAdapter<String> array_adapter;

		CheckBox cbx = (CheckBox) findViewById(R.id.cb_minimal);
		cbx.setChecked(scheduleInfo.scheduleUpdateOnly);
		cbx = (CheckBox) findViewById(R.id.cb_screen_on);
		cbx.setChecked(scheduleInfo.scheduleScreenOn);

		TimePicker tp = (TimePicker)findViewById(R.id.pick_at);
		tp.setCurrentHour(scheduleInfo.scheduleTime.getHours());
		tp.setCurrentMinute(scheduleInfo.scheduleTime.getMinutes());

		// Each case sets all three radio buttons, so the checked one always follows scheduleType.
		// An unlisted type is shown as daily, but scheduleType itself is not changed.
		switch(scheduleInfo.scheduleType) {
			case Monthly:
				tv.setVisibility(View.VISIBLE);
				spin.setVisibility(View.VISIBLE);

				RadioButton rb = (RadioButton) findViewById(R.id.radio_daily);
				rb.setChecked(false);
				rb = (RadioButton) findViewById(R.id.radio_weekly);
				rb.setChecked(false);
				rb = (RadioButton) findViewById(R.id.radio_monthly);
				rb.setChecked(true);

				// Offers only days 1 to 28, so every entry exists in every month.
				String[] days_entries = new String[28];
				for (int i=0; i<28; i++)
					days_entries[i] = String.valueOf(i+1);

				array_adapter = new ArrayAdapter<String>(
						ctx,
						android.R.layout.simple_spinner_item,
						days_entries
				);
				array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin.setAdapter(array_adapter);
				spin.setPrompt(ctx.getString(R.string.text_select_day_month));
				break;

			case Weekly:

				tv.setVisibility(View.VISIBLE);
				spin.setVisibility(View.VISIBLE);

				RadioButton rbk = (RadioButton) findViewById(R.id.radio_daily);
				rbk.setChecked(false);
				rbk = (RadioButton) findViewById(R.id.radio_weekly);
				rbk.setChecked(true);
				rbk = (RadioButton) findViewById(R.id.radio_monthly);
				rbk.setChecked(false);

				// A fresh adapter replaces the old one on each redraw. A schedulePeriod beyond the
				// new list is not selected, for example 10 kept from monthly when switching to the
				// 7 weekdays.
				String[] week_entries = new String[7];
				for (int i=0; i<7; i++) {
					// Long weekday names from DateUtils, in the device's language.
					week_entries[i] = DateUtils.getDayOfWeekString(calendar_days[i], DateUtils.LENGTH_LONG);
				}

				array_adapter = new ArrayAdapter<String>(
						ctx,
						android.R.layout.simple_spinner_item,
						week_entries
				);
				array_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin.setAdapter(array_adapter);
				spin.setPrompt(ctx.getString(R.string.text_select_day));
				break;

			default:
			case Daily:
				// Hides the spinner and its label and leaves the adapter null, which skips the day
				// selection below.
				tv.setVisibility(View.GONE);
				spin.setVisibility(View.GONE);
				array_adapter = null;
				RadioButton rbn = (RadioButton) findViewById(R.id.radio_daily);
				rbn.setChecked(true);
				rbn = (RadioButton) findViewById(R.id.radio_monthly);
				rbn.setChecked(false);
				rbn = (RadioButton) findViewById(R.id.radio_weekly);
				rbn.setChecked(false);
				break;
		}

		// Select spinner day
		if ((array_adapter != null) && (scheduleInfo.schedulePeriod < array_adapter.getCount()))
			spin.setSelection(scheduleInfo.schedulePeriod);
	}
}
