/*
 * Builds the top-content tab from two panes: the channel's popular stories on the left and its
 * popular files on the right, both created from this fragment's arguments. setupPanes sets the
 * right title to a fixed string. The left title includes the configured entities name and is
 * written only by refreshHeaders. The fragment is registered with the configuration container for
 * that name between onStart and onStop.
 */
package com.quanovo.btchub.channelinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;

public class TopContentTabFrag extends Fragment implements PreferenceListeners.HeaderRefreshListener {
    public static final String TAG = TopContentTabFrag.class.getSimpleName();

    public static TopContentTabFrag newInstance(Bundle bundle) {
        TopContentTabFrag frag = new TopContentTabFrag();
        frag.setArguments(bundle);
        return frag;
    }

    private TextView leftTitle, rightTitle;

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void refreshHeaders() {
        // Only the left title depends on the custom names; an entities name such as "Posts" is
        // inserted into the popular_entities template.
        leftTitle.setText(getString(R.string.popular_entities, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getEntitiesName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_channel_info_tab_dual_pane, container, false);
        bindViews(view);

        // Must run after bindViews, because it writes to the title views that bindViews looks up.
        setupPanes();
        return view;
    }

    private void bindViews(View view) {
        leftTitle = (TextView) view.findViewById(R.id.textView_left_pane_title);
        rightTitle = (TextView) view.findViewById(R.id.textView_right_pane_title);
    }

    private void setupPanes() {
        rightTitle.setText(R.string.popular_files);
        // Children are restored by the child fragment manager when this fragment is recreated, so
        // each pane is added only while its frame has no fragment yet.
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_left_list) == null) {
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.frameLayout_left_list, PopStoriesListFrag.newInstance(getArguments()))
                                     .commit();
        }
        if (getChildFragmentManager().findFragmentById(R.id.frameLayout_right_list) == null) {
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.frameLayout_right_list, PopFilesListFrag.newInstance(getArguments()))
                                     .commit();
        }
    }
}
