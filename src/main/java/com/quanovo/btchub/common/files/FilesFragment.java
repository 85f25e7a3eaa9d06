/*
 * Base fragment for file lists, switching one GridView between a card grid and a single-column
 * list. prepareView must run first because every other method uses the views it looks up. The
 * view-mode checkbox calls applyViewMode, which relayouts the grid, stores the mode and persists
 * it through AppStatePreferences. The fragment listens for tint changes only between onStart and
 * onStop.
 */
package com.quanovo.btchub.common.files;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

public abstract class FilesFragment extends Fragment implements TintChangeListener {
    /**
     * 1 means card grid; any other value means single-column list.
     */
    private int viewMode;
    private GridView gridView;
    private CheckBox viewModeCheckBox;
    private ProgressBar progressBar;
    private TextView emptyView;
    public View.OnClickListener overflowListener;

    protected GridView getGridView() {
        return gridView;
    }

    public int getViewMode() {
        return viewMode;
    }

    public View.OnClickListener getOverflowListener() {
        return overflowListener;
    }

    /**
     * Re-tints the views found in prepareView, so it relies on that method having run.
     */
    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintProgressBar(progressBar);
        ColorTinter.getInstance().tintCheckBoxViewMode(viewModeCheckBox);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    public void prepareView(View view) {
        gridView = (GridView) view.findViewById(R.id.grid);

        gridView.setScrollingCacheEnabled(false);

        viewModeCheckBox = (CheckBox) view.findViewById(R.id.check_box_view_mode);
        viewModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        progressBar = (ProgressBar) view.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        emptyView = (TextView) view.findViewById(R.id.textView_empty);
        emptyView.setText(R.string.no_files);

        // setChecked fires the listener only when the checked state changes, so applyViewMode runs
        // from here only in that case.
        viewModeCheckBox.setChecked(AppStatePreferences.getFilesFragViewMode() == 1);
    }

    /**
     * Mode 1 uses auto-fit columns of big_card_w with vertical spacing and stretched gaps. Any
     * other mode uses one stretched column with no spacing.
     */
    public void applyViewMode(int viewMode) {
        gridView.setNumColumns(viewMode == 1 ? GridView.AUTO_FIT : 1);
        gridView.setColumnWidth(viewMode == 1 ? getResources().getDimensionPixelSize(R.dimen.big_card_w) : 0);
        gridView.setStretchMode(viewMode == 1 ? GridView.STRETCH_SPACING : GridView.STRETCH_COLUMN_WIDTH);
        gridView.setVerticalSpacing(viewMode == 1 ? getResources().getDimensionPixelSize(R.dimen.grid_vertical_spacing) : 0);

        // The listener is detached while unchecking, so setChecked(false) cannot call
        // applyViewMode(0) again from inside itself.
        if (viewMode != 1) {
            viewModeCheckBox.setOnCheckedChangeListener(null);
            viewModeCheckBox.setChecked(false);
            viewModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        this.viewMode = viewMode;
        AppStatePreferences.setFilesFragViewMode(viewMode);
    }

    /**
     * Initialised with the field declaration, so it is ready before prepareView attaches it.
     */
    final CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applyViewMode(isChecked ? 1 : 0);
        }
    };

    /**
     * true makes emptyView the grid's empty view, hides the progress bar and shows the grid. false
     * makes the progress bar the empty view, shows it, hides the grid and hides emptyView.
     */
    public void setEmptyState(boolean emptyState) {
        gridView.setEmptyView(emptyState ? emptyView : progressBar);
        progressBar.setVisibility(emptyState ? View.GONE : View.VISIBLE);
        gridView.setVisibility(!emptyState ? View.GONE : View.VISIBLE);
        if (!emptyState)
            emptyView.setVisibility(View.GONE);
    }
}
