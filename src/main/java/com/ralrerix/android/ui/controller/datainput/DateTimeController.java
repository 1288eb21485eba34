package com.ralrerix.android.ui.controller.datainput;

import android.annotation.SuppressLint;

import com.ralrerix.android.ui.controller.DataInputControl;
import com.ralrerix.android.utils.LocaleDateFormats;
import com.ralrerix.android.utils.logging.MstrLog;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base class for date & time controllers
 */
@SuppressLint("SimpleDateFormat") 
public abstract class DateTimeController extends InputHandler {
    /**
     * Previous value used to check for modification
     */
    protected String previousValue;
    
    /**
     * Flag used to determine if the current value entered is valid
     */
    protected boolean valid = true;
    
    /**
     * Month is 1..12 and hour is 0..23. The parsers fill these fields and the formatters read
     * them.
     */
    protected int year, month, day, hour, minute, second;
    
    public DateTimeController(InputControl control, DataInputHost inputData) {
        super(control, inputData);
    }
    
    /**
     * Returns the text shown to the user for a canonical value. Time values (type 15) pass through
     * unchanged. Dates (14) and date-times (16) are parsed with a fixed US pattern and reformatted
     * for display. If parsing fails or throws, the input comes back unchanged.
     */
    private String formatDisplayValue(String value) {
    	int dataType = getControl().getDataType();
    	if(dataType == 15){
    		
    		return value;
    	}
		String format = null;
		if(dataType == 16){
			 format = "M/dd/yy h:mm:ss a";;
		}else if(dataType  == 14){
			format = "M/dd/yy";
		}
		if(format != null){
			// "yy" reads a four-digit year literally, so "3/05/2024" from formatDateValue parses
			// as 2024, not 0020.
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			Date date = null;
			try {
				date = sdf.parse(value);
			} catch (ParseException e1) {
				MstrLog.ignoreThrowable(e1);
			}catch( Throwable t){
				return value;
			}
			if (date != null) {
				String formatString = "";
				InputControl control = getControl();
				// The host's format string is used only when the control's host is a proxy whose
				// delegate is a DataInputControl. Any other host falls back to the locale pattern.
				if (control != null && control.inputData instanceof InputControlProxy) {
					DataInputHost delegate = ((InputControlProxy) control.inputData).getDelegate();
					if (delegate instanceof DataInputControl) {
						formatString = delegate.getFormatString();
					}
				} 
				if (formatString == null || formatString.isEmpty()) {
					int lcid = LocaleDateFormats.getLcid();
					
					if (dataType == 16) {
						formatString = LocaleDateFormats.getDateTimePattern(lcid);
					} else if (dataType == 14) {
						formatString = LocaleDateFormats.getDatePattern(lcid);
					}
				}
				// This uses the default locale, unlike the US-locale parse above.
				SimpleDateFormat valueFormat = new SimpleDateFormat(formatString);
				value = valueFormat.format(date);
			}
			return value; 
		}else{
			return value;
		}		
    }
    
    /**
     * Parse a date value
     * 
     * @param value - formatted date value in MM/dd/yyyy format
     */
    private void parseDateValue(String value) {
        // A null or empty value becomes the current date and is marked invalid.
        if (value == null || value.length() == 0) {
            resetToNow();
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            try {                
                Date date = sdf.parse(value);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                
                year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is 0-based, so March is stored as 3.
                month = cal.get(Calendar.MONTH)+1;
                day = cal.get(Calendar.DAY_OF_MONTH);
                
                // Date-only values carry no time, so the time fields are cleared.
                hour = 0;
                minute = 0;
                second = 0;
            } catch (ParseException e) {
                resetToNow();
            }
        }
    }
    
    /**
     * Parse a datetime value
     * 
     * @param value - formatted datetime value in MM/dd/yyyy {hh|HH}:mm:ss [AM|PM] format
     */
    private void parseDateTimeValue(String value) {
        if (value == null || value.length() == 0) {
            resetToNow();
        } else {

        	// The 12-hour form is tried first and 24-hour is the fallback. A format counts only if
        	// it consumes the whole string: "03/05/2024 01:00:00 PM" stops at index 19 under the
        	// 24-hour pattern and is rejected.
        	String[] formats = {
        			"MM/dd/yyyy hh:mm:ss a",
        			"MM/dd/yyyy HH:mm:ss"
        			};
        	Date date = null;
        	ParsePosition position = new ParsePosition(0);
        	for (int i = 0; i < formats.length; i++) {
        		SimpleDateFormat sdf = new SimpleDateFormat(formats[i], Locale.US);
        		// The shared position is reset so each pattern starts at the first character.
        		position.setIndex(0);
				date = sdf.parse(value,position);
				if (date != null && position.getIndex() == value.length())
					break;
			}

            
            // This is checked again because the loop also ends when the last pattern fails.
            if (date != null && position.getIndex() == value.length()){
            	
            	Calendar cal = Calendar.getInstance();
            	cal.setTime(date);
            	
            	year = cal.get(Calendar.YEAR);
            	month = cal.get(Calendar.MONTH)+1;
            	day = cal.get(Calendar.DAY_OF_MONTH);
            	
            	hour = cal.get(Calendar.HOUR_OF_DAY);
            	minute = cal.get(Calendar.MINUTE);
            	second = cal.get(Calendar.SECOND);
            	
            }else{
            	resetToNow();
            }
        }
    }
    
    /**
     * Parse a time value
     * 
     * @param value - formatted time value in h:mm AM|PM format
     */
    private void parseTimeValue(String value) {
        // Expects "h:mm AM|PM" or "h:m:s AM|PM" (as formatTimeValue writes it), with the marker as
        // the last token; the date is fixed to 1900-01-01. A null, short or non-numeric value
        // throws, and parseValue turns that into a reset to now.
        String[] items = value.split("[/ :]");
        
        for (int i = 0; i < items.length; i++) {
            year = 1900;
            month = 1;
            day = 1;
            
            hour = Integer.parseInt(items[0]);
            minute = Integer.parseInt(items[1]);
            second = 0;
            
            // Converts to 24-hour time: 12 PM stays 12, 1 PM becomes 13, 12 AM becomes 0. Any
            // token other than "PM" counts as AM.
            if (items[items.length - 1].equals("PM")) {
                if (hour != 12)
                    hour += 12;
            } else {
                if (hour == 12)
                    hour = 0;
            }
        }
    }
    
    /**
     * Format date value
     * 
     * @return formatted date value in M/dd/yyyy format
     */
    @SuppressLint("DefaultLocale") 
    private String formatDateValue() {
        // Example: month 3, day 5, year 2024 gives "3/05/2024".
        return String.format("%d/%02d/%02d", month, day, year);
    }
    
    /**
     * Format datetime value
     * 
     * @return formatted datetime value in M/d/yyyy h:mm:ss AM|PM format
     */
    @SuppressLint("DefaultLocale") 
    private String formatDateTimeValue() {
        // (hour + 11) % 12 + 1 maps 0 to 12 and 13 to 1. Example: 2024-03-05 13:07:09 gives
        // "3/5/2024 1:07:09 PM".
        return String.format("%d/%d/%d %d:%02d:%02d %s", month, day, year, (hour + 11) % 12 + 1, minute, second, hour >= 12 ? "PM" : "AM");
    }
    
    /**
     * Format time value
     * 
     * @return formatted time value in h:m:s AM/PM format
     */
    @SuppressLint("DefaultLocale")
    private String formatTimeValue() {
        // Minutes and seconds are not padded: 09:05:00 gives "9:5:0 AM".
        return String.format("%d:%d:%d %s", (hour + 11) % 12 + 1, minute, second, hour >= 12 ? "PM" : "AM");
    }
    
    /**
     * Reset value to current date & time
     */
    private void resetToNow() {
    	Calendar cal = Calendar.getInstance();
    	
    	year = cal.get(Calendar.YEAR);
    	month = cal.get(Calendar.MONTH) + 1;
    	day = cal.get(Calendar.DAY_OF_MONTH);
    	second = minute = hour = 0;
        // Marking the value invalid forces the next commitValue to write, even if the text is
        // unchanged.
        valid = false;
    }
    
    /**
     * Parse value according to type of data
     * 
     * @param value - formatted value
     */
    protected void parseValue(String value) {
        // Any parser exception falls back to now. Unknown types are parsed as date-time.
        try {
            switch (inputData.getDataType()) {
                case 14:
                    parseDateValue(value);
                    break;
                case 15:
                    parseTimeValue(value);
                    break;
                case 16:
                    parseDateTimeValue(value);
                    break;
                default:
                    parseDateTimeValue(value);
                    break;
            }
        } catch (Exception e) {
            resetToNow();
        }
    }
    
    /**
     * Format value according to type of data
     * 
     * @return formatted value
     */
    protected String formatValue() {
    	
        // Unknown types format as date-time, matching parseValue.
        switch (inputData.getDataType()) {
            case 14:
                return formatDateValue();
            case 15:
                return formatTimeValue();
            case 16:
                return formatDateTimeValue();
            default:
                return formatDateTimeValue();
        }
    }
    
    /**
     * Commit value if it was changed or the previous one was invalid
     */
    protected void commitValue() {
        String value = formatValue();
        // Writes when the text changed or the last parse failed. previousValue is not updated
        // here.
        if (!valid || !value.equals(previousValue)) {
        	String displayValue = formatDisplayValue(value);
            // The display text goes in the rawValue position and the canonical text in the value
            // position.
            getControl().onValueSelected(displayValue, value);
            valid = true;
        }
    }
    
    @Override
    public void setCallback(ControllerListener callbackListener) {
        super.setCallback(callbackListener);
        // The listener is notified at registration, so it sees this controller immediately.
        callbackListener.onControllerChanged(this);
    }
}
