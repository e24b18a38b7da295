/*
 * Shows a date picker that opens on today and passes the chosen date, with this fragment's tag, to
 * an IDateSetResult delegate. The add-23:59 flag chooses between the start of the chosen day and
 * 23:59.
 */
package com.cysarel.appsecurity.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cysarel.appsecurity.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private IDateSetResult mDelegate;
    private boolean mAdd2359;

    public interface IDateSetResult {
        void onDateSelected(Date date, String tag);
    }

    public DatePickerFragment() {

    }

    public IDateSetResult getDelegate() {
        return mDelegate;
    }

    public void setDelegate(IDateSetResult delegate) {
        mDelegate = delegate;
    }

    public boolean getAdd2359() {
        return mAdd2359;
    }

    public void setAdd2359(boolean add2359) {
        mAdd2359 = add2359;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), R.style.datepicker, this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();
        if (mAdd2359) {
            // This overload keeps the current seconds and milliseconds, so a pick made at
            // 10:15:42.123 gives 23:59:42.123 on the chosen day.
            calendar.set(year, month, day, 23,59);
        }
        else {
            // Seconds and milliseconds are cleared as well, giving exactly 00:00:00.000 local
            // time.
            calendar.set(year, month, day, 0,0,0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        if (mDelegate != null) {
            // The tag lets one delegate tell several pickers apart. If no delegate is set, nothing
            // receives the date.
            mDelegate.onDateSelected(calendar.getTime(), getTag());
        }

    }
}
