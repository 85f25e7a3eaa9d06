/*
 * A dialog for picking a local destination folder for the selected files, then handing the import
 * to MyFilesDownloadService. onCreate reads the files, move flag, service row id and title from
 * the arguments. onCreateView builds the folder adapter, wires the buttons and opens the
 * filesystem root. Every directory change, whether into a new folder, up to the parent or at
 * start-up, calls folderAdapter.navigateTo and then onDirectoryOpened. onDirectoryOpened keeps the
 * path label and back icon in step with the adapter. OK passes the adapter's current directory as
 * the target.
 */
package com.quanovo.btchub.myfiles;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.EditTextDialog;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * As DirectoryListener it hears from the adapter when a directory is opened. As TintChangeListener
 * it repaints the list when the tint changes.
 */
public class MoveCopyToDialogFragment extends DialogFragment implements TintChangeListener, LocalFilesAdapter.DirectoryListener {
    public final static String TAG = MoveCopyToDialogFragment.class.getSimpleName();
    private LocalFilesAdapter folderAdapter;
    private ListView mListView;
    private TextView pathView;
    private ArrayList<MyFile> selectedFiles;
    /**
     * Passed unchanged to startImport together with serviceDbId, which the service matches against
     * the _id column of the MyFileService table.
     */
    private boolean move;
    private long serviceDbId;
    private String dialogTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must supply the arguments bundle under these exact keys. A missing boolean
        // reads as false and a missing long as 0.
        Bundle args = getArguments();
        selectedFiles = args.getParcelableArrayList("selectedFiles");
        move = args.getBoolean("move");
        serviceDbId = args.getLong("serviceDbId");
        dialogTitle = args.getString("dialogTitle");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists by onStart, so the size is set here: width follows the content and
        // height fills the screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Registered here and removed in onStop, so tint callbacks arrive only while the dialog is
        // started. folderAdapter already exists by then because onCreateView runs before onStart.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        folderAdapter = new LocalFilesAdapter(getActivity(), true);
        folderAdapter.setDirectoryListener(this);
        View v = ViewUtils.withTheme(getActivity(), inflater).inflate(R.layout.frag_myfiles_file_selection, container, false);
        v.findViewById(R.id.imageView_new_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditTextDialog editTextDialog = new EditTextDialog(getActivity());
                editTextDialog.setTitle(R.string.new_folder);
                editTextDialog.setHint(R.string.new_folder_default);
                editTextDialog.setPositiveAction(new Runnable() {
                    public void run() {
                        // The folder is created inside the directory currently shown. mkdir
                        // returns false if the name already exists, the parent is missing or the
                        // write is refused.
                        final File newFolderDirectory = new File(folderAdapter.getCurrentDir(), "" + editTextDialog.getText());
                        if (newFolderDirectory.mkdir()) {
                            // success
                            folderAdapter.navigateTo(newFolderDirectory);
                            // This runs the same two steps as other navigation, so the path label
                            // shows the new folder.
                            onDirectoryOpened(newFolderDirectory);
                        } else {
                            // failed
                            Toast.makeText(getActivity(), R.string.new_folder_failed, 1).show();
                        }
                    }
                });
                editTextDialog.show();
            }
        });

        ((TextView)v.findViewById(R.id.textView_title)).setText(dialogTitle);

        ((Button)v.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is handed off and the dialog closes straight away. The import then
                // runs and reports inside the service.
                MyFilesDownloadService.startImport(selectedFiles, folderAdapter.getCurrentDir(), move, serviceDbId, getActivity());
                dismiss();
            }
        });

        v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The list uses the platform id android.R.id.list.
        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setAdapter(folderAdapter);

        pathView = (TextView) v.findViewById(R.id.textView_path);
        pathView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the path at the root does nothing. Otherwise it moves up one level, for
                // example from /sdcard/Music to /sdcard.
                if (!folderAdapter.isAtRoot()) {
                    final File parentDirectory = folderAdapter.getCurrentDir().getParentFile();
                    folderAdapter.navigateTo(parentDirectory);
                    onDirectoryOpened(parentDirectory);
                }
            }
        });

        // Browsing always starts at the filesystem root.
        final File dir = new File("/");
        folderAdapter.navigateTo(dir);
        onDirectoryOpened(dir);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The default title bar is removed because the layout has its own title TextView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDirectoryOpened(File dir) {
        // Below the root, the label is the my_content text followed by the adapter's relative
        // path, and the back icon appears. The icon is shown exactly when a tap on the label can
        // go up.
        if (!folderAdapter.isAtRoot()) {
            pathView.setText(getActivity().getText(R.string.my_content) + folderAdapter.getRelativePath());
            updateNavigationIcon(true);
        } else {
            pathView.setText(R.string.my_content);
            updateNavigationIcon(false);
        }
        // Setting the adapter again makes the ListView reload the rows for the new directory.
        mListView.setAdapter(folderAdapter);
    }

    private void updateNavigationIcon(boolean folderSelected) {
        if (folderSelected) {
            pathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_back, 0, 0, 0);
        } else {
            pathView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The padding between icon and text is set in both branches, so it is in place whether or
        // not the icon shows.
        pathView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.normal));
    }
}
