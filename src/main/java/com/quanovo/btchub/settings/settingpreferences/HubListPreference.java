/*
 * A list preference that replaces the standard picker with a HubAlertDialog holding a
 * single-choice ListView of the entries. A click opens the dialog with the row checked whose index
 * is parsed from the stored value. Picking a row writes that row's entry value to BasePreferences
 * and closes the dialog. The dialog is given this preference as its tint listener, so a tint
 * change redraws the rows through the adapter.
 */
package com.quanovo.btchub.settings.settingpreferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class HubListPreference extends ListPreference implements TintChangeListener {

    private HubAlertDialog alertDialog;
    private int selectedIndex;

    Context mContext;

    public HubListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    @Override
    protected void onClick() {
        showEntryDialog();
    }

    EntryAdapter adapter = null;

    private void showEntryDialog() {
        // The stored value is used directly as a row index, so entry values are expected to be
        // "0", "1", … in order. A stored "1" checks the second row, and a missing key checks the
        // first.
        selectedIndex = Integer.parseInt(BasePreferences.getInstance().getString(getKey(), "0"));

        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // The same length check as ListPreference makes, since rows come from entries while stored
        // values come from entryValues at the same position.
        if (entries == null || entryValues == null || entries.length != entryValues.length ) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        adapter = new EntryAdapter(mContext);

        alertDialog = new HubAlertDialog(mContext);
        alertDialog.setTitle(getTitle());

        alertDialog.setNeutralButton(R.string.cancel, null);

        ListView listView = new ListView(mContext);

        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.normal);

        listView.setPadding(padding, padding, padding, padding);

        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The choice mode is set first because setItemChecked only records a checked row when a
        // choice mode is active.
        listView.setItemChecked(selectedIndex, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Stores the entry value string for the clicked row, not the row index.
                BasePreferences.getInstance().putString(getKey(), getEntryValues()[position].toString());
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(listView);
        alertDialog.setChildTintChanged(this);
        alertDialog.show();

    }

    /**
     * Left empty because onClick builds its own dialog in showEntryDialog, so the base builder
     * path is not used.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    }

    @Override
    public void onTintChanged() {
        // Redrawing makes getView run again, which reapplies the current tint to each row.
        adapter.notifyDataSetChanged();
    }

    private class EntryAdapter extends BaseAdapter {

        public EntryAdapter(Context context) {
        }

        @Override
        public int getCount() {
            // The row count follows the entries array, and getItem and getItemId simply return the
            // position.
            return getEntries().length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row is inflated fresh, ignoring convertView, so every call gets a new view to
            // tint.
            View view = ViewUtils.inflaterFor(mContext).inflate(R.layout.list_item_single_choice, null);

            CheckedTextView checkedTextView = (CheckedTextView)view;
            checkedTextView.setText(getEntries()[position]);
            // Tint is applied each time a row is built, which is why a data-set change notice is
            // enough to pick up new colours.
            ColorTinter.getInstance().tintCheckedTextView(checkedTextView);

            return view;

        }
    }
}
