/*
 * Lets the user pick one readable, non-hidden channel from a list filtered by name and returns its
 * id as the result. Typing in the filter box stores the text and restarts the loader.
 * onCreateLoader turns that text into a LIKE condition, and onLoadFinished swaps the new cursor
 * into ChannelAdapter and hides the loading view. Tapping a row records its id. OK returns that id
 * under channel_id with RESULT_OK, while Cancel finishes without setting a result.
 */
package com.quanovo.btchub.common.dialogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ImageProcessor;

public class SelectChannelActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, TintChangeListener {
    private ChannelAdapter adapter;
    private ListView mListView;
    private EditText filterEdit;
    private String filterText;
    /**
     * Holds the row id of the last tapped channel; it stays 0 until a row is tapped.
     */
    private long selectedId;
    private Button okButton;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_channel);

        final String actionText = getIntent().getStringExtra("action_text");

        TextView titleView = ((TextView) findViewById(R.id.textView_title));
        // The title fills the select_entity format with the configured display name for channels.
        String title = String.format(getString(R.string.select_entity),
                ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getChannelName());
        titleView.setText(title);

        mListView = ((ListView) findViewById(R.id.list));
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        adapter = new ChannelAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id comes from the cursor's _id column, as CursorAdapter reports it.
                selectedId = id;
                // Clears the list's checked state, marks the tapped view as selected, and enables
                // OK once a row has been chosen.
                mListView.clearChoices();
                view.setSelected(true);
                okButton.setEnabled(true);
            }
        });

        filterEdit = ((EditText) findViewById(R.id.editText_filter));
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterText = s.toString();
                // Each keystroke restarts the loader so the query is rebuilt from the new
                // filterText; any pending load for the previous text is discarded.
                getSupportLoaderManager().restartLoader(R.id.loader_select_channel, null, SelectChannelActivity.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // okButton is assigned after the item listener above that uses it; that listener runs only
        // on a tap, which happens after onCreate has finished.
        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setText(actionText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("channel_id", selectedId);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        getSupportLoaderManager().restartLoader(R.id.loader_select_channel, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tint listener is added in onStart and removed in onStop, so it recolors the filter
        // box only while the activity is visible.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintEditText(filterEdit);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For example, the filter text ne adds AND name LIKE ? with the argument %ne%, which
        // matches any name containing ne; the text is bound as an argument rather than placed in
        // the SQL string. Null or empty text keeps only the hidden/readable condition.
        String selection = "is_hidden=0 AND is_readable=1";
        String[] selectionArgs = null;
        if (filterText != null && filterText.length() > 0) {
            selection += " AND name LIKE ?";
            selectionArgs = new String[]{"%" + filterText + "%"};
        }
        return new CursorLoader(
                this,
                Channel.Columns.URI,
                null,
                selection,
                selectionArgs,
                "name ASC");
    }

    public void showCursor(Loader<Cursor> loader, Cursor c) {
        // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(c);
        mListView.setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.GONE);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    private class ChannelAdapter extends CursorAdapter {

        public ChannelAdapter(Context context) {
            // The adapter starts with no cursor, so rows appear only after the first swapCursor.
            super(context, null, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row view keeps its title and icon views in a holder tag, so bindView skips
            // findViewById when a view is reused.
            View v = getLayoutInflater().inflate(R.layout.group_item_channel_line, parent, false);
            ChannelViewHolder holder = new ChannelViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.textView_title);
            holder.iconView = (ImageView) v.findViewById(R.id.imageView_feature);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
            // The name column is required and throws if absent; the icon file name is passed to
            // ImageProcessor together with the tiny size and the generic channel drawable.
            holder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            String iconFileName = cursor.getString(cursor.getColumnIndex("featured_img_filename"));

            ImageProcessor.loadFileIconByName(context, iconFileName, holder.iconView, ImageProcessor.IconSize.Tiny, R.drawable.im_generic_channel_list);
        }

        class ChannelViewHolder {
            TextView titleView;
            ImageView iconView;
        }
    }

}
