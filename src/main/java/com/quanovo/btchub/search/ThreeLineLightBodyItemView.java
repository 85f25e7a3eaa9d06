/*
 * A search-result row with an icon and three text lines inflated from
 * list_item_three_line_light_body. Callers fill the texts with setData and reach the child views
 * through the getters, and SearchFragment calls setIsNewState(false) after an item is opened.
 */
package com.quanovo.btchub.search;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

// Three line list item used in search results.
public class ThreeLineLightBodyItemView extends RelativeLayout {

    ImageView photoView;
    TextView titleView;
    TextView bodyView;
    TextView body2View;


    public ThreeLineLightBodyItemView(Context context) {
        super(context);
        LayoutInflater inflater = ViewUtils.inflaterFor(context);
        inflater.inflate(R.layout.list_item_three_line_light_body, this);


        // The layout must contain these ids, or the fields stay null and the setters throw.
        photoView = (ImageView) findViewById(R.id.imageView_icon);
        titleView = (TextView) findViewById(R.id.textView_title);
        bodyView = (TextView) findViewById(R.id.textView_body);
        body2View = (TextView) findViewById(R.id.textView_body2);

    }




        /**
         * Returns the same ImageView as getIconView.
         */
        public ImageView getPhotoIV() {
            return photoView;
        }


        /**
         * Replaces all three lines at once.
         */
        public void setData(String title, String body, String body2){
            titleView.setText(title);
            bodyView.setText(body);
            body2View.setText(body2);
        }



    // bold title marks an unread item
    public void setIsNewState(boolean isNew) {
        // A null typeface with a style keeps the default font family and changes only the weight.
        titleView.setTypeface(null, isNew ? Typeface.BOLD : Typeface.NORMAL);
    }


    public TextView getTitleTV(){
        return titleView;
    }
    public TextView getBodyTV(){
        return bodyView;
    }
    public TextView getBody2TV(){
        return body2View;
    }
    public ImageView getIconView(){
        return photoView;
    }


}
