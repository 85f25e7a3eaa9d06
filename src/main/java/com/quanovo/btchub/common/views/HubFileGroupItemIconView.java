/*
 * A file list item that binds an icon, a type banner, a title, an "edited" marker, a progress bar
 * and an optional overflow button. The public constructor can inflate the icon layout, while the
 * protected one lets a subclass inflate its own layout and then call initViews. Download state,
 * enabled state and overflow setup change the alpha and the visibility of these children; the
 * colour tinter tints the overflow icon and the progress bar once, when the views are bound.
 */
package com.quanovo.btchub.common.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class HubFileGroupItemIconView extends LinearLayout {

    private ImageView overflowIcon;
    private TextView typeBanner;
    protected ImageView icon;
    protected TextView titleView;
    protected TextView editedView;
    protected ProgressBar progressBar;

    /**
     * With inflateLayout false, the caller must have added children with the expected ids, or the
     * lookups in initViews return null.
     */
    public HubFileGroupItemIconView(Context context, boolean inflateLayout) {
        this(context);
        if (inflateLayout) {
            LayoutInflater inflater = ViewUtils.inflaterFor(context);
            inflater.inflate(R.layout.group_item_hubfile_icon, this, true);
        }
        initViews();
    }

    /**
     * Does not inflate or bind views; a subclass has to inflate its own layout and then call
     * initViews.
     */
    protected HubFileGroupItemIconView(Context context) {
        super(context);
        this.setBackgroundResource(R.drawable.sel_general_onclick_activated_light);
    }

    protected void initViews() {
        this.setGravity(Gravity.CENTER_VERTICAL);
        icon = (ImageView) findViewById(R.id.imageView_icon);
        typeBanner = (TextView) findViewById(R.id.textView_type_banner);
        titleView = (TextView) findViewById(R.id.textView_title);
        editedView = (TextView) findViewById(R.id.textView_edited);

        // The progress bar id is taken from a different R class from the other ids.
        progressBar = (ProgressBar) findViewById(com.quanovo.btcoffice.R.id.progressBar);
        overflowIcon = (ImageView) findViewById(R.id.button_overflow);

        ColorTinter.getInstance().tintImageView(overflowIcon);
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    public ImageView getImageView() {
        return icon;
    }

    public ImageView getOverflowIcon() { return overflowIcon; }

    public TextView getTypeBanner() {
        return typeBanner;
    }

    /**
     * 0 dims with no progress; 1 is full alpha with no progress; 2 and 3 dim and show progress.
     * Any other value throws. This method and setEnabled both write the alpha, so the last call
     * wins.
     */
    public void setDownloadedState(int isDownloaded) {
        if (isDownloaded == 0) {
            setAlpha(0.4f);
            setProgressVisibility(false);
        }else if(isDownloaded == 1){
            setAlpha(1.0f);
            setProgressVisibility(false);
        }else if(isDownloaded == 2 || isDownloaded == 3){
            setAlpha(0.4f);
            setProgressVisibility(true);
        }else{
            throw new IllegalStateException("isDownloaded should be in [0-3]");
        }
    }

    /**
     * Overridden by the line view to hide its date and size while progress shows.
     */
    protected void setProgressVisibility(boolean visibility) {
        progressBar.setVisibility(visibility? VISIBLE : GONE);
    }

    public TextView getNameTV() {
        return titleView;
    }

    public void setName(String name) {
        titleView.setText(name);
    }

    public void setEdited(boolean isEdited) {
        // INVISIBLE keeps the marker's space, so the title does not shift.
        editedView.setVisibility(isEdited? VISIBLE : View.INVISIBLE);
    }

    /**
     * Enabled state is shown through alpha only, 1 or 0.4, the same dimming that
     * setDownloadedState uses.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setAlpha(1f);
        }else{
            setAlpha(0.4f);
        }
    }

    public void setupOverflowMenu(boolean moreMenu, View.OnClickListener onClickListener){
        // Layouts without the overflow button are skipped. The button shows only when the
        // configuration has Open In and the caller wants the menu.
        if (overflowIcon != null) {
            if (ConfigurationBundlePreferenceContainer.getInstance().hasOpenIn() && moreMenu) {
                overflowIcon.setVisibility(VISIBLE);
                overflowIcon.setOnClickListener(onClickListener);
            } else {
                // Hiding does not remove a listener set by an earlier call.
                overflowIcon.setVisibility(INVISIBLE);
            }
        }
    }

    public void setOverflowHubFileId(Integer hubFileId){
        // Stores the file id on the button, where the click listener can read it back under
        // R.id.tag_file_id.
        overflowIcon.setTag(R.id.tag_file_id, hubFileId);
    }

    public void setOverflowMenuVisible(boolean visible) {
        overflowIcon.setVisibility(visible ? VISIBLE :  INVISIBLE);
    }

}
