/*
 * Backs a list with drop-down rows for people filters. Six fixed header rows come first: two
 * section titles and four filter choices. They are followed by the rows of a caller-supplied
 * cursor, and nothing shows until setCursor is called. Row type comes from the id column: the two
 * title ids get title views, every other row gets the layout picked by getView or getDropDownView.
 * All lookups move one shared merged cursor, so a bind reads whichever row was moved to last.
 */
package com.quanovo.btchub.people;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class PeopleListAdapter extends BaseAdapter {
    private static final String TAG = PeopleListAdapter.class.getSimpleName();
    private static final String ALL_LABEL = App.getContext().getString(R.string.all);
    private static final String FOLLOWING_LABEL = App.getContext().getString(R.string.people_im_following);
    private static final String FOLLOWERS_LABEL= App.getContext().getString(R.string.people_following_me);
    private static final String GROUPS_LABEL = App.getContext().getString(R.string.groups);
    private static final String PROFILE_LABEL = App.getContext().getString(R.string.my_profile);
    private static final String PEOPLE_LABEL = App.getContext().getString(R.string.people);

    /**
     * Fixed rows with negative ids, always placed ahead of the data rows.
     */
    private MatrixCursor headerCursor;
    private Cursor mCursor;
    private Context mContext;

    //set up cursor with rows representing list header items
    public PeopleListAdapter(Context context) {
        mContext = context;

        // getItemId reads column 0 and bindView reads column 1, so any cursor passed to setCursor
        // must keep id first and title second.
        headerCursor = new MatrixCursor(new String[] {"_id","title"} );

        //ids of the filter options
        headerCursor.addRow(new String[] { String.valueOf(-99L), PEOPLE_LABEL});
        headerCursor.addRow(new String[] { String.valueOf(-100L), ALL_LABEL });
        headerCursor.addRow(new String[] { String.valueOf(-101L), FOLLOWING_LABEL });
        headerCursor.addRow(new String[] { String.valueOf(-102L), FOLLOWERS_LABEL });
        // Row order, not id value, sets the list position, so -104 appears before -103.
        headerCursor.addRow(new String[] { String.valueOf(-104L), PROFILE_LABEL});
        headerCursor.addRow(new String[] { String.valueOf(-103L), GROUPS_LABEL});
    }

    public void setCursor(Cursor cursor) {
        // merge the header cursor and the data cursor
        mCursor = new MergeCursor(new Cursor[] { headerCursor, cursor });

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Ids -99 (People) and -103 (Groups) are section titles of type 0. Every other row,
        // including every data row, is type 1.
        return getItemId(position) == -103L || getItemId(position) == -99L ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 1 : 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only the closed view of a type 1 row is tinted; drop-down rows are not.
        View v = bindView(position, view, parent, R.layout.list_item_people_group);

        int viewType = ((ViewHolder)v.getTag()).type;
        if (viewType == 1) {
            ColorTinter.getInstance().tintTextAll(((ViewHolder) v.getTag()).textView);
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return bindView(position, view, parent, R.layout.list_item_dropdown_people_group);
    }


    private View bindView(int position, View view, ViewGroup parent, int resId) {
        View v = view;
        // getItemViewType moves mCursor to this position through getItemId, and the getString(1)
        // below relies on that. It must stay before the read.
        int type = getItemViewType(position);

        //inflate a new view and set it up if necessary
        if (v == null || type == 0 || (v != null && ((ViewHolder) v.getTag()).type == 0)) {
            v = createView(type, parent, resId);
        }

        TextView textView = ((ViewHolder) v.getTag()).textView;
        textView.setText(mCursor.getString(1));

        // A clickable TextView takes its own touches, so a tap on a title row does not reach the
        // list's item click handling.
        if (type == 0) {
            textView.setClickable(true);
        } else {
            textView.setClickable(false);
        }

        return v;
    }

    private View createView(int type, ViewGroup parent, int resId) {
        View v;
        LayoutInflater inflater = ViewUtils.inflaterFor(mContext);
        ViewHolder holder = new ViewHolder();

        //depending on type of list item, inflate different view
        if (type == 0) {
            v = inflater.inflate(R.layout.textview_listtitle, parent, false);
            holder.textView = (TextView) v;
        } else {
            v = inflater.inflate(resId, parent, false);
            holder.textView = (TextView) v;
        }

        holder.type = type;
        v.setTag(holder);
        return v;
    }


    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Moves the shared cursor as a side effect and returns the title column, or null before
     * setCursor.
     */
    @Override
    public Object getItem(int position) {
        String item = null;
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            item = mCursor.getString(1);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        long itemId = 0;
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            itemId = mCursor.getLong(0);
        }
        return itemId;
    }
}
