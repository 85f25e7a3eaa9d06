/*
 * Hosts a PDF reader fragment in a toolbar layout and builds it from the intent's data URI and
 * extras. Content URIs from the file provider are first rewritten to local file URIs. The fragment
 * is added only if no fragment with its tag exists yet. While started, the activity listens for
 * tint changes and retints itself, and the home button finishes it.
 */
package com.quanovo.btchub.fileviewer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.files.MyFileOpener;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.reporting.TrackInteractionsActivity;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;

public class PdfReaderActivity extends TrackInteractionsActivity implements TintChangeListener {

    @Override
    protected void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        // Retints the whole activity whenever the tint configuration changes while it is started.
        ColorTinter.getInstance().tintActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout supplies the toolbar and the framelayout container that the fragment is added
        // to; the title is blanked.
        setContentView(LayoutInflater.from(this).inflate(R.layout.act_framelayout_with_toolbar, null));
        getSupportActionBar().setTitle("");

        Uri data = getIntent().getData();
        // With no data URI only a toast is shown, and the activity stays open with an empty
        // container.
        if(data == null) {
            DeviceUtils.showToast(this, "Please setData on intent");
        } else {
            // map file provider uris to local file uris
            if(data.toString().contains("content://com.quanovo.thehub.filesprovider/files")) {
                data = HubFileOpener.toLocalFileUri(data);
            }
            // Matching is by substring on the possibly already rewritten URI, so each of the two
            // provider paths is converted by its own opener.
            if(data.toString().contains("content://com.quanovo.thehub.filesprovider/myfiles")) {
                data = MyFileOpener.toLocalFileUri(data);
            }

            int sharable = getIntent().getIntExtra("sharable", 0);

            // Each check also requires data to be null, so a non-null URI always reaches the else
            // branch. With a null URI, the file id, story id and filename extras must all be
            // present.
            if(!getIntent().hasExtra("com.quanovo.btchub.extra_file_id") && data == null) {
                DeviceUtils.showToast(this, "Error: Missing File ID or URI");
            } else if(!getIntent().hasExtra("story_id") && data == null) {
               DeviceUtils.showToast(this, "Error: Missing Story ID or URI");
            } else if(!getIntent().hasExtra("filename") && data == null) {
                DeviceUtils.showToast(this, "Error: Missing Filename or URI");
            } else {
                // Missing extras fall back to -1 for both ids, null for the filename and 0 for the
                // annotating key.
                int file_id = getIntent().getIntExtra("com.quanovo.btchub.extra_file_id", -1);
                int story_id = getIntent().getIntExtra("story_id", -1);
                String filename = getIntent().getStringExtra("filename");
                int requestCode = getIntent().getIntExtra("com.quanovo.btchub.extra_annotating_key", 0);
                FragmentManager fm = getSupportFragmentManager();

                // After a recreation the fragment manager restores the existing fragment, so the
                // tag lookup prevents adding a second one.
                if(fm.findFragmentByTag(PdfReaderFrag.TAG) == null) {
                    PdfReaderFrag frag = PdfReaderFrag.newInstance(data,sharable, file_id, requestCode, story_id, filename);

                    fm.beginTransaction()
                            .add(R.id.framelayout, frag, PdfReaderFrag.TAG)
                            .commit();
                }

                // Tracking starts on every creation, recreations included, with the file id, which
                // is -1 when the extra is absent.
                startInteraction("file-closed", file_id);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the viewer; other items go to the default handling.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
