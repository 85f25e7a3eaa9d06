/*
 * Builds the ratings tab from two panes, left titled top rated and right titled low rated, each
 * holding a RateStoriesStoriesListFrag for the channel in this fragment's arguments. The left list
 * sorts by rating count descending and the right list ascending. Both receive the same arguments
 * bundle, which newInstance copies before adding its sort flag.
 */
package com.quanovo.btchub.channelinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;

public class StoriesRatingTabFrag extends Fragment {
    public static final String TAG = StoriesRatingTabFrag.class.getSimpleName();
    private              TextView leftTitle,
            rightTitle;

    public static StoriesRatingTabFrag newInstance(Bundle bundle) {
        StoriesRatingTabFrag frag = new StoriesRatingTabFrag();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_channel_info_tab_dual_pane, container, false);
        bindViews(view);

        setupPanes();
        return view;
    }

    private void bindViews(View view) {
        leftTitle = (TextView) view.findViewById(R.id.textView_left_pane_title);
        rightTitle = (TextView) view.findViewById(R.id.textView_right_pane_title);
    }

    private void setupPanes() {
        leftTitle.setText(R.string.top_rated);
        rightTitle.setText(R.string.low_rated);

        // The child fragment manager restores existing children when this fragment is recreated,
        // so a list is added only when its frame is empty. Without this check a second list would
        // stack in the same frame.
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_left_list) == null) {
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.frameLayout_left_list, RateStoriesStoriesListFrag.newInstance(getArguments(), true))
                                     .commit();
        }
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_right_list) == null) {
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.frameLayout_right_list, RateStoriesStoriesListFrag.newInstance(getArguments(), false))
                                     .commit();
        }
    }

}
