/*
 * Lets the user edit a story's option flags, its sharing flags and two optional scheduled times,
 * expiry and publishing, inside the story editor. newInstance copies a Story's values into the
 * fragment arguments. onCreate loads them into fields, taking saved state instead after
 * recreation. onCreateView pushes those fields into checkable views, and onStoryChanged reads the
 * views back into a Story. Each time is kept in its row as the value returned by applyOffset(true,
 * ...) for the hub timezone, and is passed back through applyOffset(false, ...) with that row's
 * chosen timezone when written. A cursor loader fills one timezone adapter shared by both time
 * rows' spinners, and the rows are bound again once it finishes.
 */
package com.quanovo.btchub.storyedit;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.DatePickerDialogFragment;
import com.quanovo.btchub.common.dialogs.TimePickerDialogFragment;
import com.quanovo.btchub.common.dialogs.TimeSetListener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubTimezone;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.TimezoneUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Serves as the options page of the story editor: the activity pulls values out through
 * onStoryChanged, while canDiscard always returns true and isStoryChanged always returns false.
 */
public class EditStoryOptionsFragment extends Fragment implements LoaderManager.LoaderCallbacks, TintChangeListener, EditStoryActivity.StoryEditCallback {

    /**
     * Container for the option checks and the publish row; it stays null until onCreateView, which
     * is why onSaveInstanceState checks it before reading any views.
     */
    private LinearLayout optionsLayout;

    private CheckedTextView protectedCheck;
    private CheckedTextView highlightCheck;
    private CheckedTextView shareDeviceCheck;
    private CheckedTextView shareServerCheck;
    private CheckedTextView shareFacebookCheck;
    private CheckedTextView shareTwitterCheck;
    private CheckedTextView shareLinkedInCheck;
    private CheckedTextView annotatingCheck;
    private CheckedTextView notifyCheck;
    private CheckedTextView citrixCheck;

    private TimeRow expiresAt;
    private TimeRow publishAt;

    /**
     * Groups one scheduled-time row's views with its value; the date and time buttons carry the
     * same instance as their tag, so picker results land directly here.
     */
    private class TimeRow {
        private LinearLayout layout;
        private CheckedTextView checkBox;
        private String timezone;
        /**
         * Zero means no time is set. Any nonzero value has already been through applyOffset(true,
         * ...), and the buttons display it with the UTC formatters.
         */
        private int time;   // seconds since epoch
    }

    /**
     * One listener shared by every check in the page; only the two time-row checks get extra
     * handling.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Shared by both timezone spinners; its cursor stays null until the loader delivers rows.
     */
    private SimpleCursorAdapter timezoneAdapter;

    private Story.Type storyType;

    /**
     * These flags mirror the checks but are refreshed from the views only in readCheckStates, so
     * while the view is showing they can lag behind what the user has toggled.
     */
    private boolean protectedFlag;
    private boolean shareDevice;
    private boolean shareServer;
    private boolean shareFacebook;
    private boolean shareTwitter;
    private boolean shareLinkedIn;
    private boolean highlighted;
    private boolean mNotify;
    private boolean annotatable;
    private boolean citrix;
    private boolean expiresAtChecked;
    private boolean publishAtChecked;
    /**
     * Decides whether the publish row is shown at all; it is also saved and restored with the
     * other state, so a recreated fragment keeps the same layout.
     */
    private boolean hasPublish;

    /**
     * Expects a non-null story. Both rows start with the hub timezone id rather than any zone
     * stored in the story, and each row's checked flag is derived from whether its time is
     * nonzero.
     */
    public static EditStoryOptionsFragment newInstance(Story.Type type, Story story) {

        EditStoryOptionsFragment f = new EditStoryOptionsFragment();

        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putBoolean("is_protected", story.isProtected());
        args.putBoolean("are_notifications_enabled", story.areNotificationsEnabled());
        args.putBoolean("is_annotatable", story.isAnnotatable());
        args.putBoolean("is_highlighted", story.isHighlighted());
        args.putBoolean("share_device", story.hasSharingBit1());
        args.putBoolean("share_server", story.hasSharingBit2());
        args.putBoolean("share_facebook", story.hasSharingBit4());
        args.putBoolean("share_twitter", story.hasSharingBit8());
        args.putBoolean("share_linked_in", story.hasSharingBit16());
        args.putBoolean("citrix", story.getCitrix()==1);

        String expiresTimezone = TimezoneUtils.getHubTimezoneId();
        String publishTimezone = TimezoneUtils.getHubTimezoneId();

        int expiresEpoch = story.getExpiresAt();
        // A zero expiry is left untouched so that zero keeps meaning unset; for example an
        // expiresAt of 0 gives expires_at 0 and expiresat_checked false.
        if(expiresEpoch != 0)
            expiresEpoch = TimezoneUtils.applyOffset(true, expiresEpoch, expiresTimezone);

        int publishEpoch = story.getPublishAt();
        if(publishEpoch != 0)
            publishEpoch = TimezoneUtils.applyOffset(true, publishEpoch, publishTimezone);

        args.putInt("expires_at", expiresEpoch);
        args.putString("expires_timezone", expiresTimezone);
        args.putInt("publish_at", publishEpoch);
        args.putString("publish_timezone", publishTimezone);

        args.putBoolean("expiresat_checked", expiresEpoch != 0);
        args.putBoolean("publishat_checked", publishEpoch != 0);

        // The || binds before ?:, so has_publish is true only when getId() <= 0 and
        // getOriginalOfDraftId() is null; id 5 gives false, and id 0 with a draft original also
        // gives false.
        args.putBoolean("has_publish", story.getId() > 0 || story.getOriginalOfDraftId() != null ? false : true);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state, when present, replaces the arguments entirely. The two bundles share the
        // same keys, so every key read below must also be written in onSaveInstanceState.
        Bundle args = getArguments();

        // restore saved state
        Bundle src = savedInstanceState != null ? savedInstanceState : args;

        storyType = (Story.Type) src.getSerializable("type");

        protectedFlag = src.getBoolean("is_protected");
        mNotify = src.getBoolean("are_notifications_enabled");
        annotatable = src.getBoolean("is_annotatable");
        highlighted = src.getBoolean("is_highlighted");
        shareDevice = src.getBoolean("share_device");
        shareServer = src.getBoolean("share_server");
        shareFacebook = src.getBoolean("share_facebook");
        shareTwitter = src.getBoolean("share_twitter");
        shareLinkedIn = src.getBoolean("share_linked_in");
        citrix = src.getBoolean("citrix");

        // Fresh rows are created on every onCreate; their views are attached later in bindViews,
        // and until then layout and checkBox are null.
        expiresAt = new TimeRow();
        expiresAt.time = src.getInt("expires_at");
        expiresAt.timezone = src.getString("expires_timezone");

        publishAt = new TimeRow();
        publishAt.time = src.getInt("publish_at");
        publishAt.timezone = src.getString("publish_timezone");

        expiresAtChecked = src.getBoolean("expiresat_checked");
        publishAtChecked = src.getBoolean("publishat_checked");
        hasPublish = src.getBoolean("has_publish");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor and must exist before the loader can deliver into it
        // through swapCursor.
        timezoneAdapter = new SimpleCursorAdapter(getActivity(), R.layout.item_spinner, null,
                new String[]{"description"}, new int[]{android.R.id.text1}, 0);
        timezoneAdapter.setDropDownViewResource(R.layout.item_dropdown_spinner);

        FragmentActivity activity = getActivity();
        // Uses the activity's loader manager, and restartLoader discards any earlier loader with
        // this id, so the timezone query runs again each time the activity is created.
        activity.getSupportLoaderManager().restartLoader(R.id.loader_editstory_timezone, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the views only when they exist, so the latest toggles are saved. The times and
        // timezones already live in the TimeRow objects and need no such read.
        if(optionsLayout != null)
            readCheckStates();

        outState.putSerializable("type", storyType);
        outState.putBoolean("is_protected", protectedFlag);
        outState.putBoolean("are_notifications_enabled", mNotify);
        outState.putBoolean("is_annotatable", annotatable);
        outState.putBoolean("is_highlighted", highlighted);
        outState.putBoolean("share_device", shareDevice);
        outState.putBoolean("share_server", shareServer);
        outState.putBoolean("share_facebook", shareFacebook);
        outState.putBoolean("share_twitter", shareTwitter);
        outState.putBoolean("share_linked_in", shareLinkedIn);
        outState.putBoolean("citrix", citrix);

        outState.putInt("expires_at", expiresAt.time);
        outState.putInt("publish_at", publishAt.time);
        outState.putString("expires_timezone", expiresAt.timezone);
        outState.putString("publish_timezone", publishAt.timezone);

        outState.putBoolean("expiresat_checked", expiresAtChecked);
        outState.putBoolean("publishat_checked", publishAtChecked);

        outState.putBoolean("has_publish", hasPublish);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tint updates are received only between onStart and onStop, while the check views exist.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case R.id.loader_editstory_timezone:
                // Rows are sorted by _id; bindTimeRow relies on that order when it turns a
                // timezone id into a spinner position.
                return new CursorLoader(getActivity(), HubTimezone.D.URI, null, null, null, "_id");

            default:
                throw new java.lang.IllegalArgumentException("Wrong loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type forces the cast to Cursor here.
        swapCursor(loader, (Cursor)data);
    }

    /**
     * Each row is rebound with the checkbox's current state rather than the stored flag, so
     * toggles made before the zones arrived are kept.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor data) {
        timezoneAdapter.swapCursor(data);
        // The rows were bound before the zones loaded, so they are bound again to list them and
        // select each row's zone.
        bindTimeRow(expiresAt, expiresAt.checkBox.isChecked());
        if(hasPublish)
            bindTimeRow(publishAt, publishAt.checkBox.isChecked());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter no longer holds rows from a reset loader.
        timezoneAdapter.swapCursor(null);
    }

    /**
     * Called on creation, after the zones load, after each time-row toggle and after each picker
     * result. It shows or hides the row, sets its check, reattaches the shared adapter and a fresh
     * selection listener, selects the row's zone, and writes the date and time button labels from
     * row.time.
     */
    private void bindTimeRow(final TimeRow row, boolean state) {
        row.layout.setVisibility(state ? LinearLayout.VISIBLE : LinearLayout.GONE);
        row.checkBox.setChecked(state);

        Spinner spinner = (Spinner)row.layout.findViewById(R.id.spinner_timezone);
        spinner.setAdapter(timezoneAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection looks the chosen row up again by its _id and stores its tz
                // string; onStoryChanged later uses that string to convert the time back.
                HubTimezone tz = HubDataAccess.getInstance().queryFirst(HubTimezone.D.URI, null,
                        "_id=?", QueryUtils.longArgs(id), "_id", HubTimezone.class);
                row.timezone = tz.getTz();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Finds the row's current zone by its tz string so that the spinner can show it.
        HubTimezone timezone = HubDataAccess.getInstance().queryFirst(HubTimezone.D.URI, null,
                "tz=?", QueryUtils.stringArgs(row.timezone), "_id", HubTimezone.class);
        // A missing zone is logged to Crashlytics as a non-fatal exception and the spinner keeps
        // its previous selection. Otherwise the position is id - 1, which assumes ids start at 1
        // and have no gaps; id 5 selects position 4.
        if(timezone == null)
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("Timezone " + row.timezone + " was not found"));
        else
            spinner.setSelection(timezone.getId() - 1);

        ((TextView)row.layout.findViewById(R.id.text_description)).setVisibility(TextView.GONE);
        ((Button)row.layout.findViewById(R.id.btn_date)).setText(DateTextFormatter.formatDateUtc(row.time));
        ((Button)row.layout.findViewById(R.id.btn_time)).setText(DateTextFormatter.formatTimeUtc(row.time));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before hideDisabledOptions, because the removals work on the fields
        // it fills in.
        View v = inflater.inflate(R.layout.frag_editstory_options, container, false);

        bindViews(v);
        hideDisabledOptions();

        // Hiding the whole options layout does not unbind anything, so onStoryChanged still reads
        // the hidden checks and writes their values back.
        if(!ConfigurationBundlePreferenceContainer.getInstance().getStory().canEditOptions())
            optionsLayout.setVisibility(LinearLayout.GONE);

        protectedCheck.setChecked(protectedFlag);
        notifyCheck.setChecked(mNotify);
        annotatingCheck.setChecked(annotatable);
        highlightCheck.setChecked(highlighted);

        shareDeviceCheck.setChecked(shareDevice);
        shareServerCheck.setChecked(shareServer);
        shareFacebookCheck.setChecked(shareFacebook);
        shareTwitterCheck.setChecked(shareTwitter);
        shareLinkedInCheck.setChecked(shareLinkedIn);
        citrixCheck.setChecked(citrix);

        // The expiry row is always bound. The publish row is either bound or has both its check
        // and its layout removed from optionsLayout.
        bindTimeRow(expiresAt, expiresAtChecked);
        if(hasPublish)
            bindTimeRow(publishAt, publishAtChecked);
        else {
            // The removed publish check is still referenced, so readCheckStates keeps reading its
            // checked state.
            optionsLayout.removeView(publishAt.checkBox);
            optionsLayout.removeView(publishAt.layout);
        }

        View.OnClickListener dateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button's row comes from the tag set on it further down, so this one
                // listener serves both date buttons.
                final TimeRow row = (TimeRow) v.getTag();
                DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(row.time);
                fragment.setOnDateSetListener(new TimeSetListener() {
                    @Override
                    public void onTimeSelected(int time) {
                        // The picker's value replaces the row time directly, and binding with true
                        // checks and shows the row even if it was unchecked.
                        row.time = time;
                        bindTimeRow(row, true);
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(),"datePicker");
            }
        };

        // Works the same way as the date listener but opens the time picker, so both time buttons
        // share it too.
        View.OnClickListener timeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimeRow row = (TimeRow) v.getTag();
                TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(row.time);
                fragment.setListener(new TimeSetListener() {
                    @Override
                    public void onTimeSelected(int time) {
                        row.time = time;
                        bindTimeRow(row, true);
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), "timePicker");
            }
        };

        // Tags link each button to its TimeRow. The publish buttons are wired even when their row
        // has been removed.
        Button btn = (Button)expiresAt.layout.findViewById(R.id.btn_date);
        btn.setTag(expiresAt);
        btn.setOnClickListener(dateListener);
        btn = (Button)expiresAt.layout.findViewById(R.id.btn_time);
        btn.setTag(expiresAt);
        btn.setOnClickListener(timeListener);
        btn = (Button)publishAt.layout.findViewById(R.id.btn_date);
        btn.setTag(publishAt);
        btn.setOnClickListener(dateListener);
        btn = (Button)publishAt.layout.findViewById(R.id.btn_time);
        btn.setTag(publishAt);
        btn.setOnClickListener(timeListener);
        return v;
    }

    /**
     * Reapplies the current tint to every check, including both time-row checks, whenever the
     * registered container reports a change.
     */
    @Override
    public void onTintChanged() {
        ColorTinter tinter = ColorTinter.getInstance();

        tinter.tintCheckedTextView(protectedCheck);
        tinter.tintCheckedTextView(highlightCheck);
        tinter.tintCheckedTextView(shareDeviceCheck);
        tinter.tintCheckedTextView(shareServerCheck);
        tinter.tintCheckedTextView(shareFacebookCheck);
        tinter.tintCheckedTextView(shareTwitterCheck);
        tinter.tintCheckedTextView(shareLinkedInCheck);
        tinter.tintCheckedTextView(notifyCheck);
        tinter.tintCheckedTextView(annotatingCheck);
        tinter.tintCheckedTextView(citrixCheck);

        tinter.tintCheckedTextView(expiresAt.checkBox);
        tinter.tintCheckedTextView(publishAt.checkBox);
    }

    private void bindViews(View v) {
        // Must run before anything touches the views; it also completes both TimeRow objects by
        // attaching their layouts and checks.
        optionsLayout = (LinearLayout)v.findViewById(R.id.linearLayout_options);

        expiresAt.layout = (LinearLayout)v.findViewById(R.id.linearLayout_expiresAt);
        publishAt.layout = (LinearLayout)v.findViewById(R.id.linearLayout_publishAt);

        protectedCheck = (CheckedTextView)v.findViewById(R.id.textView_protected);
        highlightCheck = (CheckedTextView)v.findViewById(R.id.textView_highlight);
        shareDeviceCheck = (CheckedTextView)v.findViewById(R.id.textView_sharedevice);
        shareServerCheck = (CheckedTextView)v.findViewById(R.id.textView_shareserver);
        shareFacebookCheck = (CheckedTextView)v.findViewById(R.id.textView_sharefacebook);
        shareTwitterCheck = (CheckedTextView)v.findViewById(R.id.textView_sharetwitter);
        shareLinkedInCheck = (CheckedTextView)v.findViewById(R.id.textView_sharelinkedin);
        notifyCheck = (CheckedTextView)v.findViewById(R.id.textView_notify);
        annotatingCheck = (CheckedTextView)v.findViewById(R.id.textView_annotating);
        citrixCheck= (CheckedTextView)v.findViewById(R.id.textView_citrix);

        expiresAt.checkBox = (CheckedTextView)v.findViewById(R.id.textView_expiresAt);
        publishAt.checkBox = (CheckedTextView)v.findViewById(R.id.textView_publishAt);

        // For QUICK_FILE stories the annotating check is only hidden, so its state is still read
        // and saved.
        if(storyType == Story.Type.QUICK_FILE)
            annotatingCheck.setVisibility(View.GONE);

        // The toggle happens first, so checked holds the new state. Checks other than the two
        // time-row checks change only their own view, and readCheckStates picks that up later.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView)v).toggle();
                boolean checked = ((CheckedTextView)v).isChecked();

                if(v.equals(expiresAt.checkBox)) {
                    // The first check of a row whose time is 0 seeds it with the current time,
                    // converted the same way as in newInstance; for example 1_000_000_123 ms
                    // becomes 1_000_000 seconds before applyOffset. Unchecking keeps the time, so
                    // checking again restores it.
                    if(checked && expiresAt.time == 0) {
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        expiresAt.time = (int)(calendar.getTimeInMillis() / 1000);

                        expiresAt.time = TimezoneUtils.applyOffset(true, expiresAt.time, TimezoneUtils.getHubTimezoneId());
                    }
                    bindTimeRow(expiresAt, checked);
                } else if(v.equals(publishAt.checkBox)) {
                    // Same seeding for the publish row.
                    if(checked && publishAt.time == 0) {
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        publishAt.time = (int)(calendar.getTimeInMillis() / 1000);

                        publishAt.time = TimezoneUtils.applyOffset(true, publishAt.time, TimezoneUtils.getHubTimezoneId());
                    }
                    bindTimeRow(publishAt, checked);
                }
            }
        };

        protectedCheck.setOnClickListener(itemClickListener);
        highlightCheck.setOnClickListener(itemClickListener);
        shareDeviceCheck.setOnClickListener(itemClickListener);
        shareServerCheck.setOnClickListener(itemClickListener);
        shareFacebookCheck.setOnClickListener(itemClickListener);
        shareTwitterCheck.setOnClickListener(itemClickListener);
        shareLinkedInCheck.setOnClickListener(itemClickListener);
        annotatingCheck.setOnClickListener(itemClickListener);
        notifyCheck.setOnClickListener(itemClickListener);
        citrixCheck.setOnClickListener(itemClickListener);

        expiresAt.checkBox.setOnClickListener(itemClickListener);
        publishAt.checkBox.setOnClickListener(itemClickListener);
    }

    /**
     * Removes each check whose configuration bit is clear. The removed views are still referenced,
     * so their states are still read and written back.
     */
    private void hideDisabledOptions() {
        ConfigurationBundlePreferenceContainer.StoryOptions storyOptions = ConfigurationBundlePreferenceContainer.getInstance().getStoryOptions();
        ConfigurationBundlePreferenceContainer.StorySharing storySharingOptions = ConfigurationBundlePreferenceContainer.getInstance().getStorySharing();

        // Each test below pairs one check with one configuration bit, and any check whose bit is
        // clear leaves the layout.
        if (!storyOptions.hasStoryOptionBit1())
            optionsLayout.removeView(annotatingCheck);

        if (!storyOptions.hasStoryOptionBit128())
            optionsLayout.removeView(protectedCheck);

        if (!storyOptions.hasStoryOptionBit32())
            optionsLayout.removeView(citrixCheck);

        if (!storyOptions.hasStoryOptionBit16())
            optionsLayout.removeView(notifyCheck);

        if (!storyOptions.hasStoryOptionBit4())
            optionsLayout.removeView(highlightCheck);

        if (!storySharingOptions.hasStorySharingBit2())
            optionsLayout.removeView(shareServerCheck);

        if (!storySharingOptions.hasStorySharingBit1())
            optionsLayout.removeView(shareDeviceCheck);

        if (!storySharingOptions.hasStorySharingBit4())
            optionsLayout.removeView(shareFacebookCheck);

        if (!storySharingOptions.hasStorySharingBit8())
            optionsLayout.removeView(shareTwitterCheck);

        if (!storySharingOptions.hasStorySharingBit16())
            optionsLayout.removeView(shareLinkedInCheck);

        if(optionsLayout.getChildCount()==1) // only one child left, i.e. no options
            optionsLayout.setVisibility(LinearLayout.GONE);
    }

    @Override
    public boolean canDiscard() {
        // Always allows discarding; nothing on this page blocks leaving the editor.
        return true;
    }

    @Override
    public void onStoryChanged(Story story) {
        // Requires the view to exist, since readCheckStates reads every check directly.
        readCheckStates();

        story.setProtected(protectedFlag);
        story.setSharingBit1(shareDevice);
        story.setSharingBit2(shareServer);
        story.setSharingBit4(shareFacebook);
        story.setSharingBit8(shareTwitter);
        story.setSharingBit16(shareLinkedIn);
        story.setHighlighted(highlighted);
        story.setNotificationsEnabled(mNotify);
        story.setAnnotatable(annotatable);
        // The citrix flag is stored as 1 when checked and 0 when not.
        story.setCitrix(citrix?1:0);

        int expiresAtTime;
        int publishAtTime;

        expiresAtTime = expiresAt.time;
        publishAtTime = publishAt.time;

        // An unchecked row writes 0 even though its time is kept; for example an unchecked expiry
        // with a time of 1_000_000 still sets expiresAt to 0.
        if(!expiresAtChecked)
            expiresAtTime = 0;
        if(!publishAtChecked)
            publishAtTime = 0;

        // Only nonzero times are converted, using the zone chosen in each row's spinner, so zero
        // stays the unset marker in the Story.
        if(expiresAtTime != 0)
            expiresAtTime = TimezoneUtils.applyOffset(false, expiresAtTime, expiresAt.timezone);
        if(publishAtTime != 0)
            publishAtTime = TimezoneUtils.applyOffset(false, publishAtTime, publishAt.timezone);

        story.setExpiresAt(expiresAtTime);
        story.setPublishAt(publishAtTime);
    }

    @Override
    public boolean isStoryChanged(Story story, Story storyOriginal) {
        // Always reports no change, whatever the two stories hold.
        return false;
    }

    /**
     * Copies every check's state, including both time-row checks, into the fields; it reads times
     * from nowhere, since those are already held in the rows.
     */
    private void readCheckStates() {
        protectedFlag = protectedCheck.isChecked();
        shareDevice = shareDeviceCheck.isChecked();
        shareServer = shareServerCheck.isChecked();
        shareFacebook = shareFacebookCheck.isChecked();
        shareTwitter = shareTwitterCheck.isChecked();
        shareLinkedIn = shareLinkedInCheck.isChecked();
        highlighted = highlightCheck.isChecked();
        mNotify = notifyCheck.isChecked();
        annotatable = annotatingCheck.isChecked();
        citrix = citrixCheck.isChecked();
        expiresAtChecked = expiresAt.checkBox.isChecked();
        publishAtChecked = publishAt.checkBox.isChecked();
    }

}
