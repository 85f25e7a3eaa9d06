/*
 * LinearLayout that inflates view_channel_info into itself and shows story, file, comment and
 * author counts, each with a label. setFields writes every number and picks the singular label
 * when a count is exactly 1, and the plural otherwise, including for 0. Story labels come from the
 * configured custom names; the other labels come from string resources.
 */
package com.quanovo.btchub.channelinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class ChannelInfoView extends LinearLayout {

	/**
	 * Named like the setFields parameters, so setFields writes them through this.
	 */
	private TextView authorsCount;
	private TextView commentsCount;
	private TextView filesCount;
	private TextView storiesCount;

	public ChannelInfoView(Context context) {
		super(context);
		init(context);
	}

	public ChannelInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);

		// Inflating with this view as root attaches the children, so findViews can look them up
		// right away.
		ViewUtils.inflaterFor(context).inflate(R.layout.view_channel_info, this);
		findViews();
	}

	private void findViews() {
		storiesCount = (TextView) findViewById(R.id.count_stories);
		filesCount = (TextView) findViewById(R.id.count_files);
		commentsCount = (TextView) findViewById(R.id.count_comments);
		authorsCount = (TextView) findViewById(R.id.count_authors);
	}

	/**
	 * channelName isn't read. Labels are looked up on each call rather than kept in fields.
	 */
	public void setFields(String channelName, int storiesCount, int filesCount, int commentsCount, int authorsCount) {
		this.storiesCount.setText(String.valueOf(storiesCount));
		this.filesCount.setText(String.valueOf(filesCount));
		this.commentsCount.setText(String.valueOf(commentsCount));
		this.authorsCount.setText(String.valueOf(authorsCount));




		TextView stories = (TextView) findViewById(R.id.stories_info);
		// A count of 1 gets the singular story name, while 0 or 5 gets the plural.
		if (storiesCount == 1) {
			stories.setText(ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStorySingular());
		}
		else {
			stories.setText(ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryPlural());
		}


		TextView files = (TextView) findViewById(R.id.files_info);
		// The same rule applies: only exactly 1 gives R.string.file.
		if (filesCount == 1) {
			files.setText(getContext().getString(R.string.file));
		}
		else {
			files.setText(getContext().getString(R.string.files));
		}



		TextView comments = (TextView) findViewById(R.id.comments_info);
		// Same rule for comments.
		if (commentsCount == 1) {
			comments.setText(getContext().getString(R.string.comment));
		}
		else {
			comments.setText(getContext().getString(R.string.comments));
		}



		TextView authors = (TextView) findViewById(R.id.authors_info);
		// Same rule for authors.
		if (authorsCount == 1) {
			authors.setText(getContext().getString(R.string.author));
		}
		else {
			authors.setText(getContext().getString(R.string.authors));
		}
	}

}
