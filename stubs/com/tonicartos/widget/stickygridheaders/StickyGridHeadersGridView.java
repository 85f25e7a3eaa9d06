// Small replacement for StickyGridHeaders' grid: each header starts a new row of the grid; item clicks report the adapter's own positions.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's grid, whose headers span the whole row width, each header here fills a
 * single cell of column width. Blank cells come before and after it so that it sits alone in its
 * row.
 */
public class StickyGridHeadersGridView extends GridView {

    private static final int TYPE_ITEM = 0, TYPE_HEADER = 1, TYPE_FILLER = 2;

    private HeaderAdapter headerAdapter;
    private int columns = 1;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Headers scroll with the grid in this replacement; they open their rows whatever is asked. */
    public void setAreHeadersSticky(boolean sticky) {
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyGridHeadersSimpleArrayAdapter) {
            headerAdapter = new HeaderAdapter((StickyGridHeadersSimpleArrayAdapter<?>) adapter);
            super.setAdapter(headerAdapter);
        } else {
            headerAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = headerAdapter == null ? position : headerAdapter.positions.get(position);
                if (itemPosition >= 0) {
                    listener.onItemClick(parent, view, itemPosition, id);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measured = Math.max(1, getNumColumns());
        if (measured != columns) {
            columns = measured;
            if (headerAdapter != null) headerAdapter.notifyDataSetChanged();
        }
    }

    /** Lays out the items so that every header opens a row; -1 marks a header cell, -2 a blank one. */
    private class HeaderAdapter extends BaseAdapter {
        private final StickyGridHeadersSimpleArrayAdapter<?> items;
        private final List<Integer> positions = new ArrayList<Integer>();

        HeaderAdapter(StickyGridHeadersSimpleArrayAdapter<?> items) {
            this.items = items;
            items.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
            build();
        }

        private void build() {
            positions.clear();
            for (int i = 0; i < items.getCount(); i++) {
                if (i == 0 || items.getHeaderId(i) != items.getHeaderId(i - 1)) {
                    while (positions.size() % columns != 0) positions.add(-2);
                    positions.add(-1 - i);
                    while (positions.size() % columns != 0) positions.add(-2);
                }
                positions.add(i);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            build();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return positions.size();
        }

        @Override
        public Object getItem(int position) {
            int p = positions.get(position);
            return p >= 0 ? items.getItem(p) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return items.getViewTypeCount() + 2;
        }

        private int typeOf(int p) {
            return p >= 0 ? TYPE_ITEM : (p == -2 ? TYPE_FILLER : TYPE_HEADER);
        }

        @Override
        public int getItemViewType(int position) {
            int p = positions.get(position);
            return typeOf(p) == TYPE_ITEM ? items.getItemViewType(p) + 2 : typeOf(p) - 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return positions.get(position) >= 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = positions.get(position);
            switch (typeOf(p)) {
                case TYPE_ITEM:
                    return items.getView(p, convertView, parent);
                case TYPE_HEADER:
                    return items.getHeaderView(-1 - p, convertView, parent);
                default:
                    return convertView != null ? convertView : new View(parent.getContext());
            }
        }
    }
}
