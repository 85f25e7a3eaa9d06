package com.quanovo.btchub.myfiles;

import android.content.Context;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.utils.FileUtils;

/**
 * An {@link RootedFileListAdapter} that automatically uses the my files directory
 * as root.
 */
public class SdCardFileListAdapter extends RootedFileListAdapter {

    /**
     * This is the same directory AccessAdapter uses as its storageDir, so this list shows that
     * directory.
     */
    public SdCardFileListAdapter(MyFileService service, MyFilesGroupFragment fragment, Context context) {
        super(service,fragment,context, FileUtils.getMyFilesDir().getAbsolutePath());
    }
}
