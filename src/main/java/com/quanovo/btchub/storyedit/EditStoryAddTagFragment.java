/*
 * Lets the user pick a tag name for a story, either from stored tags whose names start with the
 * typed text or by submitting the typed text itself, and reports the pick to the host activity
 * through CategoryNameListener.onCategoryChosen. Each edit of the search box restarts one
 * CursorLoader, whose cursor feeds TagAdapter. Rows whose names already appear in the "tags"
 * argument list are shown disabled and dimmed, and clicks on them are ignored. The progress bar
 * serves as the list's empty view until the first load finishes. While started, the fragment also
 * retints its views and menu through the shared tint listener registry.
 */
package com.quanovo.btchub.storyedit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.OnTintChangedListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The host must implement CategoryNameListener (cast in onAttach) and be an AppCompatActivity
 * (cast in onCreateView), or a ClassCastException is thrown.
 */
public class EditStoryAddTagFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, StateSaver, OnTintChangedListener {

	public static final String TAG = EditStoryAddTagFragment.class.getSimpleName();

    private EditText searchBox;
    private TagAdapter adapter;
    /**
     * Tags the story already carries, read from the arguments in onCreate; bindView
     * binary-searches this list, so it must arrive sorted by TagNameComparator.
     */
    private ArrayList<Tag> tags;

    private ProgressBar progressBar;
	private ListView mListView;
	private CategoryNameListener listener;

	public EditStoryAddTagFragment() {}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showResults(loader, data);
    }

    /**
     * The bundle must hold a parcelable ArrayList under "tags", because onCreate reads it and
     * bindView searches it without a null check.
     */
    public static EditStoryAddTagFragment newInstance(Bundle bundle) {
        EditStoryAddTagFragment f = new EditStoryAddTagFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every selection path (row click, editor action, menu item, home) goes through this
        // reference.
        listener = (CategoryNameListener)activity;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so tint callbacks arrive only while the fragment
        // is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintEditText(searchBox);
        ColorTinter.getInstance().tintProgressBar(progressBar);
        // Invalidating the menu makes onPrepareOptionsMenu run again, which retints the menu
        // items.
        getActivity().invalidateOptionsMenu();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        tags = getArguments().getParcelableArrayList("tags");
		setHasOptionsMenu(true);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.frag_editstory_add_tag, container, false);

        //bindings
		mListView = (ListView)v.findViewById(R.id.list);
        searchBox = (EditText)v.findViewById(R.id.editText);

		//title stuff
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		// getSupportActionBar returns null when the activity has no action bar, so the title is
		// set only if one exists.
		if (ab != null) {
            ab.setTitle(R.string.add_tag);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows for tags already on the story are disabled in bindView, and this check
                // keeps clicks on them from choosing anything.
                if(view.isEnabled()) {
                    // TagAdapter.getItem returns the row's name string rather than the cursor,
                    // hence the cast.
                    String name = (String)adapter.getItem(position);
                    listener.onCategoryChosen(name);
                }
            }
        });

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//nothing
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
                // Every change restarts the loader with the full current text. For example, typing
                // "ab" runs queries for "a%" and then "ab%", and restartLoader drops the earlier
                // load.
                Bundle b = new Bundle();
                b.putString("KEY_SEARCH", s.toString());
                saveState(b);
			}
        });
        // The custom action id registered here comes back as actionId in onEditorAction, which
        // matches it against the same id.
        searchBox.setImeActionLabel(getString(R.string.add), R.id.menuItem_addtag);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A hardware Enter key delivers the action on key down and again on key up; only
                // the key down is handled.
                if(keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                // IME_NULL covers a hardware Enter; both paths pass the raw typed text without
                // matching it against the list.
                if(actionId == R.id.menuItem_addtag || actionId == EditorInfo.IME_NULL) {
                    submitTag();
                    return true;
                }
                // Other actions return false, so the default editor handling still runs.
                return false;
            }
        });

        progressBar = (ProgressBar)v.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

		return v;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Focus and the soft keyboard are requested on every resume, not only on first creation.
        searchBox.requestFocus();
        ViewUtils.showKeyboard(searchBox);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor, and the list stays hidden behind the progress bar
        // until onLoadFinished swaps in data.
        adapter = new TagAdapter(getActivity(), null, true);
        mListView.setAdapter(adapter);
        setListShown(false);

        Bundle b = new Bundle();
        b.putString("KEY_SEARCH", "");
        // An empty search becomes the pattern "%", so the first load lists every tag with a
        // non-negative _id.
        getLoaderManager().restartLoader(R.id.loader_search_tags, b, this);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the activity or other fragments put in the menu, leaving
        // only this fragment's items.
        menu.clear();
        inflater.inflate(R.menu.menu_editstory_add_tag, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ColorTinter.getInstance().tintMenu(menu);
    }

    private void submitTag() {
        listener.onCategoryChosen(searchBox.getText().toString());
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean handled = true;
		switch(item.getItemId()){
			case android.R.id.home:
				// Up navigation reports null instead of a name.
				listener.onCategoryChosen(null);
				break;
            case R.id.menuItem_addtag:
                submitTag();
                break;
			default:
				// Returning false lets other handlers process items this fragment does not own.
				handled = false;
				break;
		}

		return handled;
	}

	/**
	 * With shown false, the progress bar becomes the list's empty view and is visible; with shown
	 * true, the list has no empty view and the bar is gone.
	 */
	private void setListShown(boolean shown) {
        mListView.setEmptyView(shown ? null : progressBar);
        progressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the tag search loader is created here; any other id throws.
		if(id != R.id.loader_search_tags){
			throw new IllegalArgumentException("Wrong loader id");
		}

        // Appending % makes LIKE a prefix match, so "ca" becomes "ca%" and matches names starting
        // with "ca". The _id >= 0 term leaves out rows with negative ids, and results are sorted
        // by name.
        String keyword = args.getString("KEY_SEARCH") + "%";
        String[] selectionArgs = QueryUtils.stringArgs(keyword);

		return new CursorLoader(getActivity(), Tag.TagContract.URI, null, "name LIKE ? AND _id >= 0", selectionArgs, "name ASC");
	}

	public void showResults(Loader<Cursor> loader, Cursor data){
		// swapCursor leaves the old cursor for the loader to close, and the list is shown even
		// when the new cursor has no rows.
		adapter.swapCursor(data);
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here keeps the adapter from reading one the loader is about to
		// close.
		adapter.swapCursor(null);
	}
	
	/**
	 * Cursor adapter over the tag query; each row is inflated once and reused through a holder
	 * stored under the R.id.holder tag key.
	 */
	class TagAdapter extends CursorAdapter {
		/**
		 * Scratch reference reassigned in each newView and bindView call; it does not belong to
		 * any one row.
		 */
		ViewHolder holder;

		public TagAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

        @Override
        public Object getItem(int position) {
            // super.getItem returns the cursor moved to the position, and only the name column is
            // read from it.
            Cursor c = (Cursor)super.getItem(position);
            return c.getString(c.getColumnIndexOrThrow("name"));
        }

        @Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = ViewUtils.inflaterFor(context).inflate(R.layout.group_item_line, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) v.findViewById(R.id.textView_title);
			v.setTag(R.id.holder, holder);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			holder = (ViewHolder) view.getTag(R.id.holder);
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

            // binarySearch returns a non-negative index only on a match, and its result is defined
            // only if tags is sorted by TagNameComparator. A throwaway Tag with id -1 carries the
            // name as the search key.
            if(Collections.binarySearch(tags, new Tag(-1, name), new TagNameComparator()) >= 0) {
                // Both branches set enabled state and alpha because recycled row views keep the
                // state of their previous row; 0.4 alpha is the visible cue for a disabled row.
                view.setEnabled(false);
                holder.titleView.setAlpha(0.4f);
            } else {
                view.setEnabled(true);
                holder.titleView.setAlpha(1.0f);
            }

			holder.titleView.setText(name);
		}
	}
	
	class ViewHolder {
		TextView titleView;
	}

    /**
     * Serves as the search hook: the bundle's KEY_SEARCH text replaces the current query by
     * restarting the loader, and the bundle itself is not stored.
     */
    @Override
    public void saveState(Bundle bundle) {
        getLoaderManager().restartLoader(R.id.loader_search_tags, bundle, this);
    }

}
