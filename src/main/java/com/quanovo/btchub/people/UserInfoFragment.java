/*
 * Shows one user's header: photo, name, badge, job title, group titles, counts of their stories,
 * comments and files, and one row for each non-empty social field. onCreate resolves the user,
 * first from the parent UserFragment and then from the id in the arguments, and finishes the
 * activity if neither gives a user. onCreateView finds the views, and onActivityCreated binds the
 * user into them. Tapping a social row turns the row's value into a URL, using the prefix stored
 * in its tag, and offers matching apps in a chooser.
 */
package com.quanovo.btchub.people;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.SocialData;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.people.views.BadgeView;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

/**
 * Shows a user's info, counts and social links
 */
public class UserInfoFragment extends Fragment {

    private TextView titleView;
    private TextView subtitleView;
    private TextView jobTitleView;
    private TextView storiesCountView;
    private TextView filesCountView;
    private TextView commentsCountView;
    private ImageView iconView;
    private LinearLayout socialContainer;
    private User user;
    private BadgeView badgeView;
    private View.OnClickListener socialClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getParentFragment is null when this fragment is not nested, and the cast fails when the
        // parent is another type; both exceptions land in the catch and leave user null.
        try {
            UserFragment parent = (UserFragment) getParentFragment();
            user = parent.getUser();
        } catch (Exception e) {
            //the parent is not a usable UserFragment, fall back to the arguments below
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Also reached when the parent's own lookup returned null.
        if (user == null) {
            // Reads the same key that UserFragment puts into infoArgs.
            int userId = getArguments().getInt("com.quanovo.btchub.extra_user_id_key");
            user = HubDataAccess.getInstance().getUser(userId);

            //if the user doesn't exist, stop everything
            if (user == null) {
                Crashlytics.logException(new IllegalArgumentException("user not found. userId " + userId));
                Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_LONG).show();
                // Returning here skips creating the click listener; bindUser then does nothing,
                // because user stays null.
                getActivity().finish();
                return;
            }
        }

        socialClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetView netView = (SocialNetView) v;
                String uriPrepend = (String) netView.getTag();
                if (uriPrepend.startsWith("facebook") || uriPrepend.startsWith("linkedin") ||
                        uriPrepend.startsWith("twitter")) {
                    uriPrepend = "http://";
                }

                String site = netView.getValue();
                if (!site.contains(uriPrepend) && !site.contains("https://")) {
                    site = uriPrepend + netView.getValue();
                }

                ArrayList<Intent> intents = IntentHelper.buildIntentsForUrl(getActivity(), site, 5, -1, -1, user.getDisplayName().toString(), true);
                // The chooser is shown only when at least one intent was built and the dialog
                // reports an activity able to handle it; otherwise the tap does nothing.
                if (intents != null && !intents.isEmpty()) {
                    ChooserDialog mChooserDialog = IntentHelper.createChooserDialog(getActivity(), intents, null, -1, null);
                    if (mChooserDialog.getActivitiesAvailable() > 0) {
                        mChooserDialog.showOrStart();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_info, null);

        titleView = (TextView) view.findViewById(R.id.textView_title);
        badgeView = (BadgeView) view.findViewById(R.id.textView_badge);
        jobTitleView = (TextView) view.findViewById(R.id.textView_title1);
        subtitleView = (TextView) view.findViewById(R.id.textView_title2);
        storiesCountView = (TextView) view.findViewById(R.id.textView_stories_number);
        filesCountView = (TextView) view.findViewById(R.id.textView_files_number);
        commentsCountView = (TextView) view.findViewById(R.id.textView_comments_number);
        socialContainer = (LinearLayout) view.findViewById(R.id.container);
        iconView = (ImageView) view.findViewById(R.id.imageView_icon);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until the activity exists, since bindUser and addSocialLinks use
        // getActivity.
        bindUser();
    }

    /**
     * Skips everything when user is null. The three counts come from database queries on the
     * user's id, passed as decimal text, and the subtitle shows the user's group titles.
     */
    private void bindUser() {
        if (user != null) {
            PeopleHelper.loadProfileImage(user.getProfilePhotoUrl(), getActivity(), iconView, R.drawable.im_generic_profile);
            titleView.setText(user.getDisplayName());
            badgeView.setBadgeColor(user.getBadgeColour());
            badgeView.setBadgeTitle(user.getBadgeTitle());
            // Badge visibility follows the shared configuration setting at bind time.
            setBadgeVisible(ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges());
            jobTitleView.setText(user.getJobTitle());

            int storyCount = HubDataAccess.getInstance().countWhere(Story.Columns.URI, "author_id=?", String.valueOf(user.getId()));
            int commentCount = HubDataAccess.getInstance().countWhere(Comment.Columns.URI, "author_id=?", String.valueOf(user.getId()));
            int fileCount = HubDataAccess.getInstance().countFilesByAuthor(user.getId());
            String groups = HubDataAccess.getInstance().getGroupTitles(user.getId());

            subtitleView.setText(groups);

            storiesCountView.setText(String.valueOf(storyCount));
            commentsCountView.setText(String.valueOf(commentCount));
            filesCountView.setText(String.valueOf(fileCount));

            addSocialLinks(user.getSocialData());
        }
    }

    /**
     * Appends rows in a fixed order: Apple ID, Facebook, Skype, Twitter, LinkedIn and two custom
     * sites. Each row's tag holds the prefix the click listener uses. Nothing is added if the
     * fragment has no activity.
     */
    private void addSocialLinks(SocialData data) {
        FragmentActivity activity = getActivity();
        SocialNetView netView;
        if (activity != null) {
            // TextUtils.isEmpty is true for both null and empty strings, so either one skips the
            // row.
            if (!TextUtils.isEmpty(data.appleId)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.apple_id, data.appleId, R.drawable.ic_myprofile_apple);
                socialContainer.addView(netView);
                netView.setTag("mailto:");
                netView.setOnClickListener(socialClickListener);
            }
            if (!TextUtils.isEmpty(data.facebookUrl)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.facebook, data.facebookUrl, R.drawable.ic_myprofile_facebook);
                socialContainer.addView(netView);
                netView.setTag("facebook:");
                netView.setOnClickListener(socialClickListener);
            }
            if (!TextUtils.isEmpty(data.skypeId)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.skype, data.skypeId, R.drawable.ic_myprofile_skype);
                socialContainer.addView(netView);
                netView.setTag("skype:");
                netView.setOnClickListener(socialClickListener);
            }
            if (!TextUtils.isEmpty(data.twitterUrl)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.twitter, data.twitterUrl, R.drawable.ic_myprofile_twitter);
                socialContainer.addView(netView);
                netView.setTag("twitter:");
                netView.setOnClickListener(socialClickListener);
            }
            if (!TextUtils.isEmpty(data.linkedin)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.linkedin, data.linkedin, R.drawable.ic_myprofile_linked);
                socialContainer.addView(netView);
                netView.setTag("linkedin:");
                netView.setOnClickListener(socialClickListener);
            }
            if (!TextUtils.isEmpty(data.custom1)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.favorite_site, data.custom1, R.drawable.ic_myprofile_website);
                socialContainer.addView(netView);
                netView.setTag("http://");
                netView.setOnClickListener(socialClickListener);
            }
            if (!TextUtils.isEmpty(data.custom2)) {
                netView = new SocialNetView(activity);
                netView.setData(R.string.favorite_site, data.custom2, R.drawable.ic_myprofile_website);
                socialContainer.addView(netView);
                netView.setTag("http://");
                netView.setOnClickListener(socialClickListener);
            }
        }
    }

    public void setBadgeVisible(boolean visible) {
        // GONE removes the badge from the layout so it takes no space.
        badgeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
