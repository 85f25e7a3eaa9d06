/*
 * Lists the events of one story, read through a CursorLoader that selects event rows whose
 * story_id equals the "_id" argument. Each finished cursor is swapped into the inner adapter,
 * which binds every row's title, its period formatted in the event's own timezone, and a timezone
 * description looked up separately per row. The progress bar stays visible until the first load
 * finishes. While the fragment is started it listens for tint changes and re-tints that bar.
 */
package com.quanovo.btchub.story;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.HubTimezone;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Read-only list of a story's events, earliest first, each with its period and timezone.
 */
public class StoryEventsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TintChangeListener {

    private EventAdapter eventAdapter;
    private ListView listView;
    private ProgressBar progressBar;

    /**
     * args must hold "_id", the story id.
     */
    public static StoryEventsFragment newInstance(Bundle args) {
        StoryEventsFragment frag = new StoryEventsFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_story_events, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        // The empty view is shown while the adapter has no rows, which includes the time before
        // the first cursor arrives.
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        // The id comes from the com.quanovo.btcoffice R class, not this app's R, so the inflated
        // layout must hold a view with that id.
        progressBar = (ProgressBar) rootView.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventAdapter = new EventAdapter(getActivity());
        listView.setAdapter(eventAdapter);
        // Called after the adapter is set because onLoadFinished swaps into it; if a loader with
        // this id already exists, that loader and its original arguments are reused.
        getLoaderManager().initLoader(R.id.loader_story_events, getArguments(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started and removed in onStop, so tint changes are not applied to
        // a stopped fragment.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The story id is bound to the placeholder through a string argument array; a null
        // projection asks for all columns, and start ASC puts the earliest event first.
        return new CursorLoader(getActivity(), HubEvent.D.URI, null, "story_id=?",
                QueryUtils.intArgs(args.getInt("_id")), "start ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        eventAdapter.swapCursor(data);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        eventAdapter.swapCursor(null);
    }

    class EventAdapter extends CursorAdapter {

        EventAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return ViewUtils.inflaterFor(context).inflate(R.layout.list_item_event, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            HubEvent event = new HubEvent(cursor);
            ((TextView) view.findViewById(R.id.textView_title)).setText(event.getTitle());
            ((TextView) view.findViewById(R.id.textView_date)).setText(String.format(context.getString(R.string.event_period),
                    DateTextFormatter.formatDateTimeInZone(event.getStart(), event.getTimezone()),
                    DateTextFormatter.formatDateTimeInZone(event.getEnd(), event.getTimezone())));
            TextView timezoneView = (TextView) view.findViewById(R.id.textView_timezone);
            // Runs one query per bound row on the UI thread while binding; of the timezones with
            // this tz value, the one first by _id is used.
            HubTimezone timezone = HubDataAccess.getInstance().queryFirst(HubTimezone.D.URI, null,
                    "tz=?", QueryUtils.stringArgs(event.getTimezone()), "_id", HubTimezone.class);
            // Hiding the view when nothing matches stops a recycled row from showing the
            // description of its earlier event.
            if (timezone != null) {
                timezoneView.setText(timezone.getDescription());
                timezoneView.setVisibility(View.VISIBLE);
            } else {
                timezoneView.setVisibility(View.GONE);
            }
        }
    }
}
