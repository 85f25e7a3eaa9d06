/*
 * Picks the local root directory for a RootedFileListAdapter by climbing up from the external
 * storage directory. It first tries the grandparent, then the parent, and uses whichever holds a
 * readable subdirectory. If neither does, it falls back to the storage directory itself.
 */
package com.quanovo.btchub.myfiles;

import android.content.Context;
import android.os.Environment;

import com.quanovo.btchub.common.models.MyFileService;

import java.io.File;

/**
 * An {@link RootedFileListAdapter} that automatically derives the root directory from
 * Environment.getExternalStorageDirectory()
 */
public class DefaultRootFileListAdapter extends RootedFileListAdapter {

    public DefaultRootFileListAdapter(MyFileService service, MyFilesGroupFragment fragment, Context context) {
        super(service,fragment,context, defaultRootPath());
    }

    /**
     * Example: if the storage directory is /a/b/c, it checks /a first, then /a/b, and otherwise
     * returns /a/b/c. A missing parent makes both checks fail, which leaves the storage directory.
     */
    private static String defaultRootPath() {
        File file = Environment.getExternalStorageDirectory();
        File parent = file.getParentFile();
        File root= parent == null ? null : parent.getParentFile();
        if(hasSubdirectories(root)) {
            return root.getAbsolutePath();
        }
        if(hasSubdirectories(parent)) {
            return parent.getAbsolutePath();
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns false for null, for non-directories, for the filesystem root "/", and for
     * directories that list as null or empty. It returns true as soon as one readable child
     * directory turns up, so the climb never settles on "/".
     */
    private static boolean hasSubdirectories(File root) {
        if(root != null && root.isDirectory() && !"/".equals(root.getAbsolutePath())) {
            File[] files = root.listFiles();
            if(files == null || files.length == 0) {
                return false;
            }
            for(File file : files) {
                if(file.canRead() && file.isDirectory()) {
                    return true;
                }
            }

        }
        return false;
    }

}
