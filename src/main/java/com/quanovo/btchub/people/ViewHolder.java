package com.quanovo.btchub.people;

import android.widget.TextView;

//used as a tag for list item widget
class ViewHolder {
    /**
     * 0 marks a section title row and 1 a selectable row, as set by PeopleListAdapter.
     */
    public int type;
    public TextView textView;
}
