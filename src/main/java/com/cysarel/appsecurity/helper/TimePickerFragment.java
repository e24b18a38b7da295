package com.cysarel.appsecurity.helper;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog fragment that reports the picked time to a delegate, along with the fragment's tag so one
 * delegate can tell several pickers apart.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private ITimeSetResult mDelegate;
    private Date mDefaultDate;

    public ITimeSetResult getDelegate() {
        return mDelegate;
    }

    public void setDelegate(ITimeSetResult mDelegate) {
        this.mDelegate = mDelegate;
    }

    public Date getDate() {
        return mDefaultDate;
    }

    public void setDate(Date defaultDate) {
        mDefaultDate = defaultDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // The picker always opens at the current time of day. The date passed to setDate only
        // affects the result in onTimeSet.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * Builds the result from the day of mDefaultDate plus the picked hour and minute. Seconds and
     * milliseconds keep the values of the moment the dialog was confirmed, because Calendar.set(y,
     * m, d, h, min) does not touch them.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        final Calendar newTime = Calendar.getInstance();
        if (mDefaultDate != null) {
            // Use the date of the default date and the time entered
            final Calendar curTime = Calendar.getInstance();
            curTime.setTime(mDefaultDate);
            newTime.set(curTime.get(Calendar.YEAR), curTime.get(Calendar.MONTH), curTime.get(Calendar.DATE), hourOfDay, minute);

        } else {
            // No default date: only the time entered is meaningful
            newTime.set(0, 0, 0, hourOfDay, minute);
        }

        // Raise the delegate if it is set
        if (mDelegate != null) {
            // Nothing is reported when no delegate is set, so the picked time is lost.
            mDelegate.onTimeSelected(newTime.getTime(), getTag());
        }
    }

    public interface ITimeSetResult {
        public void onTimeSelected(Date time, String tag);
    }

}
