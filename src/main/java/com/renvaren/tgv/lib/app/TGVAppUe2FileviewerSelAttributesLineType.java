/*
 * Gives each line style for drawing, from solid through the system and GEL dash and dot patterns,
 * an int code that native code supplies. Each constant's argument calls one of the private native
 * methods below while the enum class initializes. The native library must therefore be registered
 * before any constant is first touched; otherwise class initialization fails with an
 * UnsatisfiedLinkError. toInt hands the stored code back unchanged.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnum;

public enum TGVAppUe2FileviewerSelAttributesLineType implements
		TGVEnum {
	SOLID (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumSolid()),
	DASH_SYS (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDashSys()),
	DOT_SYS (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDotSys()),
	DASH_DOT_SYS (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDashDotSys()),
	DASH_DOT_DOT_SYS (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDashDotDotSys()),
	DOT_GEL (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDotGEL()),
	DASH_GEL (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDashGEL()),
	LONG_DASH_GEL (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumLongDashGEL()),
	DASH_DOT_GEL (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumDashDotGEL()),
	LONG_DASH_DOT_GEL (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumLongDashDotGEL()),
	LONG_DASH_DOT_DOT_GEL (TGVAppUe2FileviewerSelAttributesLineType.nativeEnumLongDashDotDotGEL());

	/**
	 * Set once in the constructor and never computed or checked in Java, so any uniqueness across
	 * constants rests wholly on the native side.
	 */
	private final int value;
	private TGVAppUe2FileviewerSelAttributesLineType(final int value) {
		this.value = value;
	}

	public final int toInt() {
		return value;
	}

	private static native int nativeEnumSolid();
	private static native int nativeEnumDashSys();
	private static native int nativeEnumDotSys();
	private static native int nativeEnumDashDotSys();
	private static native int nativeEnumDashDotDotSys();
	private static native int nativeEnumDotGEL();
	private static native int nativeEnumDashGEL();
	private static native int nativeEnumLongDashGEL();
	private static native int nativeEnumDashDotGEL();
	private static native int nativeEnumLongDashDotGEL();
	private static native int nativeEnumLongDashDotDotGEL();
}
