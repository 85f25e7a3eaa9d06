/*
 * Adapts a flat list of search results, mixing section titles with stories, files, users,
 * comments, events, posts and tagged stories, into ListView rows, one row layout per result type.
 * setFilterType and setHighlightQuery store options that setResults and getView read later.
 * setResults flattens the per-type result lists into items, then getView builds or reuses a row
 * for each item's type and binds its fields, highlighting the query. Story summaries are built on
 * a background PreviewTextTask that is tagged on the row so a recycled row can cancel it.
 */
package com.quanovo.btchub.search;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.files.FileOverflowMenuListener;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.SearchResultItem;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.timer.TimerRegistry;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.views.HubFileGroupItemLineView;
import com.quanovo.btchub.common.views.LightBodyItemView;
import com.quanovo.btchub.story.StoryOpener;
import com.quanovo.btchub.people.PeopleHelper;
import com.quanovo.btchub.people.views.ListItemUser;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class SearchResultsAdapter2 extends BaseAdapter
{
	/**
	 * Rows in display order; getItemViewType, getItemId and isEnabled all index into it, so
	 * positions are only valid against its current contents.
	 */
	public ArrayList<SearchResultItem> items;
	private Context mContext;

	/**
	 * Chooses which result lists setResults copies; -200 takes every list, and -201 to -203 and
	 * -206 to -209 each pick a single one.
	 */
	private long 	filterType = -200L;
	private String	highlightQuery;
	/**
	 * Read in the constructor and read again on every non-null setResults, so a changed
	 * configuration shows up on the next result set.
	 */
	private boolean		showBadges = false;

	private TextView headerView;
	/**
	 * These view fields and currentItem are overwritten on each getView call and only hold the row
	 * being bound at that moment.
	 */
	private LightBodyItemView lightBodyView;
	private HubFileGroupItemLineView fileLineView;
	private ListItemUser userView;
	private SearchResultItem currentItem;

	private View.OnClickListener overflowListener;

	public SearchResultsAdapter2(Activity c) {
		super();
		mContext = c;
		items = new ArrayList<>();
		// One listener serves the overflow menu of every file row; each row tells it which file it
		// holds through setOverflowHubFileId.
		overflowListener = new FileOverflowMenuListener(c, null, FileOverflowMenuListener.FileType.HUBFILE);

		showBadges = ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	// One view type per result type, the header included
	@Override
	public int getViewTypeCount() {
		// item.type is returned as the view type, so every result type must lie in 0 to 7 or
		// ListView recycling fails.
		return 8; 
	}
	
	@Override
	public int getItemViewType(int position) {
		SearchResultItem item = items.get(position);
		// Because the view type equals the result type, a recycled row handed to getView always
		// has the layout that this item's type needs.
		return item.type;
	}

	@Override
	public long getItemId(int position) {
		SearchResultItem item = items.get(position);
		return item.ID;
	}
	
	/**
	 * Counts section-title rows, for example to get the number of real results as getCount minus
	 * this value.
	 */
	public int countHeaders() {
		int count = 0;
		for (SearchResultItem item : items) {
			// Type 0 is a section header
			count = (item.type == SearchResultItem.RESULT_TYPE_TITLE) ? count + 1 : count;
		}
		return count;
	}

	@Override
	public boolean isEnabled(int position) {
		// Title rows act only as dividers and cannot be clicked.
		return items.get(position).type != SearchResultItem.RESULT_TYPE_TITLE;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View rowLayout = view;
		currentItem = items.get(position);
		if (currentItem == null) {
			// A null entry gets no row.
			return null;
		}

		int type = currentItem.type;
		// Only a null convertView is inflated; a recycled row of the same type is rebound in place
		// by the second switch.
		if (rowLayout == null) {
			switch (type) {
				// Section header
				case SearchResultItem.RESULT_TYPE_TITLE:
					rowLayout = ViewUtils.inflaterFor(mContext).inflate(R.layout.textview_listtitle, parent, false);
					break;
				// Story or tag
				case SearchResultItem.RESULT_TYPE_STORIES:
				case SearchResultItem.RESULT_TYPE_TAGS_ADDED:
					lightBodyView = new LightBodyItemView(mContext);
					if (type == SearchResultItem.RESULT_TYPE_STORIES) {
						// Story rows hide the date, while tag rows built by the same view keep it.
						lightBodyView.setDateVisible(false);
					}
					rowLayout = lightBodyView;
					break;
				// File
				case SearchResultItem.RESULT_TYPE_FILES:
					fileLineView = new HubFileGroupItemLineView(mContext);
					fileLineView.setupOverflowMenu(true, overflowListener);
					rowLayout = fileLineView;
					break;
				// User
				case SearchResultItem.RESULT_TYPE_USERS:
					userView = new ListItemUser(mContext, false);
					rowLayout = userView;
					break;
				// Comment, event or post
				case SearchResultItem.RESULT_TYPE_HISTORY:
				case SearchResultItem.RESULT_TYPE_ACTIVITY:
				case SearchResultItem.RESULT_TYPE_CORRESPONDENCE:
					rowLayout = new ThreeLineLightBodyItemView(mContext);
					break;
				default:
			}
		}
		
		Story story;
		switch (type) {
		// Section Header Cell
			case SearchResultItem.RESULT_TYPE_TITLE:
				headerView = (TextView) rowLayout;
				headerView.setText(currentItem.getDisplayText());
				break;
			// Story Cell
			case SearchResultItem.RESULT_TYPE_STORIES:		
				lightBodyView = (LightBodyItemView) rowLayout;
				story = currentItem.getStory();
				lightBodyView.setIsNewState( !story.hasRead() );
				
				// Highlight the title of the story if it matches the search query
				ViewUtils.highlightMatch(lightBodyView.getTitleTV(), story.getTitle(), highlightQuery, true);
				
				final TextView summary = lightBodyView.getBodyTV();
				// Stays hidden until the preview task sets its final visibility, so text from a
				// reused row is not shown in the meantime.
				summary.setVisibility(View.INVISIBLE);

				// Cancel the preview task still running for a recycled view
				try {
					// The tag holds the task started the last time this row was bound; cancelling
					// it stops stale text from landing on the row's new story.
					PreviewTextTask p = (PreviewTextTask) lightBodyView.getTag();
					if (p != null) { p.cancel(true); }
				}
				catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
				
				PreviewTextTask pt = new PreviewTextTask();
				lightBodyView.setTag(pt); // Tag the background task so it may be cancelled later
				summary.setMaxLines(2); // Prevent enormous asynchronous preview text from hijacking the view.
				// Parameter order is message, target TextView, query, matching the casts in
				// buildPreview.
				pt.execute(story.getMessage(), summary, highlightQuery);
				
				// The summary TV only becomes visible by the finishing task when it finds nonempty text
				StoryOpener.loadIcon(mContext, story, lightBodyView.getIconView(), ImageProcessor.IconSize.Small);
				break;
			// File Cell
			case SearchResultItem.RESULT_TYPE_FILES:
				fileLineView = (HubFileGroupItemLineView) rowLayout;
				// The icon is picked from the file name and its extension, not from the file's
				// content.
				PicassoProvider.getPicasso(mContext).load(ImageProcessor.getFileIconRes(currentItem.getFile().getName(), ImageProcessor.IconSize.Tiny)).into(fileLineView.getImageView());
				fileLineView.setDate(DateTextFormatter.formatRelativeDay(currentItem.getFile().getCreatedAt()));
				fileLineView.setOverflowHubFileId(currentItem.getFile().getId());
				ViewUtils.highlightMatch(fileLineView.getNameTV(), currentItem.getFile().getDescription(), highlightQuery, true);
				ColorTinter.getInstance().tintImageView(fileLineView.getOverflowIcon());
				break;
			// User Cell
			case SearchResultItem.RESULT_TYPE_USERS:
				userView = (ListItemUser) rowLayout;
				PeopleHelper.loadProfileImage(	currentItem.getUser().getProfilePhotoUrl(), 
												mContext, 
												userView.getPhotoIV());
				userView.setBadge(currentItem.getUser().getBadgeTitle(), currentItem.getUser().getBadgeColour());
				userView.setBadgeVisible(showBadges);

				ViewUtils.highlightMatch(userView.getNameTV(), currentItem.getUser().getFirstName()+" "+currentItem.getUser().getLastName(), highlightQuery, true);
				break;
			// Comment Cell
			case SearchResultItem.RESULT_TYPE_HISTORY:
				ThreeLineLightBodyItemView commentView = (ThreeLineLightBodyItemView) rowLayout;
				Comment comment = currentItem.getComment();
				// The comment row shows its story's title and read state, so the story is looked
				// up by the comment's story id.
				final Story commentedStory = HubDataAccess.getInstance().getStory(comment.getStoryId());
				commentView.setIsNewState( !commentedStory.hasRead() );
				
				ViewUtils.highlightMatch(commentView.getTitleTV(), comment.getAuthorFirstName()+" "+comment.getAuthorLastName(), highlightQuery, true);
				commentView.getBodyTV().setText(commentedStory.getTitle());
				ViewUtils.highlightMatch(commentView.getBody2TV(), comment.getComment(), highlightQuery, true);
				
				StoryOpener.loadIcon(mContext, commentedStory, commentView.getIconView(), ImageProcessor.IconSize.Small);
				break;
			// Event Cell
			case SearchResultItem.RESULT_TYPE_ACTIVITY:
				ThreeLineLightBodyItemView eventView = (ThreeLineLightBodyItemView) rowLayout;
				HubEvent event = currentItem.getEvent();

				final Story eventStory = HubDataAccess.getInstance().getStory(event.getStoryId());
				eventView.setIsNewState( !eventStory.hasRead() );

				ViewUtils.highlightMatch(eventView.getTitleTV(), event.getTitle(), highlightQuery, true);
				eventView.getBodyTV().setText(eventStory.getTitle());
				// The second body line fills the event_period format string with the formatted
				// start and end times.
				eventView.getBody2TV().setText(String.format(mContext.getResources().getString(R.string.event_period), DateTextFormatter.formatDateTime(event.getStart()), DateTextFormatter.formatDateTime(event.getEnd())));
				
				StoryOpener.loadIcon(mContext, eventStory, eventView.getIconView(), ImageProcessor.IconSize.Small);
				break;
			// Post Cell
			case SearchResultItem.RESULT_TYPE_CORRESPONDENCE:
			
				ThreeLineLightBodyItemView discussionView = (ThreeLineLightBodyItemView) rowLayout;
				Post post = currentItem.getPost();

				// A post counts as new only when its status string is exactly "unread".
				discussionView.setIsNewState( post.getStatus().equals("unread") );

				ViewUtils.highlightMatch(discussionView.getTitleTV(), post.getTitle(), highlightQuery, true);
				discussionView.getBodyTV().setText(post.getCreatedAt());

				TextView commentTextView = discussionView.getBody2TV();
				// Single line and an end ellipsis keep a long post body to one line.
				commentTextView.setSingleLine();
				commentTextView.setEllipsize(TextUtils.TruncateAt.END);
				ViewUtils.highlightMatch(commentTextView, post.getHtml().toString().trim(), highlightQuery, true);
				
				// Posts show no icon
				View icon = discussionView.getIconView();
				// INVISIBLE, unlike GONE, keeps the space the icon takes in the row layout.
				icon.setVisibility(View.INVISIBLE);
				break;
			// Tag Cell
			case SearchResultItem.RESULT_TYPE_TAGS_ADDED:
				lightBodyView = (LightBodyItemView) rowLayout;
				Story s = currentItem.getStory();
				lightBodyView.setIsNewState(!s.hasRead());

				// no need to preview the text
				lightBodyView.getTitleTV().setText(s.getTitle());

				// The body shows the matching tag name rather than a story preview, so no
				// background task is started.
				ViewUtils.highlightMatch(lightBodyView.getBodyTV(), currentItem.getTag().getName(), highlightQuery, true);

				StoryOpener.loadIcon(mContext, s, lightBodyView.getIconView(), ImageProcessor.IconSize.Small);
				break;
			default:
		}
		
		return rowLayout;
	}

	// Fill the list view with the given results
	public void setResults(ArrayList<SearchResultItem>[] results) {
		
		// Null results leave the list, and showBadges, unchanged.
		if (results != null) {
			// Refreshed here so rows bound after this call use the current badge setting.
			showBadges = ConfigurationBundlePreferenceContainer.getInstance().shouldShowUserBadges();
			
			items.clear();
			// filterType is cast to int. For example -207 copies results[4] only, and any value
			// not listed leaves the list empty. The array must hold at least seven lists whenever
			// -200 or -209 is used.
			switch ((int) filterType) {
				case -209:
					items.addAll(results[6]);
					break;
				case -208:
					items.addAll(results[5]);
					break;
				case -207:
					items.addAll(results[4]);
					break;
				case -206:
					items.addAll(results[3]);
					break;
				case -203:
					items.addAll(results[2]);
					break;
				case -202:
					items.addAll(results[1]);
					break;
				case -201:
					items.addAll(results[0]);
					break;
				case -200:
					// Add all the results in order
					items.addAll(results[0]);
					items.addAll(results[1]);
					items.addAll(results[2]);
					items.addAll(results[3]);
					items.addAll(results[4]);
					items.addAll(results[5]);
					items.addAll(results[6]);
					break;
			}
			// Fires even when the list ends up empty, so the ListView clears its old rows.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Asynchronous processing to fetch the preview text for each story
	 */
    private class PreviewTextTask extends AsyncTask<Object, Void, String> {
    	
        /**
         * Set on the background thread in buildPreview and read in showPreview; AsyncTask makes
         * them visible on the UI thread.
         */
        public TextView targetView;
        public String highlightQuery;
        
        @Override
        protected String doInBackground(Object... params) {

        	return buildPreview(params);
        }

        @Override
        protected void onPostExecute(String text) {
        	showPreview(text);
        }
        
        /**
         * Runs off the UI thread. Example: "<p>a\tb</p>" becomes "a...b", since each tab, newline
         * or carriage return becomes "..." before the whitespace runs are trimmed and collapsed to
         * one space.
         */
        protected String buildPreview(Object... params) {

        	targetView		= (TextView)params[1];
        	highlightQuery	= (String)params[2];
            String html = (String) params[0];

            String text = DateTextFormatter.htmlToText(html);
            text = text.replaceAll("[\t\n\r]", "...");

            text = text.trim();

            text = text.replaceAll("\\s+", " ");

            return text;
        }
        
        protected void showPreview(String text) {
            super.onPostExecute(text);
        	// A task cancelled after its row was recycled writes nothing, so the row keeps its new
        	// content.
        	if (this.isCancelled()) { return; }

            // Times only the highlighting step.
            TimerRegistry.Stopwatch stopwatch = new TimerRegistry.Stopwatch("onPostExecute");
            
            ViewUtils.highlightMatch(targetView, text, highlightQuery, true);
            stopwatch.stop();
            
            // Empty previews are removed from the layout with GONE, and any other text makes the
            // summary visible.
            if (DateTextFormatter.isEmpty(targetView.getText().toString())) {
            	targetView.setVisibility(View.GONE);
            }
            else {
            	targetView.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Does not refresh the list; the new query applies to rows bound after this call, such as
	 * those from the next setResults.
	 */
	public void setHighlightQuery(String highlightQuery) {
		this.highlightQuery = highlightQuery;
		
	}

	/**
	 * Set the type of results to return
	 * @param type the filter type
	 */
	public void setFilterType(long type) {
		filterType = type;
	}
}
