/*
 * Provides one shared TGVEnumMap over the vertical-alignment enum, built the first time it is
 * requested from that enum's class.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppUe2FileviewerSelAttributesVerticalAlignmentMap extends
		TGVEnumMap<TGVAppUe2FileviewerSelAttributesVerticalAlignment> {

	private static TGVAppUe2FileviewerSelAttributesVerticalAlignmentMap instance = null;

	private TGVAppUe2FileviewerSelAttributesVerticalAlignmentMap() {
		super(TGVAppUe2FileviewerSelAttributesVerticalAlignment.class);
	}

	/**
	 * Synchronized lazy creation: the first caller builds the map, and each later caller, on any
	 * thread, gets that same instance.
	 */
	public static synchronized TGVAppUe2FileviewerSelAttributesVerticalAlignmentMap getInstance() {
		if (instance == null) {
			instance = new TGVAppUe2FileviewerSelAttributesVerticalAlignmentMap();
		}

		return instance;
	}
};
