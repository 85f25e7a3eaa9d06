/*
 * A single action row with time, description, detail text and an icon, inflated into itself.
 * Callers fill the text through setters and reach the icon through its getter.
 */
package com.quanovo.btchub.people.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class ListitemUserAction extends LinearLayout {
	private static final String TAG = ListitemUserAction.class.getSimpleName();
	private TextView timeView;
	private TextView descriptionView;
	private TextView detailView;
	private ImageView iconView;
    /**
     * Public, and left null until a caller assigns the action this row stands for.
     */
    public HubAction hubAction;

	public ListitemUserAction(Context context) {
		super(context);
		View parent = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_user_action, this);
		timeView = (TextView) parent.findViewById(R.id.textView_time);
		descriptionView = (TextView) parent.findViewById(R.id.textView_description);
		detailView = (TextView) parent.findViewById(R.id.textView_detail);
		iconView = (ImageView) parent.findViewById(R.id.imageView_icon);
	}

	public void setTime(String time) {
		timeView.setText(time);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
	}

	public void setDetail(String detail) {
		detailView.setText(detail);
	}

	/**
	 * The icon has no setter here, so callers set its image on this view directly.
	 */
	public ImageView getImageView() {
		return iconView;
	}
}
