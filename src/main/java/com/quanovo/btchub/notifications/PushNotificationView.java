/*
 * Row view for one push notification that inflates the push_notification layout into itself and
 * offers setters for the title, body, date, photo and read state. initViews must run after
 * inflation, because it looks up the child views that the layout has just added.
 */
package com.quanovo.btchub.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class PushNotificationView extends LinearLayout {
	TextView titleView;
	TextView dateView;
	ImageView photoView;
	TextView bodyView;

	public PushNotificationView(Context context) {
		super(context);
		ViewUtils.inflaterFor(context).inflate(R.layout.push_notification, this);
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.textView_title);
		bodyView = (TextView) findViewById(R.id.textView_body);
		photoView = (ImageView) findViewById(R.id.imageView_icon);
		dateView = (TextView) findViewById(R.id.textView_date);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setBody(String body) {
		bodyView.setText(body);
	}

	/**
	 * Takes seconds since the epoch, so callers holding milliseconds divide by 1000 first, as
	 * NotificationsFragment does.
	 */
	public void setDate(long secondsSinceEpoch) {
		dateView.setText(DateTextFormatter.formatDateTime(secondsSinceEpoch));
	}

	public void setBitmap(Bitmap bitmap) {
		photoView.setImageBitmap(bitmap);
	}

	public void setRead(boolean read) {
		// Read and unread swap the whole background drawable rather than a text style.
		setBackgroundResource(read ? R.drawable.sel_notification_read_onclick : R.drawable.sel_notification_unread_onclick);
	}

	public ImageView getPhotoIV() {
		return photoView;
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden body takes up no space in the row.
	 */
	public void setBodyVisible(boolean visible) {
		bodyView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
