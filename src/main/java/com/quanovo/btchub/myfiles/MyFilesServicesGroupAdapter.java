/*
 * Turns each service row from the cursor into a one-line list item with an icon and a label,
 * choosing both by the row's service_type. Types 0 and 1 get fixed labels and the full tint. Types
 * 2 to 5 show the row's name column with the state-colour tint, and unknown types throw. The
 * adapter starts with no cursor and no auto-requery, so the owner must supply one.
 */
package com.quanovo.btchub.myfiles;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class MyFilesServicesGroupAdapter extends CursorAdapter {

	public MyFilesServicesGroupAdapter(Context context) {
		super(context, null, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ColorTinter tinter = ColorTinter.getInstance();

		int iconResid = 0;
		int nameResid = 0;
		boolean isSelectable = false;

		// service_type is read as a long and narrowed to int for the switch.
		int serviceType = (int)cursor.getLong(cursor.getColumnIndex("service_type"));

		switch(serviceType) {
			case 0:
				iconResid = R.drawable.sel_myfiles_services_myfiles;
				nameResid = R.string.my_content;
				isSelectable = true;
				break;
			case 1:
				iconResid = R.drawable.sel_myfiles_services_on_device;
				nameResid = R.string.device;
				isSelectable = true;
				break;
			case 2:
				iconResid = R.drawable.im_myfiles_dropbox;
				break;
			case 3:
				iconResid = R.drawable.im_myfiles_googledrive;
				break;
			case 4:
				iconResid = R.drawable.im_myfiles_box;
				break;
			case 5:
				iconResid = R.drawable.im_myfiles_onedrive;
				break;
			default:
				throw new IllegalArgumentException("ServiceType " + serviceType + " not supported");
		}
		
		// The device service is dimmed to 30% opacity while storage write permission is denied.
		// Otherwise alpha is reset to full, because recycled views may still carry the dimmed
		// value.
		if(serviceType == 1 && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
			view.setAlpha(0.3f);
		} else{
			view.setAlpha(1.0f);
		}

		TextView textView = (TextView)view.findViewById(R.id.textView_title);

		// A zero label id means no fixed string, so the row's own name is shown.
		if(nameResid != 0){
			textView.setText(nameResid);
		} else{
			textView.setText(cursor.getString(cursor.getColumnIndex("name")));
		}

		if(iconResid != 0){
			textView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(iconResid), null, null, null);
		}

		// Local services get the full text tint; the other service types use the state colour
		// tint.
		if(isSelectable){
			tinter.tintTextAll(textView);
		} else{
			tinter.tintTextStateColor(textView);
		}

		textView.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.normal));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return ViewUtils.inflaterFor(context).inflate(R.layout.group_item_line, parent, false);
	}
}
