/*
 * Shows a group spinner above a child grid fragment and, on layouts that have a left container, a
 * groups list beside it. A loader fills the spinner's adapter with a groups cursor. Each spinner
 * selection is turned by onItemUpdated into an argument bundle, which is pushed into the grid
 * fragment through saveState. The chosen spinner position is kept in activatedPosition, saved
 * across recreation, and restored in onResume and on the first cursor load. While started, the
 * fragment retints the spinner on tint changes, and it shows or hides the sync menu item depending
 * on the grid fragment's current tab.
 */
package com.quanovo.btchub.people;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

public class PeopleFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TintChangeListener, ActivityListener {

	public static final String TAG = PeopleFragment.class.getSimpleName();

	private Spinner groupSpinner;
	/**
	 * Guards applyCursor so the saved or default selection is applied only for the first cursor,
	 * not on every reload.
	 */
	private boolean initialSelectionDone;

	PeopleGroupsFragment groupsFragment;
	PeopleGridAndActivitiesFragment gridFragment;
	/**
	 * Spinner position last chosen; INVALID_POSITION means nothing is chosen yet, and both
	 * onResume and applyCursor then fall back to position 1.
	 */
	private int activatedPosition = AdapterView.INVALID_POSITION;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			activatedPosition = savedInstanceState.getInt("activated_position", AdapterView.INVALID_POSITION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activatedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", activatedPosition);
		}
	}



	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_people, null);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Looks up a groups fragment restored by the child manager so it is reused rather than
		// added a second time.
		groupsFragment = (PeopleGroupsFragment) fm.findFragmentByTag(PeopleGroupsFragment.class.getSimpleName());

		// Only layouts that contain a left container show the groups list; the grid then goes into
		// the right container instead of frame_container.
		if(view.findViewById(R.id.frame_left_container) != null) {
			if(groupsFragment == null) {
				groupsFragment = new PeopleGroupsFragment();
				ft.add(R.id.frame_left_container, groupsFragment, PeopleGroupsFragment.class.getSimpleName());
			}

			showGridFragment(R.id.frame_right_container, fm, ft);

		} else {
			showGridFragment(R.id.frame_container, fm, ft);

			// groups fragment is only kept when the layout has a left container
			if(groupsFragment != null) {
				ft.remove(groupsFragment);
				groupsFragment = null;
			}
		}


		// All adds and removes from both branches are committed together in this one transaction.
		ft.commit();



		groupSpinner = (Spinner)view.findViewById(R.id.spinner);

		return view;
	}

	/**
	 * Reuses the tagged grid fragment when the target container already holds a fragment.
	 * Otherwise, for example after the layout switched from frame_container to
	 * frame_right_container, it removes the old fragment and adds a new one that carries the old
	 * arguments. It sets gridFragment as a side effect.
	 */
	private void showGridFragment(int containerId, FragmentManager fm, FragmentTransaction ft) {

		gridFragment = (PeopleGridAndActivitiesFragment) fm.findFragmentByTag(PeopleGridAndActivitiesFragment.class.getSimpleName());

		if(gridFragment == null || fm.findFragmentById(containerId) == null) {
			Bundle bundle = null;
			if(gridFragment != null) {
				ft.remove(gridFragment);
				bundle = gridFragment.getArguments();
			}

			gridFragment = new PeopleGridAndActivitiesFragment();
			gridFragment.setArguments(bundle);
			ft.add(containerId, gridFragment, PeopleGridAndActivitiesFragment.class.getSimpleName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The loader is started only when the layout has a spinner, so the loader callbacks can
		// assume groupSpinner is set.
		if (groupSpinner != null) {
			groupSpinner.setAdapter(new PeopleListAdapter(getActivity()));

			groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					// Reselecting the current row, or picking the row with id -104, snaps the
					// spinner back to activatedPosition. For example, with 2 active, choosing row
					// 5 whose id is -104 resets the spinner to 2, and onItemUpdated(-104, 2) opens
					// the user screen while the selected group stays 2.
					if(activatedPosition == position || (id == -104))
					{
						groupSpinner.setSelection(activatedPosition);
					} else {
						activatedPosition = position;
					}

					onItemUpdated(id, activatedPosition);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});

			getLoaderManager().initLoader(R.id.loader_usergroup_people_fragment, null, this);
		}


		// Paired with removeTintListener in onStop so tint callbacks arrive only while the
		// fragment is started.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}



	@Override
	public void onResume() {
		super.onResume();
		if (groupSpinner != null) {
			//set default selection
			if(activatedPosition == AdapterView.INVALID_POSITION || activatedPosition == 0) {
				groupSpinner.setSelection(1);
			} else {
				groupSpinner.setSelection(activatedPosition);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}




	@Override
	public void onTintChanged() {
		if(groupSpinner != null) {
			ColorTinter.getInstance().tintSpinner(groupSpinner);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
		super.onCreateOptionsMenu(menu, inflator);
		inflator.inflate(R.menu.menu_people, menu);

		boolean visible;
		// The sync item is hidden only while the grid fragment reports tab 0; before a grid
		// fragment exists it stays visible. The grid fragment invalidates the menu on each tab
		// change, so this check is re-run.
		if (gridFragment == null) {
			visible = true;
		} else {
			visible = (gridFragment.getPosition() != 0);
		}

		MenuItem item;
		item = menu.findItem(R.id.menu_sync);
		item.setVisible(visible);
	}

	@Override
	public void onItemUpdated(long id, int position) {
		activatedPosition = position;
		// Id -104 opens the current user's screen instead of changing the grid.
		if(id == -104){
			PeopleHelper.startUserActivity(getActivity(), UserPreferences.getUserId());
		} else {

			// The arg_key_type comes from the id. -100 gives 0 with no value; -101 and -102 give 1
			// and 2 with the user id. Any other id gives 3 with the id itself, so id 42 gives type
			// 3 and value 42.
			Bundle b = new Bundle(2);

			if (id == -100) {
				b.putInt("arg_key_type", 0);
			} else if(id == -101) {
				b.putInt("arg_key_type", 1);
				b.putInt("arg_key_value", UserPreferences.getUserId());
			} else if(id == -102) {
				b.putInt("arg_key_type", 2);
				b.putInt("arg_key_value", UserPreferences.getUserId());
			} else {
				b.putInt("arg_key_type", 3);
				b.putInt("arg_key_value", (int)id);
			}

			if(gridFragment != null) {

				// saveState also adds the sort order and forwards the bundle to the grid's child
				// fragments.
				gridFragment.saveState(b);
			}
		}
	}

	@Override
	public int getItemCount() {
		// Returns the activated spinner position, not a count.
		return activatedPosition;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return HubDataAccess.createGroupsLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		applyCursor(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((PeopleListAdapter) groupSpinner.getAdapter()).setCursor(null);
	}

	public void applyCursor(Loader<Cursor> loader, Cursor data) {
		((PeopleListAdapter) groupSpinner.getAdapter()).setCursor(data);

		if (!initialSelectionDone) {
			initialSelectionDone = true;
			if (groupSpinner.getAdapter().getCount() > 0) {

				// Unlike onResume, a saved position of 0 is applied as is here.
				if (activatedPosition != AdapterView.INVALID_POSITION) {
					groupSpinner.setSelection(activatedPosition);
				} else {
					groupSpinner.setSelection(1);
				}
			}
		}
	}

}
