/*
 * Shows search results for the query typed into the activity's action-bar EditText. A TextWatcher
 * on that box starts SearchManager for queries of two or more characters and clears the list for
 * shorter ones. SearchManager reports back through a listener that switches between loading and
 * complete states, keeps the result lists, and hands them both to SearchResultsAdapter2 and to
 * SearchActivity's group adapter. filterByType rebuilds the shown list for one group, and a tap
 * opens the item with the opener that matches its view type. The query survives recreation through
 * saved state.
 */
package com.quanovo.btchub.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.SearchResultItem;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.views.LightBodyItemView;
import com.quanovo.btchub.feeds.FeedNavigator;
import com.quanovo.btchub.people.PeopleHelper;
import com.quanovo.btchub.story.StoryOpener;

import java.util.ArrayList;
import java.util.Locale;

public class SearchFragment extends Fragment implements TintChangeListener {

    public static final String ARG_SEARCH_STRING = "search_string";
    public static final String ARG_KEY_TYPE = "arg_key_type";

    private String searchString;
    private TextView titleView;
    private ProgressBar progressBar;
    private ViewGroup headerView;
    private ListView resultList;
    private TextView emptyView;
    private SearchResultsAdapter2 resultsAdapter;
    private EditText searchEdit;
    /**
     * Created anew in each onCreateView and set to null in onDetach. The watcher checks it for
     * null before searching.
     */
    private SearchManager searchTask;
    private TextWatcher textWatcher;
    /**
     * The last array of result lists delivered by SearchManager, kept so filterByType can rebuild
     * the list for another group. It is null until the first results arrive.
     */
    private ArrayList<SearchResultItem>[] results;
    /**
     * The adapter item id of the group chosen in the spinner or the groups list.
     */
    private long selectedType;




    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        //restore state
        if (savedInstanceState != null) {
            // The restored query is replayed in onCreateView, which puts it back in the box and
            // searches again.
            searchString = savedInstanceState.getString(ARG_SEARCH_STRING);

        }

    }



    // Saves the query so onCreate can restore it
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_SEARCH_STRING, searchString); // recreate filter after orientation or layout change or return from background
        super.onSaveInstanceState(outState);
    }


    // Re-applies the tint colors when they change
    @Override
    public void onTintChanged() {
        ColorTinter tinter = ColorTinter.getInstance();
        // Re-tints the header title, the shared query box and the loading spinner.
        tinter.tintTextAll(titleView);
        tinter.tintEditText(searchEdit);
        tinter.tintProgressBar(progressBar);
    }



    // initialization
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rtn = inflater.inflate(R.layout.frag_search, container, false); // inflate it

        // get the views
        titleView = (TextView)rtn.findViewById(R.id.textView_title);
        progressBar = (ProgressBar)rtn.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        headerView = (ViewGroup)rtn.findViewById(R.id.viewGroup_story_frag_header);
        resultList = (ListView)rtn.findViewById(R.id.resultList);
        emptyView = (TextView)rtn.findViewById(R.id.textView_empty);

        resultList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // hide the keyboard when the results are touched.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);


                // Returning false lets the list still scroll and receive the click after the
                // keyboard is hidden.
                return false;
            }

        });

        // set the adapter
        resultsAdapter = new SearchResultsAdapter2(getActivity());
        resultList.setAdapter(resultsAdapter);

        // the search box lives in the action bar
        searchEdit = (EditText)((AppCompatActivity)this.getActivity()).getSupportActionBar().getCustomView();
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);




        // Holds the activity as it was when the view was created, for use in the click listener
        // below.
        final Context context = getActivity();

        // open the tapped result according to its view type
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The view type chooses how the item opens, and the row id, cast to int, is the
                // database key for the story, file, user or post.
                int type = resultsAdapter.getItemViewType(position);
                SearchResultItem item = (SearchResultItem) resultsAdapter.getItem(position);
                switch (type){
                    case SearchResultItem.RESULT_TYPE_STORIES:
                        // The story is loaded fresh by id for launching, while the read flag is
                        // set on the row's own story object so the list data matches. The view
                        // cast must match the row class the adapter builds for this type.
                        Story story = HubDataAccess.getInstance().getStory((int) id);

                        StoryOpener.launchStory(context, story);
                        item.getStory().setHasRead(true);
                        ((LightBodyItemView) view).setIsNewState(false);


                        break;

                    case SearchResultItem.RESULT_TYPE_TAGS_ADDED:
                        Story story2 = HubDataAccess.getInstance().getStory((int) id);

                        StoryOpener.launchStory(context, story2);
                        item.getStory().setHasRead(true);
                        ((LightBodyItemView) view).setIsNewState(false);


                        break;

                    case SearchResultItem.RESULT_TYPE_HISTORY:
                    // History and activity results open like stories, but their rows are
                    // ThreeLineLightBodyItemView, hence the different cast.
                    case SearchResultItem.RESULT_TYPE_ACTIVITY:

                        Story feed = HubDataAccess.getInstance().getStory((int) id);

                        StoryOpener.launchStory(context, feed);
                        item.getStory().setHasRead(true);
                        ((ThreeLineLightBodyItemView) view).setIsNewState(false);
                        break;

                    case SearchResultItem.RESULT_TYPE_FILES:
                        // The id is resolved to a hub file and opened, with the two flags passed
                        // as they stand.
                        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile((int) id)).openFile(context,true,false);
                        break;

                    case SearchResultItem.RESULT_TYPE_USERS:
                        PeopleHelper.startUserActivity(context, (int) id);
                        break;

                    case SearchResultItem.RESULT_TYPE_CORRESPONDENCE:
                        FeedNavigator.openPost((int) id, context);
                        // Only the status string "unread" is changed to "read". Any other status
                        // is left as it is.
                        if(item.getPost().getStatus().equals("unread")) {
                            item.getPost().setStatus("read");

                        }
                        // show the title in regular weight once read
                        ((ThreeLineLightBodyItemView) view).setIsNewState(false);

                        break;
                }

            }
        });

        // Each view gets its own manager, and its listener callbacks drive every state change of
        // the screen.
        searchTask = new SearchManager();
        searchTask.setListener(new SearchManager.SearchListener() {
            @Override
            public void onSearchStarted() {
                // State 0 shows the progress bar and hides the list.
                showState(0);
            }

            @Override
            public void onSearchComplete() {
                showState(1);

            }

            @Override
            public void onResults(ArrayList<SearchResultItem>[] results) { // get search results (list)
                // Stored so a later group change can reapply the same results without searching
                // again.
                SearchFragment.this.results = results;
                resultsAdapter.setResults(SearchFragment.this.results); // prep adapter to display filtered results
                ((SearchActivity)getActivity()).updateResults(results); // update top spinner with filter
                showState(1);
            }
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing "a" stops any running search and shows empty lists. Typing
                // "ab" stores "ab" and searches. The empty lists come from the SearchManager
                // singleton, while searches run on this fragment's own instance.
                if(searchTask != null && s.length()>1){
                    searchString = s.toString();
                    performSearch();  // search if more than 1 letter in search box
                }else{  // 1 character or less
                    if(searchTask != null){
                        searchTask.stop();
                    }
                    resultsAdapter.setResults(SearchManager.getInstance().createEmptyLists());

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Only the text argument is used, so the zero offsets do not matter.
        textWatcher.onTextChanged(searchEdit.getText(), 0, 0, 0); // in case the search box already holds text
        searchEdit.addTextChangedListener(textWatcher);
        // Starts in the complete state so the empty view shows before any search runs.
        showState(1);
        // Setting the intent's query fires the watcher, which searches when the query has two or
        // more characters.
        String srchString = getArguments().getString(ARG_SEARCH_STRING);

        if(srchString!= null) searchEdit.setText(srchString);
        // A restored query replaces the intent's query and is searched explicitly. This also
        // covers a single-character query that the watcher would ignore.
        if(searchString != null){
            searchEdit.setText(searchString);
            performSearch();
        }

        return rtn;
    }


    private void performSearch(){
        // The search uses the query lowercased in the default locale, while the highlight uses the
        // text as typed.
        searchTask.search(searchString.toLowerCase(Locale.getDefault()));
        resultsAdapter.setHighlightQuery(searchString);
        // Hides the header and clears the activity's group lists until new results arrive.
        updateResultCount(0);
        ((SearchActivity)getActivity()).updateResults(SearchManager.getInstance().createEmptyLists());
    }

    private void showState(int state){
        // The count is refreshed on every call. State 0 means loading and 1 means complete; any
        // other value only updates the count.
        updateResultCount(resultsAdapter.items.size());
        switch(state){
            case 0: //loading
                resultList.setEmptyView(progressBar);
                emptyView.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                break;
            case 1: //complete

                // Once complete, the list becomes visible and the ListView shows emptyView
                // whenever the adapter has no rows.
                resultList.setEmptyView(emptyView);
                resultList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops late search callbacks from reaching a detached fragment.
        searchTask.listener = null; // release reference
        searchTask = null;
        textWatcher = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The search box belongs to the activity, so the watcher added in onCreateView is removed here.
        searchEdit.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume puts focus back in the query box and shows the keyboard.
        searchEdit.requestFocus();
        ViewUtils.showKeyboard(searchEdit);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden with HIDE_IMPLICIT_ONLY, and the tint listener added in onStart
        // is removed.
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),  InputMethodManager.HIDE_IMPLICIT_ONLY);
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    public void filterByType(Bundle args) { // called when a result group is selected

        // Bundle.getLong returns 0 when the key is missing.
        selectedType = args.getLong(ARG_KEY_TYPE); // search type choice.
        resultsAdapter.setFilterType(selectedType);  // categorize the search result list
        // Rebuilds the list from the last stored results. Before any results arrive, this passes
        // null.
        resultsAdapter.setResults(results);

        resultList.setSelection(0); // scroll back to the first result
        updateResultCount(resultsAdapter.items.size());
    }

    private void updateResultCount(int count){  // pass in # of results and display it to screen
        if(count == 0){
            headerView.setVisibility(View.GONE);
        }else {
            int headerCount = resultsAdapter.countHeaders();
            // Header rows are not counted as items. For example, 12 rows that include 3 headers
            // display 9, and the same 9 chooses the plural form.
            String title = getResources().getQuantityString(R.plurals.number_of_items_found, count-headerCount, count-headerCount); // value #, items found
            titleView.setText(title);  // populate the header
            headerView.setVisibility(View.VISIBLE);
        }
    }


}
