package com.torravia.common;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.norrinix.loader.R;
import com.dalrira.android.app.QKAlertDialog;

import java.text.DateFormatSymbols;

/**
 * Builder, not a dialog: it configures a QKAlertDialog showing a CountDownTimePicker with hours,
 * minutes and seconds. OK reports all three to the callback. Unlike TimePickerDialog, it has no
 * title that follows the picker.
 */
public class TimePickerForCountDViewDialog extends QKAlertDialog.Builder implements DialogInterface.OnClickListener ,CountDownTimePicker.OnTimeChangedListener{

	
	/** 
     * The callback interface used to indicate the user is done filling in 
     * the time (they clicked on the positive button). 
     */ 
	public interface OnCountDownTimeSetListener { 
        
		/** 
         * @param view The view associated with this listener. 
         * @param hourOfDay The hour that was set. 
         * @param minute The minute that was set. 
         * @param second The second that was set. 
         */ 
        void onTimeSet(CountDownTimePicker view, int hourOfDay, int minute ,int second);
    } 
    
    private static final String KEY_HOUR = "hour"; 
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_SECOND = "second";
    private static final String KEY_IS_24_HOUR = "is24hour"; 
   
    private final CountDownTimePicker mTimePicker; 
    private final OnCountDownTimeSetListener mCallback; 
    private final String[] mAmPmStrings;
    
    int mInitialHourOfDay; 
    int mInitialMinute; 
    int mInitialSecond;
    boolean mIs24HourView; 
    
    /** 
     * Creates a new time picker dialog with the default theme (1). 
     * 
     * @param context the parent context 
     * @param callBack how parent is notified. 
     * @param hourOfDay the initial hour. 
     * @param minute the initial minute. 
     * @param second the initial second. 
     * @param is24HourView Whether this is a 24 hour view, or AM/PM. 
     */ 
    public TimePickerForCountDViewDialog(Context context,  
            OnCountDownTimeSetListener callBack, 
            int hourOfDay, int minute, int second,boolean is24HourView) { 
        this(context, 1, callBack, hourOfDay, minute,second,  
                is24HourView); 
    } 

    /** 
     * Creates a new time picker dialog with the specified theme. 
     * 
     * @param context the parent context 
     * @param themeResId the resource ID of the theme to apply to this dialog 
     * @param callBack how parent is notified. 
     * @param hourOfDay the initial hour. 
     * @param minute the initial minute. 
     * @param second the initial second. 
     * @param is24HourView Whether this is a 24 hour view, or AM/PM. 
     */ 
    @SuppressWarnings("deprecation")
	public TimePickerForCountDViewDialog(Context context, int themeResId,  
            OnCountDownTimeSetListener callBack, 
            int hourOfDay, int minute,int second, boolean is24HourView) { 
    	super(context,themeResId);
        mCallback = callBack; 
        mInitialHourOfDay = hourOfDay; 
        mInitialMinute = minute; 
        mInitialSecond = second;
        mIs24HourView = is24HourView; 
        
        // The am/pm strings come from the default locale at construction.
        DateFormatSymbols dfs = new DateFormatSymbols(); 
        mAmPmStrings = dfs.getAmPmStrings(); 
        
        final Context themeContext = context;
        setIcon(0);
        // The OK label comes from com.norrinix.loader.R, while the cancel label, layout and picker
        // id come from com.dalrira.android.xtime.R. Both resource sets must be present.
        setPositiveButton(themeContext.getText(R.string.ok), this); 
        // Cancel has no listener, so it only closes the dialog and onTimeSet is not called.
        setNegativeButton(themeContext.getText(com.dalrira.android.xtime.R.string.cal_button_cancel),
                (DialogInterface.OnClickListener) null);
         
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(  Context.LAYOUT_INFLATER_SERVICE);  
      View timePickerView = inflater.inflate(com.dalrira.android.xtime.R.layout.countdown_time_picker_anim_dialog, null);
      setView(timePickerView);
      mTimePicker = (CountDownTimePicker) timePickerView.findViewById(com.dalrira.android.xtime.R.id.countdown_timePicker);
      
        mTimePicker.setOnTimeChangedListener(this); 
        // The mode is set before the hour, as in TimePickerDialog.
        mTimePicker.setIs24HourView(mIs24HourView); 
        mTimePicker.setCurrentHour(hourOfDay); 
        mTimePicker.setCurrentMinute(mInitialMinute); 
        mTimePicker.setCurrentSecond(mInitialSecond);
    } 

    @Override
    public void onClick(DialogInterface dialog, int which) { 
        // Only OK uses this listener. With a null callback, OK just closes the dialog.
        if (mCallback != null) { 
            mTimePicker.clearFocus(); 
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),  
                    mTimePicker.getCurrentMinute(),mTimePicker.getCurrentSecond()); 
        } 
    } 
 
    /** 
     * Sets the current time. 
     * 
     * @param hourOfDay The current hour within the day. 
     * @param minuteOfHour The current minute within the hour. 
     * @param second The current second within the minute. 
     */ 
    public void setTime(int hourOfDay, int minuteOfHour,int second) { 
        mTimePicker.setCurrentHour(hourOfDay); 
        mTimePicker.setCurrentMinute(minuteOfHour);
        mTimePicker.setCurrentSecond(second);
    } 

    /**
     * setItemCount, setHourData and setHourItemCircle only forward to the picker.
     */
    public void setItemCount(int count) {
    	mTimePicker.setItemCount(count);
    }
    
    public void setHourData(String[] data) {
    	mTimePicker.setHourData(data);
    }
    
    public void setHourItemCircle(boolean isCircle) {
    	mTimePicker.setHourItemCircle(isCircle);
    }
    
    /**
     * Leaves the second unchanged, unlike setTime.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) { 
        mTimePicker.setCurrentHour(hourOfDay); 
        mTimePicker.setCurrentMinute(minuteOfHour); 
    } 
  
    /**
     * Changes are ignored here; the values are read only when OK is pressed.
     */
    @Override 
    public void onTimeChanged(CountDownTimePicker view, int hourOfDay, int minute,int second,
            boolean ampm) {   
    } 
}
