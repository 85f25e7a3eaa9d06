/*
 * A collapsible row for one date. Its header shows the date plus active and total counts, and a
 * tap shows or hides a container of per-user summary rows. Each tap copies the new state into the
 * attached DateActivities, so setDateActivities must be called before the first tap. Expanding
 * asks the DateSummaryBinder to bind this row. The row starts collapsed.
 */
package com.quanovo.btchub.people.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.people.ActivitiesFragment;

public class ListItemDateActivitiesSummary extends LinearLayout {
    private static final String TAG = ListItemDateActivitiesSummary.class.getSimpleName();
    private LinearLayout activitiesContainer;
    private TextView dateView;
    private TextView activeNumberView;
    private TextView totalNumberView;
    private TextView showHideView;
    private Context context;
    private ActivitiesFragment.DateSummaryBinder listener;
    private ActivitiesFragment.DateActivities dateActivities;

    public ListItemDateActivitiesSummary(Context cntx, ActivitiesFragment.DateSummaryBinder binder) {
        super(cntx);
        context = cntx;
        listener = binder;
        // Inflating with this as root returns this, so lookups on parent and on this reach the
        // same views.
        View parent = ViewUtils.inflaterFor(cntx).inflate(R.layout.list_item_date_activities_summary, this);
        activitiesContainer = (LinearLayout) parent.findViewById(R.id.linearLayout_people_actions);
        dateView = (TextView) parent.findViewById(R.id.textView_date);
        activeNumberView = (TextView) parent.findViewById(R.id.textView_activeNumber);
        totalNumberView = (TextView) parent.findViewById(R.id.textView_totalNumber);
        showHideView = (TextView) findViewById(R.id.textView_show);
        parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles on the container's current visibility, not on any stored flag.
                if (activitiesContainer.getVisibility() == View.VISIBLE) {
                    setExpanded(false);
                    dateActivities.setExpanded(false);
                    showHideView.setText(R.string.show);
                }
                else {
                    showHideView.setText(R.string.hide);
                    dateActivities.setExpanded(true);
                    setExpanded(true);
                    listener.bindDateSummary(ListItemDateActivitiesSummary.this);
                }
            }
        });
        // Collapsing never calls the binder or DateActivities, so this is safe to run before
        // either is in use.
        setExpanded(false);
    }

    /**
     * Changes only the views and, on expand, asks the binder to bind this row. Callers must update
     * DateActivities themselves, as the click handler does.
     */
    public void setExpanded (boolean expanded) {
        if (expanded) {
            activitiesContainer.setVisibility(View.VISIBLE);
            showHideView.setText(R.string.hide);
            listener.bindDateSummary(this);
        } else {
            showHideView.setText(R.string.show);
            activitiesContainer.setVisibility(View.GONE);
        }
    }

    public void addSummary(ListItemUserActivitySummary summary) {
        activitiesContainer.addView(summary);
    }

    public void setActiveNumber(String number) {
        activeNumberView.setText(number);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    public void setTotalNumber(int total) {
        //lets set the number of total actions right in the text
        String message = context.getResources().getQuantityString(R.plurals.numberOfActions, total, total);

        totalNumberView.setText(message);
    }

    public LinearLayout getActionsSummariesLL() {
        return activitiesContainer;
    }

    /**
     * Only hides children from that index on and never re-shows earlier ones. Calling with 3 hides
     * children 3 and up, and a later call with 5 leaves 3 and 4 hidden. Zero hides every child; a
     * count at or above the child count hides none.
     */
    public void setVisibleSummaries(int numberVisibleSummaries) {
        for (int i = numberVisibleSummaries; i < activitiesContainer.getChildCount(); i++) {
            activitiesContainer.getChildAt(i).setVisibility(View.GONE);
        }
    }

    public ActivitiesFragment.DateActivities getDateActivities() {
        return dateActivities;
    }

    public void setDateActivities(ActivitiesFragment.DateActivities dateActivities) {
        this.dateActivities = dateActivities;
    }
}
