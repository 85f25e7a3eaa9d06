/*
 * Shows the tags of one story as a flow of chips. A cursor loader queries the tags-with-stories
 * view by story id, sorted by tag name. The CursorAdapter is not attached to any list; it only
 * builds a view for each row, and every finished load rebuilds all chips inside a
 * HorizontalFlowLayout. A progress bar shows until the load finishes, then either the chips or the
 * empty text is shown.
 */
package com.quanovo.btchub.story;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.HorizontalFlowLayout;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class StoryTagsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, StateSaver, TintChangeListener {

    public static final String TAG = StoryTagsFragment.class.getSimpleName();

    /**
     * Serves only as a view factory: bindCursor asks it for one view per row.
     */
    private TagAdapter tagAdapter;
    private HorizontalFlowLayout tagsLayout;
    private TextView emptyView;
    private ProgressBar progressBar;

 
    /**
     * The arguments need an "_id" entry, which becomes the story filter in onCreateLoader.
     * Bundle.getInt gives 0 when the key is missing.
     */
    public static StoryTagsFragment newInstance(Bundle args) {
        StoryTagsFragment frag = new StoryTagsFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_story_tags, container, false);
		tagsLayout=(HorizontalFlowLayout)rootView.findViewById(R.id.contents);
		emptyView=(TextView)rootView.findViewById(R.id.empty);
		progressBar = (ProgressBar) rootView.findViewById(com.quanovo.btcoffice.R.id.progressBar);
		return rootView;
	}

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        // The progress bar is the only view re-tinted when the tint changes.
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tagAdapter = new TagAdapter(getActivity(), null, true);
        // Hides both the chips and the empty text and shows the progress bar until the first load
        // finishes.
        setListShown(false);
		// This first load runs on the fragment's loader manager with a copy of the arguments.
		// saveState restarts through the same manager.
		getLoaderManager().restartLoader(R.id.loader_tags, new Bundle(getArguments()), this);
    }
	/**
	 * With shown true, the choice between chips and empty text depends on the current child count,
	 * so it must run after the chips are added.
	 */
	private void setListShown(boolean shown) {
        if (shown) {
            if (tagsLayout.getChildCount()>0) {
                tagsLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                tagsLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            tagsLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
	}

    @Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		if (loaderId!=R.id.loader_tags) throw new IllegalArgumentException("Wrong loader id");
		
		final String where = "c_story_id=?";
		
   		// The story id from the loader arguments fills the one placeholder in the where clause.
   		final String[] whereArgs=QueryUtils.intArgs(args.getInt("_id"));
    
		return new CursorLoader(getActivity(), Tag.TagContract.URI_VIEW_TAGS_WITH_STORIES, null, where, whereArgs, "tags_name ASC");
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		bindCursor(loader, data);
	}
	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		tagAdapter.swapCursor(cursor);
		// Old chips are removed first so a reload does not duplicate them. Three rows give exactly
		// three children.
		tagsLayout.removeAllViews();
		for(int i=0; i<tagAdapter.getCount(); i++) {
		    // Passing null as the convertView makes the adapter create a new view through newView
		    // and bindView for every row.
		    View view = tagAdapter.getView(i, null, tagsLayout);
		    tagsLayout.addView(view);
		}
        setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the adapter's cursor is released; the chips already built stay in the layout.
		tagAdapter.swapCursor(null);
	}
	@Override
	public void saveState(Bundle bundle) {
		// The bundle becomes the loader arguments and must carry "_id".
		getLoaderManager().restartLoader(R.id.loader_tags, bundle, this);
	}
	
	/**
	 * Caches the chip's text view, stored on the view under the R.id.holder key.
	 */
	class TagHolder
	{
		TextView textView;
	}
	
	class TagAdapter extends CursorAdapter
	{
		public TagAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		    final LayoutInflater inflater = ViewUtils.inflaterFor(context);
		    final View v = inflater.inflate(R.layout.item_tag,parent, false);
		    holder=new TagHolder();
		    holder.textView=(TextView)v.findViewById(android.R.id.text1);
		    // The delete button is hidden, so chips here are display-only.
		    v.findViewById(R.id.btn_delete).setVisibility(View.GONE);
		    v.setTag(R.id.holder, holder);
		    return v;
		}
		
		TagHolder holder;

		@Override
		public void bindView(View view, Context ctx, Cursor cursor) {
		    holder=(TagHolder)view.getTag(R.id.holder);
		    String name=cursor.getString(cursor.getColumnIndexOrThrow("tags_name"));
		    holder.textView.setText(name);
		}
	}
	

}
