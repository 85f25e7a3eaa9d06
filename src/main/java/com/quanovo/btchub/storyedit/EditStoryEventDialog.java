/*
 * Shows a modal dialog for editing one story event's start, end, timezone and description, and
 * returns the results through getters once the user confirms. The constructor shifts the given
 * start and end with TimezoneUtils.applyOffset toward local values and starts a cursor loader for
 * the timezone list. show calls createDialog to build the views. Both createDialog and
 * onLoadFinished try to select the current timezone, and whichever runs when both the spinner and
 * the cursor exist applies it. Pickers, the message field and the spinner write into shared state
 * (start, end, timezone) and rerun validate, which enables or dims OK; a valid OK shifts the times
 * back and runs the saved callback.
 */
package com.quanovo.btchub.storyedit;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.DatePickerDialogFragment;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.dialogs.TimePickerDialogFragment;
import com.quanovo.btchub.common.dialogs.TimeSetListener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubTimezone;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.TimezoneUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Works only with an EditStoryActivity context, because the constructor and both pickers cast
 * context to it to reach its loader and fragment managers.
 */
public class EditStoryEventDialog implements LoaderManager.LoaderCallbacks, TintChangeListener {

    private Context context;
    private int titleResId;
    /**
     * start and end are each wrapped in a TimeHolder so the picker listeners, which find the
     * holder through a button's tag, can overwrite the time in place; values are whole seconds,
     * since validate multiplies them by 1000 to get milliseconds.
     */
    private TimeHolder start;
    private TimeHolder end;
    private EditText messageField;
    /**
     * Timezone id matched against the tz column; it is replaced whenever the spinner selection
     * changes.
     */
    private String timezone;
    /**
     * Holds the initial text until a valid OK replaces it with the field's Editable;
     * getDescription converts it to a String.
     */
    private CharSequence mDescription;
    /**
     * Callback run after a valid OK, once the times have been converted back.
     */
    private Runnable mRunnable;
    private Spinner timezoneSpinner;
    private SimpleCursorAdapter timezoneAdapter;
    private Button endDateButton;
    private Button endTimeButton;
    private Button startDateButton;
    private Button startTimeButton;

    private View dialogView;
    private android.support.v7.app.AlertDialog alertDialog;
    /**
     * Result of the latest validate call; the OK handler checks it again, so an invalid state
     * never reaches the callback.
     */
    private boolean valid;

    /**
     * Revalidates with errors shown on every edit of the message, so clearing the field
     * immediately flags it as required and disables OK.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            validate(true);
        }
    };

    /**
     * The times are shifted right away, before any view exists, so getStart and getEnd return
     * shifted values until a valid OK converts them back.
     */
    public EditStoryEventDialog(Context ctx, int titleResId,
                                int start, int end, String timezone,
                                String description) {
        context = ctx;
        this.titleResId = titleResId;

        this.start = new TimeHolder();
        this.start.time = start;
        this.end = new TimeHolder();
        this.end.time = end;
        this.timezone = timezone;
        this.mDescription = description;

        updateTimes(true);

        // The adapter starts without a cursor and shows the description column; the loader's
        // cursor is swapped in later by onLoadFinished.
        timezoneAdapter = new SimpleCursorAdapter(context,
                R.layout.item_spinner, null, new String[] { "description" }, new int[] { android.R.id.text1 }, 0);
        timezoneAdapter.setDropDownViewResource(R.layout.item_dropdown_spinner);

        ((EditStoryActivity)(context)).getSupportLoaderManager().restartLoader(R.id.loader_editstory_dialogtimezone, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

        // Only the timezone loader started in the constructor is handled; any other id throws.
        if(loaderId != R.id.loader_editstory_dialogtimezone) {
            throw new IllegalArgumentException("Wrong loader id");
        }

        // Queries every timezone row ordered by _id, the order updateTimezoneSelection relies on
        // when it turns an id into a spinner position.
        return new CursorLoader(context,
                HubTimezone.D.URI, null,
                null, null,
                "_id");
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        swapTimezones(loader, (Cursor) o);
    }

    /**
     * Swaps in the new cursor before reselecting the current timezone, because spinner positions
     * only point at rows once a cursor is present.
     */
    public void swapTimezones(Loader<Cursor> objectLoader, Cursor data) {
        timezoneAdapter.swapCursor(data);
        updateTimezoneSelection();
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor when the loader resets so the adapter stops reading it.
        timezoneAdapter.swapCursor(null);
    }


    /**
     * Called with true in the constructor and with false from the OK handler, in both cases using
     * the timezone selected at that moment; this pair turns the caller's values into displayed
     * values and back.
     */
    private void updateTimes(boolean isToLocal) {
        start.time = TimezoneUtils.applyOffset(isToLocal, start.time, timezone);
        end.time = TimezoneUtils.applyOffset(isToLocal, end.time, timezone);
    }

    /**
     * Uses the UTC formatters because the zone offset was already applied in updateTimes, so the
     * labels show the stored values as wall-clock time.
     */
    private void updateButtonLabels() {
        startDateButton.setText(DateTextFormatter.formatDateUtc(start.time));
        startTimeButton.setText(DateTextFormatter.formatTimeUtc(start.time));
        endDateButton.setText(DateTextFormatter.formatDateUtc(end.time));
        endTimeButton.setText(DateTextFormatter.formatTimeUtc(end.time));
    }

    /**
     * Recomputes valid from scratch. Old errors are cleared first so a fixed problem stops
     * showing; then the message must be non-empty and start must not be after end. With showErrors
     * false only the OK button is updated, as happens on first show.
     */
    private void validate(boolean showErrors) {

        valid = true;

        endDateButton.setError(null);
        endTimeButton.setError(null);
        messageField.setError(null);

        if (messageField.getText().length() == 0) {
            valid = false;
            if (showErrors) messageField.setError(context.getResources().getString(R.string.this_field_is_required));
        }

        // Equal start and end pass. When the end is earlier, the error goes on the end time button
        // if both fall on the same UTC day (for example 10:00 to 09:00), and on the end date
        // button otherwise.
        if (start.time > end.time) {

            final Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis((long) this.start.time * 1000);
            // UTC matches the UTC labels, so the same-day check uses the calendar the buttons
            // display.
            startCal.setTimeZone(TimeZone.getTimeZone("UTC"));

            final Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis((long) this.end.time * 1000);
            endCal.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                if (showErrors) endTimeButton.setError("");
            } else {
                if (showErrors) endDateButton.setError("");
            }

            valid = false;
        }

        updateOkButton();
    }

    /**
     * Needs alertDialog to have been shown, since the positive button is looked up from it.
     */
    private void updateOkButton() {
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // On API levels other than 21 and 22 the enabled state is also shown through alpha. The
        // RGB is kept, with full alpha when valid and 0x80 when not, so 0xFF123456 becomes
        // 0x80123456.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int buttonColor = okButton.getCurrentTextColor() & 0xFFFFFF; //Get current color without alpha
            okButton.setTextColor(valid ? (buttonColor | 0xFF000000) : (buttonColor | 0x80000000)); //Set that color, full or 50% opaque
        }
        okButton.setEnabled(valid);
    }

    /**
     * Does nothing until createDialog has made the spinner. The position is the row id minus one,
     * which matches only while ids run 1, 2, 3 and so on in the loader's _id order. An unknown
     * zone is logged to Crashlytics and the spinner keeps its current item.
     */
    private void updateTimezoneSelection() {
        if (timezoneSpinner != null) {
            HubTimezone tz = HubDataAccess.getInstance().queryFirst(HubTimezone.D.URI, null,
                    "tz=?", QueryUtils.stringArgs(timezone), "_id", HubTimezone.class);
            if (tz != null) {
                timezoneSpinner.setSelection(tz.getId() - 1);
            } else {
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("Timezone " + timezone + " was not found"));
            }
        }
    }

    /**
     * Builds the dialog without showing it; show stores the result in alertDialog, which validate
     * needs.
     */
    private android.support.v7.app.AlertDialog createDialog() {

        final HubAlertDialog builder = new HubAlertDialog(context);

        final LayoutInflater inflater = ViewUtils.inflaterFor(context);
        dialogView = inflater.inflate(R.layout.dlg_editstoryevent, null);
        messageField = (EditText)dialogView.findViewById(R.id.editText_message);
        // The text is set before the watcher is attached, so the initial text does not trigger
        // validate while alertDialog is still unassigned.
        messageField.setText(mDescription);
        messageField.addTextChangedListener(textWatcher);

        // Touches outside the dialog do not dismiss it.
        builder.setCanceledOnTouchOutside(false);
        builder.setView(dialogView);
        builder.setTitle(titleResId);

        // Both rows use the same inner layout, so each row's views are found by the same ids
        // looked up within that row.
        TableRow tableRow1 = (TableRow)dialogView.findViewById(R.id.tablerow_start);
        TableRow tableRow2 = (TableRow)dialogView.findViewById(R.id.tablerow_end);

        ((TextView)tableRow1.findViewById(R.id.text_description)).setText(R.string.event_starts);
        ((TextView)tableRow2.findViewById(R.id.text_description)).setText(R.string.event_ends);

        startDateButton = (Button)tableRow1.findViewById(R.id.btn_date);
        startTimeButton = (Button)tableRow1.findViewById(R.id.btn_time);
        endDateButton = (Button)tableRow2.findViewById(R.id.btn_date);
        endTimeButton = (Button)tableRow2.findViewById(R.id.btn_time);

        timezoneSpinner = (Spinner)dialogView.findViewById(R.id.spinner_timezone);
        timezoneSpinner.setAdapter(timezoneAdapter);
        updateTimezoneSelection();
        timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Maps the selected row id back to its tz value and relabels the buttons. The
                // stored times are not reshifted, so the shown wall-clock values stay the same and
                // only the conversion on OK uses the new zone.
                HubTimezone tz = HubDataAccess.getInstance().queryFirst(HubTimezone.D.URI, null,
                        "_id=?", QueryUtils.longArgs(id), "_id", HubTimezone.class);
                timezone = tz.getTz();
                updateButtonLabels();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        updateButtonLabels();

        // Opens a date picker for whichever TimeHolder the clicked button carries and is shared by
        // both date buttons; the chosen timestamp replaces that holder's time, then labels and
        // validity are refreshed.
        final View.OnClickListener startClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TimeHolder td = (TimeHolder) view.getTag();
                DatePickerDialogFragment datePicker = DatePickerDialogFragment.newInstance(td.time);
                datePicker.setOnDateSetListener(new TimeSetListener() {
                    @Override
                    public void onTimeSelected(int timestamp) {
                        td.time = timestamp;
                        updateButtonLabels();
                        validate(true);
                    }
                });

                datePicker.show(((EditStoryActivity)context).getSupportFragmentManager(), "datePicker");
            }
        };

        // Same flow with a time picker, shared by both time buttons.
        final View.OnClickListener endClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TimeHolder td = (TimeHolder) view.getTag();
                TimePickerDialogFragment timePicker = TimePickerDialogFragment.newInstance(td.time);
                timePicker.setListener(new TimeSetListener() {
                    @Override
                    public void onTimeSelected(int timestamp) {
                        td.time = timestamp;
                        updateButtonLabels();
                        validate(true);
                    }
                });

                timePicker.show(((EditStoryActivity)context).getSupportFragmentManager(), "timePicker");
            }
        };

        // The tags tie each button to start or end, which is how the shared listeners know which
        // value to edit.
        startDateButton.setTag(start);
        startDateButton.setOnClickListener(startClickListener);
        startTimeButton.setTag(start);
        startTimeButton.setOnClickListener(endClickListener);
        endDateButton.setTag(end);
        endDateButton.setOnClickListener(startClickListener);
        endTimeButton.setTag(end);
        endTimeButton.setOnClickListener(endClickListener);

        // Only a valid state stores the description, converts the times back and notifies the
        // listener.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (valid) {
                    mDescription = messageField.getText();
                    // Converting here rather than in the getters means the getters return
                    // caller-format values only after a valid OK.
                    updateTimes(false);
                    if (mRunnable != null) {
                        mRunnable.run();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // Registers this object for tint changes so the spinner, message field and OK button are
        // restyled.
        builder.setChildTintChanged(this);

        return builder;
    }

    /**
     * validate(false) runs after show because the positive button exists only once the dialog is
     * shown; it disables OK without flagging fields the user has not touched yet. Any exception,
     * such as a window token that is no longer valid, is logged and swallowed, so the dialog
     * simply does not appear.
     */
    public void show() {
        try {
            alertDialog = createDialog();
            alertDialog.show();
            validate(false);
        } catch (WindowManager.BadTokenException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void setOnSavedListener(Runnable runnable) {
        mRunnable = runnable;
    }

    /**
     * Before a valid OK this and getEnd return the shifted display values.
     */
    public int getStart() {
        return start.time;
    }

    public int getEnd() {
        return end.time;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getDescription() {
        return mDescription.toString();
    }

    /**
     * Also reruns updateOkButton so the OK button's alpha still matches valid.
     */
    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintSpinner(timezoneSpinner);
        ColorTinter.getInstance().tintEditText(messageField);
        updateOkButton();
    }

    /**
     * Mutable box that lets one listener update either start or end through a view tag.
     */
    private class TimeHolder {
        private int time;
    }

}
