/*
 * Keeps one TGVEnumMap for the capability-flag enum, constructed lazily by giving the enum class
 * to the base constructor.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppUe2FileviewerSelCapabilityFlagsMap extends TGVEnumMap<TGVAppUe2FileviewerSelCapabilityFlags> {

	private static TGVAppUe2FileviewerSelCapabilityFlagsMap instance = null;

	private TGVAppUe2FileviewerSelCapabilityFlagsMap() {
		super(TGVAppUe2FileviewerSelCapabilityFlags.class);
	}

	/**
	 * Synchronization stops concurrent first calls from each creating a map, so all callers share
	 * one.
	 */
	public static synchronized TGVAppUe2FileviewerSelCapabilityFlagsMap getInstance() {
		if (instance == null) {
			instance = new TGVAppUe2FileviewerSelCapabilityFlagsMap();
		}

		return instance;
	}
};
