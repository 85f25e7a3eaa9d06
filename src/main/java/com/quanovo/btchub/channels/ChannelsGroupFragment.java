/*
 * Shows the channels of one tab in one of two ways: a single-choice list with a title header (view
 * mode 0) or an icon grid (view mode 1). A loader reloads them when the fragment resumes, when the
 * show-subscribed-only preference changes, and when files, stories or comments change. Clicks, and
 * the automatic first pick made in applyCursor, are reported to the parent fragment, which must
 * implement Callbacks. A selection is kept as a list position that counts the header row, so the
 * adapter index is position - 1, and grid positions are shifted by one to match. The last position
 * and its tab id are stored on destroy and reused on a later visit.
 */
package com.quanovo.btchub.channels;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.channels.ChannelActions.ChannelIconTask;
import com.quanovo.btchub.channels.views.ChannelGroupItemView;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.ShowSubscribedOnlyListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.crashlytics.android.Crashlytics;

import net.sqlcipher.CursorIndexOutOfBoundsException;

public class ChannelsGroupFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, HeaderRefreshListener, TintChangeListener {
	
	public final static String TAG = ChannelsGroupFragment.class.getSimpleName();
	
	/** 
	 * A callback interface that all parent fragments containing this fragment must implement. This mechanism allows them 
	 * to be notified of item selections.
	 */
	public interface Callbacks {
		/** Callback for when a channel has been selected. */
		public void onChannelSelected(Channel item);
	}

	/** The fragment's current callback object, which is notified of list item clicks. */
	private Callbacks callbacks = null;

	private boolean isListMode = false;
	private int viewMode;
	private Bundle mArgs;
	private TextView emptyView;
	private AbsListView listView;
	
	/**
	 * List position of the selected row, counting the header row; INVALID_POSITION (-1) when
	 * nothing is selected.
	 */
	private int activatedPosition = GridView.INVALID_POSITION;
	/**
	 * Position in list terms, used when saving: it equals activatedPosition in list mode and is
	 * activatedPosition + 1 in grid mode, as set through adjustPosition.
	 */
	private int savedPosition = GridView.INVALID_POSITION;
	private ChannelsAdapter adapter;
	/**
	 * Set by the first automatic pick in applyCursor, so later reloads keep the user's choice
	 * unless that channel disappears.
	 */
	private boolean initialSelectionDone;

	public static Bundle newArguments(int tabId, int channelId, int mode, String tabName) {
		Bundle args = new Bundle();

		// Negative tab ids are rejected. "channel_id" is stored only when non-zero, so readers get
		// 0 for "no preselected channel".
		if (tabId < 0) {
			throw new IllegalArgumentException("Wrong tabId: " + tabId);
		}

		args.putInt("_id", tabId);		
		args.putInt("view_mode", mode);
		if (channelId != 0) {
			args.putInt("channel_id", channelId);
		}
		
		// This is where the tab name is passed as extra
		args.putString("extra_tab_name", tabName);
		
		return args;
	}
	

	public static ChannelsGroupFragment newInstance(int tabId, int channelId, int mode, String tabName) {
		
		Bundle args = newArguments(tabId, channelId, mode, tabName);
		
		ChannelsGroupFragment instance = new ChannelsGroupFragment();
		instance.setArguments(args);
		return instance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that the parent fragment implements the callback interface we have defined
		if (getParentFragment() instanceof Callbacks) {
			callbacks = (Callbacks) getParentFragment();
		} else
			throw new IllegalStateException("Fragment must implement " + TAG + ".Callbacks");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field because inside the Runnable below, "this" is the Runnable, not the
		// fragment.
		loaderCallbacks = this;
		mArgs = getArguments();		
		viewMode = mArgs.getInt("view_mode");
		isListMode = viewMode == 0;
		
		prefsListener = new ShowSubscribedOnlyListener(new Runnable(){
			@Override
			public void run() {
				getLoaderManager().restartLoader(R.id.loader_channels_grid_frag, mArgs, loaderCallbacks);
			}
		});
	}

	private ShowSubscribedOnlyListener prefsListener;
	/**
	 * Records which loader onCreateLoader last chose; bindView and ItemDataTask read it to decide
	 * how unread counts are filtered.
	 */
	private boolean useSubscribedQuery;

	@Override
	public void onTintChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void refreshHeaders() {
		ConfigurationBundlePreferenceContainer.CustomNames customNames = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
		String str = getString(R.string.no_entities, customNames.getChannels());

		emptyView.setText(str);
		adapter.notifyDataSetChanged();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.frag_channels_grid, container, false );		
		ViewUtils.addShadow(getActivity(), (FrameLayout)v);
		
		emptyView = (TextView) v.findViewById(R.id.textView_empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.im_empty_channels, 0, 0);
		emptyView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.normal));
		
		if (isListMode) {
			v.setBackgroundColor(getResources().getColor(R.color.bg_secondary));
			listView = (ListView) v.findViewById(R.id.list);				
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.VERTICAL);
			
			View titleView = inflater.inflate(R.layout.textview_listtitle, null);
			ConfigurationBundlePreferenceContainer.CustomNames names = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
			
			if (names != null) {
				TextView textView = (TextView) titleView.findViewById(R.id.textView_list_title);
				textView.setText(names.getChannels());
			}
			layout.addView(titleView);
			
			ListView listView1 = (ListView)listView;	
			// The header is added as not selectable and pushes every row's list position up by
			// one, so the first channel sits at position 1.
			listView1.addHeaderView(layout, null, false);
		} else {
			v.setBackgroundColor(getResources().getColor(R.color.bg_main));
			listView = (GridView)v.findViewById(R.id.grid);		
			// With no choice mode, setItemChecked in setActivatedPosition returns without effect,
			// so grid cells never show a checked state.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		}
		listView.setVisibility(View.VISIBLE);	
		listView.setEmptyView(emptyView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// In list mode a click on the row already selected is ignored; in grid mode every
				// click is reported.
				if (activatedPosition != position || !isListMode) {

					// For the list, the view's adapter wraps ours behind the header and maps the
					// position past the header before it moves the cursor.
					Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
					Channel channel = new Channel(cursor);
					callbacks.onChannelSelected(channel);
					
					activatedPosition = position;
					// Example: a grid click at position 0 sets activatedPosition to 0 and
					// savedPosition to 1, the list position of that channel.
					savedPosition = adjustPosition(activatedPosition);
					
					selectedItemId = id;
				} 
			}

		});
		
		// A position saved in the instance state wins. Otherwise the index stored by onDestroy is
		// used, and applyCursor discards it if it belongs to another tab.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			activatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
		} else {
			activatedPosition = AppStatePreferences.getLastOpenedChannelIndex();
		}	
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts with no cursor; rows appear when the loader delivers one to applyCursor.
		adapter = new ChannelsAdapter(getActivity(), null, true);

		listView.setAdapter(adapter);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Registered in onStart and removed in onStop, so these listeners act only while the
		// fragment is started.
		BasePreferences.getInstance()
			.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsListener);
		
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarting instead of initialising forces a fresh query on each resume, which also reads
		// the subscribed-only preference again.
		getLoaderManager().restartLoader(R.id.loader_channels_grid_frag, mArgs, this);

		// With notifyForDescendants set to true, a change under any sub-URI also triggers a
		// reload.
		getActivity().getApplicationContext().getContentResolver().registerContentObserver(HubFile.FilesContract.URI, true, contentObserver);
		getActivity().getApplicationContext().getContentResolver().registerContentObserver(Story.Columns.URI, true, contentObserver);
		getActivity().getApplicationContext().getContentResolver().registerContentObserver(Comment.Columns.URI, true, contentObserver);
	}

	@Override
	public void onPause(){
		super.onPause();

		// This single call removes the observer for all three URIs registered in onResume.
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);		
	}
	
	@Override
	public void onStop() {
		super.onStop();

		BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
		
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
		ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		// Nothing is saved without a selection, so a restore then falls back to the stored index.
		if (activatedPosition != GridView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, storedPosition());
		}		
	}

	@Override
	public void onDestroy() {
		// The tab id is stored with the position so that applyCursor reuses the position only when
		// the same tab is shown again.
		AppStatePreferences.setLastOpenedChannelIndex(storedPosition());
		AppStatePreferences.setLastOpenedChannelsTabId(mArgs.getInt("_id"));
		
		super.onDestroy();
	}	

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	// The list-based position to store; savedPosition already holds it once a row was selected.
	private int storedPosition() {
		// Example: in grid mode, activatedPosition 2 with savedPosition 3 returns 3; before any
		// click savedPosition is -1, so activatedPosition is returned unchanged.
		if (activatedPosition == GridView.INVALID_POSITION || savedPosition == GridView.INVALID_POSITION) {
			return activatedPosition;
		}
		return savedPosition;
	}

	private void setActivatedPosition(int position) {
		// Clearing unchecks the row that was activated before, and the field is overwritten only
		// after that.
		if (position == ListView.INVALID_POSITION) {
			listView.setItemChecked(activatedPosition, false);
		} else {
			listView.setItemChecked(position, true);
			listView.setSelection(position);
		}
		activatedPosition = position;
	}

	private ChannelsObserver contentObserver = new ChannelsObserver(new Handler());

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		int tabId = args.getInt("_id");

		// Read at load time, so a preference change followed by the restart in prefsListener
		// switches the query.
		useSubscribedQuery = GeneralPreferences.isShowSubscribedOnly();
		
		return useSubscribedQuery ? HubDataAccess.createSubscribedChannelsLoader(getActivity(), tabId) :
				                    HubDataAccess.createTabChannelsLoader(getActivity(), tabId);				                    
	}

	@Override public void onLoadFinished(Loader loader, Cursor cursor) {
		applyCursor(loader, cursor);
	}

	class ViewHolder {
		TextView titleView;
		ImageView iconView;
	}

	private long selectedItemId;

	public void applyCursor(Loader<Cursor> loader, Cursor cursor) {

		// changeCursor also closes the previous cursor.
		adapter.changeCursor(cursor);

		// Automatic selection happens only under ChannelStoriesListFragment; any other parent just
		// gets the rows.
		if (getParentFragment() instanceof ChannelStoriesListFragment) {
			// Runs on the first load, and later only when the selected channel id is missing from
			// the new rows.
			if (!initialSelectionDone || !hasItemWithId(selectedItemId)) {

				initialSelectionDone = true;

				Channel channel = null;

				if (adapter.getCount() > 0) {
					
					// Falls back to position 1, the first channel, in three cases: nothing is
					// stored, the adapter index position - 1 is past the end, or the stored index
					// came from another tab. Example: with 3 rows, activatedPosition 4 gives 3 <=
					// 3 and resets, while activatedPosition 3 is kept.
					if (activatedPosition == -1 || 
							adapter.getCount() <= activatedPosition -1 || 
							mArgs.getInt("_id") != AppStatePreferences.getLastOpenedChannelsTabId()) {
						
						activatedPosition = 1;
						savedPosition = activatedPosition;
					}
					
					int channelId = mArgs.getInt("channel_id");
					if (channelId != 0) {
						// findPositionById returns 0 for an unknown id, so a requested channel
						// that is absent falls back to position 1.
						activatedPosition = findPositionById(channelId) + 1;
						savedPosition = activatedPosition;
					} else if (savedPosition != GridView.INVALID_POSITION) {
						activatedPosition = savedPosition;						
					}
					
					setActivatedPosition(activatedPosition);
					
					// The adapter position is one less than the list position
					int position = activatedPosition - 1;

					try {		
						// getItem moves the cursor to the row. A row outside the cursor shows up
						// as CursorIndexOutOfBoundsException when it is read; the exception is
						// logged and channel stays null.
						Cursor result = (Cursor) adapter.getItem(position);
						int index = result.getColumnIndexOrThrow("_id");
						selectedItemId = result.getInt(index);
						channel = new Channel(result);
					} catch (CursorIndexOutOfBoundsException e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}

				}
				
				// Called even with null, so the parent always learns the current state; a null
				// channel then clears the selected id and the checked row.
				callbacks.onChannelSelected(channel);
				
				if (channel == null) {
					selectedItemId = -1;
					setActivatedPosition(ListView.INVALID_POSITION);
				}
			}
		}
	}

	private boolean hasItemWithId(long selectedItemId) {
		if (adapter == null || adapter.getCount() <= 0) {
			return false;
		}
		
		for (int i = 0; i < adapter.getCount(); i++) {
			// getItemId gives the row's _id, the same value stored in selectedItemId.
			if (selectedItemId == adapter.getItemId(i)) {
				return true;
			}
		}
		
		return false;
	}

	// In icon view mode positions are shifted by 1
	private int adjustPosition(int pos) {
		// Grid positions start at the first channel while list positions start at the header, so
		// grid position p matches list position p + 1.
		return viewMode == 1 ? pos + 1 : pos;
	}

	private int findPositionById(long channelId) {
		
		if (adapter == null || adapter.getCount() <= 0) {
			return 0;
		}
		
		for (int i = 0; i < adapter.getCount(); i++) {
			if (channelId == adapter.getItemId(i)) {
				return i;
			}
		}
		
		// Not finding the id gives 0, the same as the first row.
		return 0;
	}

	@Override public void onLoaderReset(Loader loader) {
		adapter.changeCursor(null);
	}

	private class ChannelsObserver extends ContentObserver {
		public ChannelsObserver(Handler handler) {
			super(handler);
		}

		@Override public void onChange(boolean selfChange) {
			// Reloads only while the fragment is added and not detached, since getLoaderManager
			// needs an attached fragment.
			if (ChannelsGroupFragment.this.isAdded() && ChannelsGroupFragment.this != null && !ChannelsGroupFragment.this.isDetached())
				getLoaderManager().restartLoader(R.id.loader_channels_grid_frag, mArgs, ChannelsGroupFragment.this);
		}
	}

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	private class ChannelsAdapter extends CursorAdapter {

		/**
		 * Scratch references reused on each newView and bindView call; each row's own holder is
		 * kept in its view tag under R.id.holder.
		 */
		private ViewHolder holder;
		private ChannelGroupItemView itemView;

		public ChannelsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override public View newView(Context context, Cursor cur, ViewGroup parent) {
			View v;
			switch (viewMode) {
			
			case 0:
				return ViewUtils.inflaterFor(context).inflate(R.layout.group_item_channel_line, parent, false);
				
			case 1:				
				holder = new ViewHolder();
				v = ViewUtils.inflaterFor(context).inflate(R.layout.group_item_channel_icon, parent, false);
				holder.iconView = (ImageView) v.findViewById(R.id.imageView_icon);
				holder.titleView = (TextView) v.findViewById(R.id.textView_title);
				v.setTag(R.id.holder, holder);				
				return v;
				
			default:
				// Only modes 0 and 1 are supported; any other view_mode value fails on the first
				// row.
				throw new IllegalArgumentException();
			}
		}

		@Override public void bindView(View view, Context context, Cursor cur) {
			int id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
			
			boolean isSubscribed = QueryUtils.toBoolean(cur.getInt(cur.getColumnIndexOrThrow("user_is_subscribed")));
			
			switch (viewMode) {
			case 1:
				holder = (ViewHolder) view.getTag(R.id.holder); 
				// Counted on the thread that binds the row. The second argument is true only for
				// an unsubscribed channel while the subscribed-only query is active; the line mode
				// passes the same flag through ItemDataTask.
				int newStoriesCount = HubDataAccess.getInstance().countUnreadStories(id, useSubscribedQuery && !isSubscribed);			
				
				holder.titleView.setText(cur.getString(cur.getColumnIndexOrThrow("name")));
				if (newStoriesCount != 0) {
					holder.titleView.setTypeface(null, Typeface.BOLD);
				} else {
					holder.titleView.setTypeface(null, Typeface.NORMAL);
				}				

				new ChannelIconTask(getActivity(), id, holder.iconView, ImageProcessor.IconSize.Medium).execute();				
				break;

			case 0:
				itemView = (ChannelGroupItemView) view;
				itemView.setTitle(cur.getString(cur.getColumnIndexOrThrow("name")));
				itemView.setIsSubscribed(isSubscribed);				
					
				ColorTinter.getInstance().tintTextViews(view, new int[] {R.id.textView_title,R.id.stories_files_comments_tv, R.id.new_stories_count_tv});
				
				String iconFileName = cur.getString(cur.getColumnIndex("featured_img_filename"));
				ImageProcessor.loadFileIconByName(getActivity(), iconFileName, itemView.getFeaturedIconView(), 
						ImageProcessor.IconSize.Tiny,
						R.drawable.im_generic_channel_list);
				
				// AsyncTask parameters are Integers, so the subscription flag travels as 1 or 0
				// and becomes a boolean again in doInBackground.
				new ItemDataTask(itemView).execute(id, isSubscribed ? 1 : 0);
				break;				
				
			default:
				throw new IllegalArgumentException("Unknown view mode " + viewMode);
			}
			
		}
		
		private class ItemDataTask extends AsyncTask<Integer, Void, Void> {

			private int itemData[];
			
			private ChannelGroupItemView itemView;
			private int itemId;
			private boolean cancelled = false;
			
			public ItemDataTask(ChannelGroupItemView itemView) {
				this.itemView = itemView;
			}

			@Override
			protected void onCancelled() {
				cancelled = true;
				itemView = null;
			}

			@Override
			protected Void doInBackground(Integer... params) {				
				itemId = params[0];
				boolean showSuscribedOnlyChannels = useSubscribedQuery && params[1] == 0;
				// Runs off the main thread; the counts are kept in itemData until onPostExecute.
				itemData = HubDataAccess.getInstance().getChannelCounts(itemId, showSuscribedOnlyChannels, false);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				// The counts are applied on the main thread only if the task was not cancelled and
				// the fragment is still resumed; the view reference is dropped either way.
				if (!cancelled && isResumed())			
					itemView.setData(itemData);
				
				itemView = null;
			}
		}
		
		
	}	
	
}
