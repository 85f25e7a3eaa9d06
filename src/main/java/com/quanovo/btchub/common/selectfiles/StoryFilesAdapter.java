package com.quanovo.btchub.common.selectfiles;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.story.StoryOpener;

import java.util.HashSet;
import java.util.Set;

/**
 * Two-level list with stories as groups and their files as children. Selection is kept in a set of
 * HubFile, so it survives view reuse while scrolling.
 */
class StoryFilesAdapter extends CursorTreeAdapter {
    private final Context mContext;
    private String filterText;
    private final Set<HubFile> selectedFiles = new HashSet<>();
    private final SelectionChangeListener selectionListener;

    StoryFilesAdapter(final Context context, final SelectionChangeListener selectionListener)
    {
        // Starts with no cursor. autoRequery is false, so data changes only arrive through
        // changeCursor.
        super(null, context, false);
        mContext = context;
        this.selectionListener = selectionListener;
    }

    public void setFilterText(String filterText) { this.filterText = filterText; }

    Set<HubFile> getSelectedFiles() { return selectedFiles; }

    /**
     * Get the Cursor that contains files belonging to a story.
     * The query runs asynchronously and the children cursor is set once it completes.
     * @return null
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // store the position of the story cursor when the request was sent then change the files cursor
        // when the async request completes.
        final int groupPos = groupCursor.getPosition();
        // the group cursor the request belongs to; a replaced group cursor makes groupPos meaningless
        final Cursor requestGroupCursor = groupCursor;
        // get the files cursor from inside an asynchronous task
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] objects) { return this.queryChildren((Integer[]) objects); }

            @Override
            protected void onPostExecute(Object cursor) { this.onChildrenLoaded((Cursor) cursor); }

            protected Cursor queryChildren(Integer... integers)
            {
                int groupId = integers[0];
                // Uses the same filter as the story query in StoryFilesFragment, so only matching
                // files are shown under a matching story.
                String filter = (filterText == null || filterText.length() <= 0) ? "" : " AND description LIKE ?";
                String[] args = QueryUtils.intArgs(groupId);
                if (filter.length() > 0) {
                    // The story id stays first, matching the order of the placeholders in the
                    // selection below.
                    args = new String[]{args[0], "%" + filterText + "%"};
                }
                return mContext.getContentResolver().query(HubFile.D.URI,
                        null,
                        "story_id=? AND source_id IS NULL AND _id>=0" + filter,
                        args, null);
            }

            // onPostExecute runs on the main thread, which is where the adapter's children cursor
            // is changed.
            protected void onChildrenLoaded(Cursor cursor)
            {
                // groupPos was captured when the request started, so the cursor is attached to
                // that story even if the group cursor has since moved. getChildrenCursor returns
                // null, so the group shows no children until this runs.
                // If the group cursor has been replaced since the request, the files are dropped.
                if (getCursor() != requestGroupCursor) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                setChildrenCursor(groupPos, cursor);
            }
        }.execute(new Integer[]{Integer.valueOf(groupCursor.getInt(groupCursor.getColumnIndexOrThrow("_id")))});

        // return null initially
        return null;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
        final StoryViewHolder holder = new StoryViewHolder();

        // inflate the story line used for file selection
        View view = LayoutInflater.from(context).inflate(R.layout.group_item_story_line_select_files, viewGroup, false);
        holder.icon = (ImageView) view.findViewById(R.id.imageView_icon);
        holder.title = (TextView) view.findViewById(R.id.textView_title);

        // display the score according to configuration
        holder.score = (TextView) view.findViewById(R.id.textView_content_score);
        // Score visibility is set once when the view is created, not on each bind.
        if (ConfigurationBundlePreferenceContainer.getInstance().getStory().isContentScoreEnabled()) {
            holder.score.setVisibility(View.VISIBLE);
        } else {
            holder.score.setVisibility(View.GONE);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean b) {
        final Story story = new Story(cursor);
        StoryViewHolder holder = (StoryViewHolder) view.getTag();

        // set the title of the story
        holder.title.setText(story.getTitle());

        // load the story icon
        StoryOpener.loadIcon(context, story, holder.icon, ImageProcessor.IconSize.Small);

        // set the score
        final String scoreString = String.valueOf((int) story.getContentScore());
        // The score is cast to int, so a fractional score loses its fraction. For example, 7.9
        // shows as 7.
        holder.score.setText(scoreString);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean b, ViewGroup viewGroup) {
        final FileViewHolder holder = new FileViewHolder();

        // inflate the hub file view
        View view = LayoutInflater.from(context).inflate(R.layout.group_item_hubfile_line, viewGroup, false);
        // indent the hub file below its story
        view.setPadding(context.getResources().getDimensionPixelSize(R.dimen.expandable_list_child_left_padding), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        // the background shows whether the file is selected
        view.setBackgroundResource(R.drawable.sel_general_onclick_activated_light);

        // hide the overflow button
        view.findViewById(R.id.button_overflow).setVisibility(View.INVISIBLE);

        // hub file view holder
        holder.icon = (ImageView) view.findViewById(R.id.imageView_icon);
        holder.title = (TextView) view.findViewById(R.id.textView_title);
        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindChildView(final View view, Context context, Cursor cursor, boolean b) {
        // A new HubFile is built on every bind. contains and remove therefore rely on HubFile
        // equality rather than on object identity.
        final HubFile file = new HubFile(cursor);
        final FileViewHolder holder = (FileViewHolder) view.getTag();

        // set the icon
        PicassoProvider.getPicasso(context)
                .load(ImageProcessor.getFileIconRes(file.getName(),
                        ImageProcessor.IconSize.Tiny))
                .into(holder.icon);
        // set the title
        holder.title.setText(file.getDescription());
        // if this file is selected, set it as activated in ui
        view.setActivated(selectedFiles.contains(file));

        // if this file is clicked on, select or unselect the file
        view.setOnClickListener(new View.OnClickListener()
        {
            // The activated state drives both the background and this toggle, so it must stay in
            // step with selectedFiles.
            @Override
            public void onClick(View viewClicked) {
                // toggle the selection
                boolean selected = !viewClicked.isActivated();
                // set the view state
                viewClicked.setActivated(selected);
                // if this file was just selected
                if (selected) {
                    // add to list of selected files
                    selectedFiles.add(file);
                }
                // if this file was remove from selection
                else {
                    // remove from list of selected files
                    selectedFiles.remove(file);
                }
                // if there is a listener for the selection changing
                if (selectionListener != null) {
                    // call the listener to notify the change
                    selectionListener.onSelectionChanged();
                }
            }
        });
    }

    /**
     * ViewHolder for the story list view
     */
    static class StoryViewHolder {
        ImageView icon;
        TextView title;
        TextView score;
    }

    /**
     * ViewHolder for this file list view
     */
    static class FileViewHolder {
        ImageView icon;
        TextView title;
    }
}
