/*
 * A square popup that shows a text annotation's text on a background in the annotation's colour.
 * In editable mode the content is an EditText and the keyboard is requested; otherwise it is a
 * plain TextView. Callers read the result back through getText, for example when the popup is
 * dismissed.
 */
package com.quanovo.btchub.annotations.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.annotations.AnnotationStyles;
import com.quanovo.btchub.annotations.models.TextAnnotation;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class AnnotationPopup extends PopupWindow {
	/**
	 * Side length of the square popup in pixels; HAOverlayView also uses it to decide where the
	 * popup goes.
	 */
	public static final int POPUP_SIZE = ViewUtils.dipToPx(200);
	private static final int PADDING = App.getContext().getResources().getDimensionPixelSize(R.dimen.tiny);
	private final TextView contentView;
	private final boolean editable;

	public AnnotationPopup(Context context, boolean editable, TextAnnotation annotation) {
		super(POPUP_SIZE, POPUP_SIZE);
		this.editable = editable;
		// Being focusable lets the EditText take keyboard input, and outside touches dismiss the
		// popup.
		setFocusable(true);
		setOutsideTouchable(true);

		final int commentBackgroundColor = AnnotationStyles.getBackgroundColor(annotation.colorIndex);
		setBackgroundDrawable(new ColorDrawable(commentBackgroundColor));

		if (editable) {
			// In edit mode the keyboard is shown as soon as the popup window gets focus.
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			contentView = new EditText(context);
		} else {
			contentView = new TextView(context);
		}
		contentView.setText(annotation.text);

		// The content view's own background is removed so the popup's colour drawable shows
		// through. setBackground exists only from Jelly Bean, so older versions use the older
		// setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			contentView.setBackground(null);
		} else {
			contentView.setBackgroundDrawable(null);
		}
		contentView.setGravity(Gravity.TOP | Gravity.LEFT);
		contentView.setPadding(PADDING, PADDING, PADDING, PADDING);
		setContentView(contentView);
	}

	public String getText() {
		return contentView.getText().toString();
	}

	public boolean isEditable() {
		return editable;
	}

}
