package com.torravia.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dalrira.android.xtime.R;

import java.text.DateFormatSymbols;

/**
 * Dialog around a TimePicker whose title always shows the picker's current time string. The Set
 * button hands the hour and minute to the callback.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		TimePicker.OnTimeChangedListener {

	/**
	 * The callback interface used to indicate the user is done filling in the
	 * time (they clicked on the 'Set' button).
	 */
	public interface OnTimeSetListener {

		/**
		 * @param view
		 *            The view associated with this listener.
		 * @param hourOfDay
		 *            The hour that was set.
		 * @param minute
		 *            The minute that was set.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute);
	}

	private static final String KEY_HOUR = "hour";
	private static final String KEY_MINUTE = "minute";
	private static final String KEY_IS_24_HOUR = "is24hour";

	private final TimePicker mTimePicker;
	private final OnTimeSetListener mCallback;
	private final String[] mAmPmStrings;

	int mInitialHourOfDay;
	int mInitialMinute;
	boolean mIs24HourView;

	/**
	 * Creates a new time picker dialog with the holo light theme.
	 * 
	 * @param context
	 *            the parent context
	 * @param callBack
	 *            how parent is notified.
	 * @param hourOfDay
	 *            the initial hour.
	 * @param minute
	 *            the initial minute.
	 * @param is24HourView
	 *            Whether this is a 24 hour view, or AM/PM.
	 */
	public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView) {
		this(context, AlertDialog.THEME_HOLO_LIGHT, callBack, hourOfDay, minute, is24HourView);
	}

	/**
	 * Creates a new time picker dialog with the specified theme.
	 * 
	 * @param context
	 *            the parent context
	 * @param themeResId
	 *            the resource ID of the theme to apply to this dialog
	 * @param callBack
	 *            how parent is notified.
	 * @param hourOfDay
	 *            the initial hour.
	 * @param minute
	 *            the initial minute.
	 * @param is24HourView
	 *            Whether this is a 24 hour view, or AM/PM.
	 */
	public TimePickerDialog(Context context, int themeResId, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		super(context, themeResId);
		mCallback = callBack;
		mInitialHourOfDay = hourOfDay;
		mInitialMinute = minute;
		mIs24HourView = is24HourView;

		DateFormatSymbols dfs = new DateFormatSymbols();
		mAmPmStrings = dfs.getAmPmStrings();
		// Touches outside the dialog do not dismiss it.
		this.setCanceledOnTouchOutside(false);

		setIcon(0);

		setButton(BUTTON_POSITIVE, context.getText(R.string.button_set_text), this);
		// Cancel has no listener, so it only dismisses the dialog and onTimeSet is not called.
		setButton(BUTTON_NEGATIVE, context.getText(R.string.button_cancel_text),
				(DialogInterface.OnClickListener) null);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View timePickerView = inflater.inflate(R.layout.time_picker_anim_dialog, null);
		setView(timePickerView);
		mTimePicker = (TimePicker) timePickerView
				.findViewById(R.id.timePicker);

		mTimePicker.setOnTimeChangedListener(this);
		// The mode is set before the hour, the same order onRestoreInstanceState uses.
		mTimePicker.setIs24HourView(mIs24HourView);
		mTimePicker.setCurrentHour(mInitialHourOfDay);
		mTimePicker.setCurrentMinute(mInitialMinute);
		// The title is set once from the initial values; onTimeChanged keeps it in step
		// afterwards.
		setTitle(mTimePicker.getCurrentTimeString());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the Set button uses this listener. With a null callback, Set just closes the
		// dialog.
		if (mCallback != null) {
			mTimePicker.clearFocus();
			mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
					mTimePicker.getCurrentMinute());
		}
	}

	/**
	 * Same effect as setTime.
	 */
	public void updateTime(int hourOfDay, int minuteOfHour) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minuteOfHour);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute, boolean ampm) {
		setTitle(view.getCurrentTimeString());
	}

	@Override
	public Bundle onSaveInstanceState() {
		// Saves the picker's current values rather than the initial ones, so edits survive
		// recreation of the dialog.
		Bundle state = super.onSaveInstanceState();
		state.putInt(KEY_HOUR, mTimePicker.getCurrentHour());
		state.putInt(KEY_MINUTE, mTimePicker.getCurrentMinute());
		state.putBoolean(KEY_IS_24_HOUR, mTimePicker.is24HourView());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt returns 0 and getBoolean false when a key is absent, so a bundle without
		// these keys restores 0:00 in 12-hour mode.
		int hour = savedInstanceState.getInt(KEY_HOUR);
		int minute = savedInstanceState.getInt(KEY_MINUTE);
		// The mode is restored before the hour and minute, matching the constructor's order.
		mTimePicker.setIs24HourView(savedInstanceState.getBoolean(KEY_IS_24_HOUR));
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);
	}

	public void setItemCount(int count) {
		mTimePicker.setItemCount(count);
	}

	public void setHourData(String[] data) {
		mTimePicker.setHourData(data);
	}

	public void setHourItemCircle(boolean isCircle) {
		mTimePicker.setHourItemCircle(isCircle);
	}

	public void setTime(int hourOfDay, int minute) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
	}
}
