/*
 * Lists the praises a user has received, read through a CursorLoader from the local content
 * provider, and lets the signed-in user post a praise on someone else's profile. onActivityCreated
 * resolves the user id, builds the list adapter and starts the loader. The list shows a progress
 * bar until the first cursor arrives, then the empty text. Posting runs the API call on an
 * AsyncTask and writes the parsed praise into the provider on success. Tapping a row opens the
 * profile of the person who gave the praise, if that user is stored locally.
 */
package com.quanovo.btchub.people;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.UserPraise;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.views.LightBodyItemView;
import com.quanovo.btchub.common.views.WriteStuffView;

/**
 * Shows user praises and allows user to add new praises
 */
public class UserPraisesFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TintChangeListener {

    static final String TAG = UserPraisesFragment.class.getSimpleName();
    private PraiseAdapter praiseAdapter;
    private ListView mListView;
    /**
     * Set in onActivityCreated; the adapter, the loader and row clicks all use it, so it must be
     * set before any of them run.
     */
    private Context mContext;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Taken from the saved state when it holds the key, otherwise from the arguments.
     */
    private int userId;
    private WriteStuffView writeStuffView;

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The loader callbacks are declared without types, so the result is cast to the Cursor
        // that onCreateLoader's CursorLoader produces.
        showCursor(loader, (Cursor) o);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_praises, null);

        mListView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        progressBar = (ProgressBar) view.findViewById(com.quanovo.btcoffice.R.id.progressBar);

        writeStuffView = (WriteStuffView) view.findViewById(R.id.writeStuffView);
        // The compose view's button calls this fragment's onClick.
        writeStuffView.setButtonListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row at the tapped position; the profile opens only if the praiser
                // exists in the local database.
                UserPraise praise = new UserPraise((Cursor) parent.getAdapter().getItem(position));
                int praisedById = praise.getPraisedBy();
                if (HubDataAccess.getInstance().userExists(praisedById)) {
                    PeopleHelper.startUserActivity(mContext, praisedById);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before PraiseAdapter is built, because its constructor passes mContext to
        // CursorAdapter.
        mContext = getActivity();

        // Falls back to the arguments, whose user id key UserFragment sets in praisesArgs.
        if (savedInstanceState == null || !savedInstanceState.containsKey("com.quanovo.btchub.extra_user_id_key")) {
            savedInstanceState = getArguments();
        }

        userId = savedInstanceState.getInt("com.quanovo.btchub.extra_user_id_key");

        // The compose view is hidden on the signed-in user's own profile, so new praises can be
        // written only on other users' profiles.
        if (UserPreferences.getUserId() == userId) {
            writeStuffView.setVisibility(View.GONE);
        }

        praiseAdapter = new PraiseAdapter();
        mListView.setAdapter(praiseAdapter);

        // Shows the progress bar as the list's empty view until showCursor runs.
        setListShown(false);
        updateEmptyState(savedInstanceState);

        // initLoader reuses an existing loader with this id after recreation instead of starting a
        // new query.
        getLoaderManager().initLoader(R.id.loader_user_praises, null, this);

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

    @Override
    public void onTintChanged() {
        writeStuffView.onTintChanged();
    }

    /**
     * While loading, the progress bar is the list's empty view. Once the list is shown, the empty
     * text takes over, so an empty result shows the message rather than a spinner.
     */
    private void setListShown(boolean shown) {
        mListView.setEmptyView(shown ? emptyView : progressBar);
        progressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public void updateEmptyState(Bundle args) {
        // The message reflects connectivity at the time of the call: no praises when online, a
        // connection error when offline.
        if (DeviceUtils.isNetworkAvailable(getActivity())) {
            emptyView.setText(getString(R.string.no_praises));
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.im_empty_messages, 0, 0);
        } else {
            emptyView.setText(getString(R.string.no_internet_connection));
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.im_empty_connection_error, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing is sent without a connection or with an empty body. The body is not trimmed, so
        // text made only of spaces is still sent.
        if (DeviceUtils.checkInternetWithToast(getActivity())) {

            final String bodyText = writeStuffView.getStuffBodyText();

            if (!bodyText.isEmpty()) {

                new AsyncTask<Void, Void, ApiResponse2>() {

                    // Set in doInBackground and read in onPostExecute; AsyncTask makes the
                    // background write visible on the main thread.
                    private UserPraise praise;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        writeStuffView.setSending(true);
                    }

                    @Override
                    protected ApiResponse2 doInBackground(Void... voids) {
                        // The request runs synchronously on the background thread, and the body is
                        // parsed only for a successful response.
                        ApiResponse2 response = UserApis.addUserPraise(userId, bodyText).execute();
                        if (response.isSuccess()) {
                            praise = JsonParser2.parsePraise(response.getBody());
                        }

                        return response;
                    }

                    @Override
                    protected void onPostExecute(ApiResponse2 response) {
                        super.onPostExecute(response);
                        // Both a success status and a parsed praise are needed; otherwise the
                        // error handler reports the response and the typed text is kept.
                        if (praise != null && response.isSuccess()) {

                            //add the new praise to the DB
                            ContentValues values = new ContentValues(7);
                            praise.toContentValues(values);
                            // Writes the praise into the provider through update with no
                            // selection; the text is cleared only after this.
                            mContext.getContentResolver().update(UserPraise.UserPraiseContract.URI, values, null, null);

                            //clear the text once we've been successful
                            writeStuffView.clearText();
                        } else {
                            ApiErrorHandler.showError(getActivity(), response);
                        }

                        // Reset in both branches, so the view leaves its sending state after
                        // either outcome.
                        writeStuffView.setSending(false);
                    }
                }.execute();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Selects this user's rows with all columns and the provider's default order.
        return new CursorLoader(mContext, UserPraise.UserPraiseContract.URI, null, "user_id =  ?",
                new String[]{String.valueOf(userId)}, null);
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor returns the old cursor without closing it; the CursorLoader owns and closes
        // the cursors it delivers.
        praiseAdapter.swapCursor(cursor);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor before the loader releases it, so the list no longer reads from it.
        praiseAdapter.swapCursor(null);
    }

    private class PraiseAdapter extends CursorAdapter {


        /**
         * Starts with no cursor; rows appear once showCursor swaps in the loader's result.
         */
        public PraiseAdapter() {
            super(UserPraisesFragment.this.mContext, null, true);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position instead of a database row id.
            return position;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LightBodyItemView view = new LightBodyItemView(getActivity());
            bindView(view, context, cursor);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            UserPraise praise = new UserPraise(cursor);

            // The praiser's photo comes from the local user record, and an empty URL is passed if
            // that user is missing. The name and message come from the praise row itself.
            User praiser = HubDataAccess.getInstance().getUser(praise.getPraisedBy());
            String profileUrl = praiser != null ? praiser.getProfilePhotoUrl() : "";
            PeopleHelper.loadProfileImage(profileUrl, getActivity(), ((LightBodyItemView) view).getPhotoIV());

            ((LightBodyItemView) view).setData(praise.getPraisedByName(), praise.getMessage(), DateTextFormatter.formatDateTime(praise.getTimeRecorded()));
        }
    }

}
