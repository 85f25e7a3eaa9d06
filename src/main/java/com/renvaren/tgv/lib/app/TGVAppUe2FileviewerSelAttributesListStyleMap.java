/*
 * Holds one lazily created TGVEnumMap for the list-style enum, passing that enum's class to the
 * base constructor.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppUe2FileviewerSelAttributesListStyleMap extends
		TGVEnumMap<TGVAppUe2FileviewerSelAttributesListStyle> {
	private static TGVAppUe2FileviewerSelAttributesListStyleMap instance = null;

	private TGVAppUe2FileviewerSelAttributesListStyleMap() {
		super(TGVAppUe2FileviewerSelAttributesListStyle.class);
	}

	/**
	 * The private constructor makes this the only way to get a map; synchronization keeps
	 * concurrent first calls from building two.
	 */
	public static synchronized TGVAppUe2FileviewerSelAttributesListStyleMap getInstance() {
		if (instance == null) {
			instance = new TGVAppUe2FileviewerSelAttributesListStyleMap();
		}
		return instance;
	}
};
