package com.quanovo.btchub.myfiles;

import android.content.Context;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link ServiceFilesAdapter} that navigates through the local file system, showing
 * everything below a specified root directory.
 */
public class RootedFileListAdapter extends ServiceFilesAdapter {
    private final String rootPath;

    /**
     * Creates an instance to display the contents of the specified <tt>rootPath</tt>.
     * @param rootPath The path of the root directory.
     */
    public RootedFileListAdapter(MyFileService service, MyFilesGroupFragment fragment, Context context, String rootPath) {
        super(service,fragment,context);
        this.rootPath = rootPath;
        // Uses the superclass version so no fragment refresh runs while the adapter is still being
        // constructed.
        super.navigateTo(new File(this.rootPath));
    }

    @Override
    public void navigateTo(File file) {
        //Starting path at the root means the root folder
        if("/".equals(file.getAbsolutePath())) {
            MyFile myfile = new MyFile(new File(rootPath));
            super.navigateTo(myfile);
        } else {
            super.navigateTo(file);
        }

        fragment.refreshList();
    }

    @Override
    public boolean isAtRoot() {
        // This is an exact string match, so rootPath must be in the same absolute form that
        // getAbsolutePath returns.
        return rootPath.equals(getCurrentDir().getAbsolutePath());
    }

    @Override
    public String getCurrentPath() {
        // Strips the root prefix. For example, root /sdcard and current dir /sdcard/docs give
        // /docs, and the root itself gives "".
        return getCurrentDir().getAbsolutePath().substring(rootPath.length());
    }

    @Override
    public void notifyDataSetChanged() {
        File currentDir = getCurrentDir();
        if(currentDir != null) {
            // listFiles returns null for an unreadable directory, and then the shown list is left
            // unchanged.
            File[] files = currentDir.listFiles();
            if(files != null) {
                // The list is copied because the list from Arrays.asList does not support iterator
                // removal.
                List<File> visibleFiles = new ArrayList<>(Arrays.asList(files));
                //Do not show unreadable or hidden files
                for(Iterator<File> iter = visibleFiles.iterator(); iter.hasNext(); ) {
                    File file = iter.next();
                    if(!file.canRead() || file.isHidden()) {
                        iter.remove();
                    }
                }
                setFiles(visibleFiles);
                super.notifyDataSetChanged();
            }
        }
    }


    @Override
    public boolean onSearchQuery(String text) {
        File dir = new File(getCurrentDir(), text);
        // The query text becomes a new folder name in the current directory. This returns false if
        // the folder exists or cannot be created.
        return dir.mkdir();
    }
}
