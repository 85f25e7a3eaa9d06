/*
 * A collapsible row for one user's activities. Its header shows name, icon, badge and count, and a
 * tap shows or hides a container of action rows. Each tap records the state in the attached
 * UserActivities, so setActivities must come before the first tap. Expanding asks the
 * UserSummaryBinder to bind this row. The row starts collapsed with its header visible.
 */
package com.quanovo.btchub.people.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.people.ActivitiesFragment;

public class ListItemUserActivitySummary extends LinearLayout {
	private static final String TAG = ListItemUserActivitySummary.class.getSimpleName();
	private ImageView profileIconView;
	private LinearLayout actionsLayout;
	private RelativeLayout headerLayout;
	private TextView titleView;
	private TextView numberView;
	private BadgeView badgeView;
	private Context mContext;
	private ActivitiesFragment.UserSummaryBinder listener;
	private ActivitiesFragment.UserActivities activities;

	public ListItemUserActivitySummary(Context context, ActivitiesFragment.UserSummaryBinder binder) {
		super(context);
		mContext = context;
		listener = binder;
		View parent = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_user_activities_summary, this);
		headerLayout = (RelativeLayout) parent.findViewById(R.id.linearLayout_user_header);
		actionsLayout = (LinearLayout) parent.findViewById(R.id.linearLayout_actions);
		titleView = (TextView) parent.findViewById(R.id.textView_title);
		numberView = (TextView) parent.findViewById(R.id.textView_number);
		badgeView = (BadgeView) findViewById(R.id.textView_badge);
		profileIconView = (ImageView) findViewById(R.id.imageView_icon);
		parent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Toggles on the container's visibility. Passing true each time keeps the header
				// shown in both states.
				if (actionsLayout.getVisibility() == View.VISIBLE) {
					updateExpanded(false, true);
					activities.setExpanded(false);
				} else {
					activities.setExpanded(true);
					updateExpanded(true, true);
				}
			}
		});
		// A collapsed start calls neither the binder nor activities.
		updateExpanded(false, true);
	}

	public void setNumber(int number) {
		Resources res = mContext.getResources();

		String numberTxt;

		// On tablets, 3 becomes the formatted plural text for three actions. Elsewhere it is just
		// "3".
		if (App.isTablet()) {
			numberTxt = res.getQuantityString(R.plurals.numberOfActions, number, number);
		} else {
			numberTxt = "" + number;
		}

		numberView.setText(numberTxt);
	}

	public void setName(String name) {
		titleView.setText(name);
	}

	/**
	 * expanded controls the action container and userActivity controls the header. Only expanding
	 * calls the binder, and it does so on every expand, so each expand rebinds.
	 */
	public void updateExpanded (boolean expanded, boolean userActivity) {
		actionsLayout.setVisibility(expanded? View.VISIBLE: View.GONE);
		headerLayout.setVisibility(userActivity? View.VISIBLE: View.GONE);

		if (expanded) {
			listener.bindUserSummary(this);
		}
	}
	
	
	public LinearLayout getActionsLL() {
		return actionsLayout;
	}

	public void setVisibleActions(int numberVisibleActions) {
		// Only hides children from that index on and never re-shows earlier ones. Zero hides every
		// action; a count at or above the child count hides none.
		for (int i = numberVisibleActions; i < actionsLayout.getChildCount(); i ++) {
			actionsLayout.getChildAt(i).setVisibility(View.GONE);
		}
	}

	public void setActivities(ActivitiesFragment.UserActivities activities) {
		this.activities = activities;
	}
	
	public ActivitiesFragment.UserActivities getActivities() {
		return this.activities;
	}

	public ImageView getProfileIconIV() {
		return profileIconView;
	}


	/**
	 * Unlike BadgeView.setBadgeTitle, this only sets the text and never changes visibility. Use
	 * setBadgeVisible for that.
	 */
	public void setBadgeTitle(String title) {
		badgeView.setText(title);
	}

	public void setBadgeColor(String color) {
		// Parses the string with User.parseColour into a colour int.
		int clr = User.parseColour(color);
		badgeView.setBackgroundColor(clr);
	}

	public void setBadgeVisible(boolean visible) {
		badgeView.setVisibility(visible ? View.VISIBLE: View.GONE);
	}
}
