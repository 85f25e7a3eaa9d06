package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * Values are read from native code during class initialization; the native library must be loaded
 * first or this type becomes unusable.
 */
public enum TGVAppUe2FileviewerSelAttributesVerticalAlignment implements
		TGVEnum {

	// top text flow alignment
	TOP (nativeEnumTop()),

	// middle text flow alignment
	MIDDLE (nativeEnumMiddle()),

	// bottom text flow alignment
	BOTTOM (nativeEnumBottom());

	private final int value;

	TGVAppUe2FileviewerSelAttributesVerticalAlignment(final int value) {
		this.value = value;
	}

	public final int toInt() {
		return value;
	}

	private static native int nativeEnumTop();
	private static native int nativeEnumMiddle();
	private static native int nativeEnumBottom();
}
