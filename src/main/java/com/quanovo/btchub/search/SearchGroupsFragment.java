/*
 * A list of result groups for the two-pane layout, topped by a title header row. Tapping a group
 * other than the current one sends its item id under ARG_KEY_TYPE to the host activity and marks
 * that row checked. The host must implement OnSearchGroupSelectedListener. The adapter is created
 * in onActivityCreated, and the first group is checked only the first time.
 */
package com.quanovo.btchub.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class SearchGroupsFragment extends ListFragment {
    public static final String TAG = SearchGroupsFragment.class.getSimpleName();
    public interface OnSearchGroupSelectedListener{
        public void onSearchGroupSelected(Bundle args);
    }

    /**
     * Set in onCreate and used for inflating the header and adding the shadow.
     */
    Context mContext;
    private OnSearchGroupSelectedListener listener;
    private boolean initialized;
    private int selectedPosition = -1;

    public SearchGroupsFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Fails early in onCreate when the host does not implement the listener, instead of
        // failing at the first click.
        if(getActivity() instanceof OnSearchGroupSelectedListener && getActivity()!=null) {
            listener = (OnSearchGroupSelectedListener) getActivity();
            init();
        }else{
            throw new IllegalStateException("Parent fragment/activity must implement OnSearchGroupSelectedListener");
        }
    }

    private void init(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fl = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);
        ViewUtils.addShadow(mContext, fl);
        return fl;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Positions include the header row, so the first group is position 1. Re-tapping the
        // checked group does not filter again, but the keyboard is still hidden.
        if(selectedPosition != position) {

            Bundle args = new Bundle();
            args.putLong(SearchFragment.ARG_KEY_TYPE, id);

            listener.onSearchGroupSelected(args);
            setCheckedItem(position);
        }
        // Assumes the host is SearchActivity.
        ViewUtils.hideKeyboard(((SearchActivity) this.getActivity()).getSearchEditText());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Single choice mode lets setItemChecked keep exactly one group highlighted.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setDivider(null);


        TextView tv = (TextView) ViewUtils.inflaterFor(mContext).inflate(R.layout.textview_listtitle_w_divider, null);
        tv.setText(SearchActivity.SEARCH_RESULTS);
        tv.setClickable(true);
        // The header is added before setListAdapter is called.
        getListView().addHeaderView(tv);

        ((ViewGroup)getListView().getParent()).setBackgroundColor(getResources().getColor(R.color.bg_secondary));






        // A new adapter is created each time this runs. The initialized flag keeps the first group
        // from being re-checked on later runs.
        setListAdapter(new SearchResultsAdapter(getActivity()));
        if(!initialized){
            initialized = true;
            if(getListAdapter().getCount()>0){
                // Position 1 skips the header. It is checked only when the adapter holds at least
                // one group.
                setCheckedItem(1);
            }
        }

    }

    private void setCheckedItem(int position){
        // Passing -1 unchecks the stored position. Any other value checks the new row, which
        // single choice mode uses to clear the previous one.
        if(position == -1){
            getListView().setItemChecked(selectedPosition, false);
        }else {
            getListView().setItemChecked(position, true);
        }
        selectedPosition = position;
    }


}
