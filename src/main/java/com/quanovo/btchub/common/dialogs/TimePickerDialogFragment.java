/*
 * Shows a 24-hour TimePickerDialog preset from a timestamp in seconds read as UTC, and reports
 * back that timestamp with only its hour and minute replaced. The timestamp arrives through the
 * fragment arguments, is kept in originalTime and is saved in instance state so recreation
 * restores it. The listener is a plain field that is not saved, so setListener must be called
 * again after recreation.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{  private static final String KEY_ORIGINAL_TIME = "original_time";

   private TimeSetListener listener;
   /**
    * Seconds since the epoch, interpreted in UTC both when presetting the picker and when building
    * the result.
    */
   private int originalTime;

   public static TimePickerDialogFragment newInstance(int adjustedDate)
   {  TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();
      Bundle args = new Bundle();
      args.putInt(KEY_ORIGINAL_TIME, adjustedDate);
      dialogFragment.setArguments(args);

      return dialogFragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      Bundle info = getArguments();
      // When a saved state bundle is passed, the value is read from it instead of the arguments.
      if(savedInstanceState != null) info = savedInstanceState;
      originalTime = info.getInt(KEY_ORIGINAL_TIME);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Widening to long before multiplying by 1000 keeps the milliseconds from overflowing int.
      calendar.setTimeInMillis(((long) originalTime) * 1000);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);

      // The final true selects the 24-hour clock.
      return new TimePickerDialog(getActivity(), this, hour, minute, true);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {  super.onSaveInstanceState(outState);
      outState.putInt(KEY_ORIGINAL_TIME, originalTime);
   }

   public void setListener(TimeSetListener listener)
   {  this.listener = listener;
   }

   /**
    * Keeps the original day and seconds and does nothing without a listener. Example: originalTime
    * 90000 shows hour 1, minute 0 in UTC; picking 13:30 yields 86400 + 48600 = 135000.
    */
   @Override
   public void onTimeSet(TimePicker view, int hourOfDay, int minute)
   {  if(listener != null)
      {  Calendar calendar = Calendar.getInstance();
         calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
         calendar.setTimeInMillis(((long) originalTime) * 1000);

         calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
         calendar.set(Calendar.MINUTE, minute);

         listener.onTimeSelected((int) (calendar.getTimeInMillis() / 1000));
      }
   }
}
