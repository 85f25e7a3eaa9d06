/*
 * Shows one user's profile as tabbed child pages. onCreate loads the user and fills five argument
 * bundles keyed by the user id. onCreateView wires a ViewPager through TabPagerAdapter, which
 * builds the info, activities, stories, files and praises fragments for positions 0 to 4 and keeps
 * references to them. A sort spinner, shown only on the stories and files tabs, pushes a sort
 * order into those two pages' bundles and asks each page to save its state through StateSaver.
 * Tint changes arrive only between onStart and onStop, while the fragment is registered as a
 * listener.
 */
package com.quanovo.btchub.people;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.Locale;

/**
 * Shows a user's profile split into tabs
 */
public class UserFragment extends Fragment implements TintChangeListener {

    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Spinner sortSpinner;
    private TextView titleView;
    /**
     * Filled in onCreate from a string array resource; its length is the pager's page count and
     * its entries are the tab titles, so it must be loaded before TabPagerAdapter is built.
     */
    private String[] headerTitles;
    private TextView sortLabelView;
    private int userId;
    /**
     * Read once in onCreate and null if the database has no such user; UserInfoFragment takes it
     * through getUser before falling back to its own lookup.
     */
    private User user;
    /**
     * These are set in TabPagerAdapter.instantiateItem, so each stays null until the pager has built
     * or restored that page. applySortOrder casts them to StateSaver and needs them set.
     */
    public Fragment infoFragment, activitiesFragment, storiesFragment, filesFragment, praisesFragment;
    /**
     * Built per page in onCreate and handed to the child fragments with setArguments, so later
     * writes such as the sort order in applySortOrder change the bundles those pages were given.
     */
    Bundle infoArgs = new Bundle(), activitiesArgs = new Bundle(), storiesArgs = new Bundle(), filesArgs = new Bundle(), praisesArgs = new Bundle();
    private TextArrayAdapter<CharSequence> sortAdapter;
    /**
     * Starts false; the first onItemSelected call only sets it to true, and every later selection
     * is applied.
     */
    private boolean ignoreNextSelection;
    /**
     * Matches spinner position 0 and is the sort used until the user picks another option.
     */
    private String mSortOrder = "first_name ASC";
    private AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String sortOrder;
            // Positions 0, 1 and 2 map to sort clauses; any other position throws, so the options
            // array must not hold more than three entries.
            switch (position) {
                case 0:
                    sortOrder = "first_name ASC";
                    break;
                case 1:
                    sortOrder = "last_name ASC";
                    break;
                case 2:
                    sortOrder = "badge_title ASC";
                    break;
                default:
                    throw new IllegalStateException();
            }
            // the first selection comes from the spinner's setup and is skipped
            if (!ignoreNextSelection) {
                ignoreNextSelection = true;
            } else {
                // For example, picking position 1 after setup passes "last_name ASC", which
                // applySortOrder writes into the stories and files bundles.
                applySortOrder(sortOrder);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * userId is kept in the arguments, so a fragment restored after recreation shows the same user.
     */
    public static UserFragment newInstance(int userId) {
        UserFragment instance = new UserFragment();
        Bundle args = new Bundle();
        args.putInt("com.quanovo.btchub.extra_user_id_key", userId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without newInstance, since the arguments bundle would
        // then be null.
        userId = getArguments().getInt("com.quanovo.btchub.extra_user_id_key");
        headerTitles = getResources().getStringArray(R.array.headers_userProfile);
        user = HubDataAccess.getInstance().getUser(userId);
        // The info and praises pages receive the plain user id. Activities, stories and files
        // receive a type and value pair, with the value set to the user id and a type number for
        // each page.
        infoArgs.putInt("com.quanovo.btchub.extra_user_id_key", userId);
        activitiesArgs.putInt("arg_key_type", 6);
        activitiesArgs.putInt("arg_key_value", userId);
        // Only the activities page is given the single_user flag.
        activitiesArgs.putBoolean("single_user", true);
        storiesArgs.putInt("arg_key_type", 2);
        storiesArgs.putInt("arg_key_value", userId);
        filesArgs.putInt("arg_key_type", 1);
        filesArgs.putInt("arg_key_value", userId);
        praisesArgs.putInt("com.quanovo.btchub.extra_user_id_key", userId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so that the shared container holds a reference to this fragment only
        // while it is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        ColorTinter tinter = ColorTinter.getInstance();
        tinter.tintSpinner(sortSpinner);
        tinter.tintTabLayout(tabLayout);
        tinter.tintTextAll(titleView);
        sortAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_user_profile, container, false);

        sortSpinner = (Spinner) mainView.findViewById(R.id.spinner_sort);
        // The listener is attached before the adapter, so the spinner's initial selection reaches
        // it and is consumed by ignoreNextSelection.
        sortSpinner.setOnItemSelectedListener(sortListener);
        sortAdapter = TextArrayAdapter.createFromTextArray(mainView.getContext(), R.array.people_sort_options_array,
                android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);


        titleView = (TextView) mainView.findViewById(R.id.textView_title);
        sortLabelView = (TextView) mainView.findViewById(R.id.textView_sort);
        tabLayout = (TabLayout) mainView.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);

        // The adapter's constructor calls updateSortVisibility and updateTitle, so the spinner,
        // sort label and title view must be looked up before this line.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With five pages, a limit of 4 keeps every page within range of the current one, so none
        // is torn down while swiping.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);
        // Set after setupWithViewPager; the adapter's onTabSelected moves the pager itself,
        // updates the sort controls and hides the keyboard.
        tabLayout.setOnTabSelectedListener(pagerAdapter);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        updateTitle();

        return mainView;
    }

    /**
     * A non-null order replaces mSortOrder; null keeps the current order and first saves the info,
     * activities and praises pages. In both cases the order goes into the stories and files
     * bundles, and those two pages are asked to save state. Each cast needs its target page built
     * and implementing StateSaver, or it throws.
     */
    private void applySortOrder(String sortOrder) {
        //don't save the user info and comments if we are filtering
        if (sortOrder != null) {
            mSortOrder = sortOrder;
        } else {
            ((StateSaver)infoFragment).saveState(infoArgs);
            ((StateSaver)activitiesFragment).saveState(activitiesArgs);
            ((StateSaver)praisesFragment).saveState(praisesArgs);
        }
        // putAll overwrites only the sort_order key and leaves the type and value already in
        // storiesArgs and filesArgs.
        Bundle args = new Bundle();
        args.putString("sort_order", mSortOrder);
        storiesArgs.putAll(args);
        ((StateSaver)storiesFragment).saveState(storiesArgs);
        filesArgs.putAll(args);
        ((StateSaver)filesFragment).saveState(filesArgs);
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Positions 2 and 3 are the stories and files pages, the only ones whose arguments carry a
     * sort order. Every other position, including unknown ones, hides the controls. INVISIBLE
     * keeps their layout space, so the header does not shift.
     */
    public void updateSortVisibility(int position) {
        switch (position) {
            case 2:
            case 3:
                sortSpinner.setVisibility(View.VISIBLE);
                sortLabelView.setVisibility(View.VISIBLE);
                break;
            case 0:
            case 1:
            case 4:
            default:
                sortSpinner.setVisibility(View.INVISIBLE);
                sortLabelView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void updateTitle() {
        // The signed-in user's own profile gets a fixed title. Otherwise the user is read again
        // from the database rather than from the user field, and a missing user leaves the title
        // blank.
        if (userId == UserPreferences.getUserId()) {
            titleView.setText(R.string.my_profile);
        } else {
            User user = HubDataAccess.getInstance().getUser(userId);
            if (user != null) {
                titleView.setText(user.getDisplayName());
            } else {
                titleView.setText("");
            }
        }
    }

    public User getUser() {
        return user;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Asks the host activity to rebuild its options menu when this fragment attaches.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Supplies the pages for the ViewPager and also serves as the tab selection listener.
     */
    class TabPagerAdapter extends FragmentPagerAdapter implements TabLayout.OnTabSelectedListener {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            updateSortVisibility(0);
            updateTitle();
        }

        @Override
        public int getCount() {
            // getItem handles only positions 0 to 4, so a titles array longer than five entries
            // would make getItem throw for the extra pages.
            return headerTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uppercased with the default locale, so the result follows the device's locale rules.
            return headerTitles[position].toUpperCase(Locale.getDefault());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle(1);
                args.putInt("arg_key_type", 0);
            }

            switch (position) {
                case 0:
                    infoFragment = new UserInfoFragment();
                    infoFragment.setArguments(infoArgs);
                    fragment = infoFragment;
                    break;
                case 1:
                    activitiesFragment = new ActivitiesFragment();
                    activitiesFragment.setArguments(activitiesArgs);
                    fragment = activitiesFragment;
                    break;
                case 2:
                    storiesFragment = new PeopleGridFragment();
                    storiesFragment.setArguments(storiesArgs);
                    fragment = storiesFragment;
                    break;
                case 3:
                    filesFragment = new PeopleGridFragment();
                    filesFragment.setArguments(filesArgs);
                    fragment = filesFragment;
                    break;
                case 4:
                    praisesFragment = new UserPraisesFragment();
                    praisesFragment.setArguments(praisesArgs);
                    fragment = praisesFragment;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown page index");
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the manager restored after recreation or one just
            // made by getItem; storing it here keeps the page fields pointing at the live instance
            // in both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    infoFragment = fragment;
                    break;
                case 1:
                    activitiesFragment = fragment;
                    break;
                case 2:
                    storiesFragment = fragment;
                    break;
                case 3:
                    filesFragment = fragment;
                    break;
                case 4:
                    praisesFragment = fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            // Switches the pager, shows or hides the sort controls for the new position, and
            // dismisses the soft keyboard.
            viewPager.setCurrentItem(position);
            updateSortVisibility(position);
            ViewUtils.hideKeyboard(viewPager);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

}
