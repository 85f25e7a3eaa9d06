/*
 * Builds the top-people tab from two PeopleGridFragment panes for one channel, titled top
 * publishers and top commenters. The channel id read in onCreate is passed to each grid together
 * with a type value. Each grid is added only if its frame is still empty.
 */
package com.quanovo.btchub.channelinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.people.PeopleGridFragment;

public class TopPeopleTabFrag extends Fragment {
    public static final String TAG = TopPeopleTabFrag.class.getSimpleName();
    /**
     * Read from "_id" in onCreate. Unlike the list fragments, this class does not check for the
     * key, so Bundle.getInt gives 0 when it is absent.
     */
    private int channelId;

    public static TopPeopleTabFrag newInstance(Bundle bundle) {
        TopPeopleTabFrag frag = new TopPeopleTabFrag();
        frag.setArguments(bundle);
        return frag;
    }

    private TextView leftTitle, rightTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelId = getArguments().getInt("_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_channel_info_tab_dual_pane, container, false);
        bindViews(view);

        // Depends on bindViews having run just before it, and on channelId, which onCreate sets
        // ahead of onCreateView.
        setupPanes();
        return view;
    }

    private void bindViews(View view) {
        leftTitle = (TextView) view.findViewById(R.id.textView_left_pane_title);
        rightTitle = (TextView) view.findViewById(R.id.textView_right_pane_title);
    }

    private void setupPanes() {
        leftTitle.setText(R.string.top_publishers);
        rightTitle.setText(R.string.top_commenters);
        // 7 and 8 select the top publishers and top commenters grids
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_left_list) == null) {
            // A grid restored along with this fragment already fills the frame, so this check
            // avoids adding a duplicate.
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.frameLayout_left_list, PeopleGridFragment.newInstanceForTypeAndValue(7, channelId))
                                     .commit();
        }
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_right_list) == null) {
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.frameLayout_right_list, PeopleGridFragment.newInstanceForTypeAndValue(8, channelId))
                                     .commit();
        }

    }
}
