/*
 * Opens one local file by resolving its intents through FileOpener and launching them. A null file
 * only shows an error toast.
 */
package com.quanovo.btchub.common.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalFileOpener extends FileOpener {
    private File mFile;

    public void open(Context context) {
        if (mFile == null) {
            DeviceUtils.showToast(context, R.string.error_occurred);
            return;
        }

        // Parsing a raw path gives a uri with no scheme. buildIntents reads the extension and mime
        // type from that path string.
        Uri uri = Uri.parse(mFile.getPath());

        // false asks for only the preferred in-app intent.
        boolean prepareChooser = false;
        Bundle configBundle = null;

        ArrayList<Intent> intents = resolveIntents(context, mFile, uri,
                prepareChooser, configBundle);
        launchChooser(context, intents);
    }

    /**
     * Package-private, so it is created through FileOpener.forFile.
     */
    LocalFileOpener(File file) {
        mFile = file;
    }
}
