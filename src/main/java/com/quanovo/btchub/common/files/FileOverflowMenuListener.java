/*
 * Shows a popup menu for a file row's overflow button and opens the chosen file. onClick finds the
 * file id, either from the list adapter at the clicked view's position or from a view tag when
 * there is no list. showMenu then inflates the file menu. The "open in" item opens a HubFile
 * looked up in the database, or a MyFile built from the adapter's File item, depending on the
 * FileType given at construction.
 */
package com.quanovo.btchub.common.files;

import android.app.Activity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.models.files.MyFile;

import java.io.File;

public class FileOverflowMenuListener implements View.OnClickListener {
    private final Activity activity;
    private final AbsListView listView;
    private final FileType fileType;
    public FileOverflowMenuListener(Activity activity, AbsListView listView, FileType fileType) {
        this.listView = listView;
        this.activity = activity;
        this.fileType = fileType;
    }

    @Override
    public void onClick(View v) {
        int fileId;
        if (listView != null) {
            // getPositionForView resolves the row that contains the clicked view, and the
            // adapter's item id at that row is narrowed to int.
            final int position = listView.getPositionForView(v);
            final ListAdapter adapter = listView.getAdapter();
            fileId =  (int) adapter.getItemId(position);
        } else {
            // Without a list, the view must carry an Integer under R.id.tag_file_id; a missing tag
            // fails when unboxed.
            fileId = (Integer) v.getTag(R.id.tag_file_id);
        }

        showMenu(fileId, null, v);
    }

    /**
     * Only the fileId and anchor are used. The listener is attached before inflating, and the menu
     * is built fresh on each call.
     */
    public void showMenu(final int fileId, final Boolean isNotDownloaded, View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        MenuInflater inflater = popup.getMenuInflater();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean toReturn = false;
                switch (item.getItemId()) {
                    case R.id.menu_open_in:
                    {
                        switch (fileType) {
                            case HUBFILE:
                            {
                                // For hub files, fileId is treated as a database id.
                                HubFile hubFile = HubDataAccess.getInstance().getHubFile(fileId);
                                HubFileOpener opener = FileOpener.forHubFile(hubFile);
                                opener.openFile(activity, true, true);
                                toReturn = true;
                                break;
                            }
                            case MYFILE:
                            {
                                // For personal files, fileId is passed to getItem as a position
                                // and needs a list view. It finds the right file only when the
                                // adapter's item id equals its position.
                                ListAdapter adapter = listView.getAdapter();
                                File file = (File) adapter.getItem(fileId);
                                final MyFile myFile = new MyFile(file);

                                MyFileOpener opener = FileOpener.forMyFile(myFile);
                                opener.openMyFile(activity, true);
                                toReturn = true;
                                break;
                            }
                        }
                        break;
                    }
                    // Unhandled items return false so other menu handling can still process them.
                    default:
                        toReturn = false;
                }
                return toReturn;
            }
        });

        inflater.inflate(R.menu.menu_file, popup.getMenu());
        popup.show();
    }


    public enum FileType {
        HUBFILE,
        MYFILE
    }
}
