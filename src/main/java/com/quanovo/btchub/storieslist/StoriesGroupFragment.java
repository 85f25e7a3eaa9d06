/*
 * Shows stories for one channel or for the favourites in a GridView that switches between a
 * one-column list and an auto-fit grid. Rows flow from onCreateLoader through onLoadFinished and
 * onCursorLoaded into the inner StoriesCursorAdapter, whose bindView reads the fragment's
 * viewMode, channel and subscriptionOffset. Every reload is a restartLoader on the single id
 * R.id.loader_stories_grid_frag with mArgs. Content changes, preference changes, header refreshes,
 * sort selection and saveState all trigger it. A parent switches the shown channel through
 * saveState, which needs onCreateView and onActivityCreated to have run first, since it uses the
 * views and loaderManager.
 */
package com.quanovo.btchub.storieslist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.channelinfo.ChannelInfoActivity;
import com.quanovo.btchub.channels.ChannelsTilesFragment;
import com.quanovo.btchub.channels.StoryClickListener;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.ShowSubscribedOnlyListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.SortUtils;
import com.quanovo.btchub.story.StoryOpener;
import com.quanovo.btchub.storieslist.view.StoryGroupItemView;
import com.quanovo.btchub.storieslist.view.StoryIconGroupItemChannelStreamView;
import com.quanovo.btchub.storieslist.view.StoryIconGroupItemView;
import com.quanovo.btchub.storieslist.view.StoryLineGroupItemView;

public class StoriesGroupFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, StateSaver,
        HeaderRefreshListener, TintChangeListener {

    /**
     * Decides which of the two queries onCreateLoader builds; any value other than TYPE_CHANNEL or
     * TYPE_FAVORITE makes it throw.
     */
    private static final String EXTRA_TYPE = "story_group_frag_type";
    private static final int TYPE_CHANNEL = 1;
    private static final int TYPE_FAVORITE = 0;
    private static final String EXTRA_RESET = "extra_reset";
    private static final String EXTRA_PASSED_IN_VIEW_MODE = "extra_view_mode";
    /**
     * The view modes are also the adapter's item view types, so they must stay 0 and 1 to fit
     * getViewTypeCount of 2; newView throws for any other value.
     */
    private static final int STORY_LIST_VIEW_MODE = 0;
    private static final int STORY_GRID_VIEW_MODE = 1;

    private StoriesCursorAdapter cursorAdapter;
    /**
     * Position of the last story handed to itemSelectionListener; isSelectable compares new clicks
     * against it.
     */
    private int activatedPosition;
    private TextView titleView;
    private CheckBox viewModeCheckBox;
    /**
     * Read by the adapter in getItemViewType, newView and bindView, so it decides both the row
     * class and the icon size.
     */
    private int viewMode;
    private Channel channel;
    private StoryClickListener itemSelectionListener = null;
    private LoaderManager loaderManager;
    private ImageButton channelInfoButton;
    private Spinner sortSpinner;
    /**
     * Checked maps to grid mode, unchecked to list mode.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            setViewMode(isChecked ? STORY_GRID_VIEW_MODE : STORY_LIST_VIEW_MODE);
        }
    };
    /**
     * The wrapped runnable restarts the loader with the current mArgs, so onCreateLoader re-reads
     * GeneralPreferences.isShowSubscribedOnly and rebuilds its filter.
     */
    private ShowSubscribedOnlyListener prefChangeListener = new ShowSubscribedOnlyListener(new Runnable() {
        @Override
        public void run() {
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_stories_grid_frag, mArgs, StoriesGroupFragment.this);
        }
    });
    private Context mContext;
    private boolean channelStreamMode;
    /**
     * The Handler is created on the thread that constructs the fragment, so onChange runs there;
     * the isAdded check stops reloads once the fragment has left its activity.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded()) {
                super.onChange(selfChange);
                loaderManager.restartLoader(R.id.loader_stories_grid_frag, mArgs, StoriesGroupFragment.this);
            }
        }
    };
    /**
     * Bundle used for every loader restart: it starts as getArguments() and saveState replaces it.
     * Other code changes it in place (sort_order, is_a_new_instance, EXTRA_RESET), so those keys
     * persist across restarts.
     */
    private Bundle mArgs;
    private GridView gridView;
    private int sortOrder;
    /**
     * 1 when the shown channel is subscribed, else 0; set only in saveState and subtracted from
     * each row's is_subscribed in bindView.
     */
    private int subscriptionOffset;
    private TextView emptyView;
    private boolean skipNextRestart;
    /**
     * The comparison with sortOrder keeps a repeated report of the same position from reloading.
     * The clause goes into mArgs itself when it exists, so later restarts from the observer or
     * preferences keep the chosen order.
     */
    private AdapterView.OnItemSelectedListener sortSelectionListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (sortOrder != position) {
                sortOrder = position;
                Bundle bundle = mArgs != null ? mArgs : new Bundle();
                bundle.putString("sort_order", SortUtils.getSortOrderClause(position));
                // Mute the observer while the new sort order is saved
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
                // The choice is stored before the restart because the favourites query reads its
                // order from AppStatePreferences, not from the bundle.
                if (mType == TYPE_CHANNEL) {
                    HubDataAccess.getInstance().setChannelSortingType(channel.getId(), position);
                } else if (mType == TYPE_FAVORITE) {
                    AppStatePreferences.setFavouritesFragSortOrder(position);
                }
                getActivity().getContentResolver().registerContentObserver(Story.Columns.URI, true, contentObserver);
                if (isAdded()) {
                    loaderManager.restartLoader(R.id.loader_stories_grid_frag, bundle, StoriesGroupFragment.this);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private TextArrayAdapter<CharSequence> sortAdapter;

    public static final String TAG = StoriesGroupFragment.class.getSimpleName();
    private int mType;

    /**
     * is_a_new_instance makes the first onResume restart the loader instead of reattaching; the
     * initial view mode comes from the stored channel-view preference.
     */
    public static StoriesGroupFragment newChannelInstance(Channel channel, boolean isNewInstance) {
        Bundle args = new Bundle();
        args.putParcelable("channels", channel);
        args.putInt(EXTRA_TYPE, TYPE_CHANNEL);
        args.putInt(EXTRA_PASSED_IN_VIEW_MODE, AppStatePreferences.getStoriesChannelFragViewMode());
        if (isNewInstance) {
            args.putBoolean("is_a_new_instance", true);
        }
        StoriesGroupFragment frag = new StoriesGroupFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Always marks a new instance, so the first onResume forces a fresh favourites query.
     */
    public static Bundle favoritesArguments() {
        Bundle args = new Bundle(2);
        args.putInt(EXTRA_TYPE, TYPE_FAVORITE);
        args.putInt(EXTRA_PASSED_IN_VIEW_MODE, AppStatePreferences.getFavouritesFragViewMode());
        args.putBoolean("is_a_new_instance", true);
        return args;
    }

    public static StoriesGroupFragment newFavoritesInstance() {
        StoriesGroupFragment frag = new StoriesGroupFragment();
        frag.setArguments(favoritesArguments());
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity wins over the parent fragment; without either, attaching fails with
        // IllegalStateException.
        if (activity instanceof StoryClickListener) {
            itemSelectionListener = (StoryClickListener) activity;
        } else if (getParentFragment() instanceof StoryClickListener) {
            itemSelectionListener = (StoryClickListener) getParentFragment();
        } else
            throw new IllegalStateException("ParentFragment must implement " + TAG + ".IOnStoryItemSelectable");

        // Makes newView use the channel-stream row class for grid items.
        if (getParentFragment() instanceof ChannelsTilesFragment) {
            channelStreamMode = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArgs = getArguments();
        // mType is read only here; saveState writes TYPE_CHANNEL into its bundle but leaves mType
        // as it was.
        mType = mArgs.getInt(EXTRA_TYPE);

        setHasOptionsMenu(true);

        // Restores the last sort position so sortSelectionListener ignores a report of that same
        // position.
        if (savedInstanceState != null) {
            sortOrder = savedInstanceState.getInt("sort_order");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mType == TYPE_FAVORITE) inflater.inflate(R.menu.menu_favorites, menu);
    }

    @Override
    public void onTintChanged() {
        ColorTinter colorTinter = ColorTinter.getInstance();
        colorTinter.tintCheckBoxViewMode(viewModeCheckBox);
        colorTinter.tintSpinner(sortSpinner);
        colorTinter.tintDisabledImageButton(channelInfoButton);
        colorTinter.tintTextColor(titleView);
        // Redraws the spinner rows so they pick up the new tint.
        sortAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConfigurationBundlePreferenceContainer configBundle = ConfigurationBundlePreferenceContainer.getInstance();

        View view = inflater.inflate(R.layout.frag_stories_group, container, false);

        gridView = ((GridView) view.findViewById(R.id.grid));
        gridView.setScrollingCacheEnabled(false);

        viewModeCheckBox = (CheckBox) view.findViewById(R.id.check_box_view_mode);
        viewModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        emptyView = ((TextView) view.findViewById(R.id.textView_empty));
        gridView.setEmptyView(emptyView);

        sortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
        sortAdapter = TextArrayAdapter.createFromTextArray(view.getContext(), R.array.story_sort_options_array, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        View sortView = view.findViewById(R.id.view_sort_stories);
        // The sort row may be hidden by configuration, but its listener is attached either way.
        sortView.setVisibility(configBundle.getStory().isStorySortEnabled() ? View.VISIBLE : View.GONE);
        sortSpinner.setOnItemSelectedListener(sortSelectionListener);

        channelInfoButton = (ImageButton) view.findViewById(R.id.btn_channel_info);
        // Only the channel type gets a click handler; it reads the channel field, which
        // onActivityCreated or saveState sets.
        if (mType == TYPE_CHANNEL) {
            channelInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent channelInfoIntent = new Intent(v.getContext(), ChannelInfoActivity.class);
                    channelInfoIntent.putExtra(BaseColumns._ID, channel.getId());
                    channelInfoIntent.putExtra("name", channel.getName());
                    startActivity(channelInfoIntent);
                }
            });
        }

        titleView = (TextView) view.findViewById(R.id.textView_title);

        // Applying the passed-in mode also writes it back to the per-type preference in
        // setViewMode.
        if (mArgs.containsKey(EXTRA_PASSED_IN_VIEW_MODE)) {
            setViewMode(mArgs.getInt(EXTRA_PASSED_IN_VIEW_MODE));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loaderManager = getActivity().getSupportLoaderManager();

        // The adapter starts with no cursor; rows arrive in onCursorLoaded.
        cursorAdapter = new StoriesCursorAdapter(getActivity(), null, true);

        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        mContext = getActivity();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isSelectable(position)) {
                    itemSelectionListener.onStorySelected(new Story((Cursor) parent.getItemAtPosition(position)));
                    activatedPosition = position;
                }
            }
        });

        // A channel fragment takes its channel from the arguments; a favourites fragment restores
        // its stored sort position without animation.
        if (mType == TYPE_CHANNEL) {
            channel = mArgs.getParcelable("channels");
        } else if (mType == TYPE_FAVORITE) {
            sortSpinner.setSelection(AppStatePreferences.getFavouritesFragSortOrder(), false);
        }
        gridView.setAdapter(cursorAdapter);
    }

    private boolean isSelectable(int position) {
        // A click is ignored only when it hits activatedPosition while viewMode is 2; with modes 0
        // and 1 every click reaches the listener.
        return (activatedPosition != position || viewMode != 2);
    }

    @Override
    public void onStart() {
        super.onStart();
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        // Set before the header listener is added so that the first refreshHeaders call afterwards
        // is swallowed.
        skipNextRestart = true;
        ConfigurationBundlePreferenceContainer.getInstance().addHeaderRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with notifyForDescendants true on three URIs, so a change under any of them
        // reloads the list.
        getActivity().getContentResolver().registerContentObserver(Story.Columns.URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(Channel.Columns.URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(Comment.Columns.URI, true, contentObserver);
        // A new instance restarts once and clears the flag, so later resumes do not force a query.
        // Otherwise initLoader only reconnects to a loader that already exists; when none exists,
        // nothing loads until saveState or another trigger restarts it.
        if (mArgs.getBoolean("is_a_new_instance")) {
            loaderManager.restartLoader(R.id.loader_stories_grid_frag, mArgs, this);
            mArgs.putBoolean("is_a_new_instance", false);
        } else {
            Loader<Object> loader = loaderManager.getLoader(R.id.loader_stories_grid_frag);
            if (loader != null) {
                loaderManager.initLoader(R.id.loader_stories_grid_frag, mArgs, this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only sort_order is read back, in onCreate.
        if (activatedPosition != GridView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
        outState.putInt("sort_order", sortOrder);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes all three registrations, so changes while paused don't trigger reloads.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().removeHeaderRefreshListener(this);
    }

    /**
     * Updates the empty text and reloads the stories, except on the first call after onStart.
     */
    @Override
    public void refreshHeaders() {
        // When the call is not skipped, the empty text is rebuilt with the current plural entity
        // name before the reload.
        if (skipNextRestart) {
            skipNextRestart = false;
        } else {
            emptyView.setText(getString(R.string.no_entities, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getPluralEntityName()));
            getActivity().getSupportLoaderManager().restartLoader(R.id.loader_stories_grid_frag, mArgs, StoriesGroupFragment.this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        itemSelectionListener = null;
    }

    /**
     * Needs gridView and viewModeCheckBox from onCreateView. Grid mode uses auto-fit columns of a
     * type-dependent width with side padding; list mode uses one stretched column with no spacing
     * or padding.
     */
    public void setViewMode(int viewMode) {

        if (viewMode == STORY_GRID_VIEW_MODE) {
            gridView.setNumColumns(GridView.AUTO_FIT); // set auto fit, that manages count of columns for different screen size
            if (mType == TYPE_CHANNEL)
                gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.story_card_w));
            else gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.big_card_w));
            gridView.setStretchMode(GridView.STRETCH_SPACING);

            gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.grid_vertical_spacing));
            int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.frag_side_padding);
            gridView.setPadding(padding, 0, padding, 0);
        } else {
            gridView.setNumColumns(1);
            gridView.setColumnWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setVerticalSpacing(0);
            gridView.setPadding(0, 0, 0, 0);
        }

        // In list mode the checkbox listener is detached while unchecking so it doesn't call
        // setViewMode again. In grid mode it stays attached: if the box was unchecked,
        // setChecked(true) fires it and setViewMode runs once more with the same mode.
        if (viewMode != STORY_GRID_VIEW_MODE) {
            viewModeCheckBox.setOnCheckedChangeListener(null);
            viewModeCheckBox.setChecked(false);
            viewModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            viewModeCheckBox.setChecked(true);
        }
        this.viewMode = viewMode;
        // Each fragment type stores its mode under its own preference, which the factory methods
        // read for the next instance.
        if (mType == TYPE_FAVORITE) {
            AppStatePreferences.setFavouritesFragViewMode(viewMode);
        } else
            if (mType == TYPE_CHANNEL) {
                AppStatePreferences.setStoriesChannelFragViewMode(viewMode);
            }
    }

    @Override
    public void saveState(Bundle args) {
        // The bundle must carry a Channel under "channels"; it becomes mArgs, so later restarts
        // query this channel.
        if (!args.containsKey("channels")) {
            throw new IllegalArgumentException("Miss some keys in args");
        }

        args.putInt(EXTRA_TYPE, TYPE_CHANNEL);
        // EXTRA_RESET makes the next onCursorLoaded build a fresh adapter instead of swapping the
        // cursor.
        args.putBoolean(EXTRA_RESET, true);

        mArgs = args;
        channel = args.getParcelable("channels");
        // Example: for a subscribed channel the offset is 1, so a row with is_subscribed 1 is
        // bound as 0 and a row with 0 as -1.
        subscriptionOffset = channel.isSubscribed() ? 1 : 0;
        titleView.setText(channel.getName());
        // The info button is hidden when the channel has an empty name.
        channelInfoButton.setVisibility(android.text.TextUtils.isEmpty(channel.getName()) ? View.GONE : View.VISIBLE);

        // Detaching the listener keeps this programmatic selection from storing the sort type
        // again or restarting the loader a second time.
        sortSpinner.setOnItemSelectedListener(null);
        sortSpinner.setSelection(channel.getStoriesSortingType(), false);
        sortSpinner.setOnItemSelectedListener(sortSelectionListener);

        // Keeps sortOrder in step with the spinner, so picking the same entry later does not
        // reload.
        sortOrder = channel.getStoriesSortingType();

        // Unless the caller put sort_order in args, onCreateLoader uses the channel's stored sort
        // type.
        loaderManager.restartLoader(R.id.loader_stories_grid_frag, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        Loader<Cursor> loader = null;
        if (id == R.id.loader_stories_grid_frag) {
            if (args.getInt(EXTRA_TYPE) == TYPE_CHANNEL) {
                Channel channel = args.getParcelable("channels");

                boolean isSubscribed = channel.isSubscribed();
                // Stories are filtered to subscribed ones only when the subscribed-only preference
                // is on and the channel itself is not subscribed.
                boolean showAllStories = !GeneralPreferences.isShowSubscribedOnly() || isSubscribed;

                final String queryAddOn = (showAllStories) ?
                        "" :
                        " AND is_subscribed=1";
                // aliases_sequence breaks ties in the default order; a sort_order already in args,
                // written by the spinner, is used as given without it.
                final String sortOrder = SortUtils.getSortOrderClause(channel.getStoriesSortingType()) + ", aliases_sequence";

                final String sortOrderArg = args.containsKey("sort_order") ?
                        args.getString("sort_order") : sortOrder;
                int channelId = channel.getId();
                // Matches stories owned by the channel or aliased into it, so the channel id is
                // bound twice.
                loader = HubDataAccess.createStoryLoader(getActivity(),
                        "(channel_id=? OR aliases_channel_id=?)  AND _id>=0" + queryAddOn,
                        new String[]{String.valueOf(channelId), String.valueOf(channelId)},
                        sortOrderArg
                );
            } else if (args.getInt(EXTRA_TYPE) == TYPE_FAVORITE) {
                // The favourites order always comes from the stored preference, so a sort_order in
                // args has no effect here.
                loader = HubDataAccess.createFavouriteStoryLoader(getActivity(), SortUtils.getSortOrderClause(AppStatePreferences.getFavouritesFragSortOrder()));
            } else {
                throw new IllegalArgumentException("Unknown type " + args.getInt(EXTRA_TYPE));
            }
        } else {
            throw new IllegalArgumentException("Unknown loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {

        // Loads can finish after the fragment has left its activity; resources and views are not
        // touched then.
        if (!isAdded()) {
            Log.d(TAG, "onLoadFinished. Fragment not longer attached so not executing.");
            return;
        }
        // Example: a count of 1 uses the singular entity name; 0 or 3 use the plural. The count is
        // both the quantity and a format argument.
        if (mType == TYPE_FAVORITE) {
            String entityName;
            if (data.getCount() == 1) {
                entityName = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getSingularEntityName();
            } else {
                entityName = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getPluralEntityName();
            }
            titleView.setText(getResources().getQuantityString(R.plurals.number_of_favorite_entities, data.getCount(), data.getCount(), entityName));
        }

        // The reset happens once per saveState: the flag is removed and a new adapter replaces the
        // old one. Otherwise changeCursor swaps the data and closes the previous cursor.
        if (mArgs.getBoolean(EXTRA_RESET)) {
            mArgs.remove(EXTRA_RESET);
            cursorAdapter = new StoriesCursorAdapter(getActivity(), data, true);
            gridView.setAdapter(cursorAdapter);
        } else {
            cursorAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it holds no reference to data the loader is releasing.
        cursorAdapter.changeCursor(null);
    }


    /**
     * Inner class, so it reads the fragment's viewMode, channelStreamMode, channel, mType and
     * subscriptionOffset on each call.
     */
    private class StoriesCursorAdapter extends CursorAdapter {
        /**
         * Holds only the most recently bound row.
         */
        private StoryGroupItemView currentItemView;
        private final int viewTypeCount = 2;

        public StoriesCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports the current mode, so after a mode change the list does not recycle
            // rows built for the other mode.
            return viewMode;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            switch (viewMode) {
                case STORY_LIST_VIEW_MODE: {
                    view = new StoryLineGroupItemView(context);
                    break;
                }
                case STORY_GRID_VIEW_MODE: {
                    view = channelStreamMode ?
                            new StoryIconGroupItemChannelStreamView(context) : new StoryIconGroupItemView(context);
                    break;
                }
                default:
                    throw new IllegalArgumentException();
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // List rows get small icons and grid rows medium ones.
            ImageProcessor.IconSize size = ImageProcessor.IconSize.Small;
            if (StoriesGroupFragment.this.viewMode == STORY_GRID_VIEW_MODE) {
                size = ImageProcessor.IconSize.Medium;
            }
            currentItemView = (StoryGroupItemView) view;
            currentItemView.setStory(cursor);
            currentItemView.setIsSubscribed(cursor.getInt(cursor.getColumnIndexOrThrow("is_subscribed")) - subscriptionOffset);
            if (channel != null) {
                // A row is an alias when its owning channel_id differs from the shown channel;
                // favourites have no channel, so this is skipped.
                boolean isAlias = cursor.getInt(cursor.getColumnIndexOrThrow("channel_id")) != channel.getId();
                currentItemView.setIsAlias(isAlias);
            }

            // The favourite marker is shown only outside the favourites list, where every row
            // would carry it.
            boolean isFavorite = mType != TYPE_FAVORITE && cursor.getInt(cursor.getColumnIndexOrThrow("is_favourite")) != 0;
            currentItemView.setShowFavorites(isFavorite);
            StoryOpener.loadIcon(mContext,
                    new Story(cursor),
                    currentItemView.getIconView(),
                    size);

        }
    }

}
