/*
 * Shows a grid of users whose source depends on an integer type in the arguments: all users,
 * follow lists, a group's members, a channel's subscribers fetched from the server, a story's
 * subscribers, or top publishers and commenters. saveState is the one entry point that starts a
 * load. It copies the arguments, flags a reset, derives a loader id from type and value, and
 * restarts the loader. onCreateLoader builds the matching CursorLoader and sets the empty-state
 * text. applyCursor accepts results only from the current loader id, and GridCursorAdapter binds
 * each row into a ListItemUser.
 */
package com.quanovo.btchub.people;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.ChannelAPI;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.people.views.ListItemUser;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PeopleGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, StateSaver, TintChangeListener
{

    public static final String TAG = PeopleGridFragment.class.getSimpleName();

    /**
     * Argument keys: ARG_TYPE picks the query branch in onCreateLoader, ARG_VALUE is the id that
     * branch filters on, SORT_ORDER is the ORDER BY text, and EXTRA_RESET tells applyCursor to
     * build a fresh adapter for the next result.
     */
    private static final String ARG_TYPE = "arg_key_type";
    private static final String ARG_VALUE = "arg_key_value";
    private static final String SORT_ORDER = "sort_order";
    private static final String EXTRA_RESET = "extra_reset";

    private GridView gridview;
    private TextView emptyView;
    private ProgressBar progressBar;
    private CursorAdapter adapter;
    /**
     * Current arguments; saveState replaces this with a modified copy, so the bundle returned by
     * getArguments is not altered after the first load.
     */
    private Bundle mArgs;

    /**
     * Whether rows show a badge; read in onStart and saveState and applied to each row in
     * bindView.
     */
    private boolean tintEnabled;
    /**
     * Id of the loader most recently started by saveState; applyCursor ignores results from any
     * other loader id.
     */
    private int loaderId;

    /**
     * type must be one of the values handled in onCreateLoader (0 to 5, 7 or 8); any other value
     * makes loader creation throw. id is the value that query filters on.
     */
    public static PeopleGridFragment newInstanceForTypeAndValue(int type, int id)
    {
        Bundle bundle = new Bundle(2);
        bundle.putInt(ARG_TYPE, type);
        bundle.putInt(ARG_VALUE, id);

        return newInstanceFromArguments(bundle);
    }

    public static PeopleGridFragment newInstanceFromArguments(Bundle bundle)
    {
        PeopleGridFragment fragment = new PeopleGridFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mArgs = getArguments();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The listener is added here and removed in onStop, so tint callbacks only arrive while
        // the fragment is started.
        tintEnabled = ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged()
    {
        // Only the progress bar is retinted; tintEnabled is not re-read here.
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.frag_people_grid, container, false);

        gridview = (GridView) view.findViewById(R.id.grid);
        emptyView = (TextView) view.findViewById(R.id.emptyTV);
        progressBar = (ProgressBar) view.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        // While the adapter has no rows the spinner stands in as the empty view; showEmptyState
        // swaps in emptyView once a result arrives.
        gridview.setEmptyView(progressBar);

        // Outside tablet landscape the grid drops to one column; otherwise the layout's column
        // count stays.
        if (App.isTabletLandscape() == false)
        {
            gridview.setNumColumns(1);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; the first result normally replaces this adapter because saveState
        // sets EXTRA_RESET.
        adapter = new GridCursorAdapter(getActivity(), null, true);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // id is the row's _id column, which CursorAdapter reports as the item id, narrowed
                // to int.
                PeopleHelper.startUserActivity(getActivity(), (int)id);
            }
        });

        // Triggers the first load: saveState takes mArgs as the state, flags a reset and restarts
        // the loader.
        saveState(mArgs);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loading shows the spinner; each branch below sets the text emptyView will show if the
        // result has no rows.
        showEmptyState(false);

        // These column names must match the ones bindView reads with getColumnIndexOrThrow.
        final String[] projection = new String[] { "_id", "first_name", "last_name", "badge_colour", "badge_title",
                "profile_photo_url" };

        CursorLoader cl;

        // Missing keys fall back to 0, so an empty bundle means type 0 (all users) with value 0.
        int type = args.containsKey(ARG_TYPE) ? args.getInt(ARG_TYPE) : 0;
        int userId = args.containsKey(ARG_VALUE) ? args.getInt(ARG_VALUE) : 0;
        // If the key is present its value is used even when null, and saveState always writes the
        // key; "first_name ASC" applies only when the key is absent.
        String sortOrder = args.containsKey(SORT_ORDER) ? args.getString(SORT_ORDER) : args.getString(SORT_ORDER, "first_name ASC");

        switch (type)
        {
            case 0:
                cl = new CursorLoader(getActivity(), User.UserContract.URI, projection, null, null, sortOrder);
                break;
            case 1:
                emptyView.setText(R.string.no_following_users);
                // Types 1 and 2 query two different views with the same value: type 1 matches it
                // against c_follower_id, type 2 against c_followed_id.
                cl = new CursorLoader(getActivity(), User.UserContract.URI_VIEW_FOLLOWED_IDS_WITH_USER, projection, "c_follower_id=?",
                        QueryUtils.intArgs(userId), sortOrder);
                break;
            case 2:
                emptyView.setText(R.string.no_followers);
                cl = new CursorLoader(getActivity(), User.UserContract.URI_VIEW_FOLLOWER_IDS_WITH_USER, projection, "c_followed_id=?",
                        QueryUtils.intArgs(userId), sortOrder);
                break;
            case 3:
            {
                emptyView.setText(R.string.no_users);
                final String selection = "c_groups_id=?";
                // For type 3 the value in userId is matched against c_groups_id.
                cl = new CursorLoader(getActivity(), User.UserContract.URI_VIEW_USERS_WITH_GROUP_IDS, projection, selection, QueryUtils.intArgs(userId), sortOrder);
                break;
            }
            case 4:
            {

                // Without a network the empty text and view are shown at once instead of the
                // spinner; the loader is still created and its request still runs.
                if (DeviceUtils.isNetworkAvailable(getActivity()) == false)
                {
                    emptyView.setText(R.string.no_internet_connection);
                    showEmptyState(true);
                }
                else
                {
                    emptyView.setText(R.string.no_subscribers);
                }

                // Fetches the subscriber ids from the server, then queries the matching local users
                cl = new CursorLoader(getActivity()) {
                    // Built with only a context; uri, projection, selection and args are set
                    // inside loadInBackground just before calling super, so no query runs until
                    // the subscriber ids are known.
                    @Override
                    public Cursor loadInBackground()
                    {
                        // Reads the value from the args bundle handed to onCreateLoader.
                        final int channelId = userId;
                        // Blocking request on the loader's background thread; ARG_VALUE is sent as
                        // the channel id.
                        final ApiResponse2 response = ChannelAPI.getChannelSubscribers(channelId).execute();

                        JSONArray users = null;
                        // A failed response or malformed body leaves users null, so the method
                        // returns a null cursor and the grid falls back to the empty text.
                        if (response.isSuccess())
                        {
                            try
                            {
                                users = response.getJson().getJSONArray("users");
                            }
                            catch (JSONException e)
                            {
                                Log.e(TAG, "Malformed json response from back-end");
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Non-success codes are recorded as a non-fatal exception and logged,
                            // with the channel id and response code in the message.
                            Crashlytics.getInstance().core.logException(new IllegalArgumentException(String.format(Locale.US, "getChannelSubscribers(%d), resCode(%d)", channelId, response.getCode())));
                            Log.e(TAG, String.format("getChannelSubscribers(%d), resCode(%d)", channelId, response.getCode()));
                        }

                        Cursor cursor = null;
                        // A missing or empty users array also yields a null cursor.
                        if (users != null && users.length() > 0)
                        {
                            List<String> subscriberIds = new ArrayList<String>();
                            for (int i = 0; i < users.length(); i++)
                            {
                                try
                                {
                                    // On a JSON error this entry is skipped and the loop moves on
                                    // to the next entry.
                                    subscriberIds.add(users.getJSONObject(i).getString("id"));
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // Reached when every entry failed to parse.
                            if (subscriberIds.isEmpty())
                            {
                                return null;
                            }
                            // The selection is "_id" followed by whatever QueryUtils.placeholders
                            // returns for the id count; each id is bound as a string argument. For
                            // example, 3 parsed ids give 3 selection args.
                            String selection = "_id" + QueryUtils.placeholders(subscriberIds.size());
                            setUri(User.UserContract.URI);
                            setProjection(projection);
                            setSelection(selection);
                            setSelectionArgs(subscriberIds.toArray(new String[subscriberIds.size()]));
                            // Runs the ordinary CursorLoader query with the fields just set.
                            cursor = super.loadInBackground();
                        }
                        return cursor;
                    }
                };
                break;
            }
            case 5:
            {
                emptyView.setText(R.string.no_subscribers);

                // A null projection returns every column of the view, and the null sort leaves
                // ordering to the provider. bindView still needs first_name, last_name,
                // badge_title, badge_colour and profile_photo_url, or getColumnIndexOrThrow
                // throws.
                String[] add_projection = null;
                String selection = "c_story_id=?";
                String[] selectionArgs = QueryUtils.intArgs(userId);
                cl = new CursorLoader(getActivity(), Story.Columns.URI_VIEW_STORY_SUBSCRIBER_IDS_WITH_USER, add_projection, selection, selectionArgs, null);
                break;
            }

            case 7:
            {
                emptyView.setText(R.string.no_publishers);
                // Types 7 and 8 force a single column regardless of orientation.
                gridview.setNumColumns(1);
                // Passes the value as the only selection argument, with no selection clause,
                // projection or sort order.
                cl = new CursorLoader(getActivity(), User.UserContract.URI_TOP_PUBLISHER, null, null, QueryUtils.intArgs(userId), null);
                break;
            }
            case 8:
            {
                emptyView.setText(R.string.no_commenters);
                gridview.setNumColumns(1);

                cl = new CursorLoader(getActivity(), User.UserContract.URI_TOP_COMMENTERS, null, null, QueryUtils.intArgs(userId), null);
                break;
            }
            default:
                // Any other type, including 6, throws here while the loader is being created.
                throw new IllegalArgumentException(String.format("type: %d, valueId: %d", type, userId));
        }

        return cl;
    }

    /**
     * true shows emptyView and hides the spinner; false makes the spinner the empty view. GridView
     * shows its empty view only while the adapter has no items.
     */
    private void showEmptyState(boolean isEmpty)
    {
        gridview.setEmptyView(isEmpty ? emptyView : progressBar);
        progressBar.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor resultCursor)
    {
        applyCursor(loader, resultCursor);
    }

    public void applyCursor(Loader<Cursor> loader, Cursor data)
    {
        // A result from a loader that is not the current loaderId, such as one for a previous type
        // or value, is dropped.
        if (loader.getId() == loaderId)
        {
            // The first result after saveState replaces the adapter with one wrapping data and
            // clears the flag; later results from the same loader swap the cursor in place.
            if (mArgs.getBoolean(EXTRA_RESET))
            {
                mArgs.remove(EXTRA_RESET);
                adapter = new GridCursorAdapter(getActivity(), data, true);
                gridview.setAdapter(adapter);
            }
            else
            {
                adapter.swapCursor(data);
            }

            // With rows, the grid hides the empty view; with a null or empty cursor, the empty
            // text appears instead of the spinner.
            showEmptyState(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Releases the cursor so the adapter stops reading it before the loader discards it.
        adapter.swapCursor(null);
    }

    /**
     * Creates one ListItemUser per row and fills it from named columns of the current cursor.
     */
    class GridCursorAdapter extends CursorAdapter
    {
        private ListItemUser listItem;

        public GridCursorAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Only creates the view; bindView fills it, so a recycled view gets fresh content each
            // time.
            return new ListItemUser(context, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            listItem = (ListItemUser) view;
            listItem.setData(cursor.getString(cursor.getColumnIndexOrThrow("first_name")), cursor.getString(cursor.getColumnIndexOrThrow("last_name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("badge_title")), cursor.getString(cursor.getColumnIndexOrThrow("badge_colour")));

            // Badge visibility follows tintEnabled as it stands when the row is bound.
            listItem.setBadgeVisible(tintEnabled);

            String photoUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_photo_url"));
            // The URL comes straight from the cursor; PeopleHelper loads the image into the row's
            // photo view.
            PeopleHelper.loadProfileImage(photoUrl, context, listItem.getPhotoIV());
        }
    }

    @Override
    public void saveState(Bundle state)
    {
        // Re-reads the badge preference so rows bound for the new query reflect the current
        // setting.
        tintEnabled = ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges();

        // Copies the current args, then overwrites type, value and sort with values from state;
        // keys missing from state become 0 or null, as Bundle getters return.
        Bundle newArgs = new Bundle(mArgs);
        newArgs.putInt(ARG_VALUE, state.getInt(ARG_VALUE));
        newArgs.putInt(ARG_TYPE, state.getInt(ARG_TYPE));
        newArgs.putString(SORT_ORDER, state.getString(SORT_ORDER));
        // Makes applyCursor build a new adapter for the first result of this load.
        newArgs.putBoolean(EXTRA_RESET, true);
        mArgs = newArgs;

        // A distinct loader id for each type/value combination
        loaderId = R.id.loader_people_grid + state.getInt(ARG_VALUE) + (state.getInt(ARG_TYPE) * 7);
        // Example: type 2 with value 5 gives loader_people_grid + 5 + 14, that is, base + 19.
        // restartLoader replaces any loader already using that id and calls onCreateLoader with
        // newArgs.
        getLoaderManager().restartLoader(loaderId, newArgs, this);
    }
}
