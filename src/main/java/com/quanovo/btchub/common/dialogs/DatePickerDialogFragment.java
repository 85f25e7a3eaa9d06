/*
 * Shows a date picker seeded from a time in whole seconds and reports the picked date back, also
 * in seconds, through a TimeSetListener. The seed is kept in the arguments and saved again in
 * onSaveInstanceState, so a recreated dialog starts from the same value.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerDialogFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {
    private int originalTime;
    private TimeSetListener listener;

    public static DatePickerDialogFragment newInstance(int originalTime) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("original_time", originalTime);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(TimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("original_time", originalTime);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved state takes priority over the arguments; both store the value
        // under original_time.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        originalTime = args.getInt("original_time");
        Calendar cal = Calendar.getInstance();
        // Year, month and day are read in UTC, so the picker shows the seed's UTC calendar date
        // rather than the local one.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(((long) originalTime) * 1000L);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (listener != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(((long) originalTime) * 1000L);
            // Only the year, the month (0-based) and the day are replaced, so the seed's UTC time
            // of day survives: a seed at 01:30 UTC yields 01:30 UTC on the picked day.
            cal.set(year, monthOfYear, dayOfMonth);
            listener.onTimeSelected((int) (cal.getTimeInMillis() / 1000));
        }
    }
}
