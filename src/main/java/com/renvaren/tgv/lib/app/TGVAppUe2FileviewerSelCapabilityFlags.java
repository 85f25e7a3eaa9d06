package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Constants are declared in the same order as the bit list on the event's capabilities field,
 * TEXT_STYLE for bit 0 through MERGE for bit 22. Each value is supplied by native code, so whether
 * it is a bit index or a mask is not fixed here; test flags with toInt, never ordinal().
 */
public enum TGVAppUe2FileviewerSelCapabilityFlags implements TGVEnum {

	// Text style change
	TEXT_STYLE (nativeEnumTextStyle()),
	// Text read, insert, replace, and delete
	TEXT_CHANGE (nativeEnumTextChange()),
	// Copy, cut, clear
	COPY (nativeEnumCopy()),
	// Paste
	PASTE (nativeEnumPaste()),
	// Absolute position moves (as opposed to relative position moves)
	ABSOLUTE_MOVE (nativeEnumAbsoluteMove()),
	// Resize
	RESIZE (nativeEnumResize()),
	// Structural change to tables
	TABLE_CHANGE (nativeEnumTableChange()),
	// Text and border forecolour change
	FOREGROUND_COLOUR (nativeEnumForegroundColour()),
	// Filled shape background colour change
	BACKGROUND_COLOUR (nativeEnumBackgroundColour()),
	// Horizontal alignment change. If not supported 4 buttons show disabled
	HORIZONTAL_ALIGN (nativeEnumHorizontalAlign()),
	// Vertical Text Alignment
	VERTICAL_ALIGN (nativeEnumVerticalAlign()),
	// Insert a Picture (i.e., PNG, JPEG, GIF)
	INSERT_PICTURE (nativeEnumInsertPicture()),
	// Insert a Shape (i.e., rectangle, ellipse)
	INSERT_SHAPE(nativeEnumInsertShape()),
	// Display slider for Rotation of objects
	ROTATE(nativeEnumRotate()),
	// Support TextSelect
	TEXT_SELECT (nativeEnumTextSelect()),
	// Display Popup Menu - used to disable Cut and Copy buttons
	POPUP(nativeEnumPopup()),
	// Display Paint Box
	ANNOTATE(nativeEnumAnnotate()),
	// Delete selected rows or columns
	DELETE(nativeEnumDelete()),
	// Support inserting and editing of annotation comments
	INSERT_ANNOTATION(nativeEnumInsertAnnotation()),
	// Support for reading and updated of annotation content
	ANNOTATION_CONTENT(nativeEnumAnnotationContent()),
	// Support object z-order arrangement
	ARRANGE(nativeEnumArrange()),
	// Support for reading of Misspell zones
	MISSPELL(nativeEnumMisspell()),
	// Support for merging/unmerging cells
	MERGE(nativeEnumMerge());

	private final int value;

	TGVAppUe2FileviewerSelCapabilityFlags(final int value) {
		this.value = value;
	}

	/**
	 * Because the value comes from native code, adding or reordering constants does not change it,
	 * and the numbers need not be contiguous.
	 */
	public final int toInt() {
		return value;
	}

	/**
	 * There is one native getter per constant, and each must exist in the library or class
	 * initialization fails.
	 */
	private static native int nativeEnumTextStyle();
	private static native int nativeEnumTextChange();
	private static native int nativeEnumCopy();
	private static native int nativeEnumPaste();
	private static native int nativeEnumAbsoluteMove();
	private static native int nativeEnumResize();
	private static native int nativeEnumTableChange();
	private static native int nativeEnumForegroundColour();
	private static native int nativeEnumBackgroundColour();
	private static native int nativeEnumHorizontalAlign();
	private static native int nativeEnumVerticalAlign();
	private static native int nativeEnumInsertPicture();
	private static native int nativeEnumInsertShape();
	private static native int nativeEnumRotate();
	private static native int nativeEnumTextSelect();
	private static native int nativeEnumPopup();
	private static native int nativeEnumAnnotate();
	private static native int nativeEnumDelete();
	private static native int nativeEnumInsertAnnotation();
	private static native int nativeEnumAnnotationContent();
	private static native int nativeEnumArrange();
	private static native int nativeEnumMisspell();
	private static native int nativeEnumMerge();
}
