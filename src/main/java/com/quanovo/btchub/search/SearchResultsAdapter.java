/*
 * Supplies the category rows for a search filter list and its drop-down: position 0 is "all" and
 * positions 1 to 7 are the categories whose results sit in lists[position - 1]. Each position maps
 * to a fixed negative id, and that id picks the view type, so every reachable position is a type 1
 * ListItemSearchGroup header. A category whose list is empty is drawn as an empty placeholder
 * view. getView and getDropDownView share getRowView and differ only in layout and tinting.
 */
package com.quanovo.btchub.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.SearchResultItem;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.ArrayList;

public class SearchResultsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Array from SearchManager's results, with position p reading slot p - 1. While it is null,
     * every row is drawn.
     */
    private ArrayList<SearchResultItem>[] lists;

    public SearchResultsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 3 gives id -202 and so type 1. Type 0 comes only from id -204 (position 8) or
        // -199, and type 2 from any other id.
        switch ((int) getItemId(position)) {
            case -209:
            case -208:
            case -207:
            case -206:
            case -203:
            case -202:
            case -201:
            case -200:
                return 1;
            case -204:
            case -199:
                return 0;
            default:
                return 2;
        }
    }

    @Override
    public int getCount() {
        // Fixed at 8, so position 8 (the BOOKMARKED title and id -204) is never requested.
        return 8;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return getIdForPosition(position);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        row = getRowView(position, row, parent, R.layout.list_item_search_group);
        // Only the main view gets the tint refresh; drop-down rows skip it.
        if (row instanceof ListItemSearchGroup) {
            ((ListItemSearchGroup) row).onTintChanged();
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return getRowView(position, row, parent, R.layout.list_item_dropdown_search_group);
    }

    private View getRowView(int position, View row, ViewGroup parent, int layout) {
        int type = getItemViewType(position);
        // Categories without results (every position but the first) collapse to an empty view
        if (position == 0 || position >= 8 || lists == null || lists[position - 1].size() != 0) {

            // Type 0 rows are always inflated fresh. Other rows reuse the recycled view only when
            // it is a ListItemSearchGroup whose type is not 0.
            if (type == 0) {
                row = createView(type, parent, layout);
            } else if (!(row instanceof ListItemSearchGroup)
                    || row != null && ((ListItemSearchGroup) row).getType() == 0) {
                row = createView(type, parent, layout);
            }
            bindView(row, position, type);
        } else {
            // A fresh placeholder is inflated on every call because the recycled row is never
            // reused here.
            row = ViewUtils.inflaterFor(mContext).inflate(R.layout.view_null, null);
        }
        return row;
    }

    /**
     * Type 0 builds a clickable TextView carrying a ViewHolder as its tag. Every other type builds
     * a non-clickable ListItemSearchGroup that remembers its type.
     */
    public View createView(int type, ViewGroup parent, int layout) {
        LayoutInflater inflater = ViewUtils.inflaterFor(mContext);
        View view = null;
        ViewHolder holder = new ViewHolder();

        if (type == 0) {
            view = inflater.inflate(layout, parent, false);
            holder.textView = (TextView) view;
            holder.type = type;
            view.setTag(holder);
            view.setClickable(true);
        } else {
            view = new ListItemSearchGroup(mContext, layout);
            ((ListItemSearchGroup) view).setType(type);
            view.setClickable(false);
        }

        return view;
    }

    /**
     * Only types 0 and 1 receive a title; a type 2 view is returned unbound.
     */
    private void bindView(View view, int position, int type) {

        if (type == 0) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.textView.setText(getTitleForPosition(position));
        } else if (type == 1) {
            String title = getTitleForPosition(position);
            ListItemSearchGroup sg = (ListItemSearchGroup) view;
            sg.setTitle(title);
        }
    }

    /**
     * Only stores the array; the adapter does not refresh itself when the lists change.
     */
    public void setLists(ArrayList<SearchResultItem>[] lists) {
        this.lists = lists;
    }

    /**
     * Ids run from -200 at position 0; positions 4 to 7 skip to -206 through -209, position 8 gets
     * -204, and any other position gets -205.
     */
    long getIdForPosition(int i) {
        switch (i) {

            case 0:
                return -200L;
            case 1:
                return -201L;
            case 2:
                return -202L;
            case 3:
                return -203L;
            case 4:
                return -206L;
            case 5:
                return -207L;
            case 6:
                return -208L;
            case 7:
                return -209L;
            case 8:
                return -204L;
            default:
                return -205L;
        }
    }

    /**
     * Titles follow the same position order as the lists, offset by the "all" row at 0; positions
     * above 8 get null.
     */
    String getTitleForPosition(int i) {
        switch (i) {
            case 0:
                return SearchActivity.ALL;
            case 1:
                return SearchActivity.STORIES;
            case 2:
                return SearchActivity.FILES;
            case 3:
                return SearchActivity.PEOPLE;
            case 4:
                return SearchActivity.COMMENTS;
            case 5:
                return SearchActivity.EVENTS;
            case 6:
                return SearchActivity.FEEDS;
            case 7:
                return SearchActivity.TAGS;
            case 8:
                return SearchActivity.BOOKMARKED;
            default:
                return null;
        }
    }

    /**
     * Tag object for type 0 rows, letting bindView reach the TextView without casting the view
     * itself.
     */
    public class ViewHolder {
        public TextView textView;
        public int type;
    }

}
