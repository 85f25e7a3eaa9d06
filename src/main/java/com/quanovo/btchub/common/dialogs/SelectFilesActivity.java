/*
 * Lets the user pick files across the child fragments of a pager fragment and returns them as
 * ClipData on the launching intent. Every child fragment must implement SelectableFragment.
 * onSelectionChanged asks each child whether it has a selection in order to enable OK, and the OK
 * handler merges the children's ClipData.
 */
package com.quanovo.btchub.common.dialogs;

import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.selectfiles.SelectionChangeListener;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class SelectFilesActivity extends FragmentActivity implements SelectionChangeListener {
    private Button okButton;
    private Fragment pagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_files);

        pagerFragment = getSupportFragmentManager().findFragmentById(R.id.select_files_pager_fragment);

        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting ClipData on an intent needs API 16; on older versions OK instead
                // cancels, shows a toast and logs an exception.
                if (Build.VERSION.SDK_INT >= 16) {
                    // The launching intent itself is reused as the result, so its original extras
                    // travel back too.
                    Intent data = getIntent();
                    ClipData res = null;
                    List<Fragment> fragments = pagerFragment.getChildFragmentManager().getFragments();
                    if (fragments != null) {
                        for (Fragment child : fragments) {
                            ClipData clipData = ((SelectableFragment)child).getClipData();
                            if (clipData != null) {
                                // Items are appended to the first non-null ClipData: children with
                                // 2 and 3 items give one ClipData with 5. If no child has any, the
                                // result carries null clip data.
                                if (res == null)
                                    res = clipData;
                                else {
                                    for (int i = 0; i < clipData.getItemCount(); i++)
                                        res.addItem(clipData.getItemAt(i));
                                }
                            }

                        }
                    }
                    data.setClipData(res);
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED);
                    Toast.makeText(SelectFilesActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                    Crashlytics.getInstance().core.logException(
                            new IllegalArgumentException("SelectFiles on old Android version"));
                }
                // Both branches finish here, whereas Cancel finishes without setting a result.
                finish();
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onSelectionChanged() {
        // OK is enabled as soon as any child reports a selection and disabled when none does,
        // including when there are no child fragments.
        List<Fragment> fragments = pagerFragment.getChildFragmentManager().getFragments();
        boolean hasSelection = false;
        if (fragments != null) {
            for (Fragment child : fragments) {
                if (((SelectableFragment)child).hasSelection()) {
                    hasSelection = true;
                    break;
                }
            }
        }

        if (hasSelection)
            okButton.setEnabled(true);
        else
            okButton.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the pager fragment reports handleBackPress() true; pagerFragment must
        // implement Checkable.
        if (!((Checkable)pagerFragment).handleBackPress())
            super.onBackPressed();
    }

    /**
     * This is the contract the pager's child fragments must meet; both the OK handler and
     * onSelectionChanged cast each child to it.
     */
    public interface SelectableFragment {
        boolean hasSelection();
        ClipData getClipData();
    }
}
