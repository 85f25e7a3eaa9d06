/*
 * Runs the main hub screen: a toolbar with an options menu, a left navigation drawer, and one
 * fragment container that shows the current section, tab or link. The first start picks what to
 * show from intent extras or else from the saved app state. Drawer choices are not applied at once
 * but stored in pendingNavAction and run when the drawer finishes closing. currentTabOrLink and
 * currentLayout hold what is on screen and decide whether a new fragment is needed. Listeners are
 * added in onStart and onResume and removed in the matching onStop and onPause. Files dropped onto
 * the window are copied into the My Files folder.
 */
package com.quanovo.btchub.mainactivity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.authentication.ChangePasswordDialogActivity;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.authentication.PasswordCheckDialogActivity;
import com.quanovo.btchub.authentication.SamlLoginDialogActivity;
import com.quanovo.btchub.channels.ChannelStoriesListFragment;
import com.quanovo.btchub.channels.ChannelsStoriesStreamsFragment;
import com.quanovo.btchub.channels.ChannelsTilesFragment;
import com.quanovo.btchub.channels.HubLayoutAdapter;
import com.quanovo.btchub.channels.StoryClickListener;
import com.quanovo.btchub.channels.views.LayoutItemView;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Layouts.HubLayout;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.TabOrLink;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.HomeScreenPreferences;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.OnTintChangedListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.create.CreateChannelFragment;
import com.quanovo.btchub.create.CreateFeedFragment;
import com.quanovo.btchub.create.CreateMenuDialogFragment;
import com.quanovo.btchub.create.CreateTabFragment;
import com.quanovo.btchub.feeds.FeedsFragment;
import com.quanovo.btchub.feeds.FeedsFragmentSmartphone;
import com.quanovo.btchub.feeds.FeedsFragmentTablet;
import com.quanovo.btchub.fileviewer.WebFragment;
import com.quanovo.btchub.history.HistoryFragment;
import com.quanovo.btchub.myfiles.ActivityResultListener;
import com.quanovo.btchub.myfiles.MyFilesFragment;
import com.quanovo.btchub.notifications.NotificationsActivity;
import com.quanovo.btchub.people.PeopleFragment;
import com.quanovo.btchub.screenlock.ControlActivity;
import com.quanovo.btchub.search.SearchManager;
import com.quanovo.btchub.settings.SettingsActivity;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;
import com.quanovo.btchub.story.StoryOpener;
import com.quanovo.btchub.storyedit.DraftsFragment;
import com.quanovo.btchub.storyedit.EditStoryActivity;
import com.quanovo.btchub.sync.SyncManager;
import com.quanovo.btcoffice.Viewer;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the receiver for several callbacks at once: drawer navigation, drawer lock changes,
 * entries of the create dialog, story clicks and tint changes. Each of them ends up in the same
 * fragment container or in a separate activity.
 */
public class MainActivity extends ControlActivity implements  PopupMenu.OnMenuItemClickListener, StoryClickListener, OnTintChangedListener, CreateMenuDialogFragment.CreateDialogListener, NavigationDrawerFragment.NavigationCallbacks, DrawerStateListener
{

    public static final String CLASS_SIMPLE_NAME = MainActivity.class.getSimpleName();

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate and used wherever a Context is needed: receiver
     * registration, inflaters and intents.
     */
    private Context mContext;

    /**
     * The tab or link whose content fills the container. It is cleared when a drawer section
     * button is chosen, so picking the same tab again afterwards rebuilds its fragment.
     */
    private TabOrLink currentTabOrLink;
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout mDrawerLayout;
    /**
     * Layout used for the current tab. showHubTab only reads it after a HubTab has been shown, and
     * showing a HubTab always assigns it, so it is not read while still null.
     */
    private HubLayout currentLayout;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only reacts
     * while the screen is in the foreground.
     */
    private BroadcastReceiver restartReceiver;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Each of the three popups is built on first use and then kept and shown again, so its content
     * view is inflated only once.
     */
    private PopupWindow layoutsPopup;
    private PopupWindow historyPopup;
    private PopupWindow draftsPopup;

    private HubLayoutAdapter layoutsAdapter;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Preference keys whose change only needs the options menu to be rebuilt, with no change to
     * the shown fragment.
     */
    private List<String> menuPrefKeys;
    /**
     * One-shot receiver for the next onActivityResult, whatever its request code. It is cleared
     * after one delivery.
     */
    private ActivityResultListener pendingFileCallback;

    /**
     * Default drag listener for the whole window. It accepts every drag when it starts and, on a
     * drop, copies the dragged items into the My Files folder in the background.
     */
    private final View.OnDragListener dragListener = new View.OnDragListener()
    {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent)
        {
            // The drop only comes to a view that said yes when the drag started, before any clip data is given.
            boolean result = dragEvent.getAction() == DragEvent.ACTION_DRAG_STARTED;

            // The framework gives clip data only with the drop event, so the copy starts only on a
            // drop. Returning true there reports the drop as handled.
            ClipData clipData = dragEvent.getClipData();
            if (clipData != null)
            {
                FileUtils.CopyListener copyListener = new FileUtils.CopyListener()
                {
                    @Override
                    public void onResult(List<File> copiedFiles, IOException e)
                    {
                        if (e == null)
                        {
                            // A successful copy that produced no files shows no message. Any
                            // IOException shows the paste error instead.
                            if (copiedFiles.size() > 0)
                            {
                                Toast.makeText(App.getContext(), R.string.drop_put_to_myfiles, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(App.getContext(), R.string.paste_error, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                FileUtils.copyClipDataAsync(clipData, FileUtils.getMyFilesDir(), copyListener);
                result = true;
            }

            return result;
        }
    };
    private View leftDrawerView;
    /**
     * Once true, the block that picks the first section in onStart is skipped on later starts of
     * this instance, so returning to the screen keeps what the user navigated to.
     */
    private boolean initialSectionShown;
    /**
     * Navigation queued by a drawer click. onDrawerClosed runs it once and then clears it, so a
     * later close does not repeat it.
     */
    private Runnable pendingNavAction;
    /**
     * Whether any draft exists. draftsObserver sets it and onPrepareOptionsMenu reads it to show
     * or hide the drafts item.
     */
    private boolean hasDrafts;
    /**
     * Shows the toolbar progress bar while a sync runs. It is attached to SyncManager in onResume
     * and detached in onPause.
     */
    private final SyncManager.SyncStateListener progressListener = new SyncManager.SyncStateListener()
    {

        @Override
        public void onSyncInProgressChanged(boolean isSyncInProgress)
        {
            findViewById(R.id.progress_bar).setVisibility(isSyncInProgress ? View.VISIBLE : View.GONE);
        }
    };
    /**
     * The Handler is created with the activity, so change callbacks arrive on that thread. The
     * existence query runs in an AsyncTask off the main thread, and its result is applied back on
     * the main thread.
     */
    private  final ContentObserver draftsObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange)
        {
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                    // Any Story row with a negative _id is counted as a draft here. Only existence
                    // is checked, not the number of rows.
                    return HubDataAccess.getInstance().exists(Story.D.URI, "_id<0 ", null);
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    hasDrafts = result;

                    // Rebuilding the menu makes onPrepareOptionsMenu hide or show the drafts item.
                    // If drafts vanished while it was visible, it also closes an open drafts view.
                    invalidateOptionsMenu();
                }
            }.execute();

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme and the indeterminate-progress window feature have to be set before
        // super.onCreate and setContentView. Android rejects window features requested after
        // content is added.
        setTheme(R.style.Theme_TheHub);
        // Zero animations suppress the transition when this screen appears.
        overridePendingTransition(0,0);

        mContext = this;
        // The adapter has to exist before the first menu preparation and before prefsListener can
        // fire, because both read its layouts.
        layoutsAdapter = new HubLayoutAdapter(mContext);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);


        setContentView(R.layout.act_main);

        leftDrawerView = findViewById(R.id.left_drawer);

        menuPrefKeys = new ArrayList<String>();
        menuPrefKeys.add("configuration_bundle_has_layouts");
        menuPrefKeys.add("configuration_bundle_has_search");
        menuPrefKeys.add("configuration_bundle_has_settings");

        // This creates mDrawerLayout and drawerToggle. onPostCreate, onConfigurationChanged and
        // the navigation code all rely on them, so it has to run in onCreate.
        setupToolbar2();

        initRestartReceiver();
        // prefsListener has to exist before onStart registers it with the shared preferences.
        initListeners();


        // When not authenticated, any sign-in mode other than 3 goes through the password check,
        // and mode 3 goes to the SAML login dialog.
        if(!LoginPreferences.isAuthenticated())
        {
            if(ServerPreferences.getSigninMode() != 3)
            {
                PasswordCheckDialogActivity.startIfLocked();
            }
            else
            {
                //SSO signin
                SamlLoginDialogActivity.startLogin(this);
            }
        }

        // Checked independently of the sign-in branch above, so both the login dialog and the
        // forced password change can be launched.
        if(UserPreferences.isForcePasswordChangeRequested())
        {
            ChangePasswordDialogActivity.launch();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (pendingFileCallback != null)
        {
            pendingFileCallback.handleActivityResult(requestCode, resultCode, resultData);
            pendingFileCallback = null;
        }
    }

    /**
     * Callers set this before starting an activity for a result. A second call before a result
     * arrives replaces the first listener.
     */
    public void setPendingFileCallback(ActivityResultListener listener)
    {
        pendingFileCallback = listener;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Puts the default drop handling back on every start, which also undoes a replacement made
        // through setDragListener.
        getWindow().getDecorView().setOnDragListener(dragListener);

        // Registered here and removed in onStop, so preference changes are only handled while the
        // screen is visible.
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsListener);

        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);

        if (!initialSectionShown)
        {
            // The extras can name a fragment class to show directly. It is loaded by reflection,
            // and names that are not Fragment subclasses are ignored. Load or instantiation errors
            // are only logged, and the code then falls back to picking a section.
            Bundle extras = getIntent().getExtras();
            Fragment fragmentToShow = null;
            if (extras != null)
            {
                String fragToStart = extras.getString("com.quanovo.android.btchub.FRAGMENT_TO_SHOW");

                if (fragToStart != null)
                {
                    try
                    {
                        // Passing false defers the class's static initialisation until
                        // newInstance, which needs a public no-argument constructor.
                        Class<?> fragClass = Class.forName(fragToStart, false, getClassLoader());
                        if (Fragment.class.isAssignableFrom(fragClass))
                        {
                            fragmentToShow = (Fragment) fragClass.newInstance();
                            // If the args bundle is absent, the fragment simply gets null
                            // arguments.
                            fragmentToShow.setArguments(extras.getBundle("com.quanovo.android.btchub.FRAGMENT_ARGS"));
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        Log.e(TAG, "Could not find " + fragToStart);
                    }
                    catch (InstantiationException e)
                    {
                        Log.e(TAG, "Could not instantiate " + fragToStart);
                    }
                    catch (IllegalAccessException e)
                    {
                        Log.e(TAG, "Could not access " + fragToStart);
                    }
                }
            }

            if (fragmentToShow != null)
            {
                // Forced, so it replaces whatever fragment the container holds, even one with the
                // same tag.
                showFragment(fragmentToShow, fragmentToShow.getClass().getSimpleName(), "", true);
            }
            else
            {
                ConfigurationBundlePreferenceContainer config = ConfigurationBundlePreferenceContainer.getInstance();

                // -1 means "no id given". openSectionItem then uses the last opened id. getInt
                // returns 0 for a missing key, so 0 counts as absent. For example, extras
                // {link_id: 7} give tab_id 0, then link 7 and section Links. Extras with neither
                // key leave -1 and a null section, so the saved section is used.
                int tabOrLinkId = -1;
                AppSection appSection = null;
                int channelId = 0;
                if (extras != null)
                {
                    tabOrLinkId = extras.getInt("tab_id");
                    if (tabOrLinkId != 0)
                    {
                        appSection = AppSection.Tabs;
                    }
                    else
                    {
                        tabOrLinkId = extras.getInt("link_id");
                        if (tabOrLinkId != 0)
                        {
                            appSection = AppSection.Links;
                        }
                        else
                        {
                            tabOrLinkId = -1;
                        }
                    }

                    // 0 means no channel. Only the Tabs path uses it, to open that channel inside
                    // the tab.
                    channelId = extras.getInt("channel_id");
                }

                if (appSection == null)
                {
                    appSection = AppStatePreferences.getLastOpenedAppSection();
                }

                // Home is only restored when the configuration has a home screen with a version-2
                // home screen and home was the last thing shown. Otherwise the code falls back to
                // Tabs.
                if (appSection.equals(AppSection.Home) && (config == null || !config.hasHome() || config.getHomeScreenV2() == null || !HomeScreenPreferences.isHomeScreenLastShown()))
                {
                    appSection = AppSection.Tabs;
                }

                // The drawer fragment sits in the left_drawer slot of act_main. selectButton marks
                // the chosen section in it.
                NavigationDrawerFragment drawerFrag = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);


                switch (appSection)
                {
                    case Home:
                        drawerFrag.selectButton(R.id.btn_home);
                        openHome();
                        break;
                    case Tabs:
                    case Links:
                        openSectionItem(appSection, drawerFrag, tabOrLinkId, channelId);
                        break;
                    case Favorites:
                        drawerFrag.selectButton(R.id.btn_favorites);
                        openFavorites();
                        break;
                    case Feeds:
                        drawerFrag.selectButton(R.id.btn_feeds);
                        openFeeds();
                        break;
                    case MyFiles:
                        drawerFrag.selectButton(R.id.btn_my_files);
                        showFragment(new MyFilesFragment(), MyFilesFragment.TAG, getString(R.string.my_files), false);
                        break;
                    case People:
                        drawerFrag.selectButton(R.id.btn_people);
                        showFragment(new PeopleFragment(), PeopleFragment.TAG, getString(R.string.people), false);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported AppSection " + appSection);
                }


                initialSectionShown = true;
            }
        }

        draftsObserver.onChange(false);
        getContentResolver().registerContentObserver(Story.D.URI, true, draftsObserver);

    }


    /**
     * Chooses the Tabs or Links table from the section and loads the row by id. When no such row
     * exists, for example after the saved tab was deleted, the drawer is opened instead so the
     * user can choose.
     */
    private void openSectionItem(AppSection appSection, NavigationDrawerFragment drawerFrag, int tabOrLinkId, int channelId)
    {
        // The -1 case is resolved through the saved id. For example, no extras plus a last opened
        // id of 12 with section Tabs loads tab 12.
        if (tabOrLinkId == -1)
        {
            tabOrLinkId = AppStatePreferences.getLastOpenedTabOrLinkId();
        }

        Uri dataSource;
        switch (appSection)
        {
            case Tabs:
                dataSource = HubTab.D.URI;
                break;
            case Links:
                dataSource = Link.D.URI;
                break;
            default:
                throw new IllegalArgumentException("Unsupported appSection " + appSection);
        }

        TabOrLink tabOrLink = HubDataAccess.getInstance().getTabOrLink(tabOrLinkId, dataSource);
        if (tabOrLink != null)
        {
            selectTabOrLinkAt(tabOrLink, channelId);
            // Marks in the drawer the item that selectTabOrLinkAt just made current.
            drawerFrag.setSelectedId(currentTabOrLink.getId());
        }
        else
        {
            mDrawerLayout.openDrawer(leftDrawerView);
        }

    }


    private void initListeners()
    {
        // Handles a tap in the layouts grid. The new layout is saved on the tab's database row and
        // on the in-memory tab. Then selectTabOrLink sees that currentLayout differs from the
        // tab's last layout and rebuilds the fragment. For example, moving from CHANNELS_TILES to
        // CHANNELS_STORIES_LIST creates a ChannelStoriesListFragment.
        itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                layoutsPopup.dismiss();

                LayoutItemView itemView = (LayoutItemView) view;

                HubLayout selectedLayout = itemView.layout;
                // Enum values, so the identity check is enough. Choosing the current layout again,
                // or being on a link, changes nothing.
                if (selectedLayout != currentLayout && currentTabOrLink instanceof HubTab)
                {
                    ContentValues cv = new ContentValues(2);
                    cv.put("last_layout", selectedLayout.name());
                    HubDataAccess.getInstance().updateTab(cv, currentTabOrLink.getId());

                    AnalyticsController.requireInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("User event").setAction("Layout changed").setLabel(selectedLayout.getDisplayName() + " -> " + currentLayout.getDisplayName()).build());
                    if(currentTabOrLink instanceof HubTab)
                        ((HubTab)currentTabOrLink).setLastLayout(selectedLayout.name());
                    selectTabOrLink(currentTabOrLink);
                }
            }
        };

        // A change to the layout bitmask reloads the allowed layouts. If the current layout is no
        // longer allowed, the first allowed one is shown. Since the tab's saved layout is also
        // outside the new list, showHubTab picks that same first entry.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                if (key.equalsIgnoreCase("configuration_bundle_layout_bitmask"))
                {
                    layoutsAdapter.reloadLayouts();

                    HubLayout availableLayout = chooseAvailableLayout();
                    if (availableLayout != null && currentTabOrLink != null)
                    {
                        currentLayout = availableLayout;
                        selectTabOrLink(currentTabOrLink);
                    }
                    layoutsAdapter.notifyDataSetChanged();
                    layoutsAdapter.setSelectedLayout(currentLayout);
                }
                else if (menuPrefKeys.contains(key))
                {
                    invalidateOptionsMenu();
                }
            }
        };
    }


    @Override
    public void onTintChanged()
    {
        invalidateOptionsMenu();

        if (layoutsAdapter != null)
        {
            layoutsAdapter.notifyDataSetChanged();
        }

        // The title text is only reset when a tab or link is current. Sections shown by other
        // means keep their title.
        String text = currentTabOrLink != null ? currentTabOrLink.getName() : null;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ColorTinter.getInstance().getAccentColor());

        if (text != null)
        {
            toolbar.setTitle(text);
        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        ColorTinter.getInstance().tintProgressBar(progressBar);

        tintNavigationIcon(toolbar);
    }

    /**
     * Toolbar offers no direct access to its navigation icon view. So a marker content description
     * is set and the view is found by that text. syncState runs first so the drawable being tinted
     * is the toggle's current icon.
     */
    private void tintNavigationIcon(Toolbar toolbar)
    {
        drawerToggle.syncState();
        toolbar.setNavigationContentDescription("navigationIcon");
        ArrayList<View> outViews = new ArrayList<View>();
        toolbar.findViewsWithText(outViews, "navigationIcon", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (outViews.size() > 0)
        {
            View view = outViews.get(0);
            if (view instanceof ImageView)
            {
                ImageView imb = ((ImageView) view);

                Drawable drawable = imb.getDrawable();

                // SRC_IN keeps the drawable's shape and alpha and replaces all its colours with
                // the accent.
                drawable.setColorFilter(ColorTinter.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
                imb.setImageDrawable(drawable);
            }
        }
    }

    private void initRestartReceiver()
    {
        // On the restart broadcast, this screen closes and the login screen starts fresh.
        restartReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
                startActivity(new Intent(mContext, LoginActivity.class));
            }

        };
    }

    /**
     * Returns the first allowed layout only when the list is not empty and the current layout is
     * not in it. Otherwise it returns null. For example, [TILES, LIST] with current STREAMS gives
     * TILES. The same list with current LIST gives null, and an empty list gives null.
     */
    private HubLayout chooseAvailableLayout()
    {
        HubLayout result = null;

        List<HubLayout> availableLayouts = layoutsAdapter.getLayouts();

        if (availableLayouts.size() != 0 && !availableLayouts.contains(currentLayout))
        {
            result = availableLayouts.get(0);
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Called after restore so the toggle icon matches whether the drawer was left open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle recompute its icon and sizes after rotation or other configuration
        // changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    //called when Back Button pressed
    @Override
    public void onBackPressed()
    {
        boolean goBack = true;
        // The container's fragment gets the first chance if it is Checkable. A true return from
        // handleBackPress means it used the press. Otherwise the back stack is popped, then the
        // drawer is closed, and only then does the activity finish.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The count is read before popping. The fallback branches below only run when nothing
        // could be popped.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (frag != null)
        {
            if (frag instanceof Checkable)
            {
                goBack = !((Checkable) frag).handleBackPress();
            }
        }

        if (goBack)
        {
            if (!getSupportFragmentManager().popBackStackImmediate())
            {
                if (backStackCount > 1)
                {
                    super.onBackPressed();
                }
                else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(leftDrawerView))
                {
                    mDrawerLayout.closeDrawer(leftDrawerView);
                }
                else
                {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_home, menu);

        // The debug item exists in the menu resource but is always hidden here.
        menu.findItem(R.id.menuItem_debug_copy_db_refs).setVisible(false);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visibility follows the configuration flags, the allowed layouts and hasDrafts. Returning
        // false while the drawer is open hides the whole menu. The drawer callbacks rebuild it
        // when the drawer opens or closes.
        boolean result = true;

        ConfigurationBundlePreferenceContainer config = ConfigurationBundlePreferenceContainer.getInstance();
        MenuItem menuItem = null;
        if ((menuItem = menu.findItem(R.id.menuItem_layouts)) != null)
        {
            List<HubLayout> availableLayouts = layoutsAdapter.getLayouts();
            if (availableLayouts == null || availableLayouts.size() == 0)
            {
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            }
            else
            {
                menuItem.setVisible(true);
                menuItem.setEnabled(true);
            }

            // The layouts item needs both at least one allowed layout and the configuration flag.
            menuItem.setVisible(menuItem.isVisible() && config.hasLayouts());
        }

        if ((menuItem = menu.findItem(R.id.menuItem_search)) != null)
        {
            menuItem.setVisible(config.hasSearch());
        }

        if ((menuItem = menu.findItem(R.id.menuItem_settings)) != null)
        {
            menuItem.setVisible(config.hasSettings());
        }

        if ((menuItem = menu.findItem(R.id.menuItem_drafts)) != null)
        {
            // Drafts disappeared while the item was still showing, so any open drafts view is
            // closed. That is the tablet popup if one was ever built, or otherwise the phone
            // fragment if it is visible.
            if (!hasDrafts && menuItem.isVisible())
            {
                if (draftsPopup != null)
                {
                    draftsPopup.dismiss();
                }
                else
                {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(DraftsFragment.TAG);
                    if (f != null && f.isVisible())
                    {
                        getSupportFragmentManager().beginTransaction().remove(f).commit();
                    }
                }
            }
            menuItem.setVisible(hasDrafts);
        }

        // Tinting comes after the visibility changes so it covers the final set of items.
        ColorTinter.getInstance().tintMenu(menu);

        boolean drawerOpen = mDrawerLayout != null ? mDrawerLayout.isDrawerOpen(leftDrawerView) : false;
        result = !drawerOpen; //if open then hide menu

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean result = true;
        final int id = item.getItemId();


        // The toggle handles the home icon first, which opens or closes the drawer. With the
        // indicator disabled, home falls through to the switch and returns false.
        if (!drawerToggle.onOptionsItemSelected(item))
        {
            if (android.R.id.home == id && drawerToggle.isDrawerIndicatorEnabled())
            {
                //do nothing, was handled in onOptionsItemSelected above
            }
            else
            {
                switch (id)
                {
                    case R.id.menuItem_drafts:
                        toggleDrafts();
                        break;
                    case R.id.menuItem_recent_history:
                        toggleRecentHistory();
                        AnalyticsController.requireInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("User event").setAction("History opened").build());
                        break;

                    case R.id.menuItem_create:
                        showCreateMenu();
                        break;

                    case R.id.menuItem_notifications:

                        startActivity(new Intent(this, NotificationsActivity.class));

                        break;
                    case R.id.menuItem_search:

                        SearchManager.getInstance().startSearch(null, this);

                        break;

                    case R.id.menuItem_layouts:
                        toggleLayoutsMenu();

                        break;

                    case R.id.menuItem_sync_now:

                        syncNow();

                        break;
                    case R.id.menuItem_settings:

                        SettingsActivity.start(mContext);

                        break;

                    case R.id.menuItem_debug_copy_db_refs:
                    {

                        break;
                    }

                    // Returning false for unknown ids lets the framework offer the item to the
                    // fragments.
                    default:
                        result = false;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Tablets use a popup. Phones use a fragment in the container, and the drafts fragment is
     * closed first so at most one of the two overlays is shown.
     */
    private void toggleRecentHistory()
    {
        if (App.isTablet())
        {
            showHistoryPopup();
        }
        else
        {
            removeDraftsFragment();
            toggleHistoryFragment();
        }
    }

    private void toggleHistoryFragment()
    {
        // A visible history fragment is removed. Otherwise it is added on top of the section's
        // fragment rather than replacing it. A back-stack entry is only added for a new instance,
        // so Back removes it.
        Fragment f = getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
        FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
        if (f != null && f.isVisible())
        {
            fT.remove(f);
        }
        else
        {
            fT.add(R.id.fragmentContainer, f != null ? f : new HistoryFragment(), HistoryFragment.TAG);
            if (f == null)
            {
                fT.addToBackStack(HistoryFragment.TAG);
            }
        }

        fT.commit();
    }

    private void removeHistoryFragment()
    {
        Fragment f = getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
        if (f != null && f.isVisible())
        {
            FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
            fT.remove(f);
            fT.commit();
        }
    }

    /**
     * The popup wraps frag_history in a FrameLayout. A transparent background together with
     * outside-touchable and focusable lets a tap outside or Back dismiss it.
     */
    private void showHistoryPopup()
    {
        if (historyPopup == null)
        {
            FrameLayout root = new FrameLayout(this);
            LayoutInflater li = ViewUtils.inflaterFor(mContext);
            li.inflate(R.layout.frag_history, root);

            historyPopup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            historyPopup.setOutsideTouchable(true);
            historyPopup.setFocusable(true);
            historyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Anchored to the toolbar's menu item view, so the popup drops down below the history
        // button.
        View anchor = findViewById(R.id.menuItem_recent_history);
        historyPopup.showAsDropDown(anchor);
    }

    /**
     * Works like toggleRecentHistory for drafts. On phones the history fragment is closed first.
     */
    private void toggleDrafts()
    {
        if (App.isTablet())
        {
            showDraftsPopup();
        }
        else
        {
            removeHistoryFragment();
            toggleDraftsFragment();
        }
    }

    private void toggleDraftsFragment()
    {
        // Same add-or-remove rule as toggleHistoryFragment, with the drafts fragment and its tag.
        Fragment f = getSupportFragmentManager().findFragmentByTag(DraftsFragment.TAG);
        FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
        if (f != null && f.isVisible())
        {
            fT.remove(f);
        }
        else
        {
            fT.add(R.id.fragmentContainer, f != null ? f : new DraftsFragment(), DraftsFragment.TAG);
            if (f == null)
            {
                fT.addToBackStack(DraftsFragment.TAG);
            }
        }

        fT.commit();
    }
    private void removeDraftsFragment()
    {
        Fragment f = getSupportFragmentManager().findFragmentByTag(DraftsFragment.TAG);
        if (f != null && f.isVisible())
        {
            FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
            fT.remove(f);
            fT.commit();
        }
    }

    private void showDraftsPopup()
    {
        // Built once from frag_drafts. onPrepareOptionsMenu dismisses it when drafts run out.
        if (draftsPopup == null)
        {
            FrameLayout root = new FrameLayout(this);
            LayoutInflater li = ViewUtils.inflaterFor(mContext);
            li.inflate(R.layout.frag_drafts, root);

            draftsPopup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            draftsPopup.setOutsideTouchable(true);
            draftsPopup.setFocusable(true);
            draftsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View anchor = findViewById(R.id.menuItem_drafts);
        draftsPopup.showAsDropDown(anchor);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        super.onContextMenuClosed(menu);
    }

    private void syncNow()
    {
        // A manual sync starts only when the connectivity check passes.
        if (DeviceUtils.checkInternetWithToast(this))
        {
            SyncManager.startServiceSync(this, true);
        }
    }

    private void toggleLayoutsMenu()
    {
        // Does nothing when no layout is allowed. The menu item is also hidden in that case.
        if (layoutsAdapter.getLayouts().size() != 0)
        {
            if (layoutsPopup == null)
            {
                View root = ViewUtils.inflaterFor(mContext).inflate(R.layout.view_layouts_menu, null);
                GridView grid = (GridView) root.findViewById(R.id.gridView_layouts);
                grid.setAdapter(layoutsAdapter);
                grid.setOnItemClickListener(itemClickListener);
                // Three fixed columns on tablets. On phones the grid fits as many columns as the
                // width allows.
                grid.setNumColumns(App.isTablet() ? 3 : GridView.AUTO_FIT);
                layoutsPopup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutsPopup.setOutsideTouchable(true);
                layoutsPopup.setFocusable(true);
                layoutsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Refreshed before every show so the grid marks the layout in use now.
            layoutsAdapter.setSelectedLayout(currentLayout);

            // A second tap on the menu item closes the open popup.
            if (layoutsPopup.isShowing())
            {
                layoutsPopup.dismiss();
            }
            else
            {
                View anchor = findViewById(R.id.menuItem_layouts);
                layoutsPopup.showAsDropDown(anchor);
            }
        }
    }

    private void selectTabOrLink(TabOrLink tabOrLink)
    {
        // Channel 0 means no channel is opened inside the tab.
        selectTabOrLinkAt(tabOrLink, 0);
    }

    private void selectTabOrLinkAt(TabOrLink tabOrLink, int channelId)
    {
        // Dispatches on the runtime type. A null value, or a type other than HubTab or Link,
        // throws.
        if (tabOrLink == null)
        {
            throw new IllegalArgumentException("tabSelected == null");
        }


        if (tabOrLink instanceof HubTab)
        {
            showHubTab((HubTab) tabOrLink, channelId);
        }
        else if (tabOrLink instanceof Link)
        {
            showLink((Link) tabOrLink);
        }
        else
        {
            throw new IllegalArgumentException("Unknown type " + tabOrLink.getClass());
        }
    }

    private void showHubTab(HubTab hubTab, int channelIdToOpen)
    {
        // Rebuilding is skipped only when the same tab is already shown with the layout saved on
        // it. A different tab, a link before, or a changed last layout all lead to a new fragment.
        if (!(currentTabOrLink instanceof HubTab) || currentTabOrLink.getId() != hubTab.getId() || !this.currentLayout.name().equals(hubTab.getLastLayout()))
        {
            currentTabOrLink = hubTab;

            HubLayout layoutToUse = null;

            // Layout resolution runs in this order: the saved last layout if one is set, otherwise
            // the tab's default. If that layout is not allowed, the first allowed one is used. If
            // none is allowed, a device-based default is used. For example, with no last layout,
            // default CHANNELS_TILES and allowed [CHANNELS_STORIES_LIST], the result is the list
            // layout. An empty allowed list on a phone gives CHANNELS_STORIES_STREAMS.
            String layoutName = !TextUtils.isEmpty(hubTab.getLastLayout()) ? hubTab.getLastLayout() : hubTab.getDefaultLayout();

            layoutToUse = HubLayout.parseOrNull(layoutName);

            List<HubLayout> availableLayouts = layoutsAdapter.getLayouts();

            if (!availableLayouts.contains(layoutToUse))
            {
                if (availableLayouts.size() > 0)
                {
                    layoutToUse = availableLayouts.get(0);
                }
                else
                {
                    if (App.isTablet())
                    {
                        layoutToUse = HubLayout.CHANNELS_STORIES_LIST;
                    }
                    else
                    {
                        layoutToUse = HubLayout.CHANNELS_STORIES_STREAMS;
                    }

                }
            }

            currentLayout = layoutToUse;



            Fragment frag;

            if (currentLayout == HubLayout.CHANNELS_STORIES_STREAMS)
            {
                frag = new ChannelsStoriesStreamsFragment();
            }
            else if (currentLayout == HubLayout.CHANNELS_STORIES_LIST)
            {
                frag = new ChannelStoriesListFragment();
            }
            else if (currentLayout == HubLayout.CHANNELS_TILES)
            {
                frag = new ChannelsTilesFragment();
           }
            else
            {
                throw new IllegalArgumentException("Unknown layout");
            }

            Bundle args = new Bundle();
            args.putInt("tab_id", hubTab.getId());

            if (channelIdToOpen != 0)
            {
                args.putInt("channel_id", channelIdToOpen);
            }

            args.putInt("view_mode", 1);
            args.putString("extra_tab_name", hubTab.getName());

            frag.setArguments(args);

            // The tag joins the tab id and the fragment class, for example
            // "12_ChannelsTilesFragment". A different tab or layout therefore never matches an
            // existing tag, while the same pair is not replaced a second time.
            showFragment(frag, hubTab.getId() + "_" + frag.getClass().getSimpleName(), hubTab.getName(), false);

            // Storing the resolved layout on the tab makes the comparison at the start of this
            // method match on the next call, so the same tab is not rebuilt.
            hubTab.setLastLayout(currentLayout.name());
            invalidateOptionsMenu();
            // Saving the id and section lets the next launch restore this tab through
            // openSectionItem.
            AppStatePreferences.setLastOpenedTabOrLinkId(currentTabOrLink.getId());
            AppStatePreferences.setLastOpenedAppSection(AppSection.Tabs);
        }

    }

    private void showLink(Link link)
    {
        // A new fragment is built only for a different link. It is shown with force because every
        // link shares the tag "web_frag_tag". Without force, the existing tag would keep the
        // previous link's page.
        if (currentTabOrLink == null || !(currentTabOrLink instanceof Link) || currentTabOrLink.getId() != link.getId())
        {
            currentTabOrLink = link;

            // The sharing flag is passed as 1 or 0.
            WebFragment frag = WebFragment.newInstance(currentTabOrLink.getName(), link.getUrl(), link.isSharingEnabled() ? 1 : 0, false, false);

            showFragment(frag, "web_frag_tag", link.getName(), true);

            invalidateOptionsMenu();
            AppStatePreferences.setLastOpenedTabOrLinkId(currentTabOrLink.getId());
            AppStatePreferences.setLastOpenedAppSection(AppSection.Links);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Shows the current sync state at once, since progressListener only reports later changes.
        setProgressBarIndeterminateVisibility(SyncManager.getInstance().isSyncInProgress());
        SyncManager.getInstance().setListener(progressListener);
        // Registered for the restart action only while resumed. onPause unregisters it.
        mContext.registerReceiver(restartReceiver, new IntentFilter("com.quanovo.btchub.restart_dashboard_intent"));

        // The device encryption check is repeated on every resume while the configuration requires
        // it.
        if (ConfigurationBundlePreferenceContainer.getInstance().hasAndroidFileEncryption())
        {
            DeviceUtils.checkDeviceEncryption(this);
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Mirrors onResume, so neither the receiver nor the sync listener outlives the foreground
        // state.
        mContext.unregisterReceiver(restartReceiver);
        SyncManager.getInstance().setListener(null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Mirrors onStart. The drafts observer, the preference listener and the tint listener are
        // all removed here. onStart re-registers them and refreshes the drafts state.
        getContentResolver().unregisterContentObserver(draftsObserver);

        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }




    /**
     * Makes the toolbar the action bar and attaches the drawer toggle that draws its navigation
     * icon. The toggle's callbacks run queued navigation and rebuild the menu. Tinting runs last,
     * once the toolbar is in place.
     */
    private void setupToolbar2()
    {
        ColorTinter.getInstance().getAccentColor();
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolBar, R.string.drawer_open, R.string.drawer_close)
        {

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // The queued navigation runs only after the drawer has fully closed, so the
                // fragment swap happens after the close animation. It is cleared so it runs once.
                if (pendingNavAction != null)
                {
                    pendingNavAction.run();
                    pendingNavAction = null;
                }
                // The menu is hidden while the drawer is open, so opening and closing both need a
                // rebuild.
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
                super.onDrawerStateChanged(newState);
                // rebuild the drawer buttons while the drawer settles
                if (newState == DrawerLayout.STATE_SETTLING && !isFinishing())
                {
                    NavigationDrawerFragment drawerFrag = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
                    if (drawerFrag != null)
                    {
                        drawerFrag.rebuildButtonGrid();
                    }
                }
            }
        };

        // The toggle uses this listener when its drawer indicator is disabled, that is, when
        // onDrawerEnabledChanged(false) locked the drawer. Every Checkable fragment then gets a
        // back press, and their return values are ignored.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                List<Fragment> fs = getSupportFragmentManager().getFragments();
                for (Fragment f : fs)
                {
                    if (f instanceof Checkable)
                    {
                        ((Checkable) f).handleBackPress();
                    }
                }
            }
        });

        // Without this registration the toggle's open, close and state callbacks above would never
        // fire.
        mDrawerLayout.setDrawerListener(drawerToggle);


        ColorTinter.getInstance().tintActivity(this);
    }


    /**
     * Public so other components can refresh the toggle icon after changing the drawer or
     * indicator state.
     */
    public void syncDrawerState()
    {
        drawerToggle.syncState();
    }


    // Replaces the container's fragment when forced or when no fragment with this tag exists yet
    private void showFragment(Fragment fragment, String fragmentTag, String title, boolean force)
    {
        // The title is updated even when the fragment is not replaced.
        getSupportActionBar().setTitle(title);


        // Phones show history and drafts as fragments in the container, so they are closed before
        // another section is shown. Tablets use popups instead.
        if (!App.isTablet())
        {
            removeHistoryFragment();
            removeDraftsFragment();
        }

        if (force || (fragment != null && getSupportFragmentManager().findFragmentByTag(fragmentTag) == null))
        {
            FragmentTransaction fT = getSupportFragmentManager().beginTransaction();
            fT.replace(R.id.fragmentContainer, fragment, fragmentTag);
            fT.commit();
        }
    }


    /**
     * Each section has a fixed id from 0 to 6 in declaration order. fromId maps an id back to its
     * section, so fromId(4) gives Feeds. Any other id throws.
     */
    public  enum AppSection
    {

        Home(0),
        Tabs(1),
        Links(2),
        Favorites(3),
        Feeds(4),
        MyFiles(5),
        People(6);

        private final int id;

        AppSection(final int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        public static AppSection fromId(final int id)
        {
            if (Home.id == id)
            {
                return Home;
            }
            else if (Tabs.id == id)
            {
                return Tabs;
            }
            else if (Links.id == id)
            {
                return Links;
            }
            else if (Favorites.id == id)
            {
                return Favorites;
            }
            else if (Feeds.id == id)
            {
                return Feeds;
            }
            else if (MyFiles.id == id)
            {
                return MyFiles;
            }
            else if (People.id == id)
            {
                return People;
            }
            else
            {
                throw new IllegalArgumentException("Unknown AppSection.id " + id);
            }
        }
    }



    /**
     * The section is saved before showing it. The web fragment gets no URL, takes its title from
     * the company name, and has its last flag set.
     */
    private void openHome()
    {
        AppStatePreferences.setLastOpenedAppSection(AppSection.Home);

        Fragment fragment = WebFragment.newInstance(UserPreferences.getCompanyName(), null, 0, false, true);
        showFragment(fragment, WebFragment.TAG, UserPreferences.getCompanyName(), false);
    }

    private void openFavorites()
    {
        // The section is saved before showing, so a later launch restores Favorites through
        // onStart.
        AppStatePreferences.setLastOpenedAppSection(AppSection.Favorites);

        Fragment f = StoriesGroupFragment.newFavoritesInstance();

        showFragment(f, StoriesGroupFragment.TAG, getString(R.string.favorites), false);

        AnalyticsController.requireInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("User event").setAction("Favourites opened").build());
    }

    private void openFeeds()
    {
        AppStatePreferences.setLastOpenedAppSection(AppSection.Feeds);

        Fragment fragment;
        String tag;
        // Only tablets in landscape get the tablet feeds fragment. Phones and tablets in portrait
        // get the smartphone one, with a different tag.
        if (App.isTabletLandscape())
        {
            fragment = FeedsFragmentTablet.newInstance(null);
            tag = FeedsFragmentTablet.TAG;
        }
        else
        {
            fragment = FeedsFragmentSmartphone.newInstance(null);
            tag = FeedsFragmentSmartphone.TAG;
        }
        showFragment(fragment, tag, getString(R.string.feeds), false);

        AnalyticsController.requireInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("User event").setAction("Feeds opened").build());

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Popup menu clicks are not handled here.
        return false;
    }

    @Override
    public void onDrawerEnabledChanged(boolean unlock)
    {
        // false hides the drawer icon and locks the drawer closed, so the toolbar's navigation
        // click goes to the fragments' back handling. true restores both.
        drawerToggle.setDrawerIndicatorEnabled(unlock);
        mDrawerLayout.setDrawerLockMode(unlock ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean onButtonClicked(int id)
    {
        // The tag of the container's fragment tells whether the chosen section is already shown.
        // In that case no navigation is queued, but the drawer still closes.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        String tag = "";
        if (f != null)
        {
            tag = f.getTag();
        }

        switch (id)
        {
            // The home-last-shown flag becomes true only for the Home button and false for every
            // other button. onStart reads it to decide whether Home may be restored.
            case R.id.btn_home:
                HomeScreenPreferences.setHomeScreenLastShown(true);
                break;
            default: HomeScreenPreferences.setHomeScreenLastShown(false);
        }

        switch (id)
        {
            case R.id.btn_home:
            {
                // Without a home screen in the configuration, a toast is shown, the drawer is
                // closed, and false is returned early. currentTabOrLink stays as it was.
                if (ConfigurationBundlePreferenceContainer.getInstance().hasHome())
                {
                    pendingNavAction = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openHome();
                        }
                    };
                }
                else
                {
                    Toast.makeText(this, R.string.no_home_screen, Toast.LENGTH_LONG).show();
                    mDrawerLayout.closeDrawer(leftDrawerView);
                    return false;
                }
                break;

            }

            case R.id.btn_people:
            {
                if (!PeopleFragment.TAG.equals(tag))
                {

                    pendingNavAction = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AppStatePreferences.setLastOpenedAppSection(AppSection.People);

                            showFragment(new PeopleFragment(), PeopleFragment.TAG, getString(R.string.people), false);
                        }
                    };
                }
                break;
            }

            case R.id.btn_favorites:
            {

                if (!StoriesGroupFragment.TAG.equals(tag))
                {
                    pendingNavAction = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openFavorites();
                        }
                    };
                }

                break;
            }


            case R.id.btn_my_files:
            {
                if (!MyFilesFragment.TAG.equals(tag))
                {
                    pendingNavAction = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AppStatePreferences.setLastOpenedAppSection(AppSection.MyFiles);

                            showFragment(new MyFilesFragment(), MyFilesFragment.TAG, getString(R.string.my_files), false);
                        }
                    };
                }
                break;

            }
            case R.id.btn_feeds:
            {
                if (!FeedsFragment.TAG.equals(tag))
                {

                    pendingNavAction = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openFeeds();
                        }
                    };
                }

                break;
            }
            default:

                // An unknown button id throws here, before currentTabOrLink is cleared.
                throw new IllegalArgumentException("Unknown id");

        }
        // Cleared even when nothing was queued, so the next tab or link choice is shown again
        // rather than skipped by the same-id checks.
        currentTabOrLink = null;
        mDrawerLayout.closeDrawer(leftDrawerView);
        return true;
    }

    @Override
    public void openTabOrLink(final TabOrLink tabOrLink)
    {

        // Clearing the flag stops the next launch from restoring Home after a tab or link was
        // opened.
        HomeScreenPreferences.setHomeScreenLastShown(false);

        // The selection is deferred to onDrawerClosed, like the section buttons.
        pendingNavAction = new Runnable()
        {
            @Override
            public void run()
            {
                selectTabOrLink(tabOrLink);
            }
        };

        mDrawerLayout.closeDrawer(leftDrawerView);


    }

    @Override
    public void onStorySelected(Story story)
    {
        StoryOpener.launchStory(this, story);
    }

    @Override
    public void onCreateStory(DialogFragment dialog)
    {
        StoryOpener.startEditor(this, -1, true, null, null, -1, null, null, null, -1L, false, -1);
    }

    /**
     * Opens the document viewer for the given file extension. The My Files path and the accent
     * colour are passed on, and the copy flag comes from the configuration.
     */
    private void openViewer(String ext)
    {
        Intent intent = IntentHelper.buildViewIntent(this, Viewer.class, null, null, null, 0, false, null);
        Viewer.configureIntent(intent, true, false, true, false, ConfigurationBundlePreferenceContainer.getInstance().hasCopyFileViewer(), false, ext, null, FileUtils.getMyFilesDir().getPath(), ColorTinter.getInstance().getAccentColor());

        startActivity(intent);
    }

    /**
     * The document, spreadsheet and presentation entries differ only in the extension passed to
     * openViewer: docx, xlsx or pptx.
     */
    @Override
    public void onCreateDocument(DialogFragment dialog)
    {
        openViewer("docx");
    }

    @Override
    public void onCreateSpreadsheet(DialogFragment dialog)
    {
        openViewer("xlsx");
    }

    @Override
    public void onCreatePresentation(DialogFragment dialog)
    {
        openViewer("pptx");
    }

    /**
     * Each creation dialog has its own tag in the fragment manager.
     */
    @Override
    public void onCreateChannel(DialogFragment dialog)
    {
        showDialog(new CreateChannelFragment(), "newChannel_dialog");
    }

    @Override
    public void onCreateTab(DialogFragment dialog)
    {
        showDialog(new CreateTabFragment(), "newTab_dialog");
    }

    @Override
    public void onCreateRssFeed(DialogFragment dialog)
    {
        showDialog(new CreateFeedFragment(), "newfeed_dialog");
    }

    private void showCreateMenu()
    {
        showDialog(new CreateMenuDialogFragment(), "createmenu_dialog");
    }

    @Override
    public void onCreateQuickFile(DialogFragment dialog)
    {
        // The quick file and quick link entries open the same editor and differ only in the view
        // mode extra, 3 or 2.
        Intent intent = new Intent(this, EditStoryActivity.class);
        intent.putExtra("extra_view_mode", 3);

        startActivity(intent);

    }

    @Override
    public void onCreateQuickLink(DialogFragment dialog)
    {
        Intent intent = new Intent(this, EditStoryActivity.class);
        intent.putExtra("extra_view_mode", 2);

        startActivity(intent);
    }

    private void showDialog(DialogFragment dialog, String tag)
    {
        dialog.show(getSupportFragmentManager(), tag);
    }


    /**
     * Replaces the default drop handling until restoreDragListener is called or onStart runs
     * again.
     */
    public void setDragListener(View.OnDragListener onDragListener)
    {
        getWindow().getDecorView().setOnDragListener(onDragListener);
    }

    public void restoreDragListener()
    {
        getWindow().getDecorView().setOnDragListener(dragListener);
    }
}
