/*
 * Gives list styles, including an INVALID marker, int codes that native code supplies while the
 * enum initializes; toInt returns the stored code.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

public enum TGVAppUe2FileviewerSelAttributesListStyle implements TGVEnum {
	/**
	 * INVALID is an ordinary constant, so callers must test for it themselves.
	 */
	INVALID (nativeEnumInvalid()),
	NONE    (nativeEnumNone()),
	NUMBER  (nativeEnumNumber()),
	BULLET  (nativeEnumBullet());

	private final int value;

	TGVAppUe2FileviewerSelAttributesListStyle(final int value) {
		this.value = value;
	}

	public final int toInt() {
		return value;
	}

	private static native int nativeEnumInvalid();
	private static native int nativeEnumNone();
	private static native int nativeEnumNumber();
	private static native int nativeEnumBullet();
};
