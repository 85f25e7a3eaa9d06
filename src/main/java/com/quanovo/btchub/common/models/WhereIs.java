/*
 * Holds a list of location strings; no code here assigns it.
 */
package com.quanovo.btchub.common.models;

import java.util.List;

public class WhereIs {

	private List<String> locations;

	public List<String> getLocations() {
		return locations;
	}

}
