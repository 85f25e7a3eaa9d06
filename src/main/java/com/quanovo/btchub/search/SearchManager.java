/*
 * Runs a search on a background AsyncTask and hands the results to one registered listener as an
 * array of eight category lists. search() cancels any running task and starts a new one. The task
 * first asks the remote search API for matching ids and loads those stories, files and users from
 * the local database. If the response body is null, empty or "[]", it searches those three types
 * locally by text instead. Comments, events, posts and tags are then searched locally with LIKE
 * queries on either path. Each non-empty category list is a header item followed by its matches;
 * the query, the task and the listener live on the singleton.
 */
package com.quanovo.btchub.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.SearchApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.models.SearchResult;
import com.quanovo.btchub.common.models.SearchResultItem;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.QueryUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchManager {

    public static final String TAG = SearchManager.class.getSimpleName();

    /**
     * Most recent task started by search(); search() and stop() cancel it before anything else
     * happens.
     */
    private SearchTask searchTask;
    /**
     * Latest query given to search(). The remote API call in searchInBackground reads this field,
     * while the local searches use the task's own parameter.
     */
    private String query;
    /**
     * Receives the callbacks; stop() and publishResults check it for null before calling it.
     */
    public SearchListener listener = null;
    private static SearchManager instance;

    /**
     * onSearchStarted fires on the UI thread before the background work, onResults always receives
     * eight lists, and onSearchComplete follows only when the task was not cancelled.
     */
    public interface SearchListener {
        void onSearchStarted();

        void onResults(ArrayList<SearchResultItem>[] lists);

        void onSearchComplete();
    }

    /**
     * Creates the shared instance on first call, so every caller shares one listener and one
     * running task.
     */
    public static SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    /**
     * Only opens SearchActivity with the text under the "search_string" extra; no search runs
     * here.
     */
    public void startSearch(String string, Context context) {
        Intent i = new Intent(context, SearchActivity.class);
        i.putExtra("search_string", string);
        context.startActivity(i);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels with interruption and then pushes eight empty lists to the listener, so the display
     * clears without waiting for the cancelled task.
     */
    public void stop() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        ArrayList<SearchResultItem>[] lists = createEmptyLists();
        if (listener != null) {
            listener.onResults(lists);
        }
    }

    /**
     * Slots 0 to 6 hold stories, files, people, comments, events, feeds and tags in that order.
     * Slot 7 is never filled by the task and stays empty.
     */
    public ArrayList<SearchResultItem>[] createEmptyLists() {
        ArrayList<SearchResultItem>[] lists = new ArrayList[8];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new ArrayList<SearchResultItem>();
        }
        return lists;
    }


    /**
     * An empty query cancels the previous task but starts nothing and sends no callback, so
     * earlier results stay on screen until stop() is called.
     */
    public void search(String query) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        this.query = query;

        if (query.length() > 0) {
            searchTask = new SearchTask();
            searchTask.execute(query);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread. Cancelling with true interrupts the worker, and isCancelled() checkpoints inside the
     * search end it early.
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<SearchResultItem>[]> {

        @Override
        protected void onPreExecute() {
            listener.onSearchStarted();
        }

        @Override
        protected ArrayList<SearchResultItem>[] doInBackground(String... params) {
            return searchInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResultItem>[] lists) {
            publishResults(lists);
        }

        protected ArrayList<SearchResultItem>[] searchInBackground(String... params) {
            // Starting from eight empty lists means categories with no matches stay empty rather
            // than null.
            ArrayList<SearchResultItem>[] lists = createEmptyLists();
            String query = params[0];

            if (isCancelled()) {
                return null;
            }

            List<SearchResultItem> foundStories = new LinkedList<>();
            List<SearchResultItem> foundFiles = new LinkedList<>();
            List<SearchResultItem> foundUsers = new LinkedList<>();

            // The request runs synchronously, which is allowed only because this code runs on the
            // worker thread.
            ApiResponse2 response = SearchApis.search(SearchManager.this.query).execute();
            // A null, empty or "[]" body sends control to the local text-search branch below. Any
            // other body is parsed as a structured result.
            if (response.getBody() != null && !response.getBody().equals("[]") && response.getBody().length() > 0) {
                final SearchResult result = JsonParser2.parseSearchResult(response.getBody());
                List<SearchResult.Item> resultStories = result.getStories();
                if (resultStories != null && resultStories.size() > 0) {
                    // The API returns only ids. Each category's ids are loaded from the local
                    // database so that the result items are built from full local rows.
                    List<Integer> ids = toIds(resultStories);
                    final List<Story> stories = HubDataAccess.getInstance().queryByIds(Story.Columns.URI_VIEW_STORY_WITH_DESCRIPTION_AND_FEATURED_IMG, null, ids, Story.class);
                    for (final Story story : stories) {
                        foundStories.add(new SearchResultItem(story));
                    }
                }

                List<SearchResult.Item> resultFiles = result.getFiles();
                if (resultFiles != null && resultFiles.size() > 0) {
                    List<Integer> ids = toIds(resultFiles);
                    final List<HubFile> files = HubDataAccess.getInstance().queryByIds(HubFile.FilesContract.URI, null, ids, HubFile.class);
                    for (final HubFile file : files) {
                        foundFiles.add(new SearchResultItem(file));
                    }
                }

                List<SearchResult.Item> resultUsers = result.getUsers();
                if (resultUsers != null && resultUsers.size() > 0) {
                    List<Integer> ids = toIds(resultUsers);
                    final List<User> users = HubDataAccess.getInstance().queryByIds(User.UserContract.URI, null, ids, User.class);
                    for (final User user : users) {
                        foundUsers.add(new SearchResultItem(user));
                    }
                }

                // This checkpoint exists only on the remote path, after the three database
                // lookups.
                if (isCancelled()) {
                    return null;
                }
            } else {
                // Local fallback searches by text for the same three categories the API would have
                // supplied.
                foundStories = HubDataAccess.getInstance().searchStories(query);
                foundFiles = HubDataAccess.getInstance().searchFiles(query);
                foundUsers = HubDataAccess.getInstance().searchUsers(query);
            }


            // These four searches run on both paths because the remote result carries only
            // stories, files and users.
            List<SearchResultItem> foundComments = searchComments(query);
            List<SearchResultItem> foundEvents = searchEvents(query);
            List<SearchResultItem> foundPosts = searchPosts(query);
            List<SearchResultItem> foundTags = searchTags(query);

            if (isCancelled()) {
                return null;
            }

            // Each found category gets its header item first. For example, 2 matching stories give
            // lists[0] three items: the "stories" header and then the two stories.
            if (foundStories.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.stories);
                lists[0] = new ArrayList<SearchResultItem>();
                lists[0].add(group);
                lists[0].addAll(foundStories);
            }

            if (foundFiles.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.files);
                lists[1] = new ArrayList<SearchResultItem>();
                lists[1].add(group);
                lists[1].addAll(foundFiles);
            }

            if (foundUsers.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.people);
                lists[2] = new ArrayList<SearchResultItem>();
                lists[2].add(group);
                lists[2].addAll(foundUsers);
            }

            if (foundComments != null && foundComments.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.comments);
                lists[3] = new ArrayList<SearchResultItem>();
                lists[3].add(group);
                lists[3].addAll(foundComments);
            }

            if (foundEvents != null && foundEvents.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.events);
                lists[4] = new ArrayList<SearchResultItem>();
                lists[4].add(group);
                lists[4].addAll(foundEvents);
            }

            if (foundPosts != null && foundPosts.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.feeds);
                lists[5] = new ArrayList<SearchResultItem>();
                lists[5].add(group);
                lists[5].addAll(foundPosts);
            }

            if (foundTags != null && foundTags.size() > 0) {
                SearchResultItem group = SearchResultItem.fromStringResource(R.string.tags);
                lists[6] = new ArrayList<SearchResultItem>();
                lists[6].add(group);
                lists[6].addAll(foundTags);
            }

            return lists;
        }

        /**
         * Null lists or a cancelled task become eight empty lists, so the listener always receives
         * a full array. onSearchComplete is skipped when the task was cancelled.
         */
        protected void publishResults(ArrayList<SearchResultItem>[] lists) {
            if (lists == null || isCancelled()) {
                lists = createEmptyLists();
            }
            if (listener != null) {
                listener.onResults(lists);
            }

            if (listener != null && !isCancelled()) {
                listener.onSearchComplete();
            }

        }

        private List<SearchResultItem> searchComments(String query) {

            List<SearchResultItem> results = new ArrayList<>();

            // Wrapping the query in % on both sides makes each column a substring match. Any % or
            // _ typed in the query acts as a LIKE wildcard.
            List<Comment> comments = HubDataAccess.getInstance().queryList(Comment.Columns.URI, null, "author_first_name LIKE ? OR author_last_name LIKE ? OR comment LIKE ?", new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%"}, null, Comment.class);
            if (comments != null) {
                for (Comment comment : comments) {
                    SearchResultItem item = SearchResultItem.fromComment(comment);
                    results.add(item);
                }
            }

            return results;
        }

        private List<SearchResultItem> searchEvents(String query) {
            List<SearchResultItem> results = new ArrayList<>();

            List<HubEvent> events = HubDataAccess.getInstance().queryList(HubEvent.EventContract.URI, null, "title LIKE ?", new String[]{"%" + query + "%"}, null, HubEvent.class);
            if (events != null) {
                for (HubEvent event : events) {
                    SearchResultItem item = SearchResultItem.fromEvent(event);
                    results.add(item);
                }
            }

            return results;
        }

        private List<SearchResultItem> searchPosts(String query) {
            List<SearchResultItem> results = new ArrayList<>();

            // The LIKE query only preselects posts. The loop below keeps a post only if its title
            // or parsed HTML contains the query, ignoring case, so a match found only in the raw
            // description column is dropped.
            List<Post> posts = HubDataAccess.getInstance().queryList(Post.PostContract.URI, null, "title LIKE ? OR description LIKE ?", new String[]{"%" + query + "%", "%" + query + "%"}, null, Post.class);
            if (posts != null) {
                for (Post post : posts) {
                    // parseHtml must run before getHtml() is read in the filter below.
                    post.parseHtml();
                    post.updateCreatedAt();

                    final String html = post.getHtml().toString();
                    final String title = post.getTitle();

                    if(StringUtils.containsIgnoreCase(title, query) || StringUtils.containsIgnoreCase(html, query)){
                        SearchResultItem item = SearchResultItem.fromPost(post);
                        results.add(item);
                    }
                }
            }

            return results;
        }

        private List<SearchResultItem> searchTags(String query) {
            List<SearchResultItem> results = new ArrayList<>();

            List<Tag> tags = HubDataAccess.getInstance().queryList(Tag.TagContract.URI, null, "name LIKE ?", new String[]{"%" + query + "%"}, null, Tag.class);
            if (tags != null) {
                for (Tag tag : tags) {
                    // Each tag expands to the stories linked to it in the join table. A story
                    // linked to two matching tags therefore appears twice, once for each tag.
                    List<Integer> storyIds = QueryUtils.queryIdList(RTables.URI_STORIES_TAGS, "c_story_id", "c_tag_id=?", new String[]{String.valueOf(tag.getId())}, null);
                    if (storyIds != null) {
                        for (int storyId : storyIds) {
                            Story story = HubDataAccess.getInstance().getStory(storyId);
                            SearchResultItem item = SearchResultItem.fromTagAndStory(tag, story);
                            results.add(item);
                        }
                    }
                }
            }

            return results;
        }

        /**
         * Keeps the order of the API result, so the database lookups receive the ids in the order
         * they were returned.
         */
        private List<Integer> toIds(List<SearchResult.Item> list) {
            List<Integer> ids = new LinkedList<>();
            for (SearchResult.Item aList : list) {
                ids.add(aList.getId());
            }
            return ids;
        }
    }
}
