/*
 * A list row that inflates a caller-supplied layout into itself, shows a group title and an icon
 * picked by a numeric mode, and keeps an integer type for its caller. It re-tints its title
 * whenever it is notified of a tint change.
 */
package com.quanovo.btchub.search;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class ListItemSearchGroup extends LinearLayout implements TintChangeListener {

    private TextView title;
    private ImageView icon;
    /**
     * Only stored and returned here. Callers set and read it; nothing in this class acts on it.
     */
    private int type;

    public ListItemSearchGroup(Context context, int layout) {
        super(context);
        // Inflating with this as root attaches the layout inside this LinearLayout. The layout
        // must contain android.R.id.text1 and R.id.imageView1, or the fields stay null and the
        // setters throw.
        View v = ViewUtils.inflaterFor(context).inflate(layout, this);
        title = (TextView) v.findViewById(android.R.id.text1);
        icon = (ImageView) v.findViewById(R.id.imageView1);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Mode 0 only makes the icon background transparent and leaves any image already set. Modes 1
     * to 3 set a drawable. Any other value changes nothing.
     */
    public void setIconMode(int index){
        switch(index){
            case 0:
                icon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
            case 1: //Stories only
                icon.setImageResource(R.drawable.ic_search_sidebar_story);
                break;
            case 2: //Files Only
                icon.setImageResource(R.drawable.ic_search_sidebar_file);
                break;
            case 3: //People Only
                icon.setImageResource(R.drawable.ic_search_sidebar_people);
                break;
        }
    }

    @Override
    public void onTintChanged() {
        // Only the title is tinted. The icon keeps its drawable colors.
        ColorTinter.getInstance().tintTextAll(title);
    }
}
