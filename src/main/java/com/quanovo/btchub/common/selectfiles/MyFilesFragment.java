package com.quanovo.btchub.common.selectfiles;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.dialogs.SelectFilesActivity;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.myfiles.LocalFilesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Picker page that browses the device file system starting at "/" and returns the chosen files as
 * clip data.
 */
public class MyFilesFragment extends Fragment implements Checkable, SelectFilesActivity.SelectableFragment, TintChangeListener, LocalFilesAdapter.DirectoryListener {
    private static final String TAG = MyFilesFragment.class.getSimpleName();
    private TextView pathView;
    private ListView mListView;
    private LocalFilesAdapter adapter;

    public static MyFilesFragment newInstance() { return new MyFilesFragment(); }

    public MyFilesFragment() {}

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop, so tint changes while
        // stopped are not delivered here.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() { adapter.notifyDataSetChanged(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup the list view
        adapter = new LocalFilesAdapter(this.getActivity(), false);
        // The hosting activity must implement SelectionChangeListener, or this cast throws
        // ClassCastException.
        adapter.setSelectionListener((SelectionChangeListener) getActivity());

        // setup the ui
        adapter.setDirectoryListener(this);
        View contentView = inflater.inflate(R.layout.frag_file_selection, container, false);
        // Folders cannot be created while selecting. INVISIBLE hides the button but keeps its
        // space in the layout.
        contentView.findViewById(R.id.imageView_new_folder).setVisibility(View.INVISIBLE);
        ((TextView) contentView.findViewById(R.id.textView_title)).setText(R.string.select_files);
        mListView = (ListView)contentView.findViewById(android.R.id.list);
        mListView.setAdapter(adapter);

        pathView = (TextView) contentView.findViewById(R.id.textView_path);
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        // navigate to the root directory for selecting files
        File rootDir = new File("/");
        adapter.navigateTo(rootDir);
        // This sets the path label and nav icon for the starting folder. pathView must already be
        // assigned before this call.
        onDirectoryOpened(rootDir);

        return contentView;
    }

    /**
     * Returns a ClipData object containing all selected files
     * @return ClipData object containing all selected files
     */
    @Override
    public ClipData getClipData() {
        // the set of selected files
        Set<File> files = adapter.getSelectedFiles();
        // the Uris which represent the files
        ArrayList<Uri> mediaStoreFiles = new ArrayList<>();
        // collect the Uris for the files
        for(File file : files) {
            FileUtils.collectUris(file, mediaStoreFiles);
        }
        // the clip data to return
        ClipData clipData = null;
        // if there are files to share
        if (mediaStoreFiles.size() > 0) {
            // put each of the Uris into the clipData for sharing
            for (Uri uri : mediaStoreFiles) {
                if (clipData == null) {
                    // The first Uri creates the ClipData with an empty label, and later ones are
                    // added as items. The method returns null when no Uri was collected.
                    clipData = ClipData.newRawUri("", uri);
                } else {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }
        }
        return clipData;
    }

    @Override
    public boolean hasSelection() { return !adapter.getSelectedFiles().isEmpty(); }

    @Override
    public boolean handleBackPress() {
        // handleBackPress returns true when it moved up one folder, which consumes the back step. It
        // returns false at the root.
        return navigateUp();
    }

    @Override
    public void onDirectoryOpened(File directory) {
        // if we are not at the root folder display the back button
        if (!adapter.isAtRoot()) {
            pathView.setText(getText(R.string.my_content) + adapter.getRelativePath());
            updateNavIcon(true);
        }
        // if we are at the root folder then remove the back button
        else {
            pathView.setText(R.string.my_content);
            updateNavIcon(false);
        }
        // Setting the adapter again and clearing choices keeps checked rows from the previous
        // folder out of the new listing.
        mListView.setAdapter(adapter);
        mListView.clearChoices();
    }

    private boolean navigateUp() {
        // At the root this does nothing and returns false, so callers can tell whether a step up
        // happened.
        if( !adapter.isAtRoot() ) {
            File parentDir = adapter.getCurrentDir().getParentFile();
            adapter.navigateTo(parentDir);
            onDirectoryOpened(parentDir);
            return true;
        }
        return false;
    }

    private void updateNavIcon(boolean hasParent) {
        if (hasParent) {
            pathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_back, 0, 0, 0);
        } else {
            pathView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        pathView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.normal));
    }
}
