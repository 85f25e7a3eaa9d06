/*
 * Lists the comments of one story from a CursorLoader over the comment-with-user view, ordered so
 * each thread's replies follow their top-level comment, and lets the user post, reply to and
 * delete comments. The story id comes from the "_id" argument, and the loader starts in
 * onActivityCreated. One send listener serves both the bottom editor, tagged -1, and each row's
 * reply editor, tagged with its thread id; a successful post writes the returned comment into the
 * local database. Reply state (replyTargetId, replyText, replyHolder) is shared between the reply
 * click listener and bindView, which opens the editor only on the row whose comment id matches
 * replyTargetId. Deletion asks for confirmation and then runs DeleteCommentTask.
 */
package com.quanovo.btchub.story;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.TintChangeListener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.views.WriteStuffView;
import com.quanovo.btchub.people.PeopleHelper;

public class StoryCommentsFragment extends Fragment implements LoaderManager.LoaderCallbacks, StateSaver, TintChangeListener {
    public static final String TAG = StoryCommentsFragment.class.getSimpleName();

    private ListView mListView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private CommentAdapter commentAdapter;
    private int storyId;
    /**
     * Set from the tapped row's tag just before the confirmation dialog is shown, and read when
     * the dialog's action runs.
     */
    private String commentIdToDelete;
    private WriteStuffView commentWriteView;
    /**
     * Holder whose reply editor was last opened; null when none is open.
     */
    private CommentViewHolder replyHolder;
    /**
     * Mirrors the text typed into any reply editor, so it can be restored when rows are rebound
     * onto recycled views.
     */
    private String replyText;
    /**
     * Comment _id of the row that should show the reply editor; 0 means no row.
     */
    private int replyTargetId;

    private Context mContext;

    // View holder for a comment list item
    class CommentViewHolder {
        LinearLayout innerContainer;
        TextView titleText, bodyText, dateText;
        ImageView iconView;
        ImageButton deleteButton;
        ProgressBar deleteProgress;
        Button replyButton;
        WriteStuffView replyWriteView;
    }


    class CommentAdapter extends CursorAdapter {
        /**
         * Rewritten on every newView and bindView call, so it only holds the row currently being
         * built or bound.
         */
        CommentViewHolder holder;
        int currentUserId;

        public CommentAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            // Read once when the adapter is created and compared with each row's author_id to
            // decide whether the delete button shows.
            currentUserId = UserPreferences.getUserId();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = ViewUtils.inflaterFor(context);

            View v = inflater.inflate(R.layout.list_item_comment, parent, false);
            holder = new CommentViewHolder();
            holder.innerContainer = (LinearLayout)v.findViewById(R.id.inner_container);
            holder.iconView = (ImageView)v.findViewById(R.id.imageView_icon);
            holder.titleText = (TextView)v.findViewById(R.id.textView_title);
            holder.bodyText = (TextView)v.findViewById(R.id.textView_body);
            holder.dateText = (TextView)v.findViewById(R.id.textView_date);
            holder.replyButton = (Button)v.findViewById(R.id.btn_reply);
            holder.replyButton.setOnClickListener(onReplyClickListener);
            // The holder is stored under a key so the reply listener can reach it; the unkeyed tag
            // of the same button later holds the thread id.
            holder.replyButton.setTag(R.id.holder, holder);
            holder.deleteButton = (ImageButton)v.findViewById(R.id.btn_delete);
            holder.deleteButton.setOnClickListener(onDeleteClickListener);
            holder.deleteProgress = (ProgressBar)v.findViewById(R.id.progressBar_delete);
            holder.replyWriteView = (WriteStuffView)v.findViewById(R.id.writeStuffView);
            holder.replyWriteView.setButtonListener(onSendClickListener);
            // Tagging the send button with its own editor lets the shared send listener tell which
            // editor was used.
            holder.replyWriteView.setButtonTag(R.id.writeStuffView, holder.replyWriteView);
            holder.replyWriteView.addTextWatcher(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every reply editor writes into the one shared field, which is enough while
                    // only one editor is open at a time.
                    replyText = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            v.setTag(R.id.holder, holder);


            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            holder = (CommentViewHolder)v.getTag(R.id.holder);

            holder.bodyText.setText(cursor.getString(cursor.getColumnIndexOrThrow("comment")));
            holder.titleText.setText(cursor.getString(cursor.getColumnIndexOrThrow("author_first_name")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("author_last_name")));
            holder.dateText.setText(DateTextFormatter.formatDateTime(cursor.getInt(cursor.getColumnIndexOrThrow("created_at"))));
            int authorId = cursor.getInt(cursor.getColumnIndexOrThrow("author_id"));
            int parentId = cursor.getInt(cursor.getColumnIndexOrThrow("parent_id"));
            int isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("is_deleted"));
            int commentId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            // A top-level comment (parent_id read as 0) is its own thread, and a reply joins its
            // parent's; for example, comment 7 with parent 0 gives thread 7, and reply 9 with
            // parent 7 also gives thread 7.
            int tempThreadId = commentId;
            if (parentId != 0) {
                tempThreadId = parentId;
            }

            final int threadId = tempThreadId;
            final boolean isMine = (authorId == this.currentUserId);
            final boolean isDepth = parentId == 0;

            // CAN DELETE
            final boolean canDelete = isMine && isDeleted == 0;
            // CAN REPLY
            final boolean canReply = ConfigurationBundlePreferenceContainer.getInstance().getStory().isCommentsEnabled();

            holder.deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
            holder.deleteButton.setTag(commentId);
            // The spinner takes the delete button's place while a deletion is pending.
            holder.deleteProgress.setVisibility(isDeleted == 1 ? View.VISIBLE : View.GONE);
            // Show reply button only on top-level comments
            holder.replyButton.setVisibility(canReply && isDepth ? View.VISIBLE : View.GONE);
            ColorTinter.getInstance().tintButton(holder.replyButton);

            // The reply listener compares these thread ids to find the rows of the tapped thread.
            holder.replyButton.setTag(threadId);

            // Just show reply write view on toggle
            if (commentId == replyTargetId) {
                if (replyText != null) {
                    holder.replyWriteView.setStuffBodyText(replyText);
                }

                holder.replyWriteView.setVisibility(View.VISIBLE);
                holder.replyWriteView.requestInputFocus();
            } else {
                holder.replyWriteView.setVisibility(View.GONE);
            }

            holder.replyWriteView.onTintChanged();
            // The send listener reads this tag as the parent id of the new comment.
            holder.replyWriteView.setTag(threadId);

            PeopleHelper.loadProfileImage(cursor.getString(cursor.getColumnIndexOrThrow("profile_photo_url")), context, holder.iconView);

            // Replies are indented by one icon width, and top-level rows reset to zero padding
            // because recycled views may still carry a reply's padding.
            if (parentId != 0) {
                holder.innerContainer.setPadding(v.getResources().getDimensionPixelSize(R.dimen.icon_line_h_w), 0, 0, 0);
            } else {
                holder.innerContainer.setPadding(0, 0, 0, 0);
            }

            // The reply listener reads this unkeyed tag as the comment id of the thread's last
            // row.
            v.setTag(commentId);
        }
    }


    @SuppressWarnings ("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The raw LoaderCallbacks type forces this cast; the only loader created here yields a
        // Cursor.
        onCommentsLoaded((Loader<Cursor>)loader, (Cursor) data);
    }


    public static StoryCommentsFragment newInstance(Bundle arg) {
        StoryCommentsFragment f = new StoryCommentsFragment();
        f.setArguments(arg);
        return f;
    }

    @Override
    public void onTintChanged() {
        // Redraw list items
        mListView.invalidateViews();

        // Tint views outside the list
        commentWriteView.onTintChanged();
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        mContext = getActivity();
        // The arguments must contain "_id"; newInstance passes them in unchanged.
        storyId = getArguments().getInt("_id");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_story_comments, container, false);

        mListView = (ListView)root.findViewById(R.id.list);
        emptyView = (TextView)root.findViewById(R.id.empty);
        progressBar = (ProgressBar)root.findViewById(com.quanovo.btcoffice.R.id.progressBar);

        commentWriteView = (WriteStuffView)root.findViewById(R.id.writeStuffView);
        commentWriteView.setVisibility(ConfigurationBundlePreferenceContainer.getInstance().getStory().isCommentsEnabled() ? View.VISIBLE : View.GONE);
        commentWriteView.setButtonListener(onSendClickListener);
        commentWriteView.setButtonTag(R.id.writeStuffView, commentWriteView);
        // -1 is sent as the parent id when the bottom editor posts, marking a top-level comment.
        commentWriteView.setTag(-1);

        return root;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup list
        commentAdapter = new CommentAdapter(getActivity(), null, true);

        // Setup loader
        mListView.setAdapter(commentAdapter);
        // Until the first load the progress bar acts as the list's empty view, and
        // setListShown(true) switches to the text view.
        setListShown(false);
        // Passes a copy of the arguments as loader args, since onCreateLoader reads "_id" from
        // them.
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_comments, new Bundle(getArguments()), this);
    }

    private void setListShown(boolean show) {
        mListView.setEmptyView(show ? emptyView : progressBar);
        progressBar.setVisibility(show ? View.GONE : View.VISIBLE);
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
    public void onDestroy() {
        super.onDestroy();
        onSendClickListener = null;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch(id){
            case R.id.loader_comments:
                // The story id is turned into the string selection argument that the "story_id=?"
                // placeholder needs.
                String[] selectionArgs = QueryUtils.intArgs(args.getInt("_id"));

                // Sort key is the thread id, meaning the row's own _id when parent_id is NULL or
                // else parent_id, then created_at; for example, comment 5, reply 8 with parent 5,
                // and comment 6 give keys 5, 5, 6, so the rows come out as 5, 8, 6.
                return new CursorLoader(getActivity(),
                        Comment.Columns.URI_VIEW_COMMENT_WITH_USER,
                        null,
                        "story_id=?",
                        selectionArgs,
                        // This will make replies appear under the comment.
                        "CASE WHEN parent_id IS NULL THEN _id ELSE parent_id END,created_at ASC");

            default:
                // Only the comments loader id is served here.
                throw new IllegalArgumentException("Wrong loader id");
        }
    }


    public void onCommentsLoaded(Loader<Cursor> loader, Cursor comments) {
        // swapCursor returns the old cursor without closing it, which leaves closing to the loader
        // that owns it.
        commentAdapter.swapCursor(comments);
        setListShown(true);

    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so that no closed cursor is read after the reset.
        commentAdapter.swapCursor(null);
    }

    private View.OnClickListener onSendClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Looks up the editor whose button was tapped through the keyed tag set when the
            // editor was wired.
            final WriteStuffView writeView = (WriteStuffView)v.getTag(R.id.writeStuffView);

            // Nothing is sent without connectivity or with an empty body, and in that case the
            // reply state is left as it is.
            if(!DeviceUtils.checkInternetWithToast(mContext)
                    || DateTextFormatter.isEmpty(writeView.getStuffBodyText()))
                return;

            // The sending state is cleared in onPostExecute whatever the outcome.
            writeView.setSending(true);

            // Reset reply state
            replyHolder = null;
            replyText = null;
            replyTargetId = 0;

            new AsyncTask<WriteStuffView, Void, ApiResponse2>() {
                // Kept from doInBackground so onPostExecute can clear and reset the same editor.
                WriteStuffView pendingView;

                @Override
                protected ApiResponse2 doInBackground(WriteStuffView... writeViews) {
                    pendingView = writeViews[0];

                    String body = pendingView.getStuffBodyText();

                    // The editor's tag supplies the parent id: -1 for the bottom editor, or the
                    // thread id for a reply editor.
                    return StoryApis.addComment(storyId, body, (int) pendingView.getTag()).execute();
                }

                @Override
                protected void onPostExecute(ApiResponse2 response) {
                    if (response.isSuccess()) {
                        // Parse callback from server
                        Comment comment = JsonParser2.parseComment(response.getBody());
                        // The story id is set on the comment before it is stored, so the
                        // "story_id=?" query of this list can match it.
                        comment.setStoryId(storyId); // have this available on the comment from local DB
                        HubDataAccess.getInstance().updateComment(comment);

                        pendingView.clearText();

                    } else {
                        ApiErrorHandler.showError(getActivity(), response);
                    }

                    pendingView.setSending(false);
                }
            }.execute(writeView);
        }

    };

    private View.OnClickListener onDeleteClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Runnable deleteAction = new Runnable() {
                @Override
                public void run(){

                    if(!DeviceUtils.checkInternetWithToast(App.getContext())) {
                        return;
                    }

                    new DeleteCommentTask().execute(commentIdToDelete);
                }
            };

            // The tag is the Integer comment id set in bindView; it is stored as a string and
            // parsed back in DeleteCommentTask.
            commentIdToDelete = String.valueOf(v.getTag());

            // deleteAction is handed to the dialog, and connectivity is checked only when that
            // action runs.
            AlertDialogs.messageDialog(mContext, getString(R.string.delete_this_comment_query), deleteAction).show();
        }

    };


    /**
     * Loop through child reply views and show/hide the reply write view based on toggle
     */
    private View.OnClickListener onReplyClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            CommentViewHolder clicked = (CommentViewHolder)v.getTag(R.id.holder);
            // The thread id of the tapped row, which is always a top-level comment because only
            // those rows show the reply button.
            int pid = (int)clicked.replyButton.getTag();
            int position = 0;
            View last = null;
            CommentViewHolder holder = null;
            int lastPid;

            // Loop list for parent id
            for (lastPid = 0; position < commentAdapter.getCount() && lastPid != pid; lastPid = (int)holder.replyButton.getTag(), position++) {
                last = commentAdapter.getView(position, null, null);
                holder = (CommentViewHolder)last.getTag(R.id.holder);
            }

            // Keep looping until the last reply of the thread
            while(position < commentAdapter.getCount() && lastPid == pid) {
                View next = commentAdapter.getView(position, null, null);
                CommentViewHolder h = (CommentViewHolder)next.getTag(R.id.holder);
                lastPid = (int)h.replyButton.getTag();
                if (lastPid == pid) {
                    last = next;
                    holder = h;
                }
                position++;
            }

            if (holder != null) {
                // The row was freshly bound, so its editor is visible only if its id already
                // equals replyTargetId; this makes a second tap close the editor.
                if (holder.replyWriteView.getVisibility() == View.VISIBLE) {
                    // Hide
                    replyHolder = null;
                    replyTargetId = 0;
                    replyText = null;
                    mListView.invalidateViews();
                } else {
                    // Hide other first if there is any
                    if (replyHolder != null) {
                        // The previous editor is hidden at once instead of waiting for its row to
                        // be rebound.
                        replyHolder.replyWriteView.setVisibility(View.GONE);
                    }
                    replyHolder = holder;
                    // invalidateViews then rebinds the rows, and bindView opens the editor on the
                    // row whose id matches this one.
                    replyTargetId = (int)last.getTag();
                    // Refresh adapter
                    mListView.invalidateViews();

                }




            }
        }


    };


    /**
     * Runs the deletion optimistically: the row is flagged as pending in the local database, the
     * API call is made, and then the row is removed on success or unflagged on failure.
     */
    class DeleteCommentTask extends AsyncTask<String, Void, ApiResponse2>{
        private int commentId;

        @Override
        protected ApiResponse2 doInBackground(String... params) {
            commentId = Integer.parseInt(params[0]);
            // Setting the flag before the network call makes bound rows show the spinner and hide
            // the delete button while the request runs.
            HubDataAccess.getInstance().setCommentDeleted(commentId, 1);

            ApiResponse2 response = StoryApis.deleteComment(commentId).execute();
            if(response.isSuccess()){
                HubDataAccess.getInstance().deleteComments(commentId);
            }else{
                // Setting the flag back to 0 restores the delete button after a failure.
                HubDataAccess.getInstance().setCommentDeleted(commentId, 0);
            }

            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse2 response) {
            if(!response.isSuccess()){
                // On success the local row was already removed in the background, so only failures
                // need UI here.
                ApiErrorHandler.showError(getActivity(), response);
            }
        }}


    @Override
    public void saveState(Bundle outState) {
        // Takes the story id from the given bundle and reloads the comments with that bundle as
        // loader args, so it must contain "_id".
        this.storyId = outState.getInt("_id");

        getLoaderManager().restartLoader(R.id.loader_comments, outState, this);
    }
}
