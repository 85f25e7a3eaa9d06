/*
 * Shows two tabbed pages, a people grid and an activities list, in a ViewPager linked to a
 * TabLayout, with a sort spinner above them. Filter arguments arrive through saveState, which
 * stores the bundle in mArgs, stamps the current sort order into it and forwards it to each child
 * fragment that implements StateSaver. A sort change updates mArgs and forwards it the same way.
 * Tab selection updates the page, the title, sort-control visibility and the public position
 * field. It then invalidates the activity's options menu so the host can recompute it.
 */
package com.quanovo.btchub.people;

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
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;

import java.util.List;

public class PeopleGridAndActivitiesFragment extends Fragment implements StateSaver, TintChangeListener {

	private TabPagerAdapter pagerAdapter;
	private String[] tabTitles;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private TextArrayAdapter<CharSequence> sortAdapter;
	private Spinner sortSpinner;
	private TextView sortLabel;
	private TextView titleView;

	/**
	 * Current sort clause, copied into every bundle passed through saveState; it starts as the
	 * value that sort position 0 maps to.
	 */
	private String mSortOrder = "first_name ASC";
	/**
	 * Index of the selected tab, 0 for the people page and 1 for activities; read by the host
	 * through getPosition.
	 */
	public int position;
	/**
	 * Last bundle given to saveState or built by setSortOrder; it is replayed to the children once
	 * the tabs are set up.
	 */
	private Bundle mArgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabTitles = new String[] {getString(R.string.people), getString(R.string.activities)};
	}



	@Override
	public void onStart() {
		super.onStart();

		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}

	/**
	 * Assumes the views exist; this listener is added only in onStart, after onCreateView has run.
	 * notifyDataSetChanged makes the sort adapter redraw its rows.
	 */
	@Override
	public void onTintChanged() {
		ColorTinter tinter = ColorTinter.getInstance();

		tinter.tintSpinner(sortSpinner);
		tinter.tintTextAll(titleView);
		tinter.tintTabLayout(tabLayout);
		sortAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_people_and_activities, container, false);

		sortSpinner = (Spinner) view.findViewById(R.id.spinner_sort);
		sortSpinner.setOnItemSelectedListener(sortListener);
		sortAdapter = TextArrayAdapter.createFromTextArray(view.getContext(), R.array.people_sort_options_array, android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);


		titleView = (TextView) view.findViewById(R.id.textView_title);
		sortLabel = (TextView) view.findViewById(R.id.textView_sort);


		// Tabs
		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		// Adapter
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);


		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);


		// Keeps both pages' fragments attached while off screen, so saveState can reach both
		// children.
		viewPager.setOffscreenPageLimit(2);


		// Runs after the TabLayout's posted message is handled. It links the tabs to the pager,
		// routes tab selection to pagerAdapter, and replays any bundle that arrived before the
		// child fragments existed.
		tabLayout.post(new Runnable() {
			@Override
			public void run() {
				tabLayout.setupWithViewPager(viewPager);
				tabLayout.setOnTabSelectedListener(pagerAdapter);

				if(mArgs != null) {
					saveState(mArgs);
				}
			}
		});

		if(!getResources().getBoolean(R.bool.isTablet)) {
			view.findViewById(R.id.viewGroup_story_frag_header).setVisibility(View.GONE);
		}



		return view;
	}

	@Override
	public void saveState(Bundle b) {
		mArgs = b;
		b.putString("sort_order", mSortOrder);

		// Forwards the same bundle instance, so every child sees the same keys; getFragments may
		// return null, hence the check.
		List <Fragment> fragments = getChildFragmentManager().getFragments();
		if ( fragments != null)
		for(Fragment f: fragments){

			if( f instanceof StateSaver){
				((StateSaver) f).saveState( b);
			}
		}
	}

	/**
	 * Creates mArgs when no bundle has arrived yet, so a sort change made before any saveState
	 * still reaches the children.
	 */
	private void setSortOrder(String sort){
		mSortOrder = sort;

		if( null == mArgs){
			mArgs = new Bundle();
		}
		mArgs.putString("sort_order", sort);
		saveState(mArgs);

	}


	private AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			String sort;

			// Positions follow people_sort_options_array; any position other than 0 to 2 throws
			// IllegalStateException.
			switch (position)
			{
				case 0:
					sort = "first_name ASC";
					break;

				case 1:
					sort = "last_name ASC";
					break;

				case 2:
					sort = "badge_title ASC";
					break;

				default:
					throw new IllegalStateException();
			}

			setSortOrder( sort);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Position 1 hides the spinner and its label with INVISIBLE, so they keep their layout space;
	 * every other position shows them.
	 */
	public void setSortControlsVisible(int position) {
		if (position == 1) {
			sortSpinner.setVisibility(View.INVISIBLE);
			sortLabel.setVisibility(View.INVISIBLE);
		} else {
			sortSpinner.setVisibility(View.VISIBLE);
			sortLabel.setVisibility(View.VISIBLE);
		}
	}

	public void setTitle(int position) {
		if (position == 1) {
			titleView.setText(R.string.activities);
		} else {
			titleView.setText(R.string.people);
		}
	}

	public int getPosition() {
		return position;
	}



	class TabPagerAdapter extends FragmentPagerAdapter implements TabLayout.OnTabSelectedListener {


		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			// The constructor sets up the controls and title for page 0, the page a new ViewPager
			// opens on.
			setSortControlsVisible(0);
			setTitle(0);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Fragment getItem(int i) {
			// getArguments resolves to the enclosing fragment, so this is the bundle the host set
			// in showGridFragment. Without one, both pages default to arg_key_type 0. Both pages
			// receive the same bundle instance.
			Bundle b = getArguments();
			if(b == null) {
				b = new Bundle(1);
				b.putInt("arg_key_type", 0);
			}

			Fragment fragment;
			switch(i) {
				case 0: {
					PeopleGridFragment peopleGridFragment = new PeopleGridFragment();

					peopleGridFragment.setArguments(b);
					fragment = peopleGridFragment;
					break;
				}
				case 1: {
					ActivitiesFragment activitiesFragment = new ActivitiesFragment();
					activitiesFragment.setArguments(b);
					fragment = activitiesFragment;
					break;
				}
				default:
					throw new IllegalArgumentException("Unknown page index");
			}

			return fragment;
		}



		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			int currentPosition = tab.getPosition();
			viewPager.setCurrentItem(currentPosition);
			setSortControlsVisible(currentPosition);
			setTitle(currentPosition);
			position = currentPosition;
			// Lets the host's onCreateOptionsMenu re-read position and toggle the sync item.
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {

		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {

		}
	}
}
