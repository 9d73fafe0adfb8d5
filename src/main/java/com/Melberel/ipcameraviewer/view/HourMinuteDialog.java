/*
 * A title-less dialog for picking an hour and a minute, reporting the choice to a
 * TimePickerDialog.OnTimeSetListener when OK is pressed. The hour and minute fields hold the
 * value, and the two text fields only display it. Arrow buttons step the value through adjustHour
 * or adjustMinute, which wrap around, and then refreshFields redraws the text. readInput goes the
 * other way: it parses the text back into the fields and then calls setTime, which normalizes the
 * value and refreshes the display. It runs on OK, on a touch of the background and on the Enter
 * key.
 */
package com.Melberel.ipcameraviewer.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.R;

public class HourMinuteDialog extends Dialog 
{
	/**
	 * After setTime or any adjust call, hour is kept in 0..23 and minute in 0..59.
	 */
	private int hour = 0;
	private int minute = 0;
	private EditText hourEdit = null;
	private EditText minuteEdit = null;
	/**
	 * OK calls this listener without a null check, so the constructor must be given a non-null
	 * listener.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = null;
	
	public HourMinuteDialog(Context context, TimePickerDialog.OnTimeSetListener listener) 
	{
		super(context);
     	requestWindowFeature(Window.FEATURE_NO_TITLE);     	    	
		setContentView(R.layout.time_picker);
		
		this.timeSetListener = listener;
    	
		// Each button is looked up by id and wired only if the layout has it, so a missing button
		// is skipped rather than failing.
		Button eventButton = (Button)this.findViewById(R.id.dialog_button_ok);
		if (eventButton != null)
		{
			eventButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					// Typed text is read first so the reported time matches the fields. The picker
					// argument is null because no TimePicker widget exists here.
					readInput();
					timeSetListener.onTimeSet(null, hour, minute);
					cancel();
				}
			});
		}
		
		eventButton = (Button)this.findViewById(R.id.dialog_button_cancel);
		if (eventButton != null)
		{
			eventButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					cancel();
				}
			});
		}
		
		ImageButton arrowButton = (ImageButton)this.findViewById(R.id.ImageButtonUPH);
		if (arrowButton != null)
		{
			arrowButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					// Each arrow changes the stored value first, then refreshFields makes the text
					// match it.
					HourMinuteDialog.this.adjustHour(+1);
					HourMinuteDialog.this.refreshFields();
				}
			});
		}
		
		arrowButton = (ImageButton)this.findViewById(R.id.ImageButtonDOWNH);
		if (arrowButton != null)
		{
			arrowButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					HourMinuteDialog.this.adjustHour(-1);
					HourMinuteDialog.this.refreshFields();
				}
			});
		}
		
		arrowButton = (ImageButton)this.findViewById(R.id.ImageButtonUPM);
		if (arrowButton != null)
		{
			arrowButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{
					HourMinuteDialog.this.adjustMinute(+1);
					HourMinuteDialog.this.refreshFields();
				}
			});
		}
		
		arrowButton =  (ImageButton)this.findViewById(R.id.ImageButtonDOWNM);
		if (arrowButton != null)
		{
			arrowButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) 
				{ 
					HourMinuteDialog.this.adjustMinute(-1); 
					HourMinuteDialog.this.refreshFields();
				}
			});
		}
		
		// Unlike the buttons, these two fields and the background layout are used without null
		// checks, so the layout must define them.
		hourEdit = (EditText)this.findViewById(R.id.editTextHour);
		minuteEdit = (EditText)this.findViewById(R.id.editTextMinute);
		hourEdit.clearFocus();
		minuteEdit.clearFocus();
		// Both fields are made non-focusable, so the arrows are the main way to change them.
		// readInput still parses whatever text they hold.
		hourEdit.setFocusable(false);
		minuteEdit.setFocusable(false);

		LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearlayoutbg);
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press on the background hides the soft keyboard and takes in any typed text.
				// Returning false leaves the event unconsumed.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hourEdit.clearFocus();
					minuteEdit.clearFocus();
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //強制隱藏鍵盤
					readInput();
				}
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
				}
				return false;
			}
		});
	}
	
	/**
	 * Wraps by at most one day, which is enough for the ±1 steps used here: 23+1 gives 24, then 0;
	 * 0-1 gives -1, then 23.
	 */
	private void adjustHour(int adjust)
	{
		hour+=adjust;
		if(hour >= 24) hour -= 24;
		if(hour < 0) hour += 24;
	}
	
	/**
	 * Carries into the hour. Minute 59+1 gives 0 and the hour goes up by one; 0-1 gives 59 and the
	 * hour goes down by one, with the hour wrapping as well.
	 */
	private void adjustMinute(int adjust)
	{
		minute+=adjust;
		if(minute >= 60) { minute -= 60; adjustHour(+1); }
		if(minute < 0) { minute += 60; adjustHour(-1); }
	}
	
	/**
	 * Empty text leaves -1, and out-of-range numbers fail the checks, so the current value is
	 * kept. For example, "25" leaves the hour unchanged. Text that is not a number makes parseInt
	 * throw NumberFormatException.
	 */
	private void readInput()
	{
		String strHour = hourEdit.getEditableText().toString();
		String strMinute = minuteEdit.getEditableText().toString();
		int tempHour = -1;
		int tempMinute = -1;
		if(!strHour.isEmpty()) tempHour = Integer.parseInt(strHour);
		if(!strMinute.isEmpty()) tempMinute = Integer.parseInt(strMinute);
		if(tempHour >= 0 && tempHour < 24) this.hour = tempHour;
		if(tempMinute >= 0 && tempMinute < 60) this.minute = tempMinute;
		setTime(this.hour, this.minute);
	}
	
	/**
	 * Zero-pads to two digits, so 7 shows as "07" and 12 as "12".
	 */
	private void refreshFields()
	{
		String strHour = null;
		String strMinute = null;
		if(hour >= 10) { strHour = String.valueOf(hour); }
		else { strHour = "0" + String.valueOf(hour); }
		if(minute >=10) { strMinute = String.valueOf(minute); }
		else { strMinute = "0" + String.valueOf(minute); }
		hourEdit.setText(strHour);
		minuteEdit.setText(strMinute);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		FileLogger.info("SenaoTimePickerDlg", "key pressed: " + event.getCharacters());
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The two zero-step adjusts normalize a single overflow. setTime(23, 60) sets minute 60 to 0
	 * and carries the hour to 24, which wraps to 0.
	 */
	public void setTime(int hour, int minute)
	{
		this.hour = hour;
		this.minute = minute;
		adjustMinute(0);
		adjustHour(0);

		refreshFields();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears focus and hides the keyboard, then still goes to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			hourEdit.clearFocus();
			minuteEdit.clearFocus();
			InputMethodManager imm = (InputMethodManager)hourEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(hourEdit.getWindowToken(), 0); //強制隱藏鍵盤
		}
		if(keyCode == KeyEvent.KEYCODE_ENTER) 
		{
			readInput();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
