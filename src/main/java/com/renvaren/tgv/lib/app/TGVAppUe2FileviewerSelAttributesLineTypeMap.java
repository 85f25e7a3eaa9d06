/*
 * Keeps a single TGVEnumMap over the line-type enum, built on first request by handing the enum
 * class to the base constructor.
 */
package com.renvaren.tgv.lib.app;

import com.renvaren.tgv.lib.TGVEnumMap;

public final class TGVAppUe2FileviewerSelAttributesLineTypeMap extends TGVEnumMap<TGVAppUe2FileviewerSelAttributesLineType> {
	private static TGVAppUe2FileviewerSelAttributesLineTypeMap instance = null;

	private TGVAppUe2FileviewerSelAttributesLineTypeMap() {
		super(TGVAppUe2FileviewerSelAttributesLineType.class);
	}

	/**
	 * Synchronized so that two first callers cannot each build a map; every later call returns the
	 * same object.
	 */
	public static synchronized TGVAppUe2FileviewerSelAttributesLineTypeMap getInstance() {
		if (instance == null) {
			instance = new TGVAppUe2FileviewerSelAttributesLineTypeMap();
		}
		return instance;
	}
};
