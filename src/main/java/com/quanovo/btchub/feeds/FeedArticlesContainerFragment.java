/*
 * Shows the posts of one feed as a list grouped under date headers, with a spinner that filters
 * them by status. A loader reads posts from HubDataAccess using a Bundle of feed id and optional
 * SQL selection. It inserts a header row before each new createdAt value and hands the result to
 * ArticleAdapter, which renders headers and post rows as two view types. The parent FeedsFragment
 * supplies the feed id, receives the filter arguments and the clicked post, and is asked to hide
 * its web container when the selection is cleared. On tablets in landscape the loader is not
 * started in onActivityCreated, and onStart leaves the options menu and drawer alone.
 */
package com.quanovo.btchub.feeds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.loaders.AsyncTaskLoaderWithCursorSupport;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.mainactivity.DrawerStateListener;

import java.util.ArrayList;
import java.util.List;

public class FeedArticlesContainerFragment extends Fragment implements PreferenceListeners.TintChangeListener {
    public static final String TAG = FeedArticlesContainerFragment.class.getSimpleName();

    private RelativeLayout articlesContainer;
    private FrameLayout progressContainer;
    private ProgressBar progressBar;
    private View emptyView;
    private ArticleAdapter articleAdapter;
    private ListView articleList;
    /**
     * List position of the selected row; it becomes -1 after clearArticleSelection, so any later
     * selectArticle counts as a change.
     */
    private int selectedPosition = 0;
    /**
     * Rows now in the adapter, date headers included, so one list position indexes both this list
     * and the adapter.
     */
    private ArrayList<Post> articles = new ArrayList<Post>();
    private Spinner sortSpinner;
    /**
     * Created in onCreateView; onTintChanged uses it, and that callback is only registered from
     * onStart onward.
     */
    TextArrayAdapter<CharSequence> sortAdapter;

    /**
     * The arguments become loader arguments outside tablet landscape and may carry "_id", the post
     * to select once the articles load.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new FeedArticlesContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTintChanged(){
        // Tints the spinner and progress bar, then refreshes the spinner adapter so its item views
        // redraw with the new tint.
        ColorTinter.getInstance().tintSpinner(sortSpinner);
        ColorTinter.getInstance().tintProgressBar(progressBar);
        sortAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_feeds_feed_articles_container, container, false);

        articleList = (ListView) rootView.findViewById(R.id.listView_feed_articles);
        articlesContainer = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_feed_articles_lv_container);
        progressContainer = (FrameLayout) rootView.findViewById(R.id.frameLayout_feed_articles_pb_container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_feedArticles);
        emptyView = rootView.findViewById(R.id.textView_emptyFeedArticles);
        // ListView shows this view whenever the adapter is empty, for example when a filter
        // matches no posts.
        articleList.setEmptyView(emptyView);

        // A fully transparent selector, so the list draws no highlight of its own over rows; row
        // looks come from the backgrounds set in getView.
        articleList.setSelector(new ColorDrawable(0));

        sortSpinner = (Spinner) rootView.findViewById(R.id.spinner_sort_feeds);

        sortAdapter = TextArrayAdapter.createFromTextArray(rootView.getContext(), R.array.feeds_view_category_options_array, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(categoryListener);

        articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside tablet landscape the row is unchecked right away so no row stays marked;
                // the parent then gets the position and the post from articles, which lines up
                // with the adapter.
                if (!App.isTabletLandscape()) {
                    articleList.setItemChecked(position, false);
                }
                feedsFragment().selectPost(position, articles.get(position));
            }
        });

        // The adapter starts with whatever articles holds and is refilled on each finished load.
        articleAdapter = new ArticleAdapter(inflater.getContext());
        articleList.setAdapter(articleAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load starts here only outside tablet landscape, using the fragment arguments;
        // otherwise nothing loads until restartArticleLoader is called.
        if (!App.isTabletLandscape()) {
            getLoaderManager().restartLoader(R.id.loader_feed_articles, getArguments(), loaderCallbacks);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!App.isTabletLandscape()) {
            getActivity().invalidateOptionsMenu();
            ((DrawerStateListener)getActivity()).onDrawerEnabledChanged(false);
        }

        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override public void onResume() {
        super.onResume();

        // With the unread filter on, coming back to the screen clears the selection and hides the
        // parent's web container.
        if (isUnreadFilterSelected()) {
            clearArticleSelection();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    void restartArticleLoader(Bundle args) {
        getLoaderManager().restartLoader(R.id.loader_feed_articles, args, loaderCallbacks);
    }

    boolean isUnreadFilterSelected() {
        // Position 1 is the unread filter built in categoryListener.
        return sortSpinner.getSelectedItemPosition() == 1;
    }

    private FeedsFragment feedsFragment() {
        return ((FeedsFragment) getParentFragment());
    }

    /**
     * Switches between the list area and the progress area; onCreateLoader hides the list and
     * onArticlesLoaded shows it again.
     */
    private void showContent(boolean show) {
        articlesContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        progressContainer.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Holds a post row's views; it is stored on the row under the R.id.holder tag so recycled rows
     * skip findViewById.
     */
    class ArticleViewHolder{
        public ViewGroup containerView;
        public TextView titleView;
        public TextView contentView;
        public TextView createdAtView;
        public ImageView indicatorView;
    }

    /**
     * Each item is either a date header or a post; getItemViewType tells them apart by id, and
     * isEnabled makes headers unclickable.
     */
    private class ArticleAdapter extends ArrayAdapter<Post> {
        private ArticleViewHolder holder;
        private final Context context;
        private Post currentPost;

        public ArticleAdapter(Context context) {
            super(context, R.layout.list_item_feeddata);
            addAll(articles);
            this.context = context;
        }

        @Override
        public int getViewTypeCount(){
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A post id of -1 marks a header row (type 0) and any other id a post row (type 1);
            // both values must stay below getViewTypeCount.
            return getItem(position).getId() == -1 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            View rowView = convertView;
            currentPost = getItem(position);

            // ListView only passes back a convertView from a row of the same type, so a reused
            // view already has the right layout and, for post rows, a holder tag.
            if(rowView == null){//view does not exist, inflate
                switch(viewType){
                    case 0://header
                        rowView = ViewUtils.inflaterFor(context).inflate(R.layout.textview_listtitle, parent, false);
                        break;
                    case 1://cell
                        rowView = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_feed_article_item, parent, false);
                        holder = new ArticleViewHolder();
                        holder.containerView = (ViewGroup) rowView.findViewById(R.id.viewGroup_feed_article_container);
                        holder.indicatorView = (ImageView) rowView.findViewById(R.id.imageView_feed_article_indicator);
                        holder.titleView = (TextView) rowView.findViewById(R.id.textView_feed_article_title);
                        holder.contentView = (TextView) rowView.findViewById(R.id.textView_feed_article_content);
                        holder.createdAtView = (TextView) rowView.findViewById(R.id.textView_feed_article_created_at);
                        rowView.setTag(R.id.holder, holder);
                        break;
                    default:
                        throw new IllegalStateException("Unknown feed articles list item type");
                }
            }

            switch(viewType){
                case 0://header
                    ((TextView)rowView).setText(currentPost.getCreatedAt());
                    break;
                case 1://cell
                    holder = (ArticleViewHolder)rowView.getTag(R.id.holder);
                    // Starred rows show the indicator in normal weight, unread rows are bold on
                    // the new-item background, and any other status is drawn as read.
                    if("starred".equals(currentPost.getStatus())){
                        holder.indicatorView.setVisibility(View.VISIBLE);
                        holder.titleView.setTypeface(null, Typeface.NORMAL);
                        holder.containerView.setBackgroundResource(R.drawable.sel_sub_list_feed_article);
                    }else if("unread".equals(currentPost.getStatus())){
                        holder.titleView.setTypeface(null, Typeface.BOLD);
                        holder.indicatorView.setVisibility(View.INVISIBLE);
                        holder.containerView.setBackgroundResource(R.drawable.sel_sub_list_feed_article_new);
                    }else{//read
                        holder.titleView.setTypeface(null, Typeface.NORMAL);
                        holder.indicatorView.setVisibility(View.INVISIBLE);
                        holder.containerView.setBackgroundResource(R.drawable.sel_sub_list_feed_article);
                    }
                    holder.titleView.setText(currentPost.getTitle());
                    holder.contentView.setText(currentPost.getHtml().toString());
                    holder.createdAtView.setText(DateTextFormatter.formatTime(currentPost.getDatePublished()));
                    break;
                default:
                    break;
            }

            return rowView;
        }
    }

    /**
     * Maps spinner positions to query arguments and restarts the loader only when the position
     * changes. Because selectedCategory starts at 0, the spinner's first selection of position 0
     * does not reload; the first load comes from onActivityCreated or restartArticleLoader.
     */
    final AdapterView.OnItemSelectedListener categoryListener = new AdapterView.OnItemSelectedListener() {
        private int selectedCategory = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedCategory != position) {
                selectedCategory = position;

                Bundle args = new Bundle();
                int feedId = feedsFragment().getFeedId();
                args.putInt("feed_id", feedId);

                // Position 0 adds no selection, so only the feed id goes in; 1 matches unread, 2
                // read or starred, 3 starred. Each ? is filled in order from selectArgs, feed id
                // first: unread for feed 7 gives "feed_id=? AND status=?" with {"7", "unread"}.
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        args.putString("select", "feed_id=? AND status=?");
                        args.putStringArray("selectArgs",
                                new String[]{String.valueOf(feedId), "unread"});
                        break;
                    case 2:
                        args.putString("select", "feed_id=? AND (status=? OR status=?)");
                        args.putStringArray("selectArgs",
                                new String[]{String.valueOf(feedId), "read", "starred"});
                        break;
                    case 3:
                        args.putString("select", "feed_id=? AND status=?");
                        args.putStringArray("selectArgs",
                                new String[]{String.valueOf(feedId), "starred"});
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown category in feeds spinner");
                }

                // The parent keeps these arguments, then the list reloads with them.
                feedsFragment().setExtraArguments(args);
                restartArticleLoader(args);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    private LoaderManager.LoaderCallbacks<List<Post>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Post>>() {
                @Override
                public Loader<List<Post>> onCreateLoader(int id, final Bundle args) {
                    // The progress area shows while the load runs, until onArticlesLoaded shows
                    // the list again.
                    showContent(false);

                    return new AsyncTaskLoaderWithCursorSupport<List<Post>>(getActivity()) {

                        @Override
                        public List<Post> loadInBackground() {
                            return loadArticles();
                        }

                        public List<Post> loadArticles() {
                            ArrayList<Post> data = new ArrayList<Post>();

                            // Runs on the loader's background thread with the Bundle given to
                            // restartLoader.
                            Cursor cursor = HubDataAccess.getInstance().getPostsCursor(args);
                            // An empty cursor leaves data empty, and addDateHeaders returns such a
                            // list unchanged.
                            if (cursor.moveToFirst()) {
                                do {
                                    data.add(new Post(cursor));
                                } while (cursor.moveToNext());
                            }

                            data = addDateHeaders(data);
                            // The cursor is handed to the loader base class rather than closed
                            // here.
                            changeCursor(cursor);
                            return data;
                        }

                    };
                }

                public void onArticlesLoaded(Loader<List<Post>> loader, List<Post> data) {
                    // The cast holds because loadArticles always returns an ArrayList; the adapter
                    // is then cleared and refilled from it.
                    articles = (ArrayList<Post>) data;
                    articleAdapter.clear();
                    articleAdapter.addAll(articles);

                    Bundle args = getArguments();

                    // A nonzero "_id" names a post to open once loaded; getInt gives 0 when the
                    // key is missing, so then nothing is selected. The search runs over adapter
                    // items, headers included, so the index found is a list position.
                    if (args != null) {
                        int postId = args.getInt("_id");
                        if (postId != 0) {
                            int position = indexOfArticle(postId);
                            if (position != -1) {
                                feedsFragment().selectPost(position, articles.get(position));
                            }
                        }
                    }

                    showContent(true);
                }

                @Override
                public void onLoadFinished(Loader<List<Post>> loader, List<Post> data) {
                    onArticlesLoaded(loader, data);
                }

                @Override
                public void onLoaderReset(Loader<List<Post>> loader) {
                    articleAdapter.clear();
                }
            };

    /**
     * Walks the posts in their given order, parses each one's HTML and updates its createdAt, and
     * puts a header Post before every post whose createdAt differs from the previous one.
     * createdAt values A, A, B give [header A, post, post, header B, post]; equal dates that are
     * not next to each other each get their own header. Null or empty input comes back unchanged.
     */
    private ArrayList<Post> addDateHeaders(ArrayList<Post> incomingPosts){
        ArrayList<Post> posts = new ArrayList<Post>();
        if(incomingPosts == null || incomingPosts.size() == 0){
            return incomingPosts;
        }

        String lastCreatedAt = "";
        Post post;
        for(int i=0; i<incomingPosts.size(); i++){//add headers
            post = incomingPosts.get(i);
            post.parseHtml();
            post.updateCreatedAt();

            if(!lastCreatedAt.equals(post.getCreatedAt())){
                lastCreatedAt = post.getCreatedAt();

                Post header = new Post(lastCreatedAt);
                posts.add(header);
            }
            posts.add(post);
        }

        return posts;
    }

    boolean selectArticle(int position) {
        // Returns false and changes nothing when the position is already selected; otherwise it
        // checks that row and records it.
        boolean selectionChanged = true;

        if (selectedPosition != position) {
            selectedPosition = position;
            articleList.setItemChecked(selectedPosition, true);
        } else {
            selectionChanged = false;
        }

        return selectionChanged;
    }

    void clearArticleSelection() {
        articleList.setItemChecked(ListView.INVALID_POSITION, true);
        selectedPosition = -1;
        feedsFragment().hideWebContainer();
    }

    /**
     * Scans the adapter items in order, headers included, and returns the first position whose id
     * matches, or -1 when none does.
     */
    private int indexOfArticle(long postId) {
        for (int i = 0; i < articleAdapter.getCount(); ++i) {
            if (articleAdapter.getItem(i).getId() == postId) {
                return i;
            }
        }

        return -1;
    }

}
