/*
 * Turns preference headers into list rows. Headers with neither a fragment nor an intent become
 * unclickable category titles, and all others become plain one-line items. headerType makes this
 * choice, and both getView and isEnabled call it. This keeps how a row looks and whether it can be
 * selected in step.
 */
package com.quanovo.btchub.settings;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {

    private static final int HEADER_TYPE_CATEGORY = 0;
    private static final int HEADER_TYPE_NORMAL = 1;

    private LayoutInflater mInflater;

    public HeaderAdapter(Context context, List<PreferenceActivity.Header> objects) {
        super(context, 0, objects);

        // Cache the inflater for getView
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PreferenceActivity.Header header = getItem(position);
        switch (headerType(header)) {
            case HEADER_TYPE_CATEGORY:

                // The view is inflated without attaching it (false), because the ListView adds the
                // returned row itself; the parent only supplies layout parameters.
                View view = mInflater.inflate(android.R.layout.preference_category, parent, false);
                ((TextView) view.findViewById(android.R.id.title)).setText(header
                        .getTitle(getContext().getResources()));
                // Turning off click and focus keeps the category label from reacting to touch or
                // taking keyboard focus, on top of isEnabled reporting it as disabled.
                view.setClickable(false);
                view.setFocusable(false);
                return view;

            case HEADER_TYPE_NORMAL:

                View view2 = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent,
                        false);
                ((TextView) view2.findViewById(android.R.id.text1))
                        .setText(header.getTitle(getContext().getResources()));

                return view2;
        }

        // Never reached, because headerType returns only the two constants handled above.
        return null;

    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row instead of treating every
        // row as selectable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return headerType(getItem(position)) != HEADER_TYPE_CATEGORY;
    }

    public static int headerType(PreferenceActivity.Header header) {
        // A header is a category only when both targets are null. For example, a header with a
        // fragment but no intent is a normal row.
        if (header.fragment == null && header.intent == null) {
            return HEADER_TYPE_CATEGORY;
        } else {
            return HEADER_TYPE_NORMAL;
        }
    }

}
