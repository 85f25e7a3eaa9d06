/*
 * Shows a history of user actions as a list grouped first by relative day and then by runs of
 * consecutive actions from the same user. A loader queries the content resolver for actions chosen
 * by a type and value in its argument bundle. It sorts them with HubAction.defaultComparator and
 * folds them into DateActivities that hold UserActivities, and onLoadFinished hands the result to
 * ActivitiesAdapter. Each list row is a date summary whose user rows and action rows are filled
 * through the DateSummaryBinder and UserSummaryBinder callbacks, reusing child views and loading
 * action icons on the thread pool. saveState starts the load and needs tv_empty and mAdapter, so
 * it can only run after onActivityCreated has built them.
 */
package com.quanovo.btchub.people;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.channels.ChannelActions;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.loaders.AsyncTaskLoaderWithCursorSupport;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.people.views.ListItemDateActivitiesSummary;
import com.quanovo.btchub.people.views.ListItemUserActivitySummary;
import com.quanovo.btchub.people.views.ListitemUserAction;
import com.quanovo.btchub.story.StoryOpener;
import com.quanovo.btchub.sync.SyncManager;
import com.quanovo.btchub.sync.UserHistorySyncTask;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitiesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ActivitiesFragment.DateActivities>>, StateSaver, TintChangeListener {
    static final String TAG = ActivitiesFragment.class.getSimpleName();
    /**
     * Created once in onActivityCreated with an empty list; each finished load replaces its items.
     */
    private ActivitiesAdapter mAdapter;

    /**
     * Taken from the view ListFragment builds and retinted on each tint change.
     */
    private ProgressBar pb_loading;
    /**
     * Inflated in onActivityCreated; saveState sets its text and drawable according to network
     * availability.
     */
    private TextView tv_empty;
    /**
     * Read from the "single_user" argument; when true, date rows are always collapsed and user
     * rows always expanded.
     */
    private boolean singleUser;

    /**
     * One listener shared by every action row; it relies on bindUserSummary having set hubAction
     * on the clicked view.
     */
    public View.OnClickListener openAction;

    /**
     * Set in onActivityCreated and used by the loader and the binders, so both need that step to
     * have run.
     */
    private Activity mActivity;
    /**
     * Holds shouldShowUserBadges, re-read in onStart and saveState; bindDateSummary uses it to
     * show or hide the user badges.
     */
    private boolean mCompactMode;

    @Override
    public void onLoadFinished(Loader<List<DateActivities>> loader, List<DateActivities> data) {
        showLoadedActivities(loader, data);
    }

    public ActivitiesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The fragment must have an arguments bundle or this throws; a missing key reads as false.
        this.singleUser = this.getArguments().getBoolean("single_user");

        openAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because this listener is only attached to ListitemUserAction
                // views in bindUserSummary.
                ActionHelper.openAction(((ListitemUserAction) v).hubAction, mActivity);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so that badge visibility follows preference changes made while
        // the fragment was stopped.
        mCompactMode = ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges();
        // Paired with the removal in onStop, so tint changes only reach the fragment while it is
        // started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Keeps ListFragment's default layout and only looks up its progress bar.
        pb_loading = ViewUtils.findProgressBar((ViewGroup) v);

        return v;
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintProgressBar(pb_loading);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = this.getActivity();

        // A restored bundle takes the place of the arguments as loader input; getInt on a bundle
        // without "arg_key_type" returns 0, which selects the unfiltered query.
        Bundle state = savedInstanceState;
        if (state == null) {
            state = getArguments();
        }

        ViewGroup p = (ViewGroup) this.getListView().getParent();
        p.setBackgroundColor(getResources().getColor(R.color.bg_main));

        LayoutInflater wrappedInflater = ViewUtils.inflaterFor(mActivity);
        // Passing the list's parent as root attaches the empty view beside the list and returns
        // that parent, which is why the TextView is looked up inside r.
        ViewGroup r = (ViewGroup) wrappedInflater.inflate(R.layout.textview_empty, (ViewGroup) getListView().getParent());
        tv_empty = (TextView) r.findViewById(android.R.id.empty);
        this.getListView().setEmptyView(tv_empty);

        // A null list becomes an empty one, so getCount works before the first load finishes.
        mAdapter = new ActivitiesAdapter(null);
        this.setListAdapter(mAdapter);

        // Shows the progress indicator until showLoadedActivities calls setListShown(true).
        this.setListShown(false);

        // This call starts the first load and sets up the empty view; it has to come after
        // tv_empty and mAdapter exist.
        saveState(state);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the sync item is handled here; any other item returns false and is passed on.
        if (item.getItemId() == R.id.menu_sync) {
            new SyncTask().execute();
            return true;
        }
        return false;
    }

    @Override
    public void saveState(Bundle state) {
        mCompactMode = ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges();

        // restartLoader drops any earlier load and queries again with the new bundle.
        this.getLoaderManager().restartLoader(R.id.loader_action_history, state, ActivitiesFragment.this);

        // The empty-view message is decided by network availability at the moment of the call and
        // is not updated later.
        if (DeviceUtils.isNetworkAvailable(getActivity())) {
            tv_empty.setText(getString(R.string.no_activities));
            tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.im_empty_activity, 0, 0);
        } else {
            tv_empty.setText(getString(R.string.no_internet_connection));
            tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.im_empty_connection_error, 0, 0);
        }
    }

    /**
     * Merges only adjacent actions, so the input must already be sorted. For one day with users
     * u1, u1, u2, u1 the result is that day with groups u1 (2 actions), u2 (1), u1 (1). An empty
     * list gives an empty result.
     */
    private List<DateActivities> groupByDate(List<HubAction> actions) {
        List<DateActivities> result = new ArrayList<>();
        String currentDateString = "";
        int currentUser = -1;
        for (HubAction action : actions) {
            String actionDateString = DateTextFormatter.formatRelativeDay(action.timeRecorded);
            int actionUser = action.userId;
            // Days are compared as the formatted relative-day strings, ignoring case.
            if (currentDateString.equalsIgnoreCase(actionDateString)) {//same date, do user grouping
                // The last date group is always the current one, because a new group is appended
                // whenever the day string changes.
                List<UserActivities> userActivities = (result.get(result.size() - 1)).userActivities;
                if (currentUser == actionUser) {
                    List<HubAction> currentActions = userActivities.get(userActivities.size() - 1).actions;
                    currentActions.add(action);
                } else {//different user
                    UserActivities activities = new UserActivities();
                    activities.user = action.getUser();
                    activities.actions = new ArrayList<>();
                    activities.actions.add(action);
                    userActivities.add(activities);
                    currentUser = actionUser;
                }
            } else {//different date
                DateActivities dateActivities = new DateActivities();
                dateActivities.date = actionDateString;
                dateActivities.userActivities = new ArrayList<>();

                UserActivities userActivities = new UserActivities();
                //user groupped arraylist
                userActivities.actions = new ArrayList<>();
                userActivities.user = action.getUser();
                // A new day takes its current user from the User object, while the same-day branch
                // compares against action.userId.
                currentUser = userActivities.user.getId();

                userActivities.actions.add(action);
                dateActivities.userActivities.add(userActivities);
                result.add(dateActivities);
                currentDateString = actionDateString;
            }
        }
        return result;
    }

    @Override
    public Loader<List<DateActivities>> onCreateLoader(int id, final Bundle args) {
        return new AsyncTaskLoaderWithCursorSupport<List<DateActivities>>(getActivity()) {
            @Override
            public List<DateActivities> loadInBackground() {
                List<HubAction> actions = new ArrayList<>();

                // Type picks the view and filter and value fills the single placeholder: 0 means
                // no filter, 6 filters by user_id, 1 by c_follower_id, 2 by c_followed_id and 3 by
                // c_groups_id. Any other type throws inside the background load.
                int type = args.getInt("arg_key_type");
                int value = args.getInt("arg_key_value");
                Uri query = HubAction.D.URI_VIEW_ACTIONS_WITH_USER;
                String selection = null;
                // This local array shadows the captured Bundle args, which is why both ints are
                // read from the bundle above first.
                String args[] = null;

                switch (type) {
                    case 0:
                        break;
                    case 6:
                        selection = "user_id=?";
                        args = QueryUtils.intArgs(value);
                        break;
                    case 1:
                        query = HubAction.D.URI_VIEW_ACTIONS_OF_FOLLOWED_IDS_WITH_USER;
                        selection = "c_follower_id=?";
                        args = QueryUtils.intArgs(value);
                        break;
                    case 2:
                        query = HubAction.D.URI_VIEW_ACTIONS_OF_FOLLOWER_IDS_WITH_USER;
                        selection = "c_followed_id=?";
                        args = QueryUtils.intArgs(value);
                        break;
                    case 3:
                        query = HubAction.D.URI_VIEW_ACTIONS_WITH_GROUP_IDS_AND_USER;
                        selection = "c_groups_id=?";
                        args = QueryUtils.intArgs(value);
                        break;
                    default:
                        throw new IllegalArgumentException("Type " + type + " not supported.");
                }

                // No projection and no sort order are given; ordering is done in memory after the
                // rows are read.
                Cursor cHubActions = mActivity.getContentResolver().query(query,
                        null,
                        selection,
                        args,
                        null);

                // Registered with the loader base class before iterating; the cursor is not closed
                // in this method.
                changeCursor(cHubActions);

                while (cHubActions.moveToNext()) {
                    HubAction hubAction = new HubAction(cHubActions);
                    // Each row holds both action and user columns, so the User is built from the
                    // same cursor position.
                    hubAction.setUser(new User(cHubActions, true));
                    actions.add(hubAction);
                }

                // groupByDate only merges neighbours, so this sort decides which actions end up in
                // the same day and user groups.
                Collections.sort(actions, HubAction.defaultComparator);

                return groupByDate(actions);
            }
        };
    }

    public void showLoadedActivities(Loader<List<DateActivities>> loader, List<DateActivities> actions) {
        // Guards against results delivered after the fragment was detached, when the adapter and
        // list view can't be touched.
        if (this.isAdded()) {
            mAdapter.setItems(actions);

            setListShown(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<DateActivities>> listLoader) {
        // Swaps in an empty list without notifying the list view.
        mAdapter.setItems(null);
    }

    /**
     * Hides the list while the user history sync runs and shows it again afterwards. It does not
     * restart the loader; it only re-notifies the adapter with its current items.
     */
    class SyncTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setListShown(false);

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Guarded because the fragment may have lost its view by the time the sync finishes;
            // the exception is reported and printed instead of crashing.
            try {
                setListShown(true);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // runSync is called directly on the background thread of this task.
            SyncManager.getInstance().runSync(new UserHistorySyncTask(true));
            return null;
        }
    }

    /**
     * One row per day. The adapter also acts as both binders: it passes itself to every date and
     * user row view it creates.
     */
    public class ActivitiesAdapter extends BaseAdapter implements DateSummaryBinder, UserSummaryBinder {
        private List<DateActivities> items;

        public ActivitiesAdapter(List<DateActivities> items) {
            setItems(items);
        }

        private void setItems(List<DateActivities> items) {
            if (items != null) {
                // The list is kept by reference, not copied.
                this.items = items;
            } else {
                this.items = new ArrayList<>();
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable as a whole; clicks are handled by the listener on each action
            // row.
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DateActivities dateActivities = (DateActivities) getItem(position);

            ListItemDateActivitiesSummary dateSummary;
            if (convertView == null) {
                dateSummary = new ListItemDateActivitiesSummary(ActivitiesFragment.this.getActivity(), this);
            } else {
                // Every row has the same type, so a recycled view can always be cast to a date
                // summary.
                dateSummary = (ListItemDateActivitiesSummary) convertView;
            }

            dateSummary.setDateActivities(dateActivities);

            // In single-user mode the date row is collapsed even when its group is marked
            // expanded.
            if (dateActivities.expanded && !singleUser) {
                dateSummary.setExpanded(true);
            } else {
                dateSummary.setExpanded(false);
            }

            dateSummary.setDate(dateActivities.date);
            // The action total is computed on the thread pool and set on the UI thread in
            // onPostExecute.
            new AsyncTask<Object, Object, Object>() {


                @Override
                protected Object doInBackground(Object... params) {
                    Object res[] = new Object[2];
                    res[0] = 0;
                    // With groups of 2, 1 and 1 actions this yields 4; only res[1] is read back.
                    res[1] = dateActivities.getActionCount();
                    return res;
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);

                    Object res[] = (Object[]) result;

                    dateSummary.setTotalNumber((int) res[1]);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return dateSummary;
        }

        @Override
        public void bindDateSummary(ListItemDateActivitiesSummary dateSummary) {
            List<UserActivities> users = dateSummary.getDateActivities().userActivities;
            for (int i = 0; i < users.size(); i++) {
                UserActivities userActivities = users.get(i);
                User user = userActivities.user;
                ListItemUserActivitySummary userSummary = (ListItemUserActivitySummary) dateSummary.getActionsSummariesLL().getChildAt(i);
                if (userSummary == null) {
                    userSummary = new ListItemUserActivitySummary(getActivity(), this);
                    dateSummary.addSummary(userSummary);
                }
                userSummary.setActivities(userActivities);

                userSummary.setName(user.getFirstName() + " " + user.getLastName());

                PeopleHelper.loadProfileImage(user.getProfilePhotoUrl(), mActivity, userSummary.getProfileIconIV());

                userSummary.setBadgeTitle(user.getBadgeTitle());
                userSummary.setBadgeColor(user.getBadgeColour());
                // Badges are visible only when shouldShowUserBadges was true at the last onStart
                // or saveState.
                userSummary.setBadgeVisible(mCompactMode);
                userSummary.setNumber(userActivities.actions.size());
                userSummary.setVisibility(View.VISIBLE);

                // The second argument is false only in single-user mode; collapsed rows always
                // pass true.
                if (userSummary.getActivities().expanded || singleUser) {//expanded now
                    userSummary.updateExpanded(true, ((singleUser) ? false : true));
                } else {
                    userSummary.updateExpanded(false, true);
                }
            }

            // Only called when there are surplus children, so the visible count is left unchanged
            // when the row has exactly as many children as groups.
            if (users.size() < dateSummary.getActionsSummariesLL().getChildCount()) {
                dateSummary.setVisibleSummaries(users.size());
            }
        }

        @Override
        public void bindUserSummary(ListItemUserActivitySummary userSummary) {
            UserActivities activities = userSummary.getActivities();
            LinearLayout l = userSummary.getActionsLL();
            for (int i = 0; i < activities.actions.size(); i++) {
                ListitemUserAction action;
                if (l.getChildAt(i) == null) {
                    action = new ListitemUserAction(getActivity());
                    l.addView(action);
                } else {
                    action = (ListitemUserAction) l.getChildAt(i);
                }
                HubAction hubAction = activities.actions.get(i);
                action.setTime(DateTextFormatter.formatTime(hubAction.timeRecorded));
                HubAction.ActionType actionType = HubAction.getActionType(hubAction.action);
                // An action code that getActionType doesn't recognise gets an empty description.
                if (actionType != null) {
                    action.setDescription(actionType.getDescription());
                } else {
                    action.setDescription("");
                }
                action.setDetail(hubAction.title);
                action.setVisibility(View.VISIBLE);

                action.setClickable(true);
                action.setOnClickListener(openAction);
                // Read by openAction on click and by the icon task to detect that the view has
                // since been rebound to another action.
                action.hubAction = hubAction;
                // action is assigned in two branches, so it isn't effectively final; the anonymous
                // task captures this copy instead.
                ListitemUserAction a = action;
                new AsyncTask<Void, Void, Object>() {
                    HubAction.ActionType actionType;
                    boolean alive;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Clears the old icon so a reused view does not show the previous action's
                        // picture while loading.
                        a.getImageView().setImageBitmap(null);
                    }

                    @Override
                    protected Object doInBackground(Void... jobItems) {
                        Object o = null;
                        // Liveness and the target lookup run off the UI thread. Only STORY, FILE,
                        // ANNOTATION and USER fetch an object; every other type returns null and
                        // decides its icon from alive alone.
                        alive = hubAction.isObjectAlive();
                        actionType = HubAction.getActionType(hubAction.action);
                        if (actionType != null) {
                            switch (actionType.actionSuperType) {
                                case STORY:
                                    if (alive) {
                                        o = HubDataAccess.getInstance().getStory(hubAction.getResolvedActionId());
                                    }
                                    break;
                                case FILE:
                                case ANNOTATION:
                                    if (alive) {
                                        o = HubDataAccess.getInstance().getHubFile(hubAction.getResolvedActionId());
                                    }
                                    break;
                                case USER:
                                    if (alive) {
                                        // The resolved id is parsed as an integer, so a
                                        // non-numeric id throws NumberFormatException here.
                                        o = HubDataAccess.getInstance().getUser(Integer.valueOf(hubAction.getResolvedActionId()));
                                    }
                                    break;
                            }
                        }

                        return o;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Skips stale results: if the view has been rebound to a different action
                        // while the task ran, its icon is left alone.
                        if (a.hubAction != hubAction) {
                            return;
                        }
                        if (actionType != null) {
                            switch (actionType.actionSuperType) {
                                case STORY:
                                    if (alive) {
                                        StoryOpener.loadIcon(mActivity, (Story) o, a.getImageView(), ImageProcessor.IconSize.Small);
                                    } else {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.dbv3_delete_mini).into(a.getImageView());
                                    }
                                    break;
                                case FILE:
                                case ANNOTATION:
                                    if (alive) {
                                        // For files and annotations the fetched object is cast to
                                        // java.io.File, and the icon resource is chosen from its
                                        // name.
                                        String name = ((File) (o)).getName();
                                        PicassoProvider.getPicasso(mActivity).load(ImageProcessor.getFileIconRes(name, ImageProcessor.IconSize.Tiny)).into(a.getImageView());
                                    } else {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.dbv3_delete_mini).into(a.getImageView());
                                    }
                                    break;
                                case USER:
                                    if (alive) {
                                        PeopleHelper.loadProfileImage(((User) o).getProfilePhotoUrl(), mActivity, a.getImageView());
                                    } else {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.dbv3_delete_mini).into(a.getImageView());
                                    }
                                    break;
                                case CHANNEL:
                                    if (alive) {
                                        // Channel icons are fetched by their own task, which
                                        // writes into the image view.
                                        new ChannelActions.ChannelIconTask(mActivity,
                                                hubAction.getResolvedActionId(), a.getImageView(), ImageProcessor.IconSize.Small).execute();
                                    } else {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.dbv3_delete_mini).into(a.getImageView());
                                    }
                                    break;
                                case TAB:
                                    if (alive) {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.im_generic_tab_list).into(a.getImageView());
                                    } else {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.dbv3_delete_mini).into(a.getImageView());
                                    }
                                    break;
                                case GROUP:
                                    if (alive) {
                                        PicassoProvider.getPicasso(App.getContext()).load(-1).into(a.getImageView());
                                    } else {
                                        PicassoProvider.getPicasso(App.getContext()).load(R.drawable.dbv3_delete_mini).into(a.getImageView());
                                    }
                                    break;
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Surplus action views from an earlier binding are hidden rather than removed.
            if (activities.actions.size() < l.getChildCount()) {
                userSummary.setVisibleActions(activities.actions.size());
            }
        }
    }

    /**
     * One relative day of activity. expanded starts true, and getView reads it for the date row.
     */
    public static class DateActivities {
        String date;
        List<UserActivities> userActivities;
        boolean expanded = true;

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        /**
         * Sums the action counts of all user groups in the day; it fails if userActivities is
         * null.
         */
        public int getActionCount() {
            int actions = 0;
            for (UserActivities userActivities : this.userActivities) {
                actions += userActivities.actions.size();
            }
            return actions;
        }
    }

    /**
     * A run of consecutive actions by one user within one day. expanded starts false, so a user
     * row opens only when set or in single-user mode.
     */
    public static class UserActivities {
        List<HubAction> actions;
        User user;
        boolean expanded;

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Lets a date row view ask the adapter to fill its user rows.
     */
    public interface DateSummaryBinder {
        void bindDateSummary(ListItemDateActivitiesSummary s);
    }

    /**
     * Lets a user row view ask the adapter to fill its action rows.
     */
    public interface UserSummaryBinder {
        void bindUserSummary(ListItemUserActivitySummary s);
    }

}
