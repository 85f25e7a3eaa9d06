/*
 * Lists a story's events for editing and keeps a working copy of them, which onStoryChanged writes
 * into a story on request. forStory copies the events; onCreate restores them from saved state
 * when present and sorts them by start. onCreateView binds the list to a ListView that switches to
 * an empty view when there are no events. Adding and editing go through EditStoryEventDialog,
 * whose saved callback writes the result into a HubEvent with id -1, which isStoryChanged then
 * counts as modified. Removal asks for confirmation first.
 */
package com.quanovo.btchub.storyedit;

import android.content.ContentValues;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.HubTimezone;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditStoryEventsFragment extends Fragment implements TintChangeListener, EditStoryActivity.StoryEditCallback {
    public static final String TAG = EditStoryEventsFragment.class.getSimpleName();
    /**
     * Bundle key for the event list across recreation.
     */
    private static final String P_EVENTS = "events";

    private ListView mListView;
    private EventAdapter adapter;

    /**
     * Working copy owned by the fragment; the adapter wraps this same list, so changing it and
     * then calling notifyDataSetChanged updates the rows.
     */
    private ArrayList<HubEvent> events;
    private TextView emptyView;
    /**
     * The event being removed, added or edited is kept in a field so the dialog callbacks, which
     * run later, can find it.
     */
    private HubEvent removingEvent;
    private HubEvent newEvent;
    private HubEvent editingEvent;

    /**
     * The event comes from the row button's tag and is stored before the confirmation opens; the
     * action removes whatever removingEvent holds when it runs.
     */
    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    events.remove(removingEvent);
                    adapter.notifyDataSetChanged();
                }
            };

            removingEvent = (HubEvent) view.getTag();
            Context ctx = (Context) getActivity();
            AlertDialogs.messageDialog(ctx, EditStoryEventsFragment.this.getString(R.string.remove_event), action).show();
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            editingEvent = (HubEvent) view.getTag();
            final EditStoryEventDialog dialog = new EditStoryEventDialog(getActivity(),
                    R.string.edit_event, editingEvent.getStart(), editingEvent.getEnd(),
                    editingEvent.getTimezone(), editingEvent.getTitle());

            dialog.setOnSavedListener(new Runnable() {
                @Override
                public void run() {

                    // Id -1 stops the event from matching a saved one, so isStoryChanged counts it
                    // as modified even if the values are unchanged.
                    editingEvent.setId(-1);
                    editingEvent.setStart(dialog.getStart());
                    editingEvent.setEnd(dialog.getEnd());
                    editingEvent.setTimezone(dialog.getTimezone());
                    editingEvent.setTitle(dialog.getDescription());

                    adapter.notifyDataSetChanged();

                }
            });

            dialog.show();
        }
    };

    public static EditStoryEventsFragment forStory(Story story) {
        EditStoryEventsFragment result = new EditStoryEventsFragment();

        //Events are copied through ContentValues so the fragment does not share instances with the story.
        ArrayList<HubEvent> sourceEvents = (ArrayList<HubEvent>) story.getEvents();
        result.events = new ArrayList<HubEvent>();
        // A null event list gives an empty list rather than null.
        if(sourceEvents != null) {
            for (HubEvent sourceEvent : sourceEvents) {
                ContentValues cv = new ContentValues();
                sourceEvent.toContentValues(cv);
                result.events.add(new HubEvent(cv));
            }
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so tint callbacks never reach a stopped fragment; onStop
        // removes it again.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        // Rebinding reruns getView, which retints the edit buttons.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved list replaces the one set by forStory; on first creation the
        // forStory list is kept.
        if (savedInstanceState != null) {
            events = savedInstanceState.getParcelableArrayList(P_EVENTS);
        }

        // Sorted by start so rows read chronologically; adding an event sorts again.
        Collections.sort(events, new StartComparator());

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        prepareEvents();
        // Stores the working list, including unsaved additions and edits.
        outState.putParcelableArrayList(P_EVENTS, events);
        super.onSaveInstanceState(outState);
    }

    private void prepareEvents() {
    }

    /**
     * super is called but its result is ignored; only the add-event item is handled and consumed,
     * and every other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuItem_addevent:
                // A fresh HubEvent supplies the dialog's initial values; it joins the list only
                // after a valid OK.
                newEvent = new HubEvent();
                final EditStoryEventDialog dialog = new EditStoryEventDialog(getActivity(), R.string.add_event,
                        newEvent.getStart(),
                        newEvent.getEnd(),
                        newEvent.getTimezone(),
                        newEvent.getTitle());

                dialog.setOnSavedListener(new Runnable() {
                    @Override
                    public void run() {

                        newEvent.setId(-1);
                        newEvent.setStart(dialog.getStart());
                        newEvent.setEnd(dialog.getEnd());
                        newEvent.setTimezone(dialog.getTimezone());
                        newEvent.setTitle(dialog.getDescription());
                        // Sorting after the add places the new event at its start-time position.
                        events.add(newEvent);
                        Collections.sort(events, new StartComparator());
                        adapter.notifyDataSetChanged();
                    }
                });

                dialog.show();
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.frag_editstory_events, container, false);

        emptyView = (TextView) layout.findViewById(R.id.empty);
        adapter = new EventAdapter(getActivity(), events);

        // Switches between the empty view and the list on every data change. It reads mListView,
        // which is assigned below, but the first notification is sent only after that.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (events != null && events.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            }
        });

        mListView = (ListView) layout.findViewById(R.id.list);
        mListView.setAdapter(adapter);

        // Fires the observer once so the initial empty-or-list state is correct.
        adapter.notifyDataSetChanged();

        return layout;
    }

    @Override
    public boolean canDiscard() {
        return true;
    }

    @Override
    public void onStoryChanged(Story outStory) {
        // Clears first so repeated calls replace rather than append; the fragment's own HubEvent
        // instances are added, not copies.
        outStory.clearEvents();
        if (events != null) {
            for(HubEvent e : events) {
                outStory.addEvent(e);
            }
        }
    }

    /**
     * A saved event is one with a non-negative id that belongs to story. Everything else counts
     * as modified. The story counts as changed if anything is modified or if the saved count
     * differs from story's count. For example, removing one of 3 saved events gives 2 ≠ 3, so the
     * story has changed.
     */
    @Override
    public boolean isStoryChanged(Story story, Story eesStory) {
        // Builds a throwaway story from the working list so each event can be classified.
        Story newStory = new Story();
        onStoryChanged(newStory);
        onStoryChanged(newStory);

        List<HubEvent> savedEvents = newStory.getEvents();
        int eesSaved = 0;
        int eesModified = 0;
        if(savedEvents != null) {

            for (HubEvent evnet : savedEvents) {
                if (evnet.getId() >= 0 && evnet.getStoryId() == story.getId()) {
                    eesSaved++;
                } else {
                    eesModified++;
                }
            }
        }

        List<HubEvent> currentEvents = story.getEvents();
        int currentEventCount = currentEvents != null ? currentEvents.size() : 0;

        
        // With 3 saved events of which one was edited, eesSaved is 2 and eesModified is 1, so the
        // story counts as changed even though there are still 3 events.
        return (eesModified > 0 || eesSaved != currentEventCount);
    }

    class EventAdapter extends ArrayAdapter<HubEvent> {
        public EventAdapter(Context context, ArrayList<HubEvent> events) {
            super(context, 0, events);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final HubEvent event = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            View resultView = convertView;
            if (resultView == null) {
                resultView = ViewUtils.inflaterFor(getContext()).inflate(R.layout.list_item_event, parent, false);
            }
            // Lookup view for data population


            TextView title = (TextView) resultView.findViewById(R.id.textView_title);
            TextView date = (TextView) resultView.findViewById(R.id.textView_date);
            TextView timezoneTextView = (TextView) resultView.findViewById(R.id.textView_timezone);

            ImageButton editDescriptionButton = (ImageButton) resultView.findViewById(R.id.imageView_edit_description);
            ImageButton removeButton = (ImageButton) resultView.findViewById(R.id.btn_delete);
            LinearLayout linearLayout_buttons = (LinearLayout) resultView.findViewById(R.id.linearLayout_buttons);

            // Listeners and tags are set on every bind because convertView may have shown a
            // different event; the tag is how the shared listeners know which event was clicked.
            editDescriptionButton.setOnClickListener(editClickListener);
            ColorTinter.getInstance().tintImageButton(editDescriptionButton);
            editDescriptionButton.setTag(event);

            removeButton.setOnClickListener(removeClickListener);
            removeButton.setTag(event);

            linearLayout_buttons.setVisibility(View.VISIBLE);

            // Populate the data into the template view using the data object
            title.setText(event.getTitle());
            // Start and end are each formatted in the event's own timezone and inserted into the
            // event_period format string.
            date.setText(String.format(getResources().getString(R.string.event_period),
                    DateTextFormatter.formatDateTimeInZone(event.getStart(), event.getTimezone()),
                    DateTextFormatter.formatDateTimeInZone(event.getEnd(), event.getTimezone())));

            // Looks up the timezone's description by its tz value on every bind.
            HubTimezone timezone = HubDataAccess.getInstance().queryFirst(HubTimezone.D.URI, null,
                    "tz=?", QueryUtils.stringArgs(event.getTimezone()), "_id", HubTimezone.class);
            timezoneTextView.setText(timezone.getDescription());
            timezoneTextView.setVisibility(View.VISIBLE);

            // Return the completed view to render on screen
            return resultView;
        }
    }

    /**
     * Orders events by ascending start. Explicit comparisons avoid the overflow that subtraction
     * could cause, and because Collections.sort is stable, events with equal starts keep their
     * relative order.
     */
    private class StartComparator implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareStart((HubEvent)lhs, (HubEvent)rhs);
        }

        public int compareStart(HubEvent e1, HubEvent e2) {
            int s1 = e1.getStart();
            int s2 = e2.getStart();
            if (s1 < s2)
                return -1;
            else if (s1 > s2)
                return 1;
            return 0;
        }
    }

}
