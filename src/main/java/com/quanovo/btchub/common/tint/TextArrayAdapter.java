/*
 * ArrayAdapter that applies the current text tint to each row, plus a factory that builds one from
 * a text-array resource.
 */
package com.quanovo.btchub.common.tint;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TextArrayAdapter<T> extends ArrayAdapter<T> {
    public TextArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled by the superclass, so tint is reapplied on every call.
        View v = super.getView(position, convertView, parent);

        // Rows whose root is not a TextView are returned untinted.
        if (v instanceof TextView)
            ColorTinter.getInstance().tintTextColor(((TextView)v));

        return v;
    }

    public static TextArrayAdapter<CharSequence> createFromTextArray(Context context, int textArrayResId, int resource) {
        Resources res = context.getResources();
        CharSequence[] strings = res.getTextArray(textArrayResId);
        return new TextArrayAdapter<>(context, resource, strings);
    }
}
