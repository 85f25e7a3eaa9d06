/*
 * Builds the list of layouts offered in the layouts popup from the configuration's layout bits.
 * Each one is rendered as a LayoutItemView, and the layout passed to setSelectedLayout is marked.
 */
package com.quanovo.btchub.channels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanovo.btchub.channels.views.LayoutItemView;
import com.quanovo.btchub.common.models.Layouts.HubLayout;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.tint.ColorTinter;

import java.util.ArrayList;
import java.util.List;

/**
 * The layouts a tab may be shown in, as allowed by the configuration's layout bitmask (bits 3, 4
 * and 5 in the order of HubLayout), for the layouts popup grid.
 */
public class HubLayoutAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<HubLayout> layouts = new ArrayList<HubLayout>();
    private HubLayout selectedLayout;

    public HubLayoutAdapter(Context context) {
        mContext = context;
        reloadLayouts();
    }

    public void reloadLayouts() {
        ConfigurationBundlePreferenceContainer.Layout config = ConfigurationBundlePreferenceContainer.getInstance().getLayout();
        // The list is rebuilt from scratch in HubLayout order; with bits 3 and 5 set, STREAMS sits
        // at position 0 and TILES at 1, and with no bit set the grid is empty.
        layouts.clear();
        if (config.isBit3Set()) {
            layouts.add(HubLayout.CHANNELS_STORIES_STREAMS);
        }
        if (config.isBit4Set()) {
            layouts.add(HubLayout.CHANNELS_STORIES_LIST);
        }
        if (config.isBit5Set()) {
            layouts.add(HubLayout.CHANNELS_TILES);
        }
    }

    public List<HubLayout> getLayouts() {
        // The live list, not a copy, so it changes on the next reloadLayouts.
        return layouts;
    }

    public void setSelectedLayout(HubLayout layout) {
        selectedLayout = layout;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return layouts.size();
    }

    @Override
    public Object getItem(int position) {
        return layouts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The enum ordinal keeps a layout's id the same whichever other layouts are filtered out.
        return layouts.get(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutItemView itemView = convertView != null ? (LayoutItemView) convertView : new LayoutItemView(mContext);
        HubLayout layout = layouts.get(position);
        // Enum identity decides the selected look; a null selection marks none.
        itemView.setLayout(layout, layout == selectedLayout);
        ColorTinter.getInstance().tintTextColor(itemView);
        return itemView;
    }
}
