/*
 * Shows one story, loaded from the local database by the id in its arguments. It has a header with
 * title, score, author and badge, and a tabbed pager of child fragments, plus an options menu for
 * like, favourite, subscribe, share, edit, delete, move and copy. onCreate reads the channel,
 * story and author rows, onCreateView builds the pager, and onActivityCreated binds the story into
 * the header. While resumed, a content observer on the story table re-queries the story by id and
 * finishes the activity if the row is gone. Each network action runs an AsyncTask that sets a
 * pending flag, calls the story API, writes the result to the local table, and on success updates
 * the in-memory flag that onPrepareOptionsMenu reads when the menu is invalidated.
 */
package com.quanovo.btchub.story;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.channels.ChannelStoriesListFragment;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.dialogs.SelectChannelActivity;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.people.PeopleGridFragment;
import com.quanovo.btchub.people.PeopleHelper;
import com.quanovo.btchub.people.views.BadgeView;
import com.quanovo.btchub.share.ShareIntents;
import com.quanovo.btchub.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

public class StoryFragment extends Fragment implements PreferenceListeners.HeaderRefreshListener, PreferenceListeners.TintChangeListener {

	public static final String TAG = StoryFragment.class.getSimpleName();
    /**
     * Remembers the last value applied by setPageVisible, so repeated calls with the same value do
     * nothing. It starts false to match the hidden menu set in newInstance.
     */
    private boolean menuVisible = false;
	/**
	 * Runs the single-row story lookup started by contentObserver and finishes the activity when
	 * that row no longer exists.
	 */
	private AsyncQueryHandler queryHandler;
	/**
	 * Registered in onResume only when both channel and story loaded, and unregistered in onPause,
	 * so onChange can rely on mStory being non-null.
	 */
	private ContentObserver contentObserver;
	private Channel channel;
	/**
	 * Null when no row matches the id in the arguments; onResume then reports an error and
	 * finishes the activity.
	 */
	private Story mStory;
	private User user;
	
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private TextView titleView;
	private TextView scoreView;
	private TextView nameView;
	private BadgeView badgeView;

	/**
	 * Id of the author's user row, set only when that row exists. While it stays 0, a tap on the
	 * author name shows a permissions message instead of opening the profile.
	 */
	private int ownerId;
	/**
	 * Each pending flag is true from a task's onPreExecute until its onPostExecute.
	 * onPrepareOptionsMenu disables the matching menu item meanwhile, so a second tap cannot start
	 * a second request.
	 */
	private boolean ratingPending;
	private boolean favoritePending;
	private boolean subscribePending;
    /**
     * Seeded from the story row in bindStory, then changed only by a successful FavoriteTask,
     * SubscriptionTask or RatingTask.
     */
    private boolean favorite;
    private boolean subscribed;
    private boolean liked;
    /**
     * Toggled from the menu and pushed to the parent ChannelStoriesListFragment, which is the only
     * parent for which the item is shown.
     */
    private boolean fullScreen;

	/**
	 * Keeps the jump to the files tab in bindStory to at most once per fragment instance.
	 */
	private boolean initialPageSet;
    /**
     * When true, tabs hidden by the hide-description, hide-comments and hide-subscribers
     * preferences are shown anyway. It survives recreation through onSaveInstanceState.
     */
    private boolean customerModeDeactivated;

    /**
     * The id is stored under "_id", the key onCreate reads and the key that the comments, events,
     * tags and subscribers tabs receive. The menu stays hidden until the host calls
     * setPageVisible(true).
     */
    public static StoryFragment newInstance(int storyId){

		Bundle bundle = new Bundle();
		bundle.putInt("_id", storyId);
		
		StoryFragment fragment = new StoryFragment();
		fragment.setArguments(bundle);
        fragment.setMenuVisibility(false);
		return fragment;
	}
	
	/**
	 * The observer and the handler are built here, before the fragment is attached, so the handler
	 * uses the application context's resolver rather than an activity's.
	 */
	public StoryFragment(){
		this.contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Queries the story table for this story's id alone; the handler only needs the
				// row count.
				queryHandler.startQuery(0, null, Story.Columns.URI,
                        null, "_id=?", new String[]{String.valueOf(mStory.getId())}, null);
			}
		};
		this.queryHandler = new AsyncQueryHandler(App.getContext().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// A count of 0 means the story row was removed. The cursor is closed at once
				// because nothing else reads it.
				boolean storyDeleted = cursor.getCount() == 0;
				cursor.close();
				// A query started before onPause can complete later; this check keeps it from
				// toasting and finishing the activity while the fragment is not resumed.
				if (storyDeleted && isResumed()) {
					DeviceUtils.showToast(getActivity(), getString(R.string.entity_deleted, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()));
					getActivity().finish();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// If "_id" is absent, Bundle.getInt gives 0. Either way, a failed lookup is only logged
		// here and handled in onResume.
		final int storyId = getArguments().getInt("_id");
		this.channel = HubDataAccess.getInstance().getChannelForStory(storyId);
		this.mStory = HubDataAccess.getInstance().getStory(storyId);
		if(channel == null || mStory == null){

			Log.e(TAG, "mChannel " + channel + " or mStory " + mStory + " is null, storyId " + storyId);
		} else {

			// The author row may be missing, and bindStory falls back to the author names stored
			// on the story.
			this.user = HubDataAccess.getInstance().getUser(mStory.getAuthorId());

			// The customer-mode flag is restored only when the story loaded, because it only
			// matters once the tabs are built.
			if(savedInstanceState != null){
				this.customerModeDeactivated = savedInstanceState.getBoolean("customer_mode_deactivated");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("customer_mode_deactivated", customerModeDeactivated);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onTintChanged() {
		// Re-tints the tabs and title. It then invalidates the menu because onPrepareOptionsMenu
		// ends by tinting every menu item.
		ColorTinter colorTinter = ColorTinter.getInstance();
		colorTinter.tintTabLayout(tabLayout);
		colorTinter.tintTextAll(titleView);
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void refreshHeaders() {
		// Called through the custom-names listener added in onStart. Invalidating re-runs
		// onPrepareOptionsMenu, which rebuilds the delete and edit titles from the current story
		// name.
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_story, container, false);
		bindViews(view);
		
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// There are at most six tabs, so a limit of 6 pages on each side keeps every tab's
		// fragment alive while switching.
		viewPager.setOffscreenPageLimit(6);
		viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.tiny));
		tabLayout.setupWithViewPager(viewPager);
		// The custom listener moves the pager itself, so a tap on a tab still changes page and
		// also clears focus and hides the keyboard.
		tabLayout.setOnTabSelectedListener(new TabSelectedListener());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding waits until the activity exists because bindStory calls getActivity(). A null
		// mStory is ignored there.
		bindStory(mStory, user);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Both listeners are added in onStart and removed in onStop, so their callbacks, which
		// call getActivity(), only arrive while the fragment is started.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Both rows must have loaded; otherwise a generic error toast is shown and the hosting
		// activity closes.
		if(channel != null && mStory != null){
            getActivity().getContentResolver().registerContentObserver(Story.Columns.URI, false, contentObserver);
        } else {
            Toast.makeText(App.getContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides a progress spinner a task may have shown, because the tasks only hide it
		// themselves while the fragment is resumed.
		getActivity().setProgressBarIndeterminateVisibility(false);
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Story Fragment destroyed");

        // mStory is checked because onCreate may leave it null.
        if(mStory != null && mStory.isProtected()){
            StoryOpener.cleanProtectedStories();
        }

		// Both are dropped only after onPause has already unregistered the observer.
		queryHandler = null;
		contentObserver = null;
	}

	private void bindViews(View view) {
		titleView = (TextView) view.findViewById(R.id.textView_title);
		scoreView = (TextView) view.findViewById(R.id.textView_content_score);
		nameView = (TextView) view.findViewById(R.id.textView_name);
		badgeView = (BadgeView) view.findViewById(R.id.textView_badge);
		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        view.findViewById(R.id.textView_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ownerId is non-zero only when bindStory found the author's user row.
                if(ownerId != 0){
                    PeopleHelper.startUserActivity(getActivity(), ownerId);
                } else {
                    String errorMessage = getString(R.string.you_do_not_appear_to_have_permissions_to_the_details_of_s, mStory.getAuthorFullName());
                    AlertDialogs.activityMessageDialog(getActivity(), errorMessage, null).show();
                }
            }
        });
    }

	/**
	 * Copies the story's like, favourite and subscribe state into the fields and fills the header.
	 * It uses the user row for name and badge when present; otherwise it uses the story's author
	 * names, the super_user badge text and the colour from User.parseColour(null).
	 */
	private void bindStory(Story story, User user) {
		if (story != null) {

			ConfigurationBundlePreferenceContainer settings = ConfigurationBundlePreferenceContainer.getInstance();

			if(user != null){
				ownerId = user.getId();
			}
			// Any positive own rating counts as liked; RatingTask writes 1 for like and 0 for
			// unlike.
			liked = story.getMyRating() > 0;
            favorite = story.isFavourite();
            subscribed = story.isSubscribed();
			titleView.setText(story.getTitle());

			// The cast truncates the score, so 7.9 is shown as "7".
			scoreView.setText(String.valueOf((int)story.getContentScore()));
			scoreView.setVisibility(settings.getStory().isContentScoreEnabled() ? View.VISIBLE : View.GONE);

            String author = "<b>" + (user != null ? user.getDisplayName() :story.getAuthorFirstName() + " " + story.getAuthorLastName() )  + "</b>";
            // The author name is wrapped in <b> tags and rendered through Html.fromHtml, after a
            // leading space.
            nameView.setText(Html.fromHtml(" " + author));

            String badge = user != null ? user.getBadgeTitle() : getActivity().getString(R.string.super_user);
            int color = user != null ? user.getBadgeColourValue() : User.parseColour(null);
            badgeView.setBadge(badge, color);
            setBadgeVisible(settings.shouldShowUserBadges());

			boolean emptyMessage = StoryOpener.isEmpty(story.getMessage());

			// The files must be loaded before getFiles() is counted.
			story.loadFiles(getActivity());
			int storyFiles = story.getFiles().size();

			//if message is empty and there are files, switch to the file fragment page
			if(emptyMessage && storyFiles > 0 && !initialPageSet){
				// The position of the files tab depends on whether description is shown. With
				// description shown, files is at index 1, so a story with an empty message and 2
				// files opens on tab 1; with description hidden, it opens on tab 0.
				viewPager.setCurrentItem(pagerAdapter.tabTypes.indexOf(R.string.files), false);
				initialPageSet = true;
			}

			// Rebuilds the menu so its icons and titles reflect the flags just read from the
			// story.
			getActivity().invalidateOptionsMenu();
		}
	}

    public void setPageVisible(boolean isVisible){
        // Only a change of value is applied, setting both menu visibility and the user-visible
        // hint.
        if(menuVisible != isVisible) {
            menuVisible = isVisible;
            setMenuVisibility(menuVisible);
            setUserVisibleHint(menuVisible);
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_story, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu may be prepared while the fragment is detached, and getString and
		// getParentFragment need it attached.
		if(isAdded()){
			ConfigurationBundlePreferenceContainer graph = ConfigurationBundlePreferenceContainer.getInstance();
			menu.findItem(R.id.menuItem_subscribe)
                .setTitle(!subscribed && ! channel.isSubscribed() ? R.string.subscribe : R.string.unsubscribe)
                .setEnabled(! subscribePending)
                .setVisible(graph.getStory().isSubscribeEnabled());
            menu.findItem(R.id.menuItem_favorite)
                .setIcon(favorite ? R.drawable.ic_action_favorite_highlighted : R.drawable.ic_action_favorite)
                .setTitle(favorite ? R.string.remove_from_favourites : R.string.add_to_favourites)
                .setEnabled(! favoritePending)
                .setVisible(graph.getStory().isFavouriteEnabled());
            menu.findItem(R.id.menuItem_like)
                .setIcon(liked ? R.drawable.ic_action_rating_highlighted : R.drawable.ic_action_rating)
                .setEnabled(! ratingPending)
                .setVisible(graph.getStory().isRatingEnabled());

            // The full-screen item is shown only inside ChannelStoriesListFragment, which is what
            // makes the cast in onOptionsItemSelected hold.
            if(getParentFragment() instanceof ChannelStoriesListFragment) {
                menu.findItem(R.id.menuItem_fullScreen).setIcon(fullScreen ? R.drawable.ic_action_fullscreen_close : R.drawable.ic_action_fullscreen);
            } else {
                menu.findItem(R.id.menuItem_fullScreen).setVisible(false);
            }

            MenuItem menuItem = menu.findItem(R.id.menuItem_customer_mode_reminder);

            // Despite the variable names, these are the three hide preferences. The customer-mode
            // item appears when at least one tab can be hidden.
            Boolean descVisible = GeneralPreferences.getBooleanPreference(getString(R.string.pref_hide_description_key));
            Boolean commentVisible = GeneralPreferences.getBooleanPreference(getString(R.string.pref_hide_comments_key));
            Boolean subVisible = GeneralPreferences.getBooleanPreference(getString(R.string.pref_hide_subscribers_key));
            boolean customerModeEnabled = descVisible || commentVisible || subVisible;
            menuItem.setVisible(customerModeEnabled);
            if(customerModeDeactivated) {
                menuItem.setIcon(R.drawable.ic_presentation_mode_off);
            } else {
                menuItem.setIcon(R.drawable.ic_presentation_mode_on);
            }

            if(mStory != null){
                ConfigurationBundlePreferenceContainer.StorySharing sharingSettings = graph.getStorySharing();
            	// Sharing is allowed when at least one sharing bit is set on both the story and
            	// the settings. For example, if the story has bit 4 and settings allow 4 and 8,
            	// sharing is on. The non-short-circuit | evaluates every pair.
            	boolean canShare = (mStory.hasSharingBit2() && sharingSettings.hasStorySharingBit2())
                        | (mStory.hasSharingBit8() && sharingSettings.hasStorySharingBit8())
                        | (mStory.hasSharingBit4() && sharingSettings.hasStorySharingBit4())
						| (mStory.hasSharingBit16() && sharingSettings.hasStorySharingBit16())
                        | (mStory.hasSharingBit1() && sharingSettings.hasStorySharingBit1());
            	menu.findItem(R.id.menuItem_share).setVisible(canShare);

                // This local shadows the ownerId field and holds the author id stored on the
                // story, not the id from the user row.
                Integer ownerId = mStory.getAuthorId();//mStory is not null from above

                // Deletion needs a writable channel and delete enabled. When own-only is on, the
                // author must be the current user: author 42 with current user 42 shows the item,
                // while author 7 hides it. A null author id hides it under own-only.
                final boolean canDelete = channel.isWritable() && graph.getStory().isDeleteEnabled() && ((!graph.getStory().isDeleteOwnOnly()) || ((ownerId != null) && ownerId.intValue() == UserPreferences.getUserId()));
                menu.findItem(R.id.menuItem_delete).setVisible(canDelete);
                menu.findItem(R.id.menuItem_delete).setTitle(getString(R.string.delete_entity, graph.getCustomNames().getStoryName()));

                // Editing follows the same rule as deletion, using the edit settings.
                boolean canEdit = channel.isWritable() && graph.getStory().isEditEnabled() && ((!graph.getStory().isEditOwnOnly()) || ((ownerId != null) && ownerId.intValue() == UserPreferences.getUserId()));
                menu.findItem(R.id.menuItem_edit).setVisible(canEdit);
                menu.findItem(R.id.menuItem_edit).setTitle(getString(R.string.edit_entity, graph.getCustomNames().getStoryName()));
            }

            // Tinting runs last so the icons set above are tinted too.
            ColorTinter.getInstance().tintMenu(menu);
        }

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 	R.id.menuItem_customer_mode_reminder:
                this.toggleCustomerMode(item);
                break;
            case 	R.id.menuItem_like:
                if(DeviceUtils.checkInternetWithToast(getActivity()))
                    new RatingTask(!liked).execute(mStory);
                break;
			case    R.id.menuItem_favorite:
                // A story id of 0 skips the request entirely.
                if(mStory.getId() != 0 && DeviceUtils.checkInternetWithToast(getActivity()))
                    new FavoriteTask().execute(String.valueOf(!favorite), String.valueOf(mStory.getId()) );
                break;
            case    R.id.menuItem_fullScreen:
                // The flag flips before the parent is told, and the menu is rebuilt to swap the
                // full-screen icon.
                fullScreen = !fullScreen;
                ((ChannelStoriesListFragment)getParentFragment()).setFullScreen(fullScreen);
                getActivity().invalidateOptionsMenu();
                break;
            case    R.id.menuItem_subscribe:
                // Each action that calls the network checks connectivity first; that check shows
                // its own toast when offline.
                if(DeviceUtils.checkInternetWithToast(getActivity()))
                    this.toggleSubscription();
                break;
            case    R.id.menuItem_share:
                this.share();
                break;
            case    R.id.menuItem_delete:
                if(DeviceUtils.checkInternetWithToast(getActivity()))
                    this.confirmDelete();
                break;
			case 	R.id.menuItem_edit:
				StoryOpener.startEditor(getActivity(), mStory.getId(), true, null, null, -1, null, null, null, -1L, false, 111);
				break;
            case    R.id.menuItem_move_to:
                Intent intentMoveTo = new Intent(this.getActivity(), SelectChannelActivity.class);
                intentMoveTo.putExtra("action_text", getString(R.string.move));
                // Request codes 113 (move) and 112 (copy) are handled in onActivityResult using
                // the channel_id extra returned by SelectChannelActivity.
                this.startActivityForResult(intentMoveTo, 113);
                break;
			case 	R.id.menuItem_copy_to:
				Intent intentCopyTo = new Intent(this.getActivity(), SelectChannelActivity.class);
				intentCopyTo.putExtra("action_text", getString(R.string.copy));
				this.startActivityForResult(intentCopyTo, 112);
				break;
		}
        return false;
	}
	
	private void toggleSubscription() {
		// A channel-level subscription takes precedence: while it exists, the story toggle only
		// shows a message telling the user to cancel at the channel level.
		if(channel.isSubscribed()) {
            String displayText = getString(R.string.cancel_entity_subscription, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelName());
            AlertDialogs.activityMessageDialog(getActivity(), displayText, null).show();
        } else {
            // Arguments are passed as strings, the new state first and then the story id, and are
            // parsed back in doInBackground.
            new SubscriptionTask().execute(String.valueOf(!subscribed), String.valueOf(mStory.getId()) );
        }
    }

    private void share() {
        ShareIntents.openShareActivityForStory(getActivity(), mStory.getId(), mStory.getSharingMask());
    }

    /**
     * Asks for confirmation, then checks connectivity again, because time may have passed since
     * the menu tap. It deletes by revision id and finishes the activity on success. The No button
     * does nothing beyond closing the dialog.
     */
    public void confirmDelete() {
        final String entityName = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName();
		HubAlertDialog deleteConfirmDialog = new HubAlertDialog(getActivity());
		deleteConfirmDialog.setTitle(getString(R.string.delete_entity, entityName));
        deleteConfirmDialog.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_entity, entityName));
		deleteConfirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DeviceUtils.checkInternetWithToast(getActivity())) {
                    Toast.makeText(getActivity(), R.string.updating, Toast.LENGTH_SHORT).show();
                    new AsyncTask<Void, Void, ApiResponse2>() {
                        @Override
                        protected ApiResponse2 doInBackground(Void... params) {
                            ApiResponse2 response = StoryApis.deleteStory(mStory.getRevisionId(), null).execute();
                            if (response.isSuccess()) {
                                // The local row is flagged is_syncing only after the server
                                // accepts the delete.
                                HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", true, mStory.getId());
                            }
                            return response;
                        }

                        @Override
                        protected void onPostExecute(ApiResponse2 response) {
                            if (response.isSuccess()) {
                                Toast.makeText(App.getContext(), App.getContext().getString(R.string.entity_deleted, entityName), Toast.LENGTH_SHORT).show();
                                Activity activity = getActivity();
                                // The fragment may have been detached while the request ran, so
                                // the activity is null-checked before finishing.
                                if (activity != null) {
                                    activity.finish();
                                }
                            } else {
                                ApiErrorHandler.showError(getActivity(), response);
                            }
                        }
                    }.execute();
                }
            }
        });
		deleteConfirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        deleteConfirmDialog.show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode){
			case 1:
                // Request code 1 is forwarded to every child fragment; the tabs handle it
                // themselves.
                for (Fragment fragment: getChildFragmentManager().getFragments()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
				break;
			case 112:
			case 113:
			// Falls back to -1 when no channel was picked. The task below runs only when the extra
			// is present, so -1 is never sent.
			final long targetId = data != null && data.hasExtra("channel_id") ? data.getLongExtra("channel_id", -1) : -1;
			if(data != null && data.hasExtra("channel_id")){
				new AsyncTask<Long, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(Long... params) {
						long targetId = params[0];
						ApiResponse2 moveResponse = null;
						switch (requestCode){
							case 112:
								// The long channel id is narrowed to int for the API call.
								moveResponse = StoryApis.copyStory(mStory.getRevisionId(), (int) targetId).execute();
								break;
							case 113:
								moveResponse = StoryApis.moveStory(mStory.getRevisionId(), (int) targetId).execute();
								// Only a move flags the local row is_syncing; a copy leaves the
								// original story in place.
								if(moveResponse.isSuccess()){
									HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", true, mStory.getId());
								}
								break;
							default:
								// Not reached, because the outer switch sends only 112 and 113
								// here.
								throw new IllegalArgumentException("unknown requestcode " + requestCode);
						}
						return moveResponse.isSuccess();
					}
					
					@Override
					protected void onPostExecute(Boolean success) {
						Context context = App.getContext();
						if(success){
							// On success, a service sync is started so the local tables pick up
							// the change. After a move, the activity is closed because the story
							// is no longer in this channel.
							SyncManager.startServiceSync(context, false);
							switch (requestCode){
                                case 112:
                                    Toast.makeText(context, String.format(context.getString(R.string.entity_copied), ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()), Toast.LENGTH_LONG).show();
                                    break;
                                case 113:
                                    Toast.makeText(context, String.format(context.getString(R.string.entity_moved), ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()), Toast.LENGTH_LONG).show();
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                    break;
								default:
									break;
							}
						} else {
							Toast.makeText(context,  R.string.error_occurred, Toast.LENGTH_LONG).show();
						}
					}
				}.execute(targetId);
			}
			
			break;
		}
	}
	
	/**
	 * Builds the tab list once, in the order description, files, events, comments, subscribers,
	 * tags. Files, events and tags are always present. For example, with hide-comments on and
	 * customer mode active, the list is description, files, events, subscribers, tags, which is 5
	 * tabs.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Integer> tabTypes = new ArrayList<Integer>(6);

        /**
         * It reads preferences through the fragment's getString, so it must be created while the
         * fragment is attached, as in onCreateView and toggleCustomerMode.
         */
        public TabPagerAdapter(FragmentManager fm) {
			super(fm);
            Boolean hideDescription = GeneralPreferences.getBooleanPreference(getString(R.string.pref_hide_description_key));
            Boolean hideComments = GeneralPreferences.getBooleanPreference(getString(R.string.pref_hide_comments_key));
            Boolean hideSubscribers = GeneralPreferences.getBooleanPreference(getString(R.string.pref_hide_subscribers_key));

            if(!hideDescription || customerModeDeactivated) {
                tabTypes.add(R.string.description);
            }
            tabTypes.add(R.string.files);
            tabTypes.add(R.string.events);
            if(!hideComments || customerModeDeactivated) {
                tabTypes.add(R.string.comments);
            }
            if(!hideSubscribers || customerModeDeactivated) {
                tabTypes.add(R.string.subscribers);
            }
            tabTypes.add(R.string.tags);
        }

		@Override
		public int getCount() {
			return tabTypes.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return StoryFragment.this.getText(tabTypes.get(position));
		}

        @Override
        public long getItemId(int position) {
            // The string resource id serves as the item id. FragmentPagerAdapter tags child
            // fragments by item id, so a tab keeps its fragment when customer mode shifts
            // positions.
            return tabTypes.get(position);
        }

        @Override
		public Fragment getItem(int position) {
			switch (tabTypes.get(position)) {
				case R.string.description:
					// The description and files tabs receive the id and sharing mask. Comments,
					// events and tags receive this fragment's own arguments bundle containing
					// "_id".
					return StoryDescriptionFragment.newInstance(mStory.getId(), mStory.getSharingMask());
			    case R.string.comments:
					return StoryCommentsFragment.newInstance(getArguments());
				case R.string.subscribers:
					return PeopleGridFragment.newInstanceForTypeAndValue(5, getArguments().getInt("_id") );
				case R.string.files:
					return StoryFilesFragment.newInstance(mStory.getId(), mStory.getSharingMask());
				case R.string.events:
					return StoryEventsFragment.newInstance(getArguments());
				case R.string.tags:
					return StoryTagsFragment.newInstance(getArguments());
				default:
					throw new IllegalArgumentException("Unknown page index: " + String.valueOf(tabTypes.get(position)));

			}
		}
	}
	
	class TabSelectedListener implements TabLayout.OnTabSelectedListener {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			viewPager.setCurrentItem(tab.getPosition());
			// Clearing focus and hiding the keyboard stops input opened on one tab from staying up
			// over the next.
			getActivity().getWindow().getDecorView().clearFocus();
			ViewUtils.hideKeyboard(viewPager);
        }

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	}

    /**
     * Called from bindStory with the show-user-badges setting.
     */
    public void setBadgeVisible(boolean visible){
        badgeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    class SubscriptionTask extends AsyncTask<String, Void, Boolean>{
		/**
		 * Parsed in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible to the UI thread.
		 */
		boolean subscribe;
		int storyId;
		
		@Override
		protected void onPreExecute() {
			// Disables the subscribe item and shows the progress spinner until onPostExecute.
			subscribePending = true;
			getActivity().invalidateOptionsMenu();
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			subscribe = Boolean.parseBoolean(params[0]);
			storyId = Integer.parseInt(params[1]);
			ApiResponse2 response;
			if (subscribe){
				response = StoryApis.subscribeToStory(storyId).execute();
			}
			else{
                response = StoryApis.unsubscribeFromStory(storyId).execute();
			}
			boolean success = response.isSuccess();
			if(success){
				ContentValues cv = new ContentValues(1);
				// On success, the story row's is_subscribed column is updated and the current user
				// is added to or removed from the story's subscribers.
				cv.put("is_subscribed", QueryUtils.toInt(subscribe));
                HubDataAccess.getInstance().updateById(Story.Columns.URI, cv, storyId);
				if(subscribe){
					HubDataAccess.getInstance().addStorySubscriber(storyId, UserPreferences.getUserId());
				}
				else{
					HubDataAccess.getInstance().removeStorySubscriber(storyId, UserPreferences.getUserId());
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The pending flag is always cleared and the subscribed state is kept on success, but
			// progress and messages are updated only while the fragment is resumed.
			subscribePending = false;
			if(success){
				StoryFragment.this.subscribed = subscribe;
			}
			if(isResumed()){
				getActivity().setProgressBarIndeterminateVisibility(false);
				if(success){
					String message;
					// The title is re-read from the database for the toast text.
					String title = HubDataAccess.getInstance().getStory(storyId).getTitle();
					if (subscribe){
						message = getActivity().getString(R.string.subscribed_to_entity, title);
					}
					else{
						message = getActivity().getString(R.string.unsubscribed_from_entity, title);
					}
					DeviceUtils.showToast(getActivity(), message);
				} else {
					String message = getString(R.string.something_wrong_please_try_again);
					AlertDialogs.activityMessageDialog(getActivity(), message, null).show();
				}
				getActivity().invalidateOptionsMenu();
			}
		}
	}
	
	class RatingTask extends AsyncTask<Story, Void, Boolean>{
		private final boolean newLikeState;

		public RatingTask(boolean newLikeState) {
			this.newLikeState = newLikeState;
		}
		
		@Override
		protected void onPreExecute() {
			ratingPending = true;
			getActivity().invalidateOptionsMenu();
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Boolean doInBackground(Story... params) {
			final Story story = params[0];
            ApiResponse2 response = StoryApis.rateStory(story.getRevisionId(), newLikeState).execute();
			boolean success = response.isSuccess();
			if(success){
				// The count is read before the update and adjusted by one. With 4 ratings, liking
				// writes 5 and unliking writes 3.
				int ratingCount = HubDataAccess.getInstance().getStoryRatingCount(story.getId());
				ContentValues cv = new ContentValues(2);
				cv.put("my_rating", newLikeState ? 1 : 0);
				cv.put("rating_count", newLikeState ? ratingCount + 1 : ratingCount - 1);
				HubDataAccess.getInstance().updateById(Story.Columns.URI, cv, story.getId());
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The pending flag is always cleared and the like state is kept on success. Messages
			// and the spinner are updated only while the fragment is resumed.
			ratingPending = false;
			if(success){
				StoryFragment.this.liked = newLikeState;
			}
			if(isResumed()){
				getActivity().setProgressBarIndeterminateVisibility(false);
				if(success){
                    String customName = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName();
                    // liked has just been set from newLikeState, so the toast matches the state
                    // that succeeded.
                    DeviceUtils.showToast(getActivity(), liked ? getActivity().getString(R.string.entity_liked, customName) : getActivity().getString(R.string.entity_unliked, customName));
				} else {
					String message = getString(R.string.something_wrong_please_try_again);
					AlertDialogs.activityMessageDialog(getActivity(), message, null).show();
				}
				getActivity().invalidateOptionsMenu();
			}
		}
	}

    class FavoriteTask extends AsyncTask<String, Void, Boolean>{
        /**
         * This field shadows the fragment's favorite flag. The fragment's flag is set through
         * StoryFragment.this only after success.
         */
        boolean favorite;

        @Override
        protected void onPreExecute() {
            favoritePending = true;
            getActivity().invalidateOptionsMenu();
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            favorite = Boolean.parseBoolean(params[0]);
            int storyId = Integer.parseInt(params[1]);
            // The favourite request is built by StoryOpener.getStoryCall from the new state and
            // the story id.
            boolean success = StoryOpener.getStoryCall(favorite, storyId, -1).isSuccess();
            if(success){
                ContentValues cv = new ContentValues(1);
                cv.put("is_favourite", QueryUtils.toInt(favorite));
                HubDataAccess.getInstance().updateById(Story.Columns.URI, cv, storyId);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Like the other tasks, it clears the pending flag even when the fragment is no longer
            // resumed, so the item is enabled again on the next menu build.
            favoritePending = false;
            if(success){
                StoryFragment.this.favorite = favorite;
            }
            if(isResumed()){
                getActivity().setProgressBarIndeterminateVisibility(false);
                if(success){
                    String message;
                    if (favorite){
                        message = getActivity().getString(R.string.added_to_favourites);
                    }
                    else{
                        message = getActivity().getString(R.string.removed_from_favourites);
                    }
                    DeviceUtils.showToast(getActivity(), message);
                } else {
                    String message = getString(R.string.something_wrong_please_try_again);
                    AlertDialogs.activityMessageDialog(getActivity(), message, null).show();
                }
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Flips customer mode and installs a fresh adapter, because the tab list is fixed when an
     * adapter is constructed. It then re-links the tabs so they match the new pages.
     */
    private void toggleCustomerMode(MenuItem item) {
        this.customerModeDeactivated = !customerModeDeactivated;
        this.getActivity().invalidateOptionsMenu();
        this.pagerAdapter = new TabPagerAdapter(this.getChildFragmentManager());
        viewPager.setAdapter(this.pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
